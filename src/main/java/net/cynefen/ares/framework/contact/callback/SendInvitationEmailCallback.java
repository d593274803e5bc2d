/*
 * Both outcomes receive the sender and the invited address, so one listener can serve several
 * invitations.
 */
package net.cynefen.ares.framework.contact.callback;

/**
 * Result of sending an invitation mail from one address to another.
 */
public interface SendInvitationEmailCallback {
    void onSuccess(String userEmail, String invitedEmail);

    void onFail(String userEmail, String invitedEmail);
}
