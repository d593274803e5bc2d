/*
 * Screen that hosts CloudContactFragment for browsing CardDAV contacts, in one of two modes chosen
 * by a boolean intent extra. In selection mode it shows a confirm button, seeds the selection from
 * parallel email and name arrays, updates it through selectContactsbyCloud, and returns the
 * selected emails and names as the activity result. In browse mode it shows an add button. The add
 * button creates a folder or opens the contact editor, depending on the type of the directory the
 * fragment last reported by broadcast. Folder creation runs on a worker thread and reports back
 * through the handler, which shows a toast and on success broadcasts ADD_FILE.
 */
package com.net.eyou.contactdata.cloudcontact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.model.UserEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.util.InputDialog;
import net.cynefen.uitools.ToastUtil;

/**
 * @Description 云联系人
 */
public class CloudContactActivity extends BaseActivity implements CloudContactFragment.SelectCallackListener {

    /**
     * Intent extra keys: the first three are read from the starting intent, and the two RESULT
     * keys are written to the result intent.
     */
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME = "arg_selected_contact_NAME";
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE = "arg_selected_contact_TYPE";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME = "result_selected_contact_name";
    private ImageView im_cloudlist_finish;
    private TextView cloudlist_textView_toolbar_sub_title, cloudlist_sure_tv;
    private ImageView cloudlist_add;
    private FrameLayout cloudlist_fl;
    /**
     * The current selection, kept in the order contacts were picked; entries are removed by
     * matching email.
     */
    private List<UserEntity> mSelectedContacts = new ArrayList<>();
    /**
     * Parallel arrays from the starting intent: name i belongs to email i.
     */
    private String[] preSelectedEmail, preSelectedName;
    private Account mAccount;
    private AccountManager mAccountManager;
    private CloudContactFragment cloudContactFragment;
    /**
     * True means selection mode; the default false means browse mode.
     */
    private Boolean type = false;
    /**
     * Path of the directory the fragment shows, relative to the base URL. It is set only by the
     * broadcast and stays null until the first one arrives.
     */
    private String Cloud_Path;
    /**
     * Type of the current directory. Only "file" and "user" trigger an action on the add button.
     */
    private String Cloud_Type;


