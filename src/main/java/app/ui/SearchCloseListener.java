package app.ui;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.f19f.milletts.MainActivity;

/**
 * Search view listener bound to the main activity.
 */
public class SearchCloseListener implements SimpleSearchView.SearchViewListener
{
  public final MainActivity activity;

  /**
   * Holds the activity this listener was created for. The field is final.
   */
  public SearchCloseListener(MainActivity activity)
  {
    this.activity = activity;
  }

  /** A closed search shows the whole list again. */
  @Override
  public void onSearchViewClosed()
  {
    new SearchQueryListener(activity).onQueryTextChange("");
  }
}
