/*
 * Supplies the four ViewPager2 pages, creating a fresh fragment for each position: 0 about, 1 app
 * list, 2 refreshable app list, 3 settings.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import freezer.ui.AboutFragment;
import freezer.ui.AppListFragment;
import freezer.ui.RefreshableAppListFragment;
import freezer.ui.SettingsFragment;

public class MainPagerAdapter extends FragmentStateAdapter
{
  
  public MainPagerAdapter(FragmentActivity fragmentActivity)
  {
    super(fragmentActivity);
  }

  @Override
  public Fragment createFragment(int position)
  {
    switch(position)
    {
      case 0:
        return new AboutFragment();
      case 1:
        return new AppListFragment();
      case 2:
        return new RefreshableAppListFragment();
      default:
        return new SettingsFragment();
    }
  }

  @Override
  public int getItemCount()
  {
    // Must stay in step with createFragment, whose default branch serves position 3.
    return 4;
  }
}
