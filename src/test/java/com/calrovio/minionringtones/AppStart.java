/*
 * A Robolectric run that prints the launched screen's title and its visible track rows instead of
 * asserting anything.
 */
package com.calrovio.minionringtones;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host and prints what the screen shows: the toolbar title and each row of
 * the track list. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        Audio408595 activity = new Host(RuntimeEnvironment.getApplication()).launch().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 1080x1920 so that it creates its row views;
        // only the rows that fit in that height become children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The cast expects each row's root view to be the TextView itself.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
    }
}
