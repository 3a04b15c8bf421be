/*
 * Holds one permission name constant in a nested permission class.
 */
package com.solsanor.melissak;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solsanor.melissak.permission.C2D_MESSAGE";
    }
}
