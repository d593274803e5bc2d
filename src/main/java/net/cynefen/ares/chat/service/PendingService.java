/*
 * An Android service started and never bound: every start request calls ChatController.connect,
 * and START_STICKY makes the system recreate it after killing it. Between onCreate and onDestroy a
 * dynamically registered receiver keeps a static screen flag current for other classes to read.
 */
package net.cynefen.ares.chat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.cynefen.ares.chat.core.ChatController;

/**
 * The chat's keep-alive service: ChatController's connection alarm starts it, and each start
 * connects MQTT when it is not connected. While it runs it follows the screen, so that
 * ChatNotificationManager notifies while the screen is off.
 */
public class PendingService extends Service {

    /**
     * Starts true, so until the first screen broadcast the screen counts as on; being static, it
     * keeps its last value after the service is destroyed.
     */
    public static boolean screenOn = true;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only SCREEN_ON and SCREEN_OFF, so any other action here means off.
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts reach only receivers registered at runtime, which is why this
        // is done in code and not in the manifest.
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including a sticky restart, where the intent is null; connect() may
        // therefore be called many times.
        ChatController.getInstance(this).connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }
}
