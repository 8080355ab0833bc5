package com.dortaro.moca.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.utils.MLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's local store of tracked events (SQLite), uploaded to the cloud in the background.
 * One manager per MOCA initialisation: initialize replaces the previous one.
 */
public class StorageManager {

    private static StorageManager _current;

    private final MOCA.LibContext _context;
    private final SQLiteOpenHelper _db;

    private StorageManager(MOCA.LibContext context) {
        _context = context;
        _db = new SQLiteOpenHelper(context.getApplication(), "moca.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized StorageManager initialize(MOCA.LibContext context) {
        if (_current != null) {
            _current._db.close();
        }
        _current = new StorageManager(context);
        return _current;
    }

    /**
     * @return the manager of the current initialisation, or null before the first.
     */
    public static synchronized StorageManager getInstance() {
        return _current;
    }

    public void addEvent(JSONObject event) {
        ContentValues values = new ContentValues();
        values.put("json", event.toString());
        _db.getWritableDatabase().insert("events", null, values);
    }

    /**
     * @return the stored events, oldest first.
     */
    public JSONArray getEvents() {
        JSONArray events = new JSONArray();
        readEvents(events);
        return events;
    }

    /** Fills events with the stored ones, oldest first, and returns the id of the last (-1: none). */
    private long readEvents(JSONArray events) {
        long lastId = -1;
        Cursor c = _db.getReadableDatabase().rawQuery("SELECT _id, json FROM events ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                lastId = c.getLong(0);
                try {
                    events.put(new JSONObject(c.getString(1)));
                } catch (Exception e) {
                    MLog.e("Dropping unreadable event " + lastId, e);
                }
            }
        } finally {
            c.close();
        }
        return lastId;
    }

    /**
     * In the background, POSTs the stored events to the cloud and deletes the ones sent once the
     * cloud accepted them (HTTP 200); on failure they stay for the next upload. Then uploads the
     * instance.
     */
    public void uploadAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadEvents();
                _context.getInstance().uploadAsync();
            }
        }).start();
    }

    synchronized void uploadEvents() {
        try {
            JSONArray events = new JSONArray();
            long lastId = readEvents(events);
            if (lastId < 0) {
                return;
            }
            JSONObject body = new JSONObject().put("instanceId", _context.getInstance().getId()).put("events", events);
            int code = send("POST", "/v1/events", body.toString());
            if (code == HttpURLConnection.HTTP_OK) {
                _db.getWritableDatabase().delete("events", "_id <= ?", new String[]{String.valueOf(lastId)});
                MLog.i("Uploaded %d events", events.length());
            } else {
                MLog.w("Event upload refused with HTTP %d; events kept", code);
            }
        } catch (Exception e) {
            MLog.w("Event upload failed; events kept", e);
        }
    }

    /**
     * Sends a JSON body to the cloud path under the configured base URL with the app key.
     *
     * @return the HTTP status
     */
    static int send(String method, String path, String json) throws IOException {
        MOCAConfig config = MOCA.getConfig();
        HttpURLConnection conn = (HttpURLConnection) new URL(config.getCustomProperty("custom.cloudUrl") + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-MOCA-App-Key", config.getAppKey());
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Wipes the local store.
     */
    public class Editor {
        /**
         * Deletes every stored event and the persisted instance state.
         */
        public void clearAll() {
            _db.getWritableDatabase().delete("events", null, null);
            _context.getApplication().getSharedPreferences(Instance.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        }
    }
}
