/*
 * Runs one screen that either creates a contact or edits the remark details of an existing one,
 * picking the mode from an intent extra set by the two static launchers. onCreate reads the mode,
 * then initView wires the views and adapts labels to the mode, then initData builds or loads the
 * ContactInfoWrapper and, when modifying, fills the form; initView must come first because
 * initData writes into the views it finds. The confirm click copies the form into that wrapper and
 * hands it to ContactManager with this activity as the callback. The callbacks close the screen on
 * success or show a toast on failure.
 */
package com.net.eyou.contactdata.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.business.callback.AddNewContactCallback;
import com.net.eyou.contactdata.business.callback.DeleteContactCallback;
import com.net.eyou.contactdata.business.callback.UpdateContactCallback;
import com.net.eyou.contactdata.model.ContactInfo;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.ContactRemarkInfo;
import com.net.eyou.contactdata.ui.view.maildialog.MailDialog;
import com.net.eyou.contactdata.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 添加或修改联系人
 */
public class CreateOrEditContactActivity extends BaseSwipeBackActivity implements View.OnClickListener, AddNewContactCallback, UpdateContactCallback, DeleteContactCallback {
    private RelativeLayout mSetEmailRelativeLayout;
    private EditText mSetNameEditText;
    private EditText mSetEmailEditText;
    private LinearLayout mPhonesLinearLayout;
    private LinearLayout mAddPhoneLinearLayout;
    private EditText mSetCompanyEditText;
    private EditText mSetDepartmentEditText;
    private EditText mSetPositionEditText;
    private EditText mSetAddressEditText;
    private EditText mSetOtherEditText;
    private TextView mSureButton;
    private Button mDeleteContactButton;
    private TextView mNameLabelTextView;
    private TextView mTitleTextView;
    private TextView mNameStarHintTextView;
    private CheckBox mSetImportantCheckBox;

    /**
     * Set once in onCreate, before initView, and both initView and initData branch on it, so the
     * screen must be started with EXTRA_OPERATION_MODE, as both launchers do.
     */
    private OperationMode mMode;
    /**
     * In CREATE a new wrapper holding an empty ContactInfo and ContactRemarkInfo; in MODIFY the
     * stored contact from ContactManager. onClick edits it in place and then passes it to the
     * manager.
     */
    private ContactInfoWrapper mContact;
    /**
     * Comes from EXTRA_CONTACT_EMAIL, which only actionModifyContact puts, so it is null in
     * CREATE; it is used for the lookup and for deletion.
     */
    private String mEmail;

    /**
     * 账号信息管理类
     */
    private AccountManager accountManager;
    /**
     * Default account, passed to every ContactManager call made here.
     */
    private Account account;
    /**
     * 联系人管理类
     */
    private ContactManager mContactManager;
    private Toolbar toolbar;

    public enum OperationMode {
        CREATE, MODIFY
    }

    /**
     * The launchers and onCreate both use this constant, so the key only has to match itself.
     */
    public static final String EXTRA_OPERATION_MODE   = "operatgion_mode";
    public static final String EXTRA_CONTACT_EMAIL    = "contact_email";

    /**
     * Starts the screen in CREATE mode with no email extra.
     */
    public static void actionCreateContact(Activity context) {
        Intent intent = new Intent(context, CreateOrEditContactActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE,OperationMode.CREATE);
        context.startActivity(intent);
    }

