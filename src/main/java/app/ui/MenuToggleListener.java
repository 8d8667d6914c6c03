/*
 * Flips the activity's selectionVisible flag when its menu item is clicked and pushes the new
 * value to the app list on page 1.
 */
package app.ui;

import android.view.MenuItem;

import com.github.f19f.milletts.MainActivity;

import freezer.ui.AppListFragment;

public class MenuToggleListener implements MenuItem.OnMenuItemClickListener
{
  public final MainActivity activity;

  public MenuToggleListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemClick(final MenuItem item)
  {
    // The XOR assignment inverts the flag and yields the new value, so the check mark matches it.
    item.setChecked(activity.selectionVisible ^= true);

    // Only the list on page 1 follows the toggled flag
    int pos = activity.binding.viewPager.getCurrentItem();
    if (pos == 1) {
      AppListFragment fragment = (AppListFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + pos);
      fragment.adapter.updateVisibility(activity.selectionVisible);
    }

    return true;
  }
}
