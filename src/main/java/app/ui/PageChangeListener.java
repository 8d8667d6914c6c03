/*
 * Keeps the activity's toolbar menu and bottom navigation in step with the ViewPager2 page. It
 * closes the search, shows the menu items that belong to the new page and checks the matching
 * navigation entry.
 */
package app.ui;

import androidx.viewpager2.widget.ViewPager2;

import com.github.f19f.milletts.MainActivity;

public class PageChangeListener extends ViewPager2.OnPageChangeCallback
{
  public final MainActivity activity;

  public PageChangeListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageSelected(int position)
  {
    // Update the search view for the new page
    activity.binding.searchView.closeSearch();

    // Pages 0 and 3 hide the list items and show the first-page items only on 0. Pages 1 and 2
    // show listPagesItem, with selectionItem only on 1.
    if(position < 1 || position > 2)
    {
      if(activity.listPagesItem != null)
      {
        activity.selectionItem.setOnMenuItemClickListener(new MenuToggleListener(activity));

        activity.listPagesItem.setVisible(false);
        activity.selectionItem.setVisible(false);

        if(position == 0)
        {
          activity.firstPageItem.setVisible(true);
          activity.firstPageExtraItem.setVisible(true);
        }
        else
        {
          activity.firstPageItem.setVisible(false);
          activity.firstPageExtraItem.setVisible(false);
        }
      }
    }
    else
    {
      if(activity.listPagesItem != null)
      {
        activity.selectionItem.setOnMenuItemClickListener(new MenuToggleListener(activity));

        activity.firstPageItem.setVisible(false);
        activity.firstPageExtraItem.setVisible(false);

        if(position == 1)
        {
          activity.selectionItem.setVisible(true);
        }
        else
        {
          activity.selectionItem.setVisible(false);
        }

        activity.listPagesItem.setVisible(true);
      }
    }

    // Runs even when listPagesItem is null, and relies on navigation menu item i matching page i.
    activity.binding.navigation.getMenu().getItem(position).setChecked(true);
  }
}
