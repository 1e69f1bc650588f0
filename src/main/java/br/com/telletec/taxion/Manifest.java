/*
 * Holds two permission name strings, C2D_MESSAGE and MAPS_RECEIVE, as compile-time constants for
 * code references.
 */
package br.com.telletec.taxion;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "br.com.telletec.taxion.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "br.com.telletec.taxion.permission.MAPS_RECEIVE";
  }
}