    /**
     * The email given here is used both to load the contact and to delete it.
     */
    public static void actionModifyContact(Activity context, String email) {
        Intent intent = new Intent(context, CreateOrEditContactActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE,OperationMode.MODIFY);
        intent.putExtra(EXTRA_CONTACT_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_or_edit_contact);
        setSwipeBack();
        // The enum is Serializable, so it travels through the intent and comes back with a cast.
        mMode = (OperationMode) getIntent().getSerializableExtra(EXTRA_OPERATION_MODE);
        initView();
        initData();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Umeng analytics pause and resume calls are paired so each visit to this screen is
        // timed.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Splits a comma-separated string into entries: "123,456" gives ["123","456"], a blank input
     * gives an empty list, and String.split drops trailing empties, so "123," gives ["123"].
     */
    private List<String> toPhoneList(String strorequals) {
        List<String> result = new ArrayList<String>();
        if (!StringUtils.isBlank(strorequals)) {
            if (strorequals.contains(",")) {
                String[] arr = strorequals.split(",");
                for (String a : arr) {
                    result.add(a);
                }
            } else {
                result.add(strorequals);
            }
        }
        return result;
    }

    /**
     * Needs the views from initView, since MODIFY mode writes the loaded values straight into
     * them.
     */
    private void initData() {
        accountManager = AccountManager.getInstance(this);
        mContactManager = ContactManager.getInstance();
        account = accountManager.getDefaultAccount();
        mEmail = getIntent().getStringExtra(EXTRA_CONTACT_EMAIL);
        if (mMode.equals(OperationMode.CREATE)) {
            mContact = new ContactInfoWrapper();
            ContactInfo contactInfo = new ContactInfo();
            ContactRemarkInfo contactRemarkInfo = new ContactRemarkInfo();
            mContact.contactInfo = contactInfo;
            mContact.remarkInfo = contactRemarkInfo;
        } else if (mMode.equals(OperationMode.MODIFY)) {
            mContact = mContactManager.getContact(mEmail,true, account);
            mContact.contactInfo.isEISContact();
            ContactRemarkInfo remark = mContact.remarkInfo;
            mSetEmailEditText.setText(mContact.contactInfo.getEmail());
            mSetNameEditText.setText(remark.getName());
            // Each stored phone becomes its own editable row; addInputPhoneRow also updates
            // whether the add-phone row is shown.
            List<String> phones = ContactInfoWrapper.phoneStringToList(remark.getPhones());
            if (phones != null && phones.size() > 0) {
                for (String phone : phones) {
                    addInputPhoneRow(phone);
                }
            }
            mSetNameEditText.requestFocus();
            mSetCompanyEditText.setText(remark.getCompany());
            mSetDepartmentEditText.setText(remark.getDepartment());
            mSetPositionEditText.setText(remark.getPosition());
            mSetAddressEditText.setText(remark.getAddress());
            mSetOtherEditText.setText(remark.getOthers());

            // The checkbox is set explicitly both ways so it mirrors the stored important flag.
            if ((remark != null) && remark.isImportant()) {
                mSetImportantCheckBox.setChecked(true);
            } else {
                mSetImportantCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Allows at most five phone rows: with four rows the add row stays visible, with five it is
     * hidden. It runs after every row is added or removed.
     */
    public void updateAddPhoneHint() {
        if (mPhonesLinearLayout.getChildCount() < 5) {
            mAddPhoneLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mAddPhoneLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSureButton) {
            // The name is trimmed before it is stored, so "Ann " is saved as "Ann".
            // The "other" field below is the only one that is not trimmed.
            String name = mSetNameEditText.getText().toString().trim();
            String email = mSetEmailEditText.getText().toString().trim();
            String company = mSetCompanyEditText.getText().toString().trim();
            String department = mSetDepartmentEditText.getText().toString().trim();
            String position = mSetPositionEditText.getText().toString().trim();
            String address = mSetAddressEditText.getText().toString().trim();
            String other = mSetOtherEditText.getText().toString();
            boolean isImportant = mSetImportantCheckBox.isChecked();
            // Validation runs only when creating. Both fields are checked before returning so both
            // errors can show at once.
            if (mMode == OperationMode.CREATE) {
                boolean nameOk = true;
                boolean emailOk = true;
                mSetNameEditText.requestFocus();
                if (StringUtils.isBlank(name)) {
                    mSetNameEditText.setError(getString(R.string.must_set_contact_name));
                    nameOk = false;
                }
                // check email
                mSetEmailEditText.requestFocus();
                if (StringUtils.isBlank(email)) {
                    mSetEmailEditText.setError(getString(R.string.must_set_email));
                    emailOk = false;
                } else if (!StringUtil.isValidEmailAddress(email)) {
                    mSetEmailEditText.setError(getString(R.string.contact_email_error));
                    emailOk = false;
                }

                // Focus ends on the first failing field, name before email.
                if (!nameOk) {
                    mSetNameEditText.requestFocus();
                } else if (!emailOk) {
                    mSetEmailEditText.requestFocus();
                }

                if (!(nameOk && emailOk)) {
                    return;
                }
                ContactInfo contactInfo = mContact.contactInfo;
                contactInfo.setName(name);
                contactInfo.setEmail(email.toLowerCase());
            }

            ContactRemarkInfo remark = mContact.remarkInfo;
            // When modifying, the typed name is the remark name (initView relabels the field), and
            // ContactInfo's name is left unchanged.
            if (mMode == OperationMode.MODIFY) {
                remark.setName(name);
            }

            remark.setCompany(company);
            remark.setDepartment(department);
            remark.setPosition(position);
            remark.setAddress(address);
            remark.setOthers(other);
            remark.setImportant(isImportant);
            // The phone list is cleared and rebuilt from the rows still on screen, so a removed
            // row drops its number. Commas are stripped from each number ("12,34" becomes "1234"),
            // and blank rows are skipped.
            remark.clearPhones();
            for (int i = 0; i < mPhonesLinearLayout.getChildCount(); i++) {
                View v1 = mPhonesLinearLayout.getChildAt(i);
                EditText phoneEditText = (EditText) (v1.findViewById(R.id.edittext_phone));
                String phone = phoneEditText.getText().toString().replaceAll(",", "");
                if (!StringUtils.isBlank(phone)) {
                    remark.addPhone(phone);
                }
            }

            // save
            if (mMode == OperationMode.CREATE) {
                // The outcome arrives through the callback methods of this activity, not as a
                // return value.
                mContactManager.addNewContactManual(mContact, this, account);
            } else if (mMode == OperationMode.MODIFY) {
                mContactManager.updateContactAndRemark(mContact, this, account);
            }
        }

        // Appends an empty phone row for the user to fill in.
        if (v == mAddPhoneLinearLayout) {
            addInputPhoneRow("");
        }
        if (v == mDeleteContactButton) {
            ShowDeleteContactDialog(mEmail);
        }

    }

    /**
     * The parameter only fills the warning message. The confirm listener deletes by mEmail, which
     * is the same value onClick passes in.
     */
    private void ShowDeleteContactDialog(final String contactEmail) {
        MailDialog.Builder dialog = new MailDialog.Builder(this);
        dialog.setTitle(R.string.ct_operate_notice);
        dialog.setMessage(getString(R.string.contact_delete_tips, contactEmail));
        dialog.setPositiveButton(getString(R.string.ct_okay_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContactManager.deleteContact(mEmail, CreateOrEditContactActivity.this, account);
            }
        });
        dialog.setNeutralButton(getString(R.string.ct_cancel_action), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * A successful add closes the screen.
     */
    @Override
    public void addNewContactSuccess(String failedReason) {
        finish();
    }

    /**
     * runOnUiThread runs the toast at once on the UI thread or posts it there from any other
     * thread, so the callback may come from either.
     */
    @Override
    public void addNewContactFail(String email) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CreateOrEditContactActivity.this, R.string.mc_contact_add_contact_fail);
            }
        });
    }

