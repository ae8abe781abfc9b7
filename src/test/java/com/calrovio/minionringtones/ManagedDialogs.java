/*
 * Shadows Activity so that showDialog and removeDialog run Android's own implementations. They are
 * reached through Robolectric's reflector, which calls the real methods directly instead of going
 * back through this shadow.
 */
package com.calrovio.minionringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Android's managed dialogs. Robolectric's own prepare a dialog only when it is
 * created, and its removeDialog does not dismiss. Set for every test in robolectric.properties,
 * since a reused sandbox keeps the shadow class of an activity class made before.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Real
    {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id)
    {
        // The one-argument form forwards with null arguments, so both forms reach the real method.
        showDialog(id, null);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
