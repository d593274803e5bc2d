/*
 * Screen that creates a new cloud contact or edits an existing one. The launch helpers put a mode
 * string and a server folder path into the intent; initData reads them and, in edit mode, fills
 * the form from the passed UserEntity. Pressing the action view reads every field, checks the name
 * and email, and builds a vCard 3.0 text whose UID is also the last part of the upload path.
 * senddata uploads it through ProtocolWebDAV on a worker thread and reports back to handler, which
 * on success rebuilds the entity, broadcasts it for CloudContactFragment and closes the screen.
 */
package com.net.eyou.contactdata.cloudcontact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.model.UserEntity;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.uitools.ToastUtil;

public class CreateAndEditUserActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Used both as the request code when launching edit mode and as the result code returned after
     * a successful edit.
     */
    public static final int REQUEST = 1000;
    //创建联系人标示
    public  static final String EXTRA_OPERATION_MODE = "operatgion_mode";
    /**
     * Also the key of the UserEntity extra in edit mode.
     */
    public  static final String EXTRA_CONTACT_EMAIL= "contact_email";
    public  static final String CREATEPATH= "CREATEPATH";

    /**
     * Mode read from the intent: "contact_email" for create, "operatgion_mode" for edit.
     */
    private String type ;
    /**
     * Server folder path; a contact's resource URL is this string with the UID appended directly.
     */
    private String path;
    private UserEntity userEntity;
    private Toolbar toolbar;
    private TextView creare_title_tv;
    private TextView  create_action_tv;
    private EditText edittext_set_name,edittext_set_email,edittext_set_company,edittext_set_department,edittext_set_position,
            edittext_set_jobnum,edittext_set_phone,edittext_set_fax,edittext_set_workphone;
    /**
     * Last submitted form values, copied in onClick and read again by setdata after the upload
     * finishes.
     */
    private String name="",email="",company="",department="",position="",jobnum="",phone="",fax="",workphone="";
    private Account account;
    private AccountManager accountManager;
    /**
     * Full resource path of the last upload, path followed by the UID.
     */
    private String pathindex;
    private List<UserEntity> userEntityList;

    Intent intentdata;
    String uid;

    /**
     * Starts create mode; no UserEntity is passed and the caller gets no result back.
     */
    public static void actionCreateContact(Activity activity, String path) {
        Intent intent = new Intent(activity, CreateAndEditUserActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE, EXTRA_CONTACT_EMAIL);
        intent.putExtra(CREATEPATH, path);
        activity.startActivity(intent);
    }

    /**
     * Starts edit mode for the given entity and waits for a result under REQUEST, which carries
     * the edited entity under "data".
     */
    public static void actionEditact(Activity activity, UserEntity userEntity,String path) {
        Intent intent = new Intent(activity, CreateAndEditUserActivity.class);
        intent.putExtra(EXTRA_OPERATION_MODE, EXTRA_OPERATION_MODE);
        intent.putExtra(EXTRA_CONTACT_EMAIL, userEntity);
        intent.putExtra(CREATEPATH, path);
        activity.startActivityForResult(intent,REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createandedit_user);
        setSwipeBack();
        initView();
        initData();
    }

    private void initView() {
         creare_title_tv = (TextView) findViewById(R.id.creare_title_tv);
        create_action_tv = (TextView) findViewById(R.id.create_action_tv);
        edittext_set_name = findViewById(R.id.edittext_set_name);
        edittext_set_email = findViewById(R.id.edittext_set_email);
        edittext_set_company = findViewById(R.id.edittext_set_company);
        edittext_set_department = findViewById(R.id.edittext_set_department);
        edittext_set_position = findViewById(R.id.edittext_set_position);
        edittext_set_jobnum = findViewById(R.id.edittext_set_jobnum);
        edittext_set_phone = findViewById(R.id.edittext_set_phone);
        edittext_set_fax = findViewById(R.id.edittext_set_fax);
        edittext_set_workphone = findViewById(R.id.edittext_set_workphone);
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        // Default title; initData replaces it with the edit title in edit mode.
        creare_title_tv.setText(getResources().getString(R.string.title_create_contact));
        if(toolbar != null){
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateAndEditUserActivity.this.finish();
                }
            });
        }
        // The action view is the only view registered with this listener, so onClick does not
        // check which view was pressed.
        create_action_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        name=edittext_set_name.getText().toString();
        email= edittext_set_email.getText().toString();
        company=edittext_set_company.getText().toString();
        department=edittext_set_department.getText().toString();
        position=edittext_set_position.getText().toString();
        jobnum=edittext_set_jobnum.getText().toString();
        phone=edittext_set_phone.getText().toString();
        fax=edittext_set_fax.getText().toString();
        workphone=edittext_set_workphone.getText().toString();
        // The vCard header is built even when validation below fails; the text is only sent on the
        // valid branch.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("BEGIN:VCARD\nVERSION:3.0\nPROFILE:VCARD\n");

        // The required-field check is an exact empty-string test, so whitespace-only input passes
        // it; whitespace in the email is then rejected by isEmail.
        if(name.equals("") || email.equals("")){
            ToastUtil.showToast(CreateAndEditUserActivity.this,"名字和邮箱为必填项");
        }else if(isEmail(email)) {

            stringBuffer.append("FN:" + name + "\n");
            // The whole name goes into the family-name slot of N, with the other four components
            // left empty.
            stringBuffer.append("N:" + name + ";;;;" + "\n");
            stringBuffer.append("EMAIL;TYPE=PREF:" + email + "\n");

            // Optional properties are appended only when their field is non-empty, e.g. an empty
            // fax field leaves out the TEL;TYPE=FAX,WORK line.
            if (!phone.equals("")) {
                stringBuffer.append("TEL;TYPE=CELL:" + phone + "\n");
            }
            if (!company.equals("")) {
                stringBuffer.append("ORG:" + company + "\n");
            }
            if (!department.equals("")) {
                stringBuffer.append("X-DEPARTMENT:" + department + "\n");
            }
            if (!position.equals("")) {
                stringBuffer.append("TITLE:" + position + "\n");
            }
            if (!jobnum.equals("")) {
                stringBuffer.append("X-STAFFID:" + jobnum + "\n");
            }
            if (!fax.equals("")) {
                stringBuffer.append("TEL;TYPE=FAX,WORK:" + fax + "\n");
            }
            if (!workphone.equals("")) {
                stringBuffer.append("TEL;TYPE=WORK:" + workphone + "\n");
            }
            // Create mode gets a fresh random UUID; edit mode reuses the existing acct_id, so the
            // upload goes to the same resource path as before.
            if (type.equals("contact_email")) {
                uid = UUID.randomUUID().toString();
                stringBuffer.append("UID:" + uid + "\n");
                stringBuffer.append("END:VCARD");
                // e.g. path "/contacts/" and uid "1234" give "/contacts/1234"; setdata later
                // removes path again to get the id back.
                pathindex = path + uid;
                Log.d("22222",uid);
                senddata(stringBuffer.toString(), pathindex,uid);
            } else {
                stringBuffer.append("UID:" + userEntity.getAcct_id() + "\n");
                stringBuffer.append("END:VCARD");
                pathindex = path + userEntity.getAcct_id();
                senddata(stringBuffer.toString(), pathindex,userEntity.getAcct_id());
            }

        }else{
            ToastUtil.showToast(CreateAndEditUserActivity.this,"邮箱地址错误");
        }

    }
    /**
     * Builds a new UserEntity from the submitted values instead of changing the passed one;
     * company goes to Dn, department to Org_name, position to Role and job number to Work_num.
     */
    private void setdata(){
                userEntity =new UserEntity();
                userEntity.setRn(name);
                userEntity.setEmail(email);
                userEntity.setDn(company);
                userEntity.setOrg_name(department);
                userEntity.setFax_work(fax);
                userEntity.setWork_num(jobnum);
                userEntity.setTel_work(workphone);
                userEntity.setMobile(phone);
                userEntity.setRole(position);
                // Removing path from pathindex yields the UID that was used in the upload.
                userEntity.setAcct_id(pathindex.replace(path,""));
                Log.d("11111",pathindex.replace(path,""));
    }

    /**
     * Runs the upload off the main thread and reports the outcome as a "value" string in a
     * Message: "success" for create, "editsuccess" for edit, "fail" on IOException.
     */
    private void senddata(final String stringBuffer, final String urls, final String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only an IOException leads to the "fail" message; other exceptions are not
                    // caught here.
                    ProtocolWebDAV.getInstance().adduser(account,urls,stringBuffer);

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    if(type.equals("contact_email")){
                        bundle.putString("value","success");
                    }else {
                        bundle.putString("value","editsuccess");
                    }
                    message.setData(bundle);
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("value","fail");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main looper and handleMessage can update views and finish the activity.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String value = msg.getData().getString("value");
            if(value.equals("success")) {
                ToastUtil.showToast(CreateAndEditUserActivity.this, "添加成功");
                // setdata must run before the broadcast so the intent carries the entity of the
                // contact just uploaded.
                setdata();
                Intent intent = new Intent(CloudContactFragment.ADD_USER);
                intent.putExtra("useradd",userEntity);
                sendBroadcast(intent);
                finish();
            }else if(value.equals("fail")){
                ToastUtil.showToast(CreateAndEditUserActivity.this, "添加或编辑失败");
            }else if(value.equals("editsuccess")){
                ToastUtil.showToast(CreateAndEditUserActivity.this, "编辑成功");
                setdata();
                Intent intent = new Intent(CloudContactFragment.EDIT_USER);
                intent.putExtra("useredit",userEntity);
                sendBroadcast(intent);
                // intentdata is the launching intent; adding the entity to it and returning
                // getIntent() as the result hands the edited entity to the caller of
                // actionEditact.
                intentdata.putExtra("data",userEntity);
                setResult(REQUEST, getIntent());
                finish();
            }
        }
    };

    private void initData() {
        accountManager = AccountManager.getInstance(this);
        account = accountManager.getDefaultAccount();
        intentdata = getIntent();
        type = intentdata.getStringExtra(EXTRA_OPERATION_MODE);
        path = intentdata.getStringExtra(CREATEPATH);
        // Null in create mode, since actionCreateContact puts no entity extra.
        userEntity = (UserEntity) getIntent().getSerializableExtra(EXTRA_CONTACT_EMAIL);
        if(type.equals("contact_email")){
            creare_title_tv.setText(getResources().getString(R.string.title_create_contact));
        }else if(type.equals("operatgion_mode")){
            creare_title_tv.setText(getResources().getString(R.string.title_edit_contact));
            edittext_set_name.setText(userEntity.getRn());
            edittext_set_company.setText(userEntity.getDn());
            edittext_set_department.setText(userEntity.getOrg_name());
            edittext_set_email.setText(userEntity.getEmail());
            edittext_set_fax.setText(userEntity.getFax_work());
            edittext_set_jobnum.setText(userEntity.getWork_num());
            edittext_set_phone.setText(userEntity.getMobile());
            edittext_set_workphone.setText(userEntity.getTel_work());
            edittext_set_position.setText(userEntity.getRole());
        }
    }
    public boolean isEmail(String strEmail) {

        if (strEmail == null)
            return false;
        String strPattern = "^[a-z0-9A-Z_+]+([-|\\.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }


}
