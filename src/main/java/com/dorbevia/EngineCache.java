/*
 * Starts the engine app and polls its HTTP API until it answers, and reports progress as Message
 * codes to whichever Handler is set when each code is sent. start checks connectivity on the
 * calling thread, then a background thread probes the is-online path up to ten times, one second
 * apart, and launches the engine app after the first miss. The polling thread writes ready and
 * reads handler while the UI thread sets or clears the handler. After release, later codes are
 * dropped, but the thread keeps polling.
 */
package com.dorbevia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

/**
 * Brings the Ace Stream engine up. Its codes go to the handler that setHandler names: 5 while starting, 6 with
 * arg1 0 once the engine answers or -1 when it never does, 8 when the device has no network connection.
 */
public class EngineCache {
    /**
     * If no launch intent resolves for this package, startEngineApp does nothing and polling
     * simply runs out.
     */
    private static final String ENGINE_PACKAGE = "org.acestream.media";
    /**
     * Ten checks spaced by CHECK_INTERVAL_MS give roughly ten seconds, plus request time, before
     * code 6 with -1.
     */
    private static final int ONLINE_CHECKS = 10;
    private static final long CHECK_INTERVAL_MS = 1000;

    private final Context context;
    /**
     * Only ever set to true; a later failed start leaves it true.
     */
    private volatile boolean ready = false;
    private volatile Handler handler;

    /**
     * With startNow false, call setHandler before start, since codes sent with no handler are
     * lost.
     */
    public EngineCache(Context context, boolean startNow) {
        this.context = context;
        if (startNow)
            start();
    }

    public boolean isReady() {
        return ready;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void release() {
        handler = null;
    }

    public void start() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active or connected network, only code 8 is sent and no thread starts.
        if (network == null || !network.isConnected()) {
            send(8, 0);
            return;
        }
        send(5, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String isOnline = MainApplication.getConfigWrapper().getHttpTaskIsOnline();
                for (int check = 0; check < ONLINE_CHECKS; check++) {
                    // doInBackground runs synchronously on this thread; a failed request returns
                    // "", so any non-empty reply counts as the engine answering.
                    if (!new HttpTask(0, null, isOnline).doInBackground("GET").isEmpty()) {
                        ready = true;
                        send(6, 0);
                        return;
                    }
                    // Launching only after the first miss leaves an already running engine alone
                    // and avoids relaunching it every second.
                    if (check == 0)
                        startEngineApp();
                    try {
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                send(6, -1);
            }
        }).start();
    }

    private void startEngineApp() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(ENGINE_PACKAGE);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    private void send(int what, int arg1) {
        // A local copy keeps a concurrent release from nulling the handler between the check and
        // the send.
        Handler target = handler;
        if (target != null)
            Message.obtain(target, what, arg1, 0).sendToTarget();
    }
}
