package app.ui;

import androidx.fragment.app.Fragment;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.f19f.milletts.MainActivity;

import freezer.ui.AppListFragment;

/**
 * Search view listener bound to the main activity.
 */
public class SearchQueryListener implements SimpleSearchView.OnQueryTextListener
{
  public final MainActivity activity;

  /**
   * Holds the activity this listener was created for. The field is final.
   */
  public SearchQueryListener(MainActivity activity)
  {
    this.activity = activity;
  }

  /** Filters the list of the page shown (pages 1 and 2 are app lists). */
  @Override
  public boolean onQueryTextChange(String newText)
  {
    Fragment page = activity.getSupportFragmentManager()
        .findFragmentByTag("f" + activity.binding.viewPager.getCurrentItem());
    if(page instanceof AppListFragment)
    {
      ((AppListFragment) page).applySearch(newText);
    }
    return true;
  }
}
