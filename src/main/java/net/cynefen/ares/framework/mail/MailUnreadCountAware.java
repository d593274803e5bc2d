/*
 * Receives unread counts for single folders by id and for all folders together.
 */
package net.cynefen.ares.framework.mail;

/**
 * Listener for unread counts, registered with {@link MailUnreadCountNotifier}.
 */
public interface MailUnreadCountAware {

    void folderUnreadCount(long folderId, int unreadCount);

    void totalUnreadCount(int unreadCount);
}
