package app.ui;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MainPagerAdapter extends FragmentStateAdapter
{
  
  public MainPagerAdapter(FragmentActivity fragmentActivity)
  {
    super(fragmentActivity);
  }

  @Override
  public int getItemCount()
  {
    // Positions 0 to 3, matching the page checks in PageChangeListener.
    return 4;
  }
}
