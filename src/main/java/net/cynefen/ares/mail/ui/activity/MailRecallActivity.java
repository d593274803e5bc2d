/*
 * Shows the recall screen for one sent message. It merges the To and Cc recipients passed in the
 * launching intent, removes duplicates, asks the server for each address's recall status, and
 * lists one row per address above a recall button. The button depends on listdata, which stays
 * empty until the status response from getstates arrives. Pressing the button joins the addresses
 * whose status label is "撤回" into one comma-separated string and sends it through recall_mail.
 * That response rewrites each matching row's status and greys the button. The default account
 * supplies the server base URL and the flag that decides whether recall is offered at all.
 */
package net.cynefen.ares.mail.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.util.JSONUtils;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.http.mailwithdraw.MailRecallProtocol;
import net.cynefen.ares.mail.http.mailwithdraw.MailRecallUrls;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailRecall;
import net.cynefen.ares.mail.ui.adapter.MailRecallAdapter;
import net.cynefen.ecloud.widgets.ListviewDisk;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

public class MailRecallActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mBack;

    private ListviewDisk mListto;
    /**
     * Merged and de-duplicated To plus Cc recipients; its index order decides which recipients get
     * status rows in getstates.
     */
    private List<MailAddress> list;
    private MailRecallAdapter adapter;
    private Button mbtnmailrecall;

    private List<String> listRecall;

    /**
     * Rows shown by the adapter, one per recipient that received a status; onClick and recall_mail
     * both scan and update these same objects.
     */
    private List<MailRecall> listdata;
    /**
     * Scratch row reused by the status loop; each iteration assigns a new MailRecall before adding
     * it.
     */
    MailRecall mailRecall;

    /**
     * Message id taken from the intent extras and sent with both the status request and the recall
     * request.
     */
    private String uid = "";
    /**
     * Address-to-status map from the last status response; each value is itself a JSON string that
     * is parsed again per address.
     */
    private Map<String, String> mapList;

    /**
     * Holds the comma-joined recallable addresses; it is rebuilt both when statuses arrive and
     * when the button is pressed.
     */
    private StringBuffer sb;

    private AccountManager mAccountManager;
    private Account mAccount;
    private boolean isMailRecall;
    private LinearLayout lin_recall_status;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_mail_recall;
    }

    @Override
    public void initView() {

        mBack = (RelativeLayout) findViewById(R.id.back_btn_rl_recall);
        mBack.setOnClickListener(this);

        mListto = (ListviewDisk) findViewById(R.id.lst_mailrecall_to);
        mbtnmailrecall = (Button) findViewById(R.id.btn_mailrecall);
        mbtnmailrecall.setOnClickListener(this);

        lin_recall_status = (LinearLayout) findViewById(R.id.lin_recall_status);

    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {

        listdata = new ArrayList<>();

        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getDefaultAccount();
        // The recall API lives on the account's mail server (found at login, kept with the account).
        MailRecallUrls.setBaseUrl(mAccount.getmServerUrl());

        isMailRecall = mAccount.isMailrecall();
        // When the account does not allow recall, the status panel is shown and the button is
        // disabled. getstates still runs below, and its response sets the button state again from
        // the returned statuses.
        if(isMailRecall == false){
            lin_recall_status.setVisibility(View.VISIBLE);
            mbtnmailrecall.setTextColor(Color.parseColor("#969696"));
            mbtnmailrecall.setEnabled(false);

        }else{
            lin_recall_status.setVisibility(View.GONE);

        }



        list = new ArrayList<>();
        mapList = new HashMap<>();

        // The "Message" bundle must carry "uid", "list" and "listcc". Both lists are unchecked
        // casts, and a missing list makes addAll throw a NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("Message");
        uid = bundle.getString("uid");
        //把list和list对象都传过来汇总为一个list
        list.addAll((List<MailAddress>) bundle.getSerializable("list"));
        list.addAll((List<MailAddress>) bundle.getSerializable("listcc"));

        //去除收件人与抄送人list合并后含有的重复的对象
        getRemoveList(list);

        getstates(Account.token, uid, list);


    }

    //去除list中重复的对象
    private static void getRemoveList(List<MailAddress> list){
        // Duplicates are judged by MailAddress's equals and hashCode, so [a, b, a] becomes two
        // entries. Rebuilding from a HashSet also drops the To-then-Cc order, and that changes
        // which recipients fall inside the status loop's bound.
        Set<MailAddress> set  =   new HashSet<>();
        set.addAll(list);
        list.clear();
        for(MailAddress item: set)
        {
            if(!list.contains(item))
                list.add(item);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.back_btn_rl_recall) {
            finish();
        } else if (id == R.id.btn_mailrecall) {

            // Checks whether at least one row carries the recallable label; if none does, the else
            // branch greys the button and shows a toast.
            Boolean is = false;
            for (int i = 0; i < listdata.size(); i++) {
                if (listdata.get(i).getStatus().equals("撤回")) {
                    is = true;
                    break;
                } else {
                    is = false;
                }
            }

            if (is) {

                // Each recallable address is appended with a trailing comma, for example
                // "a@x,b@x,". recall_mail strips the final comma, so the string must never be
                // empty when it is passed on.
                sb = new StringBuffer("");
                for (int i = 0; i < listdata.size(); i++) {
                    if (listdata.get(i).getStatus().equals("撤回")) {
                        sb.append(listdata.get(i).getAddress()).append(",");//拼接列表中 是 “撤回” 的邮件地址
                    } else {
                        sb.append("");
                    }
                }

                if (!sb.toString().equals("")) {
                    //将拼接好的字符串传入撤信列表中进行撤信操作
                    recall_mail(uid, sb.toString());//uid为该封邮件的唯一标识,sb的格式为 user1@mail.example,user2@mail.example
                }

            } else {
                //列表中的邮件全部为 “不支持撤回”状态时 按钮置灰
                mbtnmailrecall.setTextColor(Color.parseColor("#969696"));
                mbtnmailrecall.setEnabled(false);
                ToastUtil.showToast(this, "无可撤回项");
            }
        }

    }

    /**
     * 查询列表中各个邮件地址的状态
     */
    public void getstates(String token, String uid, List<MailAddress> list) {
        MailRecallProtocol.getInstance().getMailstatus(token, uid, new VmailCallBack<String>() {
            @Override
            public String parseNetworkResponse(Response response, int id) throws Exception {
                // The raw body is decoded as UTF-8 before it is handed to onResponse.
                return new String(response.body().bytes(), "utf-8");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.getStackTrace();
                Log.e("onError", e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(MailRecallActivity.this, "获取状态失败");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("response", response);
                /**
                 * 邮件地址的状态为不可撤回时       状态不可点击“撤回”
                 *                           状态显示为“邮件不可撤回”
                 */
                mapList = JSONUtils.parseKeyAndValueToMap(response);
                //list：所有的收件人加抄送人
                //mapList : 服务器返回的该邮件的状态列表集合
                for (int i = 0; i < mapList.size() && i < MailRecallActivity.this.list.size(); i++) {
                    mailRecall = new MailRecall();
                    mailRecall.setAddress(MailRecallActivity.this.list.get(i).getAddress());
                    mailRecall.setName(MailRecallActivity.this.list.get(i).getName());

                    // Parses the per-address object so that its can_recall value can be read.
                    Map<String, String> map1 = JSONUtils.parseKeyAndValueToMap(mapList.get(MailRecallActivity.this.list.get(i).getAddress()));

                    //服务器返回 can_recall 的状态值，如果为1显示为可“撤回”，如果为2显示为“撤回成功”，其他状态显示为“不支持撤回”
                    mailRecall.setStatus(map1.get("can_recall").equals("1") ? "撤回" : map1.get("can_recall").equals("2") ? "撤回成功" : "不支持撤回");
                    listdata.add(mailRecall);
                }


                // A fresh adapter is created on every status response and bound to the list
                // together with the message uid.
                adapter = new MailRecallAdapter(MailRecallActivity.this, uid, listdata);
                mListto.setAdapter(adapter);//给列表中添加数据

                // Rebuilds the recallable-address string only to decide the button state: the
                // button is enabled only when at least one row is recallable.
                sb = new StringBuffer("");
                for (int i = 0; i < listdata.size(); i++) {
                    if (listdata.get(i).getStatus().equals("撤回")) {
                        sb.append(listdata.get(i).getAddress()).append(",");
                    } else {
                        sb.append("");
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sb.toString().equals("")) {
                            mbtnmailrecall.setTextColor(Color.parseColor("#4284d9"));//按钮置为蓝色
                            mbtnmailrecall.setEnabled(true);
                        } else {
                            mbtnmailrecall.setTextColor(Color.parseColor("#969696"));//按钮置为灰色
                            mbtnmailrecall.setEnabled(false);
                        }
                    }
                });


            }

        });
    }

    /**
     * 撤销item中状态为“撤回”的邮件地址
     */
    private void recall_mail(String uid, String mAddress) {
        // Drops the trailing comma that onClick appended, turning "a@x,b@x," into "a@x,b@x".
        String recallAddresses = mAddress.substring(0, mAddress.length() - 1);
        MailRecallProtocol.getInstance().recallmail(Account.token, uid, recallAddresses, new VmailCallBack<String>() {
            @Override
            public String parseNetworkResponse(Response response, int id) throws Exception {
                return new String(response.body().bytes(), "utf-8");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.getStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //撤回失败
                        ToastUtil.showToast(MailRecallActivity.this, "撤回失败");
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("response", response);
                /**
                 * 原先状态为“撤回”  ：  撤回后 状态为“撤回成功”或者“撤回失败”,“撤回成功”时    状态不可点击“撤回”
                 *                                                       状态显示为“撤回成功”
                 *                                                   “撤回失败”时    状态可点击“撤回”
                 *                                                       状态显示为“撤回失败”
                 *
                 */
                final Map<String, String> mapList = JSONUtils.parseKeyAndValueToMap(response);

                final  List<String> listRecall = new ArrayList<>();
                for (String key : mapList.keySet()) {
                    listRecall.add(key);
                    Log.d("key value", key);
                }


                // Rows are matched to response keys by exact address string. Rows whose address is
                // absent from the response keep their previous status.
                for (int i = 0; i < listdata.size(); i++) {
                    for (int j = 0; j < listRecall.size(); j++) {
                        if (listdata.get(i).getAddress().equals(listRecall.get(j))) {

                            if (mapList.get(listRecall.get(j)).equals("1")) { //撤回成功
                                listdata.get(i).setStatus("撤回成功");

                            } else if (mapList.get(listRecall.get(j)).equals("2")) { //不支持撤回
                                listdata.get(i).setStatus("不支持撤回");

                            } else {                                    //撤回失败
                                listdata.get(i).setStatus("撤回失败");
                            }
                        }
                    }
                }
                // The list is refreshed in place, and the button is then greyed after every recall
                // response, whatever the individual results were.
                adapter.notifyDataSetChanged();

                mbtnmailrecall.setTextColor(Color.parseColor("#969696"));//按钮置为灰色
                mbtnmailrecall.setEnabled(false);

            }

        });
    }
}
