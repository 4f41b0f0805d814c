/*
 * Holds the permission name string for the security provider as a compile-time constant.
 */
package jp.torsanex;

public final class Manifest {

  public static final class permission {

    /** セキュリティプロバイダ */
    public static final String provider = "jp.torsanex.security.provider";

  }

}
