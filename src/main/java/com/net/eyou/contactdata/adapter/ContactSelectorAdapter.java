/*
 * Contract for adapters that accept a ContactSelector through a setter.
 */
package com.net.eyou.contactdata.adapter;

import com.net.eyou.contactdata.ui.interfaces.ContactSelector;

public interface ContactSelectorAdapter {
    void setmContactSelector(ContactSelector mContactSelector);
}
