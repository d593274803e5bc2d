/*
 * Lets the user build a list of recipient email addresses and hands them back to the caller as
 * parallel email and name arrays. Picks come from several places: the embedded ContactsFragment,
 * cloud and grouped-list callbacks, the autocomplete dropdown, and typed addresses ended by Enter,
 * space, comma, semicolon or newline. Every pick goes through selectedContacts, which resolves
 * addresses with ContactManager, skips emails already chosen and then redraws. mSelectedContacts
 * is the source of truth, and refreshFlowlayout makes the chips in the FlowLayout match it while
 * keeping the input field as the last child. Typing also starts a delayed server search whose
 * scope comes from the static searchType, set from the default or chosen StructEvent.
 */
package com.net.eyou.contactdata.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.AccountAdapter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactFragment;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.fragment.ContactsFragment;
import com.net.eyou.contactdata.ui.fragment.GroupedListFregment;
import com.net.eyou.contactdata.ui.interfaces.ContactSelector;
import com.net.eyou.contactdata.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.framework.ContactResultListener;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.ui.adapter.ContactSearchResultAdapter;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.ares.framework.view.FlowLayout;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the ContactSelector for its fragments and receives both selection callbacks; all of them
 * end in the same select and unselect methods, so deduplication and redraw behave the same
 * whatever the source.
 */