    /**
     * The screen stays open so the user can correct the email and try again.
     */
    @Override
    public void contactExist(String contactEmail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CreateOrEditContactActivity.this, R.string.mc_contact_contact_already_exist);
            }
        });
    }

    /**
     * A successful update closes the screen.
     */
    @Override
    public void updateContactSuccess(ContactInfoWrapper contactInfoWrapper) {
        finish();
    }

    /**
     * The form is kept as typed, so the user can retry the save.
     */
    @Override
    public void updateContactFail(ContactInfoWrapper contactInfoWrapper, Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CreateOrEditContactActivity.this, R.string.mc_contact_update_remark_fail);
            }
        });
    }

    /**
     * The parameter holds the phone text for the new row, and an empty string gives a blank row.
     * Deleting takes two clicks: the icon swaps itself for a text label, and clicking that label
     * removes the row.
     */
    private void addInputPhoneRow(String email) {
        // Inflated with attachToRoot false so the row can be added explicitly at the end of the
        // list below.
        final ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.item_operation_contact_phone, mPhonesLinearLayout, false);
        final EditText phone = (EditText) (v.findViewById(R.id.edittext_phone));
        phone.setText(email);
        final ImageView deleteImageView = (ImageView) v.findViewById(R.id.imageview_delete_phone);
        final TextView deleteTextView = (TextView) v.findViewById(R.id.textview_delete_phone);

        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteImageView.setVisibility(View.GONE);
                deleteTextView.setVisibility(View.VISIBLE);
            }
        });
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes only this row's view; the phone list itself is rebuilt from the
                // remaining rows on confirm.
                mPhonesLinearLayout.removeView(v);
                updateAddPhoneHint();

            }
        });
        // Index getChildCount() appends the row after the existing ones.
        mPhonesLinearLayout.addView(v, mPhonesLinearLayout.getChildCount());
        v.requestFocus();
        updateAddPhoneHint();
    }

    /**
     * Finds the views and sets the title, labels and listeners for the current mode. It relies on
     * mMode already being set.
     */
    private void initView() {
        mSetNameEditText = (EditText) findViewById(R.id.edittext_set_name);
        mSetEmailEditText = (EditText) findViewById(R.id.edittext_set_email);
        mAddPhoneLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_add_phone);

        mSetCompanyEditText = (EditText) findViewById(R.id.edittext_set_company);
        mSetDepartmentEditText = (EditText) findViewById(R.id.edittext_set_department);
        mSetPositionEditText = (EditText) findViewById(R.id.edittext_set_position);
        mSetAddressEditText = (EditText) findViewById(R.id.edittext_set_address);
        mSetOtherEditText = (EditText) findViewById(R.id.edittext_set_other);
        mDeleteContactButton = (Button) findViewById(R.id.button_delete_contact);
        mSureButton = (TextView) findViewById(R.id.action_tv);
        mSetEmailRelativeLayout = (RelativeLayout) findViewById(R.id.layout_email);
        mPhonesLinearLayout = (LinearLayout) findViewById(R.id.layout_phones);
        mNameLabelTextView = (TextView) findViewById(R.id.textview_name_label);
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mNameStarHintTextView = (TextView) findViewById(R.id.textview_name_star);
        mSetImportantCheckBox = (CheckBox) findViewById(R.id.set_important_cb);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation listener is only set when the layout has a toolbar; it closes the screen
        // without saving.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        mSureButton.setOnClickListener(this);
        mAddPhoneLinearLayout.setOnClickListener(this);
        mDeleteContactButton.setOnClickListener(this);

        // The confirm action is shown in both modes. The delete button is hidden when creating,
        // because it deletes by mEmail, which is only set when modifying.
        mSureButton.setVisibility(View.VISIBLE);

        if (mMode.equals(OperationMode.CREATE)) {
            mTitleTextView.setText(getResources().getString(R.string.title_create_contact));
            mDeleteContactButton.setVisibility(View.GONE);
            // When focus leaves the field, these listeners run the same checks as onClick, so
            // errors show before confirm. onClick's requestFocus calls also fire them.
            mSetNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (StringUtils.isBlank(mSetNameEditText.getText().toString().trim())) {
                            mSetNameEditText.setError(getString(R.string.must_set_contact_name));
                        }
                    }
                }
            });
            mSetEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (StringUtils.isBlank(mSetEmailEditText.getText().toString().trim())) {
                            mSetEmailEditText.setError(getString(R.string.must_set_email));
                        } else if (!StringUtil.isValidEmailAddress(mSetEmailEditText.getText().toString().trim())) {
                            mSetEmailEditText.setError(getString(R.string.contact_email_error));
                        }
                    }
                }
            });
        } else if (mMode.equals(OperationMode.MODIFY)) {
            // When modifying, the name is optional and the email cannot be edited, because the
            // remark is saved against the contact loaded by that email.
            mNameStarHintTextView.setVisibility(View.INVISIBLE);
            mNameLabelTextView.setText(getResources().getString(R.string.remark_name));
            mTitleTextView.setText(getResources().getString(R.string.title_edit_contact));
            mSetEmailEditText.setEnabled(false);
        }
    }

    /**
     * The toast is posted to the UI thread while finish() is called directly, so the screen closes
     * once the toast has been queued.
     */
    @Override
    public void deleteSuccess(String contactEmail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CreateOrEditContactActivity.this, R.string.mc_contact_delete_success);
            }
        });
        finish();
    }

    /**
     * The screen stays open after a failed delete so the user can try again.
     */
    @Override
    public void deleteFail(String contactEmail, Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CreateOrEditContactActivity.this, R.string.mc_contact_delete_fail_try_again_later);
            }
        });
    }
}
