/*
 * Holds one permission name string as a constant, nested under permission.
 */
package com.sytenia.catanwe;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.NerdNinjas.Hexagon.permission.C2D_MESSAGE";
    }
}
