/*
 * A callback whose success method takes a String result and whose failure takes nothing.
 */
package net.cynefen.ares.chat.callback;

public interface HandleImageCallback {
	
	public void success( String data);
	
	public void fail();

}
