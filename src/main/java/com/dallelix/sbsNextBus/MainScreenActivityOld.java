/*
 * Runs an older version of the main tabbed screen, with the same pager and tab syncing and the
 * same string and tag accessors, but with only Exit and Credits in the menu, no first-run overlay
 * and no ads. Page 1 is a new WebView2 instead of a held fragment. AnotherScreen casts its host to
 * this class to read TabFragmentB and reach the pager, so those members must stay.
 */
package com.dallelix.sbsNextBus;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class MainScreenActivityOld extends FragmentActivity implements ActionBar.TabListener  {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Built in onCreate before the adapter is set, because getItem returns these instances for
     * positions 0 and 2.
     */
    GetTimingActivity timingFrag;
    savePref savePrefFrag;
    /**
     * Strings that fragments hand over; they stay null until set.
     */
    String  saveForTiming, saveForPref;
    /**
     * Menu IDs counted up from Menu.FIRST; onOptionsItemSelected matches on them.
     */
    private static final int EXIT_ITEM = Menu.FIRST;
    private static final int CREDITS_ITEM = Menu.FIRST +1;
    String TagFragmentTiming, TabFragmentPref, TabFragmentB;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen_old);


        timingFrag = new GetTimingActivity();
        savePrefFrag = new savePref();


        final ActionBar actionBar = getActionBar();
        // Tabs mode must be on before the loop below adds tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Keep the selected action bar tab in sync with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            int currentPosition = 0;

            /**
             * This method will be invoked when a new page becomes selected. */
            @Override
            public void onPageSelected(int newPosition) {
                // The tab index equals the page index, because tabs are added in adapter order.
                actionBar.setSelectedNavigationItem(newPosition);
            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /**
             * Called when the scroll state changes. * Useful for discovering when the user begins dragging, when the pager is
             * * automatically settling to the current page, or when it is fully stopped/idle.
             */
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Adds one tab per page, four in all, titled by getPageTitle.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only Exit and Credits exist here.
        MenuItem exit = menu.add(0, EXIT_ITEM, Menu.NONE, R.string.exit);
        MenuItem credits = menu.add(0, CREDITS_ITEM, Menu.NONE, "Credits") ;
        // Uses the platform's built-in icons, which the newer activity does not.
        exit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        credits.setIcon(android.R.drawable.ic_menu_info_details);
        // Shows both items in the action bar only from API level 11 up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            credits.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Unknown IDs return false so the framework can still handle them.
        switch (item.getItemId())
        {
            case EXIT_ITEM:
                alertBox();
                break;
            case CREDITS_ITEM:
                creditBox();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {



    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // The tab position is used directly as the pager index.
        mViewPager.setCurrentItem(tab.getPosition());
        Log.d("onTabSelected", "Position"+tab.getPosition());

    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * AnotherScreen uses this to move to page 2 after it sends its text.
     */
    public ViewPager getPager(){
        return mViewPager;
    }
    public void putSaveForTiming (String textToSave) {
        this.saveForTiming= textToSave;
    }

    public String getSaveForTiming(){
        return saveForTiming;
    }

    /**
     * Resets the timing string so that getSaveForTiming returns null until the next put.
     */
    public void clearSaveForTiming()
    {
        this.saveForTiming = null;
    }

    public void setTabFragmentTiming (String t) {
        this.TagFragmentTiming= t;
    }

    public String getTabFragmentTiming(){
        return TagFragmentTiming;
    }

    public void putSaveForPref (String textToSave) {
        this.saveForPref= textToSave;
    }

    public String getSaveForPref(){
        return saveForPref;
    }

    public void setTabFragmentPref (String t) {
        this.TabFragmentPref= t;
    }

    public String getTabFragmentPref(){
        return TabFragmentPref;
    }

    /**
     * The tag stored here is what AnotherScreen looks up to find the fragment that receives its
     * text.
     */
    public void setTabFragmentB (String t) {
        this.TabFragmentB= t;
    }

    public String getTabFragmentB(){
        return TabFragmentB;
    }

    public void creditBox() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View creditDetailsView = factory.inflate( R.layout.custom_dialog, null);
        AlertDialog.Builder creditDialog = new AlertDialog.Builder(this);
        creditDialog.setTitle("Credits");
        creditDialog.setIcon(R.drawable.ic_launcher);
        creditDialog.setView(creditDetailsView);
        // The text is set on the inflated view before show(), so the dialog opens with it filled
        // in.
        TextView studioText = (TextView)creditDetailsView.findViewById(R.id.textlim);
        studioText.setText("Sample Studio\n" + "http://www.studio.example");
        creditDialog.create();
        creditDialog.show();

    }

    /**
     * Cannot be dismissed by pressing outside it; Yes finishes the activity and No only closes the
     * prompt.
     */
    public void alertBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * Positions 0 and 2 return held fragments; positions 1 and 3 create new WebView instances
         * on each call, and other positions return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position)
            {
                case 0:
                    return timingFrag;
                case 1:
                    return new WebView2();
                case 2:
                    return savePrefFrag;
                case 3:
                    return new WebView3();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle for positions 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 2 uses title_section4 and position 3 uses title_section3; titles are
            // upper-cased with the default locale, and other positions return null.
            Locale l = Locale.getDefault();
            String pageTitle =  null;
            switch (position) {
                case 0:
                    pageTitle= getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    pageTitle= getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 2:
                    pageTitle= getString(R.string.title_section4).toUpperCase(l);
                    break;
                case 3:
                    pageTitle = getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return pageTitle;
        }
    }
}
