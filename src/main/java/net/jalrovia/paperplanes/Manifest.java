/*
 * Holds permission names as string constants: an app-scoped C2D_MESSAGE permission and
 * external-storage write.
 */
package net.jalrovia.paperplanes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.jalrovia.paperplanes.permission.C2D_MESSAGE";

        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
