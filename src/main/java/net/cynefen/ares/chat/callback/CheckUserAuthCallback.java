/*
 * A callback interface with one success and one failure method, neither taking arguments.
 */
package net.cynefen.ares.chat.callback;

public interface CheckUserAuthCallback {

	public void onSuccess();

	public void onFailed();
}
