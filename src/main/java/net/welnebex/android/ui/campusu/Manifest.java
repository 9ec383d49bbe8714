/*
 * Declares one permission name as a string constant, nested in a permission class.
 */
package net.welnebex.android.ui.campusu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.welnebex.android.ui.permission.C2D_MESSAGE";
    }
}
