/*
 * Finds working service URLs through a native lookup and keeps them in preferences as JSON.
 * findAvailibleURLs copies the bundled CA certificate from assets into a private directory, runs
 * the native getUrls with that file's path on a new thread, waits for it and saves whatever it
 * returned. getCurrentUrls later reads the saved set and falls back to the built-in URLs when it
 * is incomplete. The native library is loaded when the class initializes, before getUrls can be
 * called.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.transport.entities.UrlRotatorResults;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

public class UrlRotator {
    private static final String LOG_TAG = "UrlRotator";

    private static final String URL_ROTATOR_VALUE = "URL_ROTATOR_RESULTS";

    private static final String AUTH_API_URL = "https://auth.service.example/api/v1";
    private static final String API_URL = "https://api.app.example/api/v1";
    private static final String SIMPLEX_URL = "https://api.service.example/api/v1";


    private static final String CA_CERT = "ca-bundle.crt";
    private static final String MY_CERT = "Vendor_chain.pem";

    private static final boolean DEBUG_API = false;

    /**
     * Runs one lookup and records whether it produced a complete set; the flag only means
     * something after run has returned.
     */
    public static class ChangeApiRunnable implements Runnable {
        private boolean detectedAvailableUrl = false;
        private String certFile;

        public ChangeApiRunnable(String certFile) {
            this.certFile = certFile;
        }

        @Override
        public void run() {
            final UrlRotatorResults results = getUrls(certFile);
            detectedAvailableUrl = results != null && !results.isEmptyResults();
            // Incomplete results are saved too, replacing the stored set; a null result fails with
            // a NullPointerException inside saveUrls before anything is written, so it is only
            // logged and the stored set stays as it was.
            saveUrls(results);
        }

        public boolean isDetectedAvailableUrl() {
            return detectedAvailableUrl;
        }
    }

    public static boolean findAvailibleURLs(Context context) throws InterruptedException {
        try {
            File filesDir = context.getDir("Files", Context.MODE_PRIVATE);
            if (!filesDir.exists()) {
                filesDir.mkdir();
                Log.v(LOG_TAG, "dir created");
            }

            File caCertFile = new File(filesDir.getAbsolutePath() + File.separator + CA_CERT);
            // The asset is copied only when the file is absent, so later calls reuse the copy
            // already on disk.
            if (!caCertFile.exists()) {
                caCertFile.createNewFile();
                copyCertToFile(context, CA_CERT, caCertFile);
                Log.v(LOG_TAG, "cert files created");
            }

            // No permit at first: the worker releases one when its lookup ends.
            final Semaphore semaphore = new Semaphore(0);
            final ChangeApiRunnable changeApiRunnable = new ChangeApiRunnable(caCertFile.getAbsolutePath()) {
                public void run() {
                    try {
                        super.run();
                    } finally {
                        // Releasing in finally keeps the caller from waiting forever if the lookup
                        // throws.
                        semaphore.release();
                    }
                }
            };

            new Thread(changeApiRunnable).start();
            // Blocks the calling thread until the worker finishes; an interrupt here ends the wait
            // with InterruptedException, which is passed to the caller.
            semaphore.acquire();
            return changeApiRunnable.isDetectedAvailableUrl();
        } catch (IOException io) {
            Log.v(LOG_TAG, "UrlRotator IOException " + io.getMessage());
            io.printStackTrace();
        }
        // Reached only after an IOException while preparing the directory or certificate.
        return false;
    }

    public static UrlRotatorResults getCurrentUrls(){
        final KSPreferencesManager ksPreferencesManager = KSPreferencesManager.getInstance();
        UrlRotatorResults results = new UrlRotatorResults(
                ksPreferencesManager.getJSONPreference(URL_ROTATOR_VALUE));

        // Any missing field replaces the whole stored set with the defaults, so stored auth and
        // API URLs with no simplex URL yield all three built-in URLs.
        if (results.isEmptyResults()){
            results = new UrlRotatorResults(AUTH_API_URL, API_URL, SIMPLEX_URL);
        }

        return results;
    }

    static void saveUrls(UrlRotatorResults results) {
        try {
            final KSPreferencesManager ksPreferencesManager = KSPreferencesManager.getInstance();
            ksPreferencesManager.saveJSONPreference(URL_ROTATOR_VALUE, results.toJson());
        } catch (JSONException | NullPointerException e) {
            Log.e(LOG_TAG, "Unable to save results to preferences!");
            e.printStackTrace();
        }
    }

    private static void copyCertToFile(Context context, String cert, File outFile)
            throws IOException {
        copyFile(
                context.getAssets().open(cert),
                new FileOutputStream(outFile));
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams.
     */
    private static void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    public static native UrlRotatorResults getUrls(String pemFilePath);

    static {
        System.loadLibrary("rotator-plus");
    }
}
