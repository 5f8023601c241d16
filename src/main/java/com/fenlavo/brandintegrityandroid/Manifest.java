/*
 * Holds the app's custom permission name as a constant, so code can refer to it without repeating
 * the string.
 */
package com.fenlavo.brandintegrityandroid;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.brandintegrity.permission.C2D_MESSAGE";
    }
}
