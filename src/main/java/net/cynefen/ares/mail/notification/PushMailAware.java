/*
 * Callback told of the account each time a mail is pushed.
 */
package net.cynefen.ares.mail.notification;

import net.cynefen.ares.account.Account;

public interface PushMailAware {

    void onPushMail(Account account);
}
