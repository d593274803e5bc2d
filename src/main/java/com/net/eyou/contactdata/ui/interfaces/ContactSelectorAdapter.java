/*
 * Declares a setter through which an implementing adapter is handed a ContactSelector.
 */
package com.net.eyou.contactdata.ui.interfaces;

public interface ContactSelectorAdapter {
    void setmContactSelector(ContactSelector mContactSelector);
}
