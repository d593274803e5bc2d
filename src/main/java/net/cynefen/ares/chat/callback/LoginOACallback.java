/*
 * A callback whose success delivers an Account and a new-user flag; failure carries nothing.
 */
package net.cynefen.ares.chat.callback;

import net.cynefen.ares.account.Account;

public interface LoginOACallback {
	
	public void onSuccess( boolean isNewUser , Account account );
	
	public void onFailed();

}
