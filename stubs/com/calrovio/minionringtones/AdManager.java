/*
 * STAND-IN: the ad service that AdManager fronts is not part of this app and is not rebuilt. This
 * stand-in shows no ad: it leaves the ad container empty and hidden.
 */
package com.calrovio.minionringtones;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    /** Shows no ad: the container is emptied and hidden. */
    public static void loadAd(Context context, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** There is no ad state to reset. */
    public static void reset()
    {
    }
}
