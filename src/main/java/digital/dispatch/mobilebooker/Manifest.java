/*
 * Holds the app's fully qualified C2D_MESSAGE permission name as a string constant.
 */
package digital.dispatch.mobilebooker;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="digital.dispatch.mobilebooker.TaxiSherbrooke.permission.C2D_MESSAGE";
  }
}
