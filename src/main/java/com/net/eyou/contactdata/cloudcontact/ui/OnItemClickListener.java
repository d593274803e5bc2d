/*
 * Callback for a list item click, giving the clicked view, its position, the WebDAV resource list
 * and a UserEntity.
 */
package com.net.eyou.contactdata.cloudcontact.ui;

import android.view.View;

import com.net.eyou.contactdata.model.UserEntity;
import com.thegrizzlylabs.sardineandroid.DavResource;

import java.util.List;

public  interface OnItemClickListener {
   void onItemClick(View view, int position, List<DavResource> resourceNames, UserEntity userEntity);
}
