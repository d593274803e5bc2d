package net.cynefen.ares.framework.mail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes unread mail counts to every registered {@link MailUnreadCountAware}. Listeners are called
 * on the thread that notifies.
 */
public class MailUnreadCountNotifier {

    private static final List<MailUnreadCountAware> sListeners = new CopyOnWriteArrayList<MailUnreadCountAware>();

    private MailUnreadCountNotifier() {
    }

    public static void regiester(MailUnreadCountAware aware) {
        if (aware != null && !sListeners.contains(aware)) {
            sListeners.add(aware);
        }
    }

    public static void release(MailUnreadCountAware aware) {
        sListeners.remove(aware);
    }

    public static void notifyTotalUnreadCount(int unreadCount) {
        for (MailUnreadCountAware aware : sListeners) {
            aware.totalUnreadCount(unreadCount);
        }
    }

    public static void notifyFolderUnreadCount(long folderId, int unreadCount) {
        for (MailUnreadCountAware aware : sListeners) {
            aware.folderUnreadCount(folderId, unreadCount);
        }
    }
}