public class ChooseContactActivity extends BaseSwipeBackActivity implements
        ContactSelector,
        GroupedListFregment.SelectCallackListener, CloudContactFragment.SelectCallackListener {

    /**
     * Result extras: both hold String arrays built from mSelectedContacts in the same order, so
     * index i of each array describes the same contact.
     */
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME = "result_selected_contact_name";
    /**
     * Input extras read by fillPreSelected: email and name String arrays, an int group flag that
     * defaults to 0 and a boolean that defaults to false.
     */
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME = "arg_selected_contact_NAME";
    public static final String BUNLDE_KEY_ARG_SELECTED_GROUP = "arg_selected_group";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE = "arg_selected_contact_TYPE";

    /**
     * Holds one chip view per selected contact followed by the input field; code throughout treats
     * the final child as the input and leaves it out of chip counts.
     */
    private FlowLayout mFlowLayout;
    private AutoCompleteTextView mInputEmailEditText;
    private ContactsFragment mFrequentContactFragment;
    private TextView sureTextView;
    /**
     * Ordered selection whose emails are kept unique, because every add path checks
     * getSelectedMail before adding; this order is the order of the result arrays.
     */
    private List<ContactInfoWrapper> mSelectedContacts = new ArrayList<>();
    private ContactManager contactManager;
    private ContactSearchResultAdapter searchResultAdapter;
    private Account account;
    private AccountManager accountManager;
    private Toolbar toolbar;
    // 帐户（即域名）标题布局
    protected LinearLayout mlayoutContactToolbarTitle;
    private TextView mSubTitle;
    private ImageView mMenuMoreArrow;
    /**
     * Latest trimmed input text, written in afterTextChanged and read only when the delayed
     * SearchTask actually runs.
     */
    private String keyWord;
    /**
     * Copy of the account's StructEvent list; the popup adapter is given this same list, so
     * is_default changes made in popupChangDomain appear after notifyDataSetChanged.
     */
    private List<StructEvent> items = new ArrayList<>();
    /**
     * One handler and one reusable task instance let afterTextChanged cancel a pending search with
     * removeCallbacks before posting again.
     */
    Handler mHandler = new Handler();
    SearchTask mSearchTesk = new SearchTask();
    /**
     * Flipped only by rotateAccountMoreArrow, so the flag and the arrow's drawn angle change
     * together.
     */
    private boolean isAccountMoreArrowUp;     // AccountsOptionsPopupWindow 打开/关闭
    private PopupWindow mDomainPopupWindow;
    private ListView mDomainListView;
    private AccountAdapter mAdapter;

    /**
     * Static, so one value is shared by every instance and outlives this activity; holds 0, 1 or 2
     * as mapped in setSearchType.
     */
    private static int searchType;
    /**
     * Addresses passed in by the caller; when mFlag is greater than 0 their chips refuse removal
     * by tap or Backspace.
     */
    private List<String> preSelectMails = new ArrayList<>();
    private boolean type;
    private int mFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactManager = ContactManager.getInstance();
        accountManager = AccountManager.getInstance(this);
        account = accountManager.getDefaultAccount();

        setContentView(R.layout.activity_choose_contact);
        setSwipeBack();
        mFlowLayout = (FlowLayout) findViewById(R.id.flowlayout);
        mInputEmailEditText = (AutoCompleteTextView) findViewById(R.id.edittext_input_email);
        sureTextView = (TextView) findViewById(R.id.sure_tv);

        mlayoutContactToolbarTitle = (LinearLayout) findViewById(R.id.layout_contact_toolbar_title_view);
        mSubTitle = (TextView) findViewById(R.id.contact_textView_toolbar_sub_title);
        mMenuMoreArrow = (ImageView) findViewById(R.id.contact_toolbar_show_more);

        mFrequentContactFragment = new ContactsFragment();
        Bundle bundle = new Bundle();
        // Arguments are set before the fragment is added so they are in place when it is created.
        bundle.putBoolean("contact_selectable", true);
        mFrequentContactFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.container_fl, mFrequentContactFragment).commit();
        getSupportFragmentManager().beginTransaction().show(mFrequentContactFragment).commit();
        // Runs both commits now, so the fragment is attached before fillPreSelected and
        // refreshView call into it.
        getSupportFragmentManager().executePendingTransactions();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Tapping empty space among the chips moves focus to the input and opens the keyboard.
        mFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputEmailEditText.requestFocus();
                SystemTool.showKeyboard(ChooseContactActivity.this, mInputEmailEditText);
            }
        });

        // 从account里的getitem类型判断 是否展示view
        if (account.getItems() != null && account.getItems().size() > 0) {
            items.addAll(account.getItems());
        }
        // 对items循环 判断is_default==1
        for (StructEvent structEvent : items) {
            if (structEvent.getIs_default() == 1) {
                Log.i("group==", structEvent.getName());
                setSubTitle(structEvent.getName());
                setSearchType(structEvent);

            }
        }
        initDomainOptionsPopowindow();

        fillPreSelected();
        highLightInputHint();
        initListener();
        SystemTool.hideKeyBoard(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SystemTool.hideKeyBoard(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        hideKeyboard();
    }

    /**
     * Ignores a null or empty name and keeps the previous subtitle.
     */
    private void setSubTitle(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (toolbar != null && (mSubTitle != null)) {
            mSubTitle.setText(name);
        }
    }

    @Override
    public void selectContactsbyCloud(UserEntity userEntity) {
        if (userEntity.isSelected()) {
            selectedContact(userEntity.getEmail(), userEntity.getRn());
        } else {
            unselectContact(userEntity.getEmail());
        }
    }

    /**
     * 保存搜索到的联系人数据
     *
     * @param mSearchContacts 搜索联系人
     */
    private void saveContactData(List<BaseContact> mSearchContacts) {

        if (mSearchContacts.size() > 0) {
            ArrayList<String> mEmails = new ArrayList<>();
            ArrayList<String> mNames = new ArrayList<>();

            BaseContactManager mContactManager = BaseContactManager.getInstance();
            for (BaseContact baseContact : mSearchContacts) {
                mEmails.add(baseContact.getEmail());
                mNames.add(baseContact.getDisplayName());
            }

            mContactManager.batchInsertEisContactIgnoreConflict(mEmails, mNames, account.getEmail());
        }
    }

    /**
     * 预先填好已选联系人
     */
    private void fillPreSelected() {
        String[] selectedMails = getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL);
        String[] selectedNames = getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME);
        mFlag = getIntent().getIntExtra(BUNLDE_KEY_ARG_SELECTED_GROUP, 0);
        type = getIntent().getBooleanExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE, false);
        if (selectedMails != null && selectedMails.length > 0) {
            for (int i = 0; i < selectedMails.length; i++) {
                preSelectMails.add(selectedMails[i]);
                // selectedNames is read at the same index when the caller passed names.
                selectedContact(selectedMails[i], selectedNames != null ? selectedNames[i] : null);
            }
        }
        if (mFrequentContactFragment != null) {
            mFrequentContactFragment.initPreSelectMails(preSelectMails, mFlag, type);
        }
    }

    /**
     * Wires the toolbar, confirm text, domain title, autocomplete and text handlers; it needs the
     * account and mDomainPopupWindow to exist already.
     */
    private void initListener() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sureTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // examInvalidInput may add a valid typed address to the selection as a side
                // effect, so the arrays below are built only after it returns true.
                if (!examInvalidInput()) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL, toSelectedContactsEmail());
                result.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME,
                        toSelectedContactsName());
                ChooseContactActivity.this.setResult(RESULT_OK, result);
                finish();
            }
        });

        // rotateAccountMoreArrow flips isAccountMoreArrowUp first, so the check below sees the new
        // state: a tap that turns the arrow up shows the popup, and a tap that turns it down
        // dismisses an open one.
        mlayoutContactToolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateAccountMoreArrow();
                if (isAccountMoreArrowUp && items.size() > 0) { // 域名列表为空时不显示option list
                    mDomainPopupWindow.showAsDropDown(toolbar, 0, 0);
                } else if (mDomainPopupWindow != null && mDomainPopupWindow.isShowing()) {
                    mDomainPopupWindow.dismiss();
                }
            }
        });

        // Built with the account email; its matches are filled in later by SearchTask rather than
        // by typing alone.
        searchResultAdapter = new ContactSearchResultAdapter(this, account.getEmail());
        mInputEmailEditText.setAdapter(searchResultAdapter);
        mInputEmailEditText.setDropDownAnchor(R.id.edittext_input_email);
        mInputEmailEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Uses the contact's display name, so an address outside the local store still
                // gets a named temporary chip.
                BaseContact contact = (BaseContact) searchResultAdapter.getItem(position);
                selectedContact(contact.getEmail(), contact.getDisplayName());
            }
        });
        mInputEmailEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so each press acts once. Enter or space commits a
                // valid address and consumes the event; for an invalid one a toast is shown and
                // the key passes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {// 回车键或空格键
                        String email = mInputEmailEditText.getEditableText().toString().trim();
                        if (isRightMailFormat(email)) {
                            selectedContact(email);
                            mInputEmailEditText.requestFocus();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {// 删除键
                        if (mInputEmailEditText.length() == 0) {// 如果输入框没有内容,则删除填写的收件人
                            // Index of the last chip, since the final child is the input. With 3
                            // children (2 chips plus input) lastIndex is 1; with only the input it
                            // is -1 and nothing happens.
                            int lastIndex = mFlowLayout.getChildCount() - 2;
                            if (lastIndex >= 0) {
                                TextView tv = (TextView) mFlowLayout.getChildAt(lastIndex)
                                        .findViewById(R.id.button_selected_contact_name);
                                // The chip's tag holds the email set in refreshFlowlayout, which
                                // is the key for unselectContact.
                                String email = (String) tv.getTag();
                                if (mFlag > 0) {// 此处添加的收件人为联系人群组或者分组
                                    if (preSelectMails != null && preSelectMails.contains(email)) {// 不允许删除
                                        ToastUtil.showToast(ChooseContactActivity.this, getString(R.string.mc_contact_contact_already_exist_not_modify));
                                    } else {// 允许删除
                                        unselectContact(email);
                                    }
                                } else {// 允许删除
                                    unselectContact(email);
                                }
                                // Consumed even when removal is refused, so Backspace on the empty
                                // field never falls through.
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

        });

        mInputEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The listed actions all count as commit; an invalid address returns false so the
                // default editor action still runs.
                if ((actionId == EditorInfo.IME_ACTION_NEXT)
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_GO)
                        || (actionId == KeyEvent.KEYCODE_ENTER)) {
                    String email = mInputEmailEditText.getEditableText().toString().trim();
                    if (isRightMailFormat(email)) {
                        mInputEmailEditText.requestFocus();
                        selectedContact(email);
                        return true;
                    }
                }
                return false;
            }

        });

        mInputEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String msg = s.toString();
                if (msg != null && msg.trim().length() > 0) {
                    if (msg.endsWith(",") || msg.endsWith(";") || msg.endsWith(" ") || msg.endsWith("\n")) {
                        //把逗号,分号;空格''换行\n去掉
                        String email = null;
                        if (msg.contains(",")) {
                            email = msg.substring(0, msg.indexOf(","));
                        } else if (msg.contains(";")) {
                            email = msg.substring(0, msg.indexOf(";"));
                        } else if (msg.contains(" ")) {
                            email = msg.substring(0, msg.indexOf(" "));
                        } else if (msg.contains("\n")) {
                            email = msg.substring(0, msg.indexOf("\n"));
                        }
                        boolean isValid = isRightMailFormat(email);
                        if (isValid) {
                            mInputEmailEditText.requestFocus();
                            // selectedContact clears the input with setText(""), which calls this
                            // watcher again with empty text; the length checks here and in
                            // afterTextChanged make that call do nothing.
                            selectedContact(email);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Delays searches: each edit cancels OkHttp requests tagged 10011 and any pending
                // SearchTask, then posts a new one 500 ms later, so only a pause in typing
                // searches. Skipped when the account is not a contact module or the text is empty.
                keyWord = mInputEmailEditText.getText().toString().trim();
                if (account.isContactModule() && keyWord.length() > 0) {
                    Log.e("afterTextChanged======", keyWord);
                    OkHttpUtils.getInstance().cancelTag(10011);
                    mHandler.removeCallbacks(mSearchTesk);
                    mHandler.postDelayed(mSearchTesk, 500);
                    // updateCompleteButton only ever enables the confirm text; nothing in this
                    // class disables it again.
                    updateCompleteButton();
                }
            }
        });
    }

    /**
     * Builds a focusable popup over the shared items list. Tapping the popup's root view, a row or
     * an adapter head all end in a dismissal, and every dismissal toggles the arrow through
     * rotateAccountMoreArrow.
     */
    private void initDomainOptionsPopowindow() {
        View view = getLayoutInflater().inflate(R.layout.layout_popo_account, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDomainPopupWindow.dismiss();
            }
        });

        mDomainPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is needed for setOutsideTouchable to dismiss the popup on outside
        // touches.
        mDomainPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mDomainPopupWindow.setTouchable(true);
        mDomainPopupWindow.setOutsideTouchable(true);
        mDomainListView = (ListView) view.findViewById(R.id.lv_pupu_accounts);

        mAdapter = new AccountAdapter(this, items);
        mDomainListView.setAdapter(mAdapter);

        mDomainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupChangDomain(position);
            }
        });
        mAdapter.setOnItemClickAccountHeadListener(new AccountAdapter.OnItemClickAccountHeadListener() {
            @Override
            public void onItemClick(int position) {
                popupChangDomain(position);
            }
        });
        mDomainPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateAccountMoreArrow();
            }
        });
    }


    /**
     * Makes the tapped item the only default, then updates the subtitle, the static searchType and
     * the fragment's listing for that item; position indexes items, the same list the adapter
     * shows.
     */
    private void popupChangDomain(int position) {
        StructEvent events = items.get(position);
        for (StructEvent structEvent: items) {
            structEvent.setIs_default(0);
        }
        events.setIs_default(1);
        mAdapter.notifyDataSetChanged();

        setSubTitle(events.getName());
        setSearchType(events);
        mFrequentContactFragment.searchContactByType(events);
        mDomainPopupWindow.dismiss();
    }

    /**
     * 联系人选择器 收件箱配置的小三角
     */
    private void rotateAccountMoreArrow() {
        RotateAnimation animation;
        if (isAccountMoreArrowUp) {
            isAccountMoreArrowUp = false;
            animation = new RotateAnimation(180, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            isAccountMoreArrowUp = true;
            animation = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(200);
        animation.setFillAfter(true);
        mMenuMoreArrow.startAnimation(animation);
    }


    /**
     * Returns whether confirming may go on. With empty input, it is true when at least one chip
     * exists; for example, children [chip, input] give count 1. With text, the text must pass
     * isRightMailFormat and resolve through ContactManager; matches are added, the input is
     * cleared and the view refreshed. Unlike the name-carrying path, an unresolved address is
     * rejected here rather than added as temporary.
     */
    private boolean examInvalidInput() {
        String email = mInputEmailEditText.getEditableText().toString();

        // Compared untrimmed, so whitespace-only text skips this branch and goes to the format
        // check.
        if (email.equals("")) {
            int count = mFlowLayout.getChildCount() - 1;
            if ((count) > 0) {
                return true;
            } else {
                ToastUtil.showToast(this, "请至少添加一个联系人");
                return false;
            }
        } else {
            if (!isRightMailFormat(email)) {
                return false;
            }
        }
        // 检查有效联系人
        List<String> filters = new ArrayList<>();
        filters.add(email);
        List<ContactInfoWrapper> contacts = contactManager.getContacts(filters, account);
        if (contacts != null) {
            if (contacts.size() == 0) {// 没有有效联系人
                ToastUtil.showToast(this, "请删除无效联系人");
                return false;
            }
            // 如果有有效联系人
            mInputEmailEditText.setText("");
            Set<String> set = getSelectedMail();
            for (ContactInfoWrapper contactInfoWrapper : contacts) {
                if (!set.contains(contactInfoWrapper.getEmail())) {
                    mSelectedContacts.add(contactInfoWrapper);
                }
            }
            refreshAfterSelectChanged();
            return true;
        } else {
            ToastUtil.showToast(this, "请删除无效联系人");
            return false;
        }
    }

    @Override
    public Set<String> getSelectedMail() {
        Set<String> set = new HashSet<String>();
        for (ContactInfoWrapper contactInfoWrapper : mSelectedContacts) {
            set.add(contactInfoWrapper.getEmail());
        }
        return set;
    }

    /**
     * Two passes. The first removes chips whose tagged email is no longer selected, stepping i
     * back after each removal so the next child is not skipped. The second inflates a chip for
     * each selected contact that has none. Example: children [a, b, input] with selection {b, c}
     * become [b, input], then [b, c, input].
     */
    private void refreshFlowlayout() {
        Set<String> mails = new HashSet<String>();
        Set<String> selectedMail = getSelectedMail();
        for (int i = 0; i < mFlowLayout.getChildCount() - 1; i++) {// 为了保证 最后一个元素是inputemail,所以- 1
            TextView t = (TextView) mFlowLayout.getChildAt(i)
                    .findViewById(R.id.button_selected_contact_name);
            String email = (String) t.getTag();
            if (selectedMail.contains(email)) {
                mails.add(email);
            } else {
                mFlowLayout.removeViewAt(i);
                i--;
            }
        }
        for (final ContactInfoWrapper contact : mSelectedContacts) {
            if (!mails.contains(contact.getEmail())) {
                View v = getLayoutInflater().inflate(R.layout.address_view_btn, mFlowLayout, false);
                final TextView mailBtn = (TextView) v.findViewById(R.id.button_selected_contact_name);
                mailBtn.setText(contact.getShowName());
                mailBtn.setTag(contact.getEmail());
                // Tapping a chip removes it, with the same protection for caller-supplied
                // addresses as Backspace.
                mailBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = (String) mailBtn.getTag();
                        if (mFlag > 0) {// 此处添加的收件人为联系人群组或者分组
                            if (!preSelectMails.contains(email)) {// 允许删除
                                unselectContact(contact.getEmail());
                            } else {
                                ToastUtil.showToast(ChooseContactActivity.this, getString(R.string.mc_contact_contact_already_exist_not_modify));
                            }
                        } else {// 允许删除
                            unselectContact(contact.getEmail());
                        }
                    }
                });
                // Inserted just before the last child so the input field stays last.
                mFlowLayout.addView(v, mFlowLayout.getChildCount() - 1);
            }
        }
        updateInputHint();
        updateCompleteButton();
    }

    /**
     * Clears the hint while any contact is selected and restores it when the selection becomes
     * empty.
     */
    private void updateInputHint() {
        if (mSelectedContacts.size() > 0) {
            mInputEmailEditText.setHint("");
        } else {
            highLightInputHint();
        }
    }

    private void updateCompleteButton() {
        if (!StringUtils.isBlank(mInputEmailEditText.getEditableText().toString())
                || mSelectedContacts.size() > 0) {
            sureTextView.setEnabled(true);
            sureTextView.setText("确定");
        }
    }

    /**
     * On failure it shows a toast, with one message for non-empty malformed text and another for
     * null or empty text.
     */
    private boolean isRightMailFormat(String email) {
        if (StringUtil.isValidEmailAddress(email)) {
            return true;
        } else if (!StringUtils.isEmpty(email)) {
            ToastUtil.showToast(this, "请输入正确的邮箱地址");
        } else {
            ToastUtil.showToast(this, "请至少添加一个联系人");
        }
        return false;
    }

    private void highLightInputHint() {
        String norm = getResources().getString(R.string.message_compose_edittext_tips);
        SpannableString hint = new SpannableString(norm);
        mInputEmailEditText.setHint(hint);
    }

    @Override
    public void selectedContact(String email) {
        List<String> list = new ArrayList<String>();
        list.add(email);
        selectedContacts(list);
    }

    @Override
    public void unselectContact(String email) {
        List<String> list = new ArrayList<String>();
        list.add(email);
        unselectContacts(list);
    }

    @Override
    public void selectedContacts(List<String> filters) {
        long start = System.currentTimeMillis();
        List<ContactInfoWrapper> contactInfos = contactManager.getContacts(filters, account);
        if (contactInfos == null) {
            contactInfos = new ArrayList<ContactInfoWrapper>();
        } else if (contactInfos.size() == 0) {
            ToastUtil.showToast(this, "请删除无效联系人");
            return;
        }
        mInputEmailEditText.setText("");
        Set<String> set = getSelectedMail();
        for (ContactInfoWrapper contact : contactInfos) {
            if (!set.contains(contact.getEmail())) {
                mSelectedContacts.add(contact);
            }
        }

        Log.d("xxx", "selectedContacts time = " + (System.currentTimeMillis() - start));
        refreshAfterSelectChanged();
    }

    /**
     * Matches by exact, case-sensitive string equality on the email; a null or empty list gives
     * false.
     */
    private boolean inContactList(String filter, List<ContactInfoWrapper> contactList) {
        if (contactList != null && contactList.size() > 0) {
            for (ContactInfoWrapper contact : contactList) {
                if (contact.getEmail().equals(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void unselectContacts(List<String> filters) {
        long start = System.currentTimeMillis();
        for (String filter : filters) {
            for (int i = 0; i < mSelectedContacts.size(); i++) {
                if (mSelectedContacts.get(i).getEmail().equals(filter)) {
                    mSelectedContacts.remove(i);
                    i--;
                }
            }
        }
        Log.d("xxx", "unselectContacts time = " + (System.currentTimeMillis() - start));
        refreshAfterSelectChanged();
    }

    @Override
    public void selectedContact(String email, String name) {
        List<String> list = new ArrayList<String>();
        list.add(email);
        selectedContacts(list, name);
    }

    @Override
    public void selectedContacts(List<String> emails, String name) {
        long start = System.currentTimeMillis();
        List<ContactInfoWrapper> contactInfos = contactManager.getContacts(emails, account);
        // 数据库的联系人为空则新建一个
        if (contactInfos == null) {
            contactInfos = new ArrayList<ContactInfoWrapper>();
        }
        for (String email : emails) {
            // 如果不是数据库中的联系人
            if (!inContactList(email, contactInfos)) {
                contactInfos.add(ContactInfoWrapper.buildTempContact(email, name));
            }
        }

        Set<String> set = getSelectedMail();
        for (ContactInfoWrapper contact : contactInfos) {
            if (!set.contains(contact.getEmail())) {
                mSelectedContacts.add(contact);
            }
        }

        Log.d("xxx", "selectedContacts time = " + (System.currentTimeMillis() - start));
        refreshAfterSelectChanged();
    }

    @Override
    public List<ContactInfoWrapper> getSelectedContacts() {
        return mSelectedContacts;
    }

    /**
     * Index i of this array and of toSelectedContactsName refer to the same contact, as both walk
     * mSelectedContacts in order.
     */
    public String[] toSelectedContactsEmail() {
        String ret[] = new String[mSelectedContacts.size()];
        for (int i = 0; i < mSelectedContacts.size(); i++) {
            ContactInfoWrapper contact = mSelectedContacts.get(i);
            ret[i] = contact.getEmail();
        }
        return ret;
    }

    private String[] toSelectedContactsName() {
        String ret[] = new String[mSelectedContacts.size()];
        for (int i = 0; i < mSelectedContacts.size(); i++) {
            ContactInfoWrapper contact = mSelectedContacts.get(i);
            ret[i] = contact.getDisplayName();
        }
        return ret;
    }

    @Override
    public void toggleSelect(String filter) {
        if (!getSelectedMail().contains(filter)) {
            selectedContact(filter);
        } else {
            unselectContact(filter);
        }
    }

    @Override
    public void toggleSelect(String email, String name) {
        if (!getSelectedMail().contains(email)) {
            selectedContact(email, name);
        } else {
            unselectContact(email);
        }
    }

    /**
     * Redraws the chips first, then asks the fragment to reflect the new selection.
     */
    private void refreshAfterSelectChanged() {
        refreshFlowlayout();

        // 如果需要刷新的界面还没有启动时,不做刷新
        if (mFrequentContactFragment != null)
            mFrequentContactFragment.refreshView();
    }

    /**
     * Posted on mHandler after the delay, it reads keyWord when it runs, so it searches the latest
     * text. Non-empty results feed the dropdown adapter and are stored by saveContactData; empty
     * or null results show a toast.
     */
    class SearchTask implements Runnable {

        @Override
        public void run() {
            contactManager.searchContact(keyWord, getSearchType(), account.getEmail(),
                    new ContactResultListener() {
                        @Override
                        public void getResult(List<BaseContact> result) {
                            // A null result is logged as "null" and handled by the guard below.
                            Log.e("searchContact======", (result == null ? "null" : result.size() + ""));
                            if (result != null && result.size() > 0) {
                                searchResultAdapter.setMatchedContacts(result);
                                saveContactData(result);
                            } else {
                                ToastUtil.toast("未找到相匹配的数据！");
                            }
                        }
                    });
        }
    }

    public void hideKeyboard() {
        SystemTool.hideKeyBoard(this);
    }

    @Override
    public void selectContacts(UserEntity object) {
        if (object.isSelected()) {
            selectedContact(object.getEmail(), object.getRn());
        } else {
            unselectContact(object.getEmail());
        }
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Maps the type string "global" to 0, "domain" to 1 and anything else to 2; because the field
     * is static, the new scope applies to every instance.
     */
    public static void setSearchType(StructEvent structEvent) {
        if (structEvent.getType().equals("global")) {
            searchType = 0;
        } else if (structEvent.getType().equals("domain")) {
            searchType = 1;
        } else {
            searchType = 2;
        }
    }
}
