/*
 * A static check on the external storage state, with no instances.
 */
package com.calrovio.minionringtones;

import android.os.Environment;

/** Whether the shared external storage, where the audio cache lives, can be written. */
final class StorageState {
    private StorageState() {
    }

    /** True only while external storage is mounted read-write. */
    static boolean isAvailable() {
        // A read-only mount or missing storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
