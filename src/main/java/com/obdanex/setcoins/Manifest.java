/*
 * Holds one permission name as a string constant, under a nested permission class.
 */
package com.obdanex.setcoins;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="null.permission.C2D_MESSAGE";
    }
}
