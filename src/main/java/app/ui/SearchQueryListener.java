package app.ui;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.f19f.milletts.MainActivity;

/**
 * Search view listener bound to the main activity.
 */
public class SearchQueryListener implements SimpleSearchView.a_2
{
  public final MainActivity activity;

  /**
   * Holds the activity this listener was created for. The field is final.
   */
  public SearchQueryListener(MainActivity activity)
  {
    this.activity = activity;
  }
}
