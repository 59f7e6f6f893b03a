/*
 * Holds the name of the app's custom cloud-to-device messaging permission.
 */
package cat.aat.ccs;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cat.aat.ccs.permission.C2D_MESSAGE";
    }
}
