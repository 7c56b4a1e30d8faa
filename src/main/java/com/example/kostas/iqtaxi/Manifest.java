/*
 * Holds one custom permission name as a string constant for code to reference.
 */
package com.example.kostas.iqtaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "gr.iqs.iqtaxicyprus.permission.C2D_MESSAGE";
    }
}
