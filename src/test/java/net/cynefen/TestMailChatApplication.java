/*
 * Wraps the application's own onCreate with steps that make every test's start behave like a first
 * start. Two statics are cleared beforehand, and afterwards the main queue is searched for a task
 * posted from CrashHandler, which is removed.
 */
package net.cynefen;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;

import net.cynefen.ares.mail.MailManager;

/**
 * The host's part of the start: the app's own start, as on a device, less two things that only a
 * device's process allows. CrashHandler.init posts a second Looper.loop() on the main thread, which
 * on a device becomes its loop; under Robolectric the test drives the main looper, so that loop
 * would never hand it back: it is taken off the queue. And each test is a new process with the
 * same statics, so the handler that CrashHandler finds installed is the JVM's (none), not itself,
 * and the MailManager that the start makes is its own, not one holding an earlier test's context.
 */
public class TestMailChatApplication extends MailChatApplication {

    @Override
    public void onCreate() {
        // Cleared before the start, so that CrashHandler, on asking for the current default
        // handler, gets null rather than the handler an earlier test's start installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            // Nulling the static singleton field makes the start build a new MailManager for this
            // test's context.
            Field mailManager = MailManager.class.getDeclaredField("sInstance");
            mailManager.setAccessible(true);
            mailManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure aborts the start rather than running a test on a half-prepared
            // start.
            throw new IllegalStateException(e);
        }
        super.onCreate();
        try {
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            // Walks the main looper's pending messages as a linked list through each message's
            // next field, starting from the queue's head.
            for (Message message = (Message) head.get(Looper.getMainLooper().getQueue()); message != null;
                 message = (Message) next.get(message)) {
                Runnable task = message.getCallback();
                // A task matches when its class is declared inside CrashHandler, such as an
                // anonymous Runnable there. Only the first match is removed, and then the method
                // returns.
                if (task != null && task.getClass().getEnclosingClass() == CrashHandler.class) {
                    message.getTarget().removeCallbacks(task);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
