/*
 * A callback with argument-less success and failure methods.
 */
package net.cynefen.ares.chat.campaign.callback;

public interface JoinTrafficCallback {
	
	public void onSuccess();
	public void onFail();

}
