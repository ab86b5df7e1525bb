/*
 * Installs an APK through the platform's PackageInstaller session flow. onCreate takes the file
 * path from the apk_path extra and calls install, which opens a full-install session, streams the
 * file in and commits. The commit hands the installer a PendingIntent aimed back at this activity
 * with a private action. The result therefore arrives later through onNewIntent, which starts a
 * user-confirmation request or logs the status.
 */
package bg.e8888.punkt.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Starts an installation session to install an APK and
* receives the status of the installation.
*/
public class InstallApkSessionApi extends MainActivity {

    /**
     * This action tags the installer's status callback so onNewIntent can tell it apart from other
     * intents.
     */
    private static final String PACKAGE_INSTALLED_ACTION =
            "bg.e8888.punkt.android.SESSION_API_PACKAGE_INSTALLED";

    static final String EXTRA_APK_PATH = "apk_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        install(getIntent().getStringExtra(EXTRA_APK_PATH));
    }

    /**
     * Install the APK file at the given path.
     */
    protected void install(String apkPath) {
        PackageInstaller packageInstaller = null;
        PackageInstaller.Session session = null;

        try {
            packageInstaller = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(params);

            // If any later step fails, the catch blocks abandon this opened session so it doesn't
            // linger, then rethrow. IOException is wrapped, so callers only ever see unchecked
            // exceptions.
            session = packageInstaller.openSession(sessionId);
            addApkToInstallSession(apkPath, session);

            // Create an install status receiver.
            Context context = InstallApkSessionApi.this;
            Intent intent = new Intent(context, InstallApkSessionApi.class);
            intent.setAction(PACKAGE_INSTALLED_ACTION);
            // FLAG_MUTABLE lets the installer fill in its status extras, such as EXTRA_STATUS and
            // the confirmation intent, when it sends this PendingIntent. An immutable one would
            // arrive without them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE);
            IntentSender statusReceiver = pendingIntent.getIntentSender();

            // Commit the session (this actually installs it.)
            session.commit(statusReceiver);
        } catch (IOException e) {
            if (session != null) {
                session.abandon();
            }
            throw new RuntimeException("Couldn't install package", e);
        } catch (RuntimeException e) {
            if (session != null) {
                session.abandon();
            }
            throw e;
        }
    }

    /**
    * Add the APK file to the install session.
    */
    private void addApkToInstallSession(String filePath, PackageInstaller.Session session)
            throws IOException {
        // The entry named "package" is written from offset 0 with length -1, so its size isn't
        // declared in advance.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1);
            InputStream is = new FileInputStream(filePath)) {
            byte[] buffer = new byte[16384];
            int n;
            // The loop continues while read returns zero or more bytes and stops at -1, the end of
            // the file.
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
            }
        }
    }

    /**
    * Check the status of the install and log it.
    * The install status is supplied by the Android PackageInstaller class.
    */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle intentExtras = intent.getExtras();

        // Only the installer's status callback is handled here; any other new intent does nothing
        // beyond super.
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            int status = intentExtras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = intentExtras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // This app isn't privileged, so the user has to confirm the install.
                    Intent confirmIntent = (Intent) intentExtras.get(Intent.EXTRA_INTENT);
                    // The installer supplies its own confirmation screen as an Intent extra. After
                    // the user answers, the final status comes back through another call to this
                    // method.
                    startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Log.d("AppInstaller", "Install succeeded!");
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Log.d("AppInstaller", "Install failed! " + status + ", " + message);
                    break;
                default:
                    Log.d("AppInstaller", "Unrecognized status received from installer: " + status);
            }
        }
    }

}
