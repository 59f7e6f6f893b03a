/*
 * Stand-in for the support library's MultiDex (not served by the registries reached here).
 * The host runs every class from one class path, so there are no secondary dex files to install.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Empty here; the library loads secondary dex files on pre-multidex VMs.
     */
    public static void install(Context context) {
    }
}
