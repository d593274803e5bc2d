/*
 * Callback that receives a tapped link's URL and returns true if it handled the link itself.
 */
package net.cynefen.ares.mail.ui.view.movementMethod;

public interface LinkClickListener {

	/** 点击链接事件 */
	boolean onLinkClick(String url);
}
