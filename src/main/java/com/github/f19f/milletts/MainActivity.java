/*
 * Sets up the module app's single screen. onCreate first prepares ConfigUtils with the application
 * context, asks the hook side for its status and the frozen uids, and starts app loading on a
 * background thread. It then inflates the layout and wires the pager, the bottom navigation and
 * the search view to listeners that each receive this activity. onCreateOptionsMenu later inflates
 * the toolbar menu, keeps its items in public fields for other classes, and applies the current
 * page once more so the items match it.
 */
package com.github.f19f.milletts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.AppInitializer;
import app.ui.MainPagerAdapter;
import app.ui.MenuItemClickListener;
import app.ui.PageChangeListener;
import app.ui.SearchCloseListener;
import app.ui.SearchQueryListener;

import com.ferfalk.simplesearchview.SimpleSearchView;
import com.github.f19f.milletts.utils.ConfigUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.Executors;

/** The module's app: four pages (about, all apps, frozen apps, settings) and a bottom navigation. */
public class MainActivity extends AppCompatActivity {
    public View rootView;
    public Binding binding;
    /** Whether page 1 shows system apps. */
    public boolean selectionVisible;
    public MenuItem listPagesItem;
    public MenuItem selectionItem;
    public MenuItem firstPageItem;
    public MenuItem firstPageExtraItem;

    /** The main window's views. */
    public static final class Binding {
        public ViewPager2 viewPager;
        public SimpleSearchView searchView;
        public BottomNavigationView navigation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ConfigUtils holds static state; context is set before initialize and before every other
        // ConfigUtils call here.
        ConfigUtils.context = getApplicationContext();
        ConfigUtils.initialize();
        // The STATUS broadcast carries this app's uid; the hook side answers it by filling
        // ConfigUtils.statusReceived and productName.
        sendBroadcast(new Intent(ConfigUtils.STATUS).putExtra("uid", Process.myUid()));
        ConfigUtils.requestFrozenUids();
        // AppInitializer runs on a new single-thread executor, off the main thread.
        Executors.newSingleThreadExecutor().execute(AppInitializer.INSTANCE);

        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(rootView);
        binding = new Binding();
        binding.viewPager = rootView.findViewById(R.id.view_pager);
        binding.searchView = rootView.findViewById(R.id.search_view);
        binding.navigation = rootView.findViewById(R.id.navigation);
        binding.viewPager.setAdapter(new MainPagerAdapter(this));
        binding.viewPager.registerOnPageChangeCallback(new PageChangeListener(this));
        getMenuInflater().inflate(R.menu.navigation, binding.navigation.getMenu());
        // Item order is used as the page index, so the navigation menu's items must be ordered 0
        // to 3 to match the pager's pages.
        binding.navigation.setOnItemSelectedListener(item -> {
            binding.viewPager.setCurrentItem(item.getOrder());
            return true;
        });
        binding.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        binding.searchView.setOnSearchViewListener(new SearchCloseListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        listPagesItem = menu.findItem(R.id.action_search);
        selectionItem = menu.findItem(R.id.action_show_system);
        firstPageItem = menu.findItem(R.id.action_update);
        firstPageExtraItem = menu.findItem(R.id.action_donate);
        // The search item only opens the search view; filtering is done by the query listener set
        // in onCreate.
        listPagesItem.setOnMenuItemClickListener(item -> {
            binding.searchView.showSearch();
            return true;
        });
        // The same listener class serves both first-page items, told apart by the int passed: 1
        // for the update item, 0 for the other.
        firstPageItem.setOnMenuItemClickListener(new MenuItemClickListener(this, 1));
        firstPageExtraItem.setOnMenuItemClickListener(new MenuItemClickListener(this, 0));
        // The menu items do not exist yet when the pager first selects a page, so the page
        // listener is run once more here for the current page.
        new PageChangeListener(this).onPageSelected(binding.viewPager.getCurrentItem());
        return true;
    }
}