    /**
     * Starts the screen without extras, so it opens in browse mode with nothing preselected.
     */
    public static void actionShow(Activity from) {
        Intent startIntent = new Intent(from, CloudContactActivity.class);
        from.startActivity(startIntent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_cloudlist;
    }

    @Override
    public void initView() {
        im_cloudlist_finish = (ImageView) findViewById(R.id.im_cloudlist_finish);
        cloudlist_textView_toolbar_sub_title = (TextView) findViewById(R.id.cloudlist_textView_toolbar_sub_title);
        cloudlist_add = (ImageView) findViewById(R.id.cloudlist_add);
        cloudlist_fl = (FrameLayout) findViewById(R.id.cloudlist_fl);
        cloudlist_sure_tv = (TextView) findViewById(R.id.cloudlist_sure_tv);
    }

    @Override
    public void initData() {
        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getDefaultAccount();
        preSelectedEmail = getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL);
        preSelectedName = getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME);
        type = getIntent().getBooleanExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE, false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CloudContactFragment.CLOUDFRAFMENTWITHDATA);
        // The RECEIVER_NOT_EXPORTED form exists only from API 33; it keeps the receiver from
        // receiving broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }

        // The loop runs over the names array but also indexes the emails array, so both must be
        // present and of the same length. For example, 2 names need at least 2 emails.
        if (preSelectedName != null) {
            for (int i = 0; i < preSelectedName.length; i++) {
                UserEntity userEntity = new UserEntity();
                userEntity.setRn(preSelectedName[i]);
                userEntity.setEmail(preSelectedEmail[i]);
                userEntity.setSelected(true);
                mSelectedContacts.add(userEntity);
            }
        }

        cloudContactFragment = new CloudContactFragment();
        // Selection mode also hands the preselected emails to the fragment; Arrays.asList throws
        // NullPointerException if the email array extra is missing.
        if (type) {
            cloudContactFragment.setSelectable(true);
            cloudContactFragment.setPreSelectMails(Arrays.asList(preSelectedEmail));
        } else {
            cloudContactFragment.setSelectable(false);
        }
        // commitNow attaches the fragment synchronously, so it exists before initData returns.
        getSupportFragmentManager().beginTransaction().add(R.id.cloudlist_fl, cloudContactFragment).commitNow();

        if (type) {
            cloudlist_sure_tv.setVisibility(View.VISIBLE);
            cloudlist_add.setVisibility(View.GONE);
        } else {
            cloudlist_sure_tv.setVisibility(View.GONE);
            cloudlist_add.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setListener() {
        //返回
        im_cloudlist_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //新增按键
        cloudlist_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the fragment has broadcast a directory type, the add button does nothing.
                if (Cloud_Type == null || "".equals(Cloud_Type)) {
                    return;
                }
                if (Cloud_Type.equals("file")) {
                    final InputDialog.Builder builder = new InputDialog.Builder(CloudContactActivity.this);
                    builder.setTitle(getString(net.cynefen.ecloud.R.string.file_name)).setHint("请输入文件夹名字").setConfirm(getString(net.cynefen.ecloud.R.string.disk_sure)).setCancel(getString(net.cynefen.ecloud.R.string.disk_cancel)).setListener(new InputDialog.OnListener() {
                        @Override
                        public void onConfirm(Dialog dialog, String content) {
                            // A blank folder name shows a toast and leaves the dialog open without
                            // making a request.
                            if ("".equals(content) || content == null) {
                                ToastUtil.toast(net.cynefen.ecloud.R.string.file_name);
                                return;
                            }
                            // The WebDAV call blocks, and Android forbids network access on the
                            // main thread, so it runs on a worker thread and reports back through
                            // the handler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The target URL is base + Cloud_Path + name. For example,
                                        // base "B", path "/dav/" and name "work" give
                                        // "B/dav/work", and CardHttpSardine then uses "work" as
                                        // the display name.
                                        ProtocolWebDAV.getInstance().addfile(mAccount, ProtocolWebDAV.getBaseUrl(mAccount) + Cloud_Path + content);
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("value", "success");
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.e("CloudContactActivity",e.toString());
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("value", "fail");
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (Cloud_Type.equals("user")) {
                    // In a contacts directory, the add button opens the contact editor with the
                    // full URL of that directory.
                    CreateAndEditUserActivity.actionCreateContact(CloudContactActivity.this, ProtocolWebDAV.getBaseUrl(mAccount) + Cloud_Path);
                }
            }
        });
        //选择确定按钮
        cloudlist_sure_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both result arrays are built from mSelectedContacts in the same order, so email
                // i and name i describe the same contact.
                Intent result = new Intent();
                result.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL, toSelectedContactsEmail());
                result.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME, toSelectedContactsName());
                setResult(RESULT_OK, result);
                finish();
            }
        });

    }

    /**
     * 所有选中的联系人的邮箱集合
     *
     * @return
     */
    public String[] toSelectedContactsEmail() {
        // An empty selection yields an empty array, not null.
        int size = mSelectedContacts.size();
        String[] emails = new String[size];
        for (int i = 0; i < size; i++) {
            emails[i] = mSelectedContacts.get(i).getEmail();
        }
        return emails;
    }

    /**
     * 所有选中的联系人的名字集合
     *
     * @return
     */
    private String[] toSelectedContactsName() {
        int size = mSelectedContacts.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = mSelectedContacts.get(i).getRn();
        }
        return names;
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregisterReceiver is swallowed so that super.onDestroy always runs.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Receives the fragment's broadcast about which directory it is showing, which the add button
     * depends on.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (CloudContactFragment.CLOUDFRAFMENTWITHDATA.equals(intent.getAction())) {
                // 记录当前目录的类型和路径
                Cloud_Type = intent.getStringExtra("Cloud_contct_type");
                Cloud_Path = intent.getStringExtra("Cloud_contct");
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * worker-thread messages are handled on the main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This class only sends the values "success" and "fail"; a message without the "value"
            // key would throw NullPointerException here.
            String value = msg.getData().getString("value");
            if (value.equals("success")) {
                ToastUtil.showToast(CloudContactActivity.this, ("创建成功"));
                // After a folder is created successfully, ADD_FILE is broadcast so receivers of
                // that action can refresh.
                Intent intent = new Intent(CloudContactFragment.ADD_FILE);
                sendBroadcast(intent);
            } else if (value.equals("fail")) {
                ToastUtil.showToast(CloudContactActivity.this, ("创建失败"));
            }
        }
    };

    /**
     * The fragment calls this on each selection toggle. Selecting appends the entity, and
     * deselecting removes every entry with the same email; for example, [a, b, a] with a
     * deselected becomes [b].
     */
    @Override
    public void selectContactsbyCloud(UserEntity userEntity) {
        if (userEntity.isSelected()) {
            //增加
            mSelectedContacts.add(userEntity);
        } else {
            //删除
            Iterator<UserEntity> iterator = mSelectedContacts.listIterator();
            while (iterator.hasNext()) {
                UserEntity excludeContactInfo = iterator.next();
                // Stored entries are compared by email, so each entry in the list needs a non-null
                // email.
                if (excludeContactInfo.getEmail().equals(userEntity.getEmail())) {
                    iterator.remove();
                }
            }
        }
    }
}
