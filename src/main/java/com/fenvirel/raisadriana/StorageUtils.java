/*
 * A single static check of the external storage state; a read-only mount gives false, and the
 * private constructor prevents instances.
 */
package com.fenvirel.raisadriana;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {}

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
