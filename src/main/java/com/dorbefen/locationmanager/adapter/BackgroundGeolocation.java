/*
 * Uploads the stored locations and reports the outcome. sync reads the url on the calling thread.
 * Then, on one shared worker thread, it reads every row from LocationDAO, POSTs their JSON texts
 * joined into one array, and deletes exactly those rows once the server answers 2xx. Every outcome
 * reaches the TSSyncCallback through mainHandler on the main thread. getInstance and
 * getLocationDAO hand out the per-application objects the rest of the library shares.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for the stored locations and their upload to the app's server.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;
    /**
     * Static and single-threaded, so uploads from every instance run one at a time: a second sync
     * reads the table only after the first has deleted what it uploaded.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance is replaced when a call brings a different application context, so it never
        // keeps an old one; within one application every caller gets the same object.
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * POSTs the stored locations as a JSON array to the configured url and deletes them once the
     * server took them. The callback runs on the main thread.
     */
    public void sync(final TSSyncCallback callback) {
        final String url = TSConfig.getInstance(context).getUrl();
        // An unset url reads as the empty string, so nothing is sent; the failure is still
        // delivered later on the main thread, never synchronously.
        if (url.isEmpty()) {
            fail(callback, "no url is configured");
            return;
        }
        syncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final LocationDAO dao = getLocationDAO(context);
                // Rows inserted after this read are neither sent nor deleted; they wait for the
                // next sync. An empty table still POSTs [] and succeeds with an empty list.
                final List<LocationModel> locations = dao.all();
                List<String> json = new ArrayList<>();
                for (LocationModel location : locations) {
                    json.add(location.getJson());
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            // Each row's json is already a JSON object's text, so joining with
                            // commas inside brackets yields a JSON array, e.g. two rows give
                            // [{...},{...}].
                            out.write(("[" + TextUtils.join(",", json) + "]").getBytes(StandardCharsets.UTF_8));
                        }
                        int status = connection.getResponseCode();
                        // Integer division picks the status class: 200 and 204 give 2 and succeed,
                        // while 304 gives 3 and 500 gives 5, and both fail with the status and the
                        // error body.
                        if (status / 100 != 2) {
                            fail(callback, status + " " + read(connection.getErrorStream()));
                            return;
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Deletion comes only after a 2xx answer, so a failed or refused upload leaves
                    // every row for the next try; only the ids read above are removed.
                    dao.destroyAll(locations);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(locations);
                        }
                    });
                } catch (IOException e) {
                    // Connection failures, such as nothing listening on the port, land here with
                    // the exception's text, and no row is deleted.
                    fail(callback, e.toString());
                }
            }
        });
    }

    private void fail(final TSSyncCallback callback, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(reason);
            }
        });
    }

    /**
     * Reads the whole error body as UTF-8 text. A null stream gives the empty string, so the
     * reason becomes e.g. "500 ". The stream is closed either way.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
