// Stand-in for the unavailable AVOS Cloud SDK. The whole backend lives in this process: a store of
// class name -> object id -> stored fields, begun afresh by initialize(). Saved file contents go
// under the given context's files directory. Callbacks are posted to the main looper. Saves in the
// background fail while the device has no connected network.
package com.avos.avoscloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AVOSCloud {
    static Context context;
    private static final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
    private static long lastTime;

    /** Any id and key are accepted. */
    public static synchronized void initialize(Context ctx, String appId, String appKey) {
        context = ctx;
        store.clear();
        AVUser.current = null;
    }

    /** The objects of one class, in creation order. Callers lock on AVOSCloud.class. */
    static synchronized Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = store.get(className);
        if (table == null) {
            store.put(className, table = new LinkedHashMap<>());
        }
        return table;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Creation times strictly increase, so ordering by createdAt is never a tie. */
    static synchronized Date newDate() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    /** Null while the device has a connected network, else the error a request to the server gets. */
    static AVException networkError() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? null : new AVException("Could not connect to the server.");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
