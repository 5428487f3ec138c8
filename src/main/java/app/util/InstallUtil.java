/*
 * Builds an ACTION_VIEW intent for an APK through a FileProvider, or the launch intent of an
 * installed package.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

/** The download lists' actions on a finished app: install its APK, or open it once installed. */
public class InstallUtil {

    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and the file must be in a path it shares, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(filePath)), "application/vnd.android.package-archive");
        // Read permission lets the installer open the content URI; NEW_TASK allows a non-activity
        // context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is not installed or has no launcher activity; then nothing
        // happens.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
