/*
 * Lists the accounts shown by AccountManager and lets the user switch the active account or delete
 * another one. The arguments name the current account, initData builds the list only when that
 * account resolves, and setListener wires the add, tap and swipe-delete actions onto the views
 * bound by ChangeAccountFragment_ViewBinding. A switch goes from a confirm dialog to pingToken,
 * which asks Protocol to extend the target account's token. On success setData makes that account
 * the default. On failure a password dialog leads to getToken, which requests a new token and then
 * calls setData. Deletion clears the account's download folder and download records before
 * removing the account, and list positions from both listeners index straight into mAccounts.
 */
package net.cynefen.ui.fragment;

import android.app.Dialog;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.net.eyou.contactdata.util.network.Protocol;
import com.wenld.downloadutils.DownloadUtils;

import eyou.net.push.PushManager;
import eyou.net.push.RomTools;

import java.io.File;
import java.util.List;

import net.cynefen.LoginHelper;
import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.InputDialog;
import net.cynefen.ares.framework.view.SlideDeleteListView;
import net.cynefen.ares.mail.util.MessageDialog;
import net.cynefen.ecloud.utils.OpenFileTypeUtil;
import net.cynefen.ui.adapter.ChangeAccountAdapter;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangeAccountFragment extends BaseFragment {


    /**
     * Argument key whose value decodeArguments resolves to the account treated as currently logged
     * in.
     */
    public static String EXTRA_ACCOUNT_UUID = "account_uuid";
    /**
     * Current account, matched against list entries by email so it cannot be switched to or
     * deleted; setData replaces it after a switch.
     */
    private Account mAccount;
    /**
     * Both views are assigned by ChangeAccountFragment_ViewBinding, not in initView.
     */
    SlideDeleteListView liv_userlist;
    LinearLayout btn_addaccount;
    /**
     * Backing list for the adapter; click and delete positions index into it, and deletion removes
     * entries from it.
     */
    private List<Account> mAccounts;
    private AccountManager mAccountManager;
    private String mDefaultAccountUuid;
    private ChangeAccountAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_change_account;
    }

    /**
     * Without arguments, or with an unknown uuid, mAccount is left null.
     */
    @Override
    public void decodeArguments() {
        if (getArguments()!=null){
            String AccountId = getArguments().getString(EXTRA_ACCOUNT_UUID);
            mAccount = AccountManager.getInstance(getActivity()).getAccount(AccountId);
        }
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void initData() {
        // With no current account, the manager, list and adapter are left unset, and the listeners
        // below depend on them.
        if (mAccount==null){
            return;
        }
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccountManager.syncAccountInfo(mAccount);
        mAccounts = mAccountManager.getShowAccounts();
        mDefaultAccountUuid = mAccountManager.getDefaultAccount().getUuid();
        // The adapter receives the current email as well as the list, the same key the listeners
        // use to spot the current entry.
        adapter = new  ChangeAccountAdapter(getActivity(), mAccounts,mAccount.getEmail());
        liv_userlist.setAdapter(adapter);
    }

    @Override
    public void setListener() {
        btn_addaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.actionLogin(getActivity(),"enterprise.com",false);
            }
        });
        liv_userlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the current account does nothing; any other entry asks for confirmation
                // first.
                if (mAccount.getEmail().equals(mAccounts.get(position).getEmail())){
                    return;
                }else {
                    new MessageDialog.Builder(getActivity())
                            .setTitle("操作确认")
                            .setMessage("是否切换账号至：\n"+mAccounts.get(position).getEmail()+"  ?")
                            // 确定按钮文本
                            .setConfirm("确定")
                            .setCancel("取消")
                            .setListener(new MessageDialog.OnListener() {
                                @Override
                                public void onConfirm(Dialog dialog) {
                                    //确定按钮切换账号
                                   pingToken(mAccountManager.getAccount(mAccounts.get(position).getUuid()),mAccounts.get(position).getUuid(),position);
                                }

                                @Override
                                public void onCancel(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }

            }
        });
        liv_userlist.setBtnDelClickListener(new SlideDeleteListView.BtnDeleteListern() {
            @Override
            public void deleteOnCliclListern(int position) {
                // The current account cannot be removed; the user only gets a toast.
                if (mAccounts.get(position).getEmail().equals(mAccount.getEmail())){
                    ToastUtil.showToast(getActivity(),"暂不支持删除当前登录账号");
                    return;
                }else {
                    //获取路径
                    File file = new File(Environment.getExternalStorageDirectory()+"/"+
                            Environment.DIRECTORY_DOWNLOADS+ "/"+
                            mAccounts.get(position).getEmail());
                    if (file.exists()){
                        OpenFileTypeUtil.delete(Environment.getExternalStorageDirectory()+"/"+
                                Environment.DIRECTORY_DOWNLOADS+ "/"+mAccounts.get(position).getEmail(),getActivity());
                    }
                    // DownloadUtils is initialised with the per-account database name, email plus
                    // "disk.db", before deleteAll is called.
                    DownloadUtils.initData(getActivity(),mAccounts.get(position).getEmail()+"disk.db");
                    DownloadUtils.deleteAll();
                    // The account is dropped from the manager and then from the local list, and
                    // the adapter is given the shortened list so positions line up again.
                    mAccountManager.deleteAccount(mAccounts.get(position));
                    mAccounts.remove(mAccounts.get(position));
                    ToastUtil.showToast(getActivity(),"删除成功");
                    adapter.notifyData(getActivity(),mAccounts,mAccount.getEmail());
                }
            }
        });
    }

    /**
     * Makes uuid the default and reloads mAccount from the manager so that later email checks use
     * the new account. It then refreshes the list and, on EMUI or MIUI, adds the stored push token
     * again.
     */
    private void setData(String uuid){
        mAccountManager.setDefaultAccount(uuid);
        mAccount = mAccountManager.getDefaultAccount();
        adapter.notifyData(getActivity(),mAccounts,mAccount.getEmail());
        if (RomTools.isEmui() || RomTools.isMiui()){
            PushManager.getInstance(getActivity()).addPush(GlobalPreferences.getPushToken());
        }
        ToastUtil.showToast(getActivity(),"切换账号成功");
    }
    /**
     * The mAccount parameter shadows the field, so inside this method it is the target account,
     * not the current one. Success only leads to setData; the response body is logged and ignored.
     */
    private  void  pingToken(Account mAccount,String uuid,int position){
        Protocol.getInstance().extendToken(mAccount, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                Log.v("result","token延时"+new String(response.body().bytes(), "utf-8"));
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // The password dialog is built on the UI thread through runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputDialog.Builder builder= new InputDialog.Builder(getActivity());
                        builder.setTitle("登录有效期已过")
                                .setcont("请输入"+mAccount.getEmail()+"账号的密码以重新登录")
                                //输入框提示内容
                                .setHint("请输入密码")
                                //输入类型密码
                                .setType("pass")
                                // 确定按钮文本
                                .setConfirm(getString(R.string.disk_sure))
                                .setCancel(getString(R.string.disk_cancel))
                                .setAutoDismiss(false)
                                .setListener(new InputDialog.OnListener() {
                                    @Override
                                    public void onConfirm(Dialog dialog, String content) {
                                        // An empty or null password shows a toast and leaves the
                                        // dialog up for another try.
                                        if ("".equals(content)||content ==null){
                                            ToastUtil.showToast(getActivity(),"密码不能为空");
                                        }else {
                                            getToken(mAccount.getEmail(),content,uuid,dialog,position);
                                        }
                                    }

                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });

            }

            @Override
            public void onResponse(Object result, int id) {
                setData(uuid);
            }
        });
    }

    /**
     * Empty content falls back to pingToken for the entry at position. Otherwise it exchanges
     * email and password for a token, stores it, then dismisses the dialog and switches; on error
     * it dismisses the dialog and shows a toast on the UI thread.
     */
    private void getToken(String email,String content,String uuid,Dialog dialog,int position){
        if ("".equals(content)||content ==null){
            pingToken(mAccountManager.getAccount(mAccounts.get(position).getUuid()),mAccounts.get(position).getUuid(),position);
        }else {
            Protocol.getInstance().requestTokenforpassword(email,content, new VmailCallBack() {
                @Override
                public Object parseNetworkResponse(Response response, int id) throws Exception {
                    // Expects a JSON object with a "token" string; an empty token leaves the
                    // stored account unchanged.
                    String resp = new String(response.body().bytes(), "utf-8");
                    JSONObject data = new JSONObject(resp);
                    String token = data.getString("token");
                    if (!TextUtils.isEmpty(token)) {
                        // The token is stored on the account being switched to.
                        mAccountManager.getAccount(uuid).setToken(token);
                    }
                    return null;
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // The dialog is closed before the failure toast, so the user must start the
                    // switch again to retry.
                    dialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(getActivity(),"验证失败，请稍后再试");
                        }
                    });
                }

                @Override
                public void onResponse(Object result, int id) {
                    dialog.dismiss();
                    setData(uuid);
                }
            });
        }
    }

}
