/*
 * Reads the activity_000_classes string array and joins the entry at the index to the package name
 * to make an activity class name, then asks the package manager for that activity's manifest
 * label; any index or name that cannot be resolved yields the app's label.
 */
package com.calrovio.minionringtones;

import android.content.Context;

/**
 * The title of an activity listed in activity_000_classes, by its index there: the label that the
 * manifest gives that activity, or the app's label when the index or the class is not known.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, such as -1 or the array's length, skips the lookup and goes
        // straight to the app's label.
        if (index >= 0 && index < classes.length)
        {
            try
            {
                android.content.ComponentName name = new android.content.ComponentName(context,
                        context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
