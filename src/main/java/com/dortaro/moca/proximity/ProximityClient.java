package com.dortaro.moca.proximity;

import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fetches the app's proximity data from the cloud (GET {custom.cloudUrl}/v1/proximity) on a
 * background thread, parses it, and keeps the last good copy in memory and on disk for offline
 * use. Callbacks run on the main thread.
 */
public class ProximityClient {

    private static final String CACHE_FILE = "moca_proximity.json";

    private final MOCA.LibContext _context;
    private final Executor _executor = Executors.newSingleThreadExecutor();
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private ProximityData _localData;

    public ProximityClient(MOCA.LibContext context) {
        _context = context;
    }

    /**
     * Success gives the fresh data. An unreachable cloud fails with NoInternetConnection; a refused
     * request (for example an unknown app key) or bad data fails with InvalidConfiguration.
     */
    public void updateAndReturnLatestData(final MOCACallback<ProximityData> callback) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                ProximityData data = null;
                MOCAException error = null;
                try {
                    String json = get("/v1/proximity");
                    data = new ProximityData(json);
                    write(cacheFile(), json);
                } catch (MOCAException e) {
                    error = e;
                } catch (IOException e) {
                    error = new MOCAException(MOCAException.ErrorCode.NoInternetConnection, "Cloud unreachable", e);
                } catch (Exception e) {
                    error = new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Bad proximity data", e);
                }
                final ProximityData result = data;
                final MOCAException failure = error;
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            _localData = result;
                            callback.success(result);
                        } else {
                            callback.failure(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * The last good data, read from disk when none was fetched in this run; null if there is none.
     */
    public ProximityData getLocalData() {
        if (_localData == null && cacheFile().exists()) {
            try {
                _localData = new ProximityData(read(new FileInputStream(cacheFile())));
            } catch (Exception e) {
                MLog.e("Reading cached proximity data failed", e);
            }
        }
        return _localData;
    }

    /**
     * GETs a path under the cloud's base URL with the app key; the body of an HTTP 200 answer.
     *
     * @throws MOCAException (InvalidConfiguration) when the cloud answers another status
     */
    public static String get(String path) throws IOException {
        URL url = new URL(MOCA.getConfig().getCustomProperty("custom.cloudUrl") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("X-MOCA-App-Key", MOCA.getConfig().getAppKey());
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                        "Cloud request refused: HTTP " + status);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private File cacheFile() {
        return new File(_context.getApplication().getFilesDir(), CACHE_FILE);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
