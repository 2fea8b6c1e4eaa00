/*
 * Declares this package's C2D_MESSAGE permission name as a string constant.
 */
package by.obtevan.gifstory;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE ="by.obtevan.gifstory.permission.C2D_MESSAGE";
    }
}
