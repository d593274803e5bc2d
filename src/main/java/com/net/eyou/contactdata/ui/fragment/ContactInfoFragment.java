/*
 * Shows one contact's details (company, department, position, work number, mobile phones, work fax
 * and work phone) and lets the user open the dialer on a number. The contact email and an optional
 * UserEntity arrive through the fragment arguments. onCreate reads them along with the default
 * account, and onCreateView binds the views and then calls refresh. refresh loads the contact
 * through ContactManager and copies each non-blank UserEntity field into a fresh ContactRemarkInfo
 * attached to that contact. It then fills the views from the contact's getShow getters, showing a
 * placeholder text for blank values and leaving every view untouched when no contact is found.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.ContactRemarkInfo;
import com.net.eyou.contactdata.model.UserEntity;

import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.ui.fragment.RefreshableFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * 联系人详细信息
 */
public class ContactInfoFragment extends RefreshableFragment {
    /**
     * Argument key for the email that refresh uses to look up the contact.
     */
    public static final String CONTACT_EMAIL = "contact_email";
    private View mContentView;
    /**
     * Kept from onCreateView so refresh can inflate phone rows, which means refresh must not run
     * before onCreateView.
     */
    private LayoutInflater mLayoutInflatrer;
    private TextView mCompanyTextView;
    private LinearLayout mCompanyLinearLayout;
    private TextView mDepartmentTextView;
    private LinearLayout mDepartmentLinearLayout;
    private TextView mPositionTextView;
    private LinearLayout mPositionLinearLayout;
    private LinearLayout mNumberLinearLayout;
    private TextView mNumberTextView;
    private LinearLayout mPhoneLinearLayout;
    private TextView mAddressTextView;
    private LinearLayout mAddressLinearLayout;
    private TextView mOtherTextView;
    private LinearLayout mOtherLinearLayout;
    private String mContactEmail;
    private Account mAccount;
    private ContactManager mContactManager;
    private ContactInfoWrapper mContact;
    /**
     * Optional entry passed under the "userBean" argument; when it is null, refresh attaches an
     * empty ContactRemarkInfo to the contact.
     */
    private UserEntity userBean;
    private ContactRemarkInfo remarkInfo;
    private LinearLayout faxLinearLayout;
    private LinearLayout workphoneLinearLayout;
    private TextView worknumber;
    private TextView workfax;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mContactEmail = getArguments().getString(CONTACT_EMAIL);
            userBean = (UserEntity) getArguments().getSerializable("userBean");
            mAccount = AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount();
            mContactManager = ContactManager.getInstance();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactEmail = getArguments().getString(CONTACT_EMAIL);
        userBean = (UserEntity) getArguments().getSerializable("userBean");
        mAccount = AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount();
        mContactManager = ContactManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflatrer = inflater;
        mContentView = inflater.inflate(R.layout.fragment_contact_info, container, false);
        mCompanyLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_company);
        mCompanyTextView = (TextView) mContentView.findViewById(R.id.textview_company);
        mDepartmentLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_department);
        mDepartmentTextView = (TextView) mContentView.findViewById(R.id.textview_department);
        mPositionLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_position);
        mPositionTextView = (TextView) mContentView.findViewById(R.id.textview_position);
        mAddressLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_address);
        mAddressTextView = (TextView) mContentView.findViewById(R.id.textview_address);
        mOtherLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_other);
        mOtherTextView = (TextView) mContentView.findViewById(R.id.textview_other);
        mPhoneLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_phone);


        mNumberLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_number);
        faxLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_fax);
        workphoneLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_workphone);
        mNumberTextView = (TextView) mContentView.findViewById(R.id.textview_number);

        worknumber = (TextView) mContentView.findViewById(R.id.textview_worknumber);
        workfax = (TextView) mContentView.findViewById(R.id.textview_workfax);


        refresh();
        return mContentView;
    }

    /**
     * The dial action opens the dialer with the number filled in and leaves placing the call to
     * the user; for example "12345" becomes the URI tel:12345.
     */
    private void callPhone(String phoneNumber) {
        Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(phoneIntent);
    }

    @Override
    public void refresh() {
        // A new ContactRemarkInfo on each call keeps fields from an earlier UserEntity from
        // carrying over, and only non-blank UserEntity values are copied into it.
        remarkInfo = new ContactRemarkInfo();
        // Reloaded on every refresh so the views reflect the contact as ContactManager returns it
        // at that moment.
        mContact = mContactManager.getContact(mContactEmail, true, mAccount);
        if (userBean != null) {
            if (!StringUtils.isBlank(userBean.getDn())) {
                remarkInfo.setCompany(userBean.getDn());
            }

            if (!StringUtils.isBlank(userBean.getOrg_name())) {
                remarkInfo.setDepartment(userBean.getOrg_name());
            }

            if (!StringUtils.isBlank(userBean.getRole())) {
                remarkInfo.setPosition(userBean.getRole());
            }
            if (!StringUtils.isBlank(userBean.getWork_num())) {
                remarkInfo.setWorknum(userBean.getWork_num());
            }
            if (!StringUtils.isBlank(userBean.getMobile())) {
                remarkInfo.setPhones(userBean.getMobile());
            }
            if (!StringUtils.isBlank(userBean.getFax_work())) {
                remarkInfo.setFaxwork(userBean.getFax_work());
            }
            if (!StringUtils.isBlank(userBean.getTel_work())) {
                remarkInfo.setWorkphones(userBean.getTel_work());
            }
        }

        // When no contact is found, nothing below runs and the views keep their layout defaults or
        // earlier values.
        if (mContact != null) {
            if (remarkInfo != null) {
                mContact.setRemarkInfo(remarkInfo);
            }

            // 公司
            if (!StringUtils.isBlank(mContact.getShowCompany())) {
                // Rows are only ever switched to visible; a blank value leaves the row's
                // visibility as it was and shows the placeholder text instead.
                mCompanyLinearLayout.setVisibility(View.VISIBLE);
                mCompanyTextView.setText(mContact.getShowCompany());
            } else {
                mCompanyTextView.setText("待完善");
            }
            // 部门
            if (!StringUtils.isBlank(mContact.getShowDepartment())) {
                mDepartmentLinearLayout.setVisibility(View.VISIBLE);
                mDepartmentTextView.setText(mContact.getShowDepartment());
            } else {
                mDepartmentTextView.setText("待完善");
            }
            // 职位
            if (!StringUtils.isBlank(mContact.getShowPosition())) {
                mPositionLinearLayout.setVisibility(View.VISIBLE);
                mPositionTextView.setText(mContact.getShowPosition());
            } else {
                mPositionTextView.setText("待完善");
            }
            // 工号
            if (!StringUtils.isBlank(mContact.getShowWork_num())) {
                mNumberLinearLayout.setVisibility(View.VISIBLE);
                mNumberTextView.setText(mContact.getShowWork_num());
            } else {
                mNumberTextView.setText("待完善");
            }
            // 手机号
            List<String> phones = mContact.getShowPhones();
            final LayoutInflater layout = mLayoutInflatrer;
            // Clearing first keeps repeated refresh calls from stacking phone rows, since each
            // call rebuilds the whole list.
            mPhoneLinearLayout.removeAllViews();
            if (phones != null && phones.size() > 0) {
                mPhoneLinearLayout.setVisibility(View.VISIBLE);

                // phone is final so each row's listener dials its own number; two numbers give two
                // rows, each passing its own value to callPhone.
                for (final String phone : phones) {
                    ViewGroup itemLayout = (ViewGroup) layout.inflate(R.layout.item_contact_info_phone, mPhoneLinearLayout, false);
                    TextView phoneTextView = (TextView) itemLayout.findViewById(R.id.textview_phone);
                    phoneTextView.setText(phone);
                    phoneTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callPhone(phone);
                        }
                    });
                    // Appending at getChildCount keeps the rows in the order getShowPhones returns
                    // them.
                    mPhoneLinearLayout.addView(itemLayout, mPhoneLinearLayout.getChildCount());
                }
            } else {
                // The container ends up visible either way; with no phones it holds exactly one
                // gray placeholder row that has no click listener.
                mPhoneLinearLayout.setVisibility(View.GONE);
                mPhoneLinearLayout.setVisibility(View.VISIBLE);

                ViewGroup itemLayout = (ViewGroup) layout.inflate(R.layout.item_contact_info_phone, mPhoneLinearLayout, false);
                TextView phoneTextView = (TextView) itemLayout.findViewById(R.id.textview_phone);
                phoneTextView.setText("待完善");
                phoneTextView.setTextColor(Color.parseColor("#808080"));
                mPhoneLinearLayout.addView(itemLayout, mPhoneLinearLayout.getChildCount());
            }

            // 工作传真
            if (!StringUtils.isBlank(mContact.getShowWork_fax())) {
                // A non-blank fax makes workphoneLinearLayout visible and shows the number in
                // color #4284d9 with a click that dials it.
                workphoneLinearLayout.setVisibility(View.VISIBLE);
                workfax.setText(mContact.getShowWork_fax());
                workfax.setTextColor(Color.parseColor("#4284d9"));
                // The listener reads mContact when clicked rather than when created, so it dials
                // the value of whichever contact the latest refresh loaded.
                workfax.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(mContact.getShowWork_fax());
                    }
                });
            } else {
                // Blank fax: gray placeholder text, and no new listener is attached.
                workfax.setTextColor(Color.parseColor("#808080"));
                workfax.setText("待完善");
            }

            // 工作电话
            if (!StringUtils.isBlank(mContact.getShowWork_phone())) {
                workphoneLinearLayout.setVisibility(View.VISIBLE);
                // Same pattern as the fax row: the value in #4284d9 and a click that dials the
                // current contact's work phone.
                worknumber.setText(mContact.getShowWork_phone());
                worknumber.setTextColor(Color.parseColor("#4284d9"));
                worknumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(mContact.getShowWork_phone());
                    }
                });
            } else {
                worknumber.setTextColor(Color.parseColor("#808080"));
                worknumber.setText("待完善");
            }

        }
    }
}
