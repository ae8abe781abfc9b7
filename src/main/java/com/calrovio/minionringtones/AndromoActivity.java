/*
 * Base class for the app's screens that ties creating the layout to setting up the toolbar.
 * onCreate first asks the subclass to set its layout; then, when the subclass enables a toolbar,
 * it takes the view with id toolbar from that layout as the support action bar. The up arrow shows
 * only when the subclass says a parent is reachable. Of the abstract methods, this class itself
 * calls only setContentView, isToolbarEnabled and isParentReachable; the rest are answers each
 * subclass must supply.
 */
package com.calrovio.minionringtones;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the subclass's layout, makes the layout's toolbar the
 * action bar when the subclass wants one, and offers the hooks the subclass fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen can go up to a parent screen. */
    public static class ParentChecker
    {
        /** True when the manifest names a parent for the given screen; the style does not change it. */
        public boolean isReachable(Context context, String style)
        {
            // A context that is not an Activity, such as an application context, always gives
            // false.
            return context instanceof Activity && NavUtils.getParentActivityName((Activity) context) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since findViewById searches the layout this call
        // sets.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the window's own action bar, if any,
            // untouched.
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        // There is no support action bar when the toolbar was disabled or not found, and then the
        // title goes to the window instead.
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * The end of the subclass's onCreateOptionsMenu. This app's screens add no shared items, so the
     * inflater and the flag leave the menu as the subclass built it.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSharedItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad may be loaded; the subclass loads it into its layout. */
    public void onDelayedAdLoad()
    {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int vibrant, int vibrantDark);
}
