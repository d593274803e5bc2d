/*
 * Combines BaseAdapter with the ContactSelectorAdapter contract, leaving both to subclasses.
 */
package com.net.eyou.contactdata.adapter;

import android.widget.BaseAdapter;

public abstract class BaseContactSelectorAdapter extends BaseAdapter implements ContactSelectorAdapter {
}
