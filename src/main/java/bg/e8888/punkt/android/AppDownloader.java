/*
 * Downloads a URL into a new temporary .apk file in the app's external Downloads folder and
 * returns its absolute path. It blocks the calling thread for the whole transfer. The two progress
 * values, 15 before connecting and 85 after the copy, are posted to the shared web view's UI
 * thread as page events.
 */
package bg.e8888.punkt.android;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppDownloader {
    String applicationUrl = "";
    String downloadPath = "";

    /**
     * On any failure the error is logged and the field's previous value is returned. That is "" on
     * a fresh instance, or an earlier download's path if this instance succeeded before.
     */
    public String download (String fileURL) {
        try {
            MainActivity.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mWebView.evaluateJavascript(
                            "bg.ecard.app.events.trigger(\"update:appProgress\", {progress: " + 15 + "});"
                            , null
                    );
                }
            });
            URL url = new URL(fileURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);

            // connect
            connection.connect();

            File outputFile = File.createTempFile("appVersion_", ".apk", MainActivity.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

            Log.d("FILENAME", outputFile.getAbsolutePath());
            if (outputFile.exists()) {
                outputFile.delete();

            }
            // the streams are closed when the copy ends or fails
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                 InputStream inputStream = connection.getInputStream()) {

            // Copies in 1 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int c;
            int downloadedLength =0 ;
            int expectedContentLength = 4581692;
            double progress = 0.0;
            while ((c = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, c);
                downloadedLength += c;
                progress = ((downloadedLength*100)/expectedContentLength);
            }
            }

            MainActivity.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.mWebView.evaluateJavascript(
                            "bg.ecard.app.events.trigger(\"update:appProgress\", {progress: " + 85 + "});"
                            , null
                    );
                }
            });

            // This is set only after the copy and the 85 event, so a failure at any earlier step
            // never returns the new partial file's path.
            downloadPath = outputFile.getAbsolutePath();
        } catch (final Exception e) {
            Log.e("File downloader", "Update Error: " + e.getMessage());
            e.printStackTrace();
        }

        return downloadPath;
    }
}
