/*
 * Lets framework code reach the mail module's manager through a static instance without depending
 * on the module. getInstance returns whatever setInstance stored last, or null before any call.
 * Callers must check for null.
 */
package net.cynefen.ares.framework.mail;

/**
 * Framework view of the mail module's manager. The mail module registers its manager through
 * {@link #setInstance(BaseMailManager)}; until then {@link #getInstance()} returns null.
 */
public abstract class BaseMailManager {

    /**
     * Read and written only through the synchronized static accessors.
     */
    protected static BaseMailManager sBaseMailManager = null;

    public synchronized static BaseMailManager getInstance() {
        return sBaseMailManager;
    }

    /**
     * Replaces any earlier instance and returns the one just stored.
     */
    public synchronized static BaseMailManager setInstance(BaseMailManager mailManager) {
        // A later call replaces the earlier manager; null clears it.
        return sBaseMailManager = mailManager;
    }

    /**
     * Counts the mails of the account's outbox, which are the ones that failed to send.
     */
    public abstract void getSendFailMailCount(String email, GetSendFailMailCountCallback callback);

    /**
     * Shows the outbox of the current account.
     */
    public abstract void switchToOutbox();

    public interface GetSendFailMailCountCallback {
        void onGetSendFailMailCount(int count);
    }
}
