package com.net.eyou.contactdata.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.fragment.ContactInfoFragment;

import java.io.Serializable;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Details page of one contact. Extras: "contact_email" (required), "contact_name" (the name the
 * caller already knows, shown as title) and "userBean" (a UserEntity from the directory whose
 * fields are shown over the stored contact). The details come from the default account's local
 * contacts through {@link ContactInfoFragment}.
 */
public class ContactInfoActivity extends BaseActivity {

    public static final String EXTRA_CONTACT_EMAIL = "contact_email";
    public static final String EXTRA_CONTACT_NAME = "contact_name";
    public static final String EXTRA_USER_BEAN = "userBean";

    private String mContactEmail;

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
        mContactEmail = getIntent().getStringExtra(EXTRA_CONTACT_EMAIL);
        setToolBarTitle(titleOf(getIntent().getStringExtra(EXTRA_CONTACT_NAME)));
        setSubTitle(mContactEmail);

        // After a re-creation the fragment manager brings the fragment back by itself.
        if (getSupportFragmentManager().findFragmentById(R.id.contact_info_container) == null) {
            Bundle args = new Bundle();
            args.putString(ContactInfoFragment.CONTACT_EMAIL, mContactEmail);
            Serializable userBean = getIntent().getSerializableExtra(EXTRA_USER_BEAN);
            args.putSerializable(EXTRA_USER_BEAN, userBean);
            ContactInfoFragment fragment = new ContactInfoFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contact_info_container, fragment)
                    .commit();
        }
    }

    /**
     * The name the caller passed, else the stored contact's display name, else the address.
     */
    private String titleOf(String callerName) {
        if (!StringUtils.isBlank(callerName)) {
            return callerName;
        }
        Account account = AccountManager.getInstance(this).getDefaultAccount();
        if (account != null && mContactEmail != null) {
            ContactInfoWrapper contact = ContactManager.getInstance().getContact(mContactEmail, account);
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
    }
}
