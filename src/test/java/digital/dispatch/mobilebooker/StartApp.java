/*
 * Launches the app, waits until MBConfig.baseRate returns something other than -1, and then prints
 * the visible text of the activity window and of any dialog on top of it. It also prints the two
 * rates read from MBConfig and writes a screenshot to target/start.png. print walks the view tree
 * depth first. screenshot draws the activity window and then the dialog window centred over it, so
 * the picture shows both layers.
 */
package digital.dispatch.mobilebooker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as a device would, through the manifest's launcher
 * intent, with the dispatch and Google stand-ins up; prints what the first screen shows and writes
 * a PNG of it to target/start.png. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        final Activity activity = launch().get();
        waitFor(() -> MBConfig.baseRate(activity) != -1);

        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        // getLatestDialog can be null or a dialog that was already dismissed, hence the isShowing
        // check; the same dialog object is then handed to screenshot.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
        System.out.println("== parameters from dispatch: base rate " + MBConfig.baseRate(activity)
                + ", rate per distance " + MBConfig.ratePerDist(activity) + " ==");
        // The relative path resolves against the working directory of the test run, so a target
        // directory must exist there or the stream fails to open.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(activity, dialog).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view ends the walk for its whole subtree, so text inside hidden
        // containers is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent, so nesting depth shows in the output.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static Bitmap screenshot(Activity activity, Dialog dialog) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // The offsets centre the dialog: for example, a 360 px wide window and a 320 px wide
            // dialog give a horizontal shift of (360 - 320) / 2 = 20 px.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }
}
