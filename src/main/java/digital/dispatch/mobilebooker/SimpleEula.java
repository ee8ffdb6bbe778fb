package digital.dispatch.mobilebooker;

import java.lang.ref.WeakReference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The end-user licence agreement. show() opens it until the user accepts it for this app version
 * (versionCode); acceptance is kept in the private preference file "eula" under "eula_" + versionCode.
 * Declining finishes the activity.
 */
public class SimpleEula {

    private static final String PREFS = "eula";
    private static final String EULA_PREFIX = "eula_";
    // The dialog now on screen, so a second onStart of the same activity does not stack another.
    private static WeakReference<AlertDialog> sShowing = new WeakReference<AlertDialog>(null);

    private final Activity mActivity;

    public SimpleEula(Activity activity) {
        mActivity = activity;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        int versionCode = 0;
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps 0
        }
        final String eulaKey = EULA_PREFIX + versionCode;
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(eulaKey, false)) return;
        AlertDialog shown = sShowing.get();
        if (shown != null && shown.isShowing() && shown.getOwnerActivity() == mActivity) return;

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(eulaKey, true).commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                })
                .create();
        dialog.setOwnerActivity(mActivity);
        sShowing = new WeakReference<AlertDialog>(dialog);
        dialog.show();
    }
}
