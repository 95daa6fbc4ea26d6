/*
 * Holds the name of this package's custom C2D_MESSAGE permission.
 */
package jp.co.obranix.tb24bmb;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.obranix.tb24bmb.permission.C2D_MESSAGE";
    }
}
