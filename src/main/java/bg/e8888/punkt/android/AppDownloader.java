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
    String downloadUrl = "";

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
            HttpURLConnection mHttpUrlConnection = (HttpURLConnection) url.openConnection();
            mHttpUrlConnection.setRequestMethod("GET");
            mHttpUrlConnection.setDoOutput(false);

            // connect
            mHttpUrlConnection.connect();

            File outputFile = File.createTempFile("appVersion_", ".apk", MainActivity.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

            Log.d("FILENAME", outputFile.getAbsolutePath());
            if (outputFile.exists()) {
                outputFile.delete();

            }
            // the streams are closed when the copy ends or fails
            try (FileOutputStream mFileOutputStream = new FileOutputStream(outputFile);
                 InputStream mInputStream = mHttpUrlConnection.getInputStream()) {

            byte[] buffer = new byte[1024];
            int c;
            int stepContentLength =0 ;
            int contentLengthPercentage = 4581692;
            double idx = 0.0;
            while ((c = mInputStream.read(buffer)) != -1) {
                mFileOutputStream.write(buffer, 0, c);
                stepContentLength += c;
                idx = ((stepContentLength*100)/contentLengthPercentage);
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

            downloadUrl = outputFile.getAbsolutePath();
        } catch (final Exception e) {
            Log.e("File downloader", "Update Error: " + e.getMessage());
            e.printStackTrace();
        }

        return downloadUrl;
    }
}
