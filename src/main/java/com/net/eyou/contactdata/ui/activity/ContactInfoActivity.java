/*
 * Builds a contact's screen from intent extras. initData reads the default account, the address
 * and an optional UserEntity, then sets the title and subtitle and builds the two-tab pager. It
 * also decides whether to offer editing. The right toolbar button then sends a cloud contact to
 * the cloud editor with its address-book URL, and any other contact to the local edit screen. The
 * stored contact is looked up through ContactManager by address and account, both for the title
 * and for the edit check.
 */
package com.net.eyou.contactdata.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.ContactInfoFragmentAdapter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.cloudcontact.ui.CreateAndEditUserActivity;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.UserEntity;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Pages of one contact: its details and the mails exchanged with it (ContactInfoFragmentAdapter).
 * Extras: "contact_email" (required), "contact_name" (the name the caller already knows, shown as
 * title), "userBean" (a UserEntity from the directory or a vCard, shown over the stored contact),
 * "type" ("Cloud" for a cloud contact) and "path" (the cloud contact's address book). A cloud
 * contact, or one stored locally, can be edited from the toolbar.
 */
public class ContactInfoActivity extends BaseActivity {

    public static final String EXTRA_CONTACT_EMAIL = "contact_email";
    public static final String EXTRA_CONTACT_NAME = "contact_name";
    public static final String EXTRA_USER_BEAN = "userBean";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PATH = "path";
    /**
     * Compared with equals against the type extra, so a missing extra or any other value means a
     * non-cloud contact.
     */
    private static final String TYPE_CLOUD = "Cloud";

    private String mContactEmail;
    private UserEntity mUserBean;
    private Account mAccount;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_contact_info;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        // mAccount, mContactEmail and mUserBean must be set before titleOf and isCloudContact run
        // below, because both read them.
        mAccount = AccountManager.getInstance(this).getDefaultAccount();
        mContactEmail = getIntent().getStringExtra(EXTRA_CONTACT_EMAIL);
        mUserBean = (UserEntity) getIntent().getSerializableExtra(EXTRA_USER_BEAN);
        setToolBarTitle(titleOf(getIntent().getStringExtra(EXTRA_CONTACT_NAME)));
        setSubTitle(mContactEmail);

        ViewPager pager = findViewById(R.id.contact_info_pager);
        pager.setAdapter(new ContactInfoFragmentAdapter(getSupportFragmentManager(), mContactEmail, mUserBean));
        ((PagerSlidingTabStrip) findViewById(R.id.contact_info_tabs)).setViewPager(pager);
        // The edit button appears only for a cloud contact or for one ContactManager finds for
        // this account; with a null address the lookup is skipped, and a non-cloud contact gets no
        // button.
        if (isCloudContact() || (mContactEmail != null && ContactManager.getInstance().getContact(mContactEmail, mAccount) != null)) {
            setToolBarRightBtnText(getString(R.string.contacts_edit), true);
        }
    }

    private boolean isCloudContact() {
        // Needs both the "Cloud" type and a UserEntity, because the cloud editor is handed that
        // UserEntity.
        return TYPE_CLOUD.equals(getIntent().getStringExtra(EXTRA_TYPE)) && mUserBean != null;
    }

    /**
     * The name the caller passed, else the stored contact's display name, else the address.
     */
    private String titleOf(String callerName) {
        if (!StringUtils.isBlank(callerName)) {
            return callerName;
        }
        // Without an account or address the lookup is skipped, and the fallbacks below decide the
        // title.
        if (mAccount != null && mContactEmail != null) {
            ContactInfoWrapper contact = ContactManager.getInstance().getContact(mContactEmail, mAccount);
            if (contact != null) {
                return contact.getShowName();
            }
        }
        return mContactEmail != null ? mContactEmail : getString(R.string.contact_info_title);
    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        // Only clicks on mTextViewRightSubmit act; any other view is ignored.
        if (v != mTextViewRightSubmit) {
            return;
        }
        if (isCloudContact()) {
            // The edit URL is the account's base URL with the path extra appended as is; no
            // separator is added between them.
            CreateAndEditUserActivity.actionEditact(this, mUserBean,
                    ProtocolWebDAV.getBaseUrl(mAccount) + getIntent().getStringExtra(EXTRA_PATH));
        } else {
            CreateOrEditContactActivity.actionModifyContact(this, mContactEmail);
        }
    }
}
