/*
 * An Application subclass that stores itself and its application context in static fields during
 * onCreate, so code without a Context can reach them. It installs MultiDex before onCreate runs,
 * holds a DatabaseHandler that other code sets and reads, and checks whether Wi-Fi or mobile data
 * is connected.
 */
package digital.dispatch.mobilebooker;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mobilebooker.Util.Logger;

public class MobileBookerApp extends Application {

    private static String TAG = "MobileBookerApp";

    /**
     * Stays null until onCreate runs, so getInstance and getContext return null if they are called
     * earlier.
     */
    private static MobileBookerApp mInstance;
    private static Context mContext;
    public DatabaseHandler mainDatabase;


    public static synchronized MobileBookerApp getInstance() { return mInstance; }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Reads mContext, so a call made before onCreate throws NullPointerException.
     */
    public static boolean isInternetConnected() {
        ConnectivityManager connManager =
                (ConnectivityManager)mContext.getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a given radio return null for that network type
        return (mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected());
    }

    /**
     * Returns null until setDatabase has been called, because nothing here creates the handler.
     */
    public DatabaseHandler getDatabase() {
        return mainDatabase;
    }

    public void setDatabase(DatabaseHandler mainDatabase) {
        this.mainDatabase = mainDatabase;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This part should not change
        mInstance = this;
        mContext = getApplicationContext();

        Logger.v(TAG, "++MobileBookerApp: OnCreate");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The framework calls attachBaseContext before onCreate, so installing here makes classes
        // in secondary dex files loadable by the time onCreate and later code run.
        MultiDex.install (this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
