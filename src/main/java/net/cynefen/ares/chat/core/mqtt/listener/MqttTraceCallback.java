/*
 * Forwards each trace call to android.util.Log with the caller's tag unchanged. Debug traces go to
 * Log.d, and both error and exception traces go to Log.e, the latter with the throwable attached.
 */
package net.cynefen.ares.chat.core.mqtt.listener;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Writes the MQTT client's trace to the log, once Connection turns tracing on.
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
