package digital.dispatch.mobilebooker.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import android.content.Context;

/**
 * A stable id for this installation: a random UUID written once to the file "INSTALLATION" in the
 * app's files dir and read back afterwards. Removing the app's data gives a new id.
 */
public class Installation {

    private static final String FILE_NAME = "INSTALLATION";
    private static String sID = null;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] bytes = new byte[(int) file.length()];
                    int n = 0;
                    while (n < bytes.length) {
                        int r = in.read(bytes, n, bytes.length - n);
                        if (r < 0) break;
                        n += r;
                    }
                    sID = new String(bytes, 0, n, "UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
