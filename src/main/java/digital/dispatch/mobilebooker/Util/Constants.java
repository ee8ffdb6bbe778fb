/*
 * Holds one shared constant: a login expiry of 2*60*60*1000 = 7,200,000.
 */
package digital.dispatch.mobilebooker.Util;

public final class Constants
{
    public static final long LOGIN_EXPIRE_TIME = 2*60*60*1000;

}
