/*
 * Base fragment for the contact screens. On creation it caches the host activity, an inflater and
 * the default account, and builds a non-cancelable progress dialog. Four fetch methods each send a
 * request through Protocol with the cached account and parse a successful JSON body into a result
 * entity. The entity goes to the matching abstract hook that a subclass implements. A
 * non-successful response or a request error dismisses the shared dialog. Helpers also copy a list
 * into an Object list and trim integer-keyed maps.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.afollestad.materialdialogs.MaterialDialog;
import com.net.eyou.contactdata.model.DomainReusltEntity;
import com.net.eyou.contactdata.model.GroupReusltEntity;
import com.net.eyou.contactdata.model.USerReusltEntity;
import com.net.eyou.contactdata.util.GsonUtils;
import com.net.eyou.contactdata.util.network.Protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.util.DialogHelper;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Subclasses must implement the four result hooks. The fetch methods read account and
 * mMaterialProgressDialog, so onCreate must have run before any of them is called.
 */
public abstract class BasicFregment extends Fragment {

    /**
     * Built from the host activity in onCreate, and null before then.
     */
    protected LayoutInflater inflater;
    protected Activity context;
    /**
     * Public so subclasses and callers can show it. This class only builds and dismisses it.
     */
    public MaterialDialog mMaterialProgressDialog;
    /**
     * Kept across initDialog calls, so the builder is made once while each call builds a fresh
     * dialog.
     */
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    private AccountManager accountManager;
    /**
     * Default account taken in onCreate and passed to every request. setAccount can replace it
     * before a fetch.
     */
    public Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflater, the account manager and the dialog all depend on this activity, so it is
        // read first.
        context = getActivity();
        inflater = LayoutInflater.from(context);
        accountManager = net.cynefen.ares.account.AccountManager.getInstance(getActivity());
        // Must be set before any fetch method runs, since each one passes it to Protocol.
        account = accountManager.getDefaultAccount();
        // Dialog building needs the activity, so it comes last.
        initDialog();
    }

    public void initDialog() {
        // The builder, with its loading text, is created only on the first call. Later calls reuse
        // it.
        if (mMaterialProgressDialogBuilder == null) {
            mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(getActivity(), "加载中...", true);
        }
        // Each call replaces the field with a new instance, so a dialog already showing is no
        // longer reachable through it.
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
        // With cancelable off, the back key cannot close it. Only the fetch callbacks or other
        // code calling dismiss close it.
        mMaterialProgressDialog.setCancelable(false);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * Called from getDomainList's onResponse with the parsed domain result.
     */
    public abstract void resultForDomain(DomainReusltEntity applyReusltEntity);

    /**
     * getEisList and getGroupList both parse into GroupReusltEntity. Separate hooks let a subclass
     * tell which request answered.
     */
    public abstract void resultForEis(GroupReusltEntity groupReusltEntity);

    public abstract void resultForGroup(GroupReusltEntity groupReusltEntity);

    public abstract void resultForUser(USerReusltEntity groupReusltEntity);


    /**
     * 通用方法集合
     */

    /**
     * 转换一个泛型集合变成Object集合
     *
     * @param list
     * @param <E>
     * @return
     */
    public <E> ArrayList<Object> toObject(List<E> list) {
        // A new list in the same order holding the same element references. An empty input gives
        // an empty list, and a null input throws NullPointerException in the loop.
        ArrayList<Object> listObject = new ArrayList<>();
        for (E e : list) {
            Object object = (Object) e;
            listObject.add(object);
        }
        return listObject;
    }

    /**
     * 将一个map中的值处理到指定大小
     *
     * @param map 需要处理的map
     * @param j   保留大小
     * @return 处理好后的map
     */
    public Map<Integer, Object> processMap(Map<Integer, Object> map, int j) {
        // Removing through the iterator drops entries during the traversal without
        // ConcurrentModificationException. The given map is changed in place and then returned.
        Iterator<Integer> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            int num = iterator.next();
            // Keys greater than j are removed and j itself stays. For example, keys 1, 2, 3, 4
            // with j = 2 leave 1 and 2.
            if (num > j) {
                iterator.remove();
            }
        }
        return map;
    }

    /**
     * 处理map不需要多余数据
     *
     * @param map
     * @param j
     */
    public void dProcessMap(Map<Integer, Object> map, int j) {
        // Same trimming as processMap, walking the entry set and changing the caller's map without
        // returning it.
        Iterator<Map.Entry<Integer, Object>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Integer Integer = iterator.next().getKey();
            // The local named Integer is unboxed for the compare, so a null key would throw
            // NullPointerException.
            if (Integer > j) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取域共通方法
     */
    public void getDomainList() {
        // The call is asynchronous. The result arrives later through resultForDomain, not as a
        // return value.
        Protocol.getInstance().getDomainList(account, new VmailCallBack<DomainReusltEntity>() {
            @Override
            public DomainReusltEntity parseNetworkResponse(Response response, int id) throws Exception {
                DomainReusltEntity record = null;
                // The body is read as a string once, since an OkHttp body can be consumed only
                // once. GsonUtils then maps the JSON to the entity.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    record = GsonUtils.convertObj(json, DomainReusltEntity.class);
                } else {
                    // On a non-success status nothing is parsed, and null is returned after the
                    // dialog is closed.
                    mMaterialProgressDialog.dismiss();
                }
                return record;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // The exception is only printed. No hook is called here, and the dialog is closed
                // if it is open.
                if (mMaterialProgressDialog.isShowing())
                    mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onResponse(DomainReusltEntity response, int id) {
                // Forwards the parsed entity unchanged to the subclass.
                resultForDomain(response);
            }
        });
    }

    /**
     * 获取企业通讯录
     */
    public void getEisList(String did) {
        // Same request pattern as getDomainList with did passed through. The parsed result goes to
        // resultForEis.
        Protocol.getInstance().getEisList(account, did, new VmailCallBack<GroupReusltEntity>() {
            @Override
            public GroupReusltEntity parseNetworkResponse(Response response, int id) throws Exception {
                GroupReusltEntity record = null;
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    record = GsonUtils.convertObj(json, GroupReusltEntity.class);
                } else {
                    mMaterialProgressDialog.dismiss();
                }
                return record;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                if (mMaterialProgressDialog.isShowing())
                    mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onResponse(GroupReusltEntity response, int id) {
                resultForEis(response);
            }
        });
    }

    /**
     * 获取群组列表
     */
    public void getGroupList(String did) {
        // Same pattern again. The group list also parses into GroupReusltEntity and is delivered
        // to resultForGroup.
        Protocol.getInstance().getGroupList(account, did, new VmailCallBack<GroupReusltEntity>() {
            @Override
            public GroupReusltEntity parseNetworkResponse(Response response, int id) throws Exception {
                GroupReusltEntity record = null;
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    record = GsonUtils.convertObj(json, GroupReusltEntity.class);
                } else {
                    mMaterialProgressDialog.dismiss();
                }
                return record;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                if (mMaterialProgressDialog.isShowing())
                    mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onResponse(GroupReusltEntity msg, int id) {
                resultForGroup(msg);
            }
        });
    }

    /**
     * 获取域内成员
     */
    public void getUserList(String did) {
        // Same pattern with did passed to Protocol.getUserList. The parsed USerReusltEntity goes
        // to resultForUser.
        Protocol.getInstance().getUserList(account, did, new VmailCallBack<USerReusltEntity>() {
            @Override
            public USerReusltEntity parseNetworkResponse(Response response, int id) throws Exception {
                USerReusltEntity record = null;
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    record = GsonUtils.convertObj(json, USerReusltEntity.class);
                } else {
                    mMaterialProgressDialog.dismiss();
                }
                return record;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                if (mMaterialProgressDialog.isShowing())
                    mMaterialProgressDialog.dismiss();
            }

            @Override
            public void onResponse(USerReusltEntity msg, int id) {
                resultForUser(msg);
            }
        });
    }
}
