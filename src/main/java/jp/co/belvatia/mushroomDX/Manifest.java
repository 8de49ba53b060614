/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.belvatia.mushroomDX;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.belvatia.mushroomDX.permission.C2D_MESSAGE";
    }
}
