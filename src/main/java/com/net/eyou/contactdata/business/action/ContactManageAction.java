/*
 * Declares an empty interface with no methods for contact management actions.
 */
package com.net.eyou.contactdata.business.action;

public interface ContactManageAction {
}
