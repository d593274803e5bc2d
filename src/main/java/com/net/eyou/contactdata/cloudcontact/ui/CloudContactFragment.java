/*
 * Shows the default account's CardDAV address books from a WebDAV server and, after one is tapped,
 * the contacts parsed from its vCards, with a breadcrumb bar to go back to the root. Worker
 * threads do all network and parsing work, write results into shared fields (list, datalist,
 * userEntityList, filepath, UserPath), then post a Message whose "value" string tells handler
 * which adapter to build on the thread that created it. Each load also broadcasts
 * CLOUDFRAFMENTWITHDATA with the current path. Broadcasts ADD_FILE, ADD_USER and EDIT_USER from
 * elsewhere trigger reloads or in-place list edits, and a connectivity receiver toggles views when
 * the network changes.
 */
package com.net.eyou.contactdata.cloudcontact.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.coffey.common.breadcrumbs.BreadcrumbItem;
import com.coffey.common.breadcrumbs.BreadcrumbsView;
import com.coffey.common.breadcrumbs.DefaultBreadcrumbsCallback;
import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.cloudcontact.util.ImportVCFTest;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.thegrizzlylabs.sardineandroid.DavResource;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.layout.SwipeLayout;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.uitools.ToastUtil;

public class CloudContactFragment extends Fragment {
    public static String TAG = "CloudContactFragment";
    public static String CLOUDFRAFMENT = "CLOUD_FRAGMENT";
    /**
     * Action of the broadcast sent after each load, carrying "Cloud_contct" (a path) and
     * "Cloud_contct_type" ("file" for the address-book level, "user" for the contact level).
     */
    public static String CLOUDFRAFMENTWITHDATA = "CLOUD_FRAGMENT_DATA";
    /**
     * ADD_FILE, ADD_USER and EDIT_USER are the actions broadcastReceiver listens for; it is
     * registered in initview.
     */
    public static String ADD_FILE = "ADD_FILE";
    public static String ADD_USER = "ADD_USER";
    public static String EDIT_USER = "EDIT_USER";
    /**
     * Message values that the worker threads put under the "value" key so handler knows which
     * result is ready.
     */
    private static String NULLLIST = "NULLLIST";
    private static String GETLIST = "GETLIST";
    private static String GETLISTDATA = "GETLISTDATA";
    private BreadcrumbsView mbreadcrumbs;
    public MaterialDialog mMaterialProgressDialog;
    private SwipeLayout cloudcontact_swipeLayout;
    private RecyclerView mgrouplist;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    private NetWorkReceiver networkReceiver;
    private boolean isNetwork;
    /**
     * Contacts parsed from the opened address book; it is emptied whenever the root level is
     * shown, so its size tells the refresh listener which level is on screen.
     */
    private List<UserEntity> userEntityList;
    /**
     * Address books under the discovered folder, shown at the root level; the folder's own entry
     * is removed.
     */
    private List<DavResource> list;
    private View emptyView;
    private View contentview;
    /**
     * Latest listing fetched while walking down from the well-known CardDAV URL.
     */
    private List<DavResource> listbefore;
    private AccountManager mAccountManager;
    private Account mAccount;
    /**
     * Path of the folder holding the address books: the first entry of the final discovery
     * listing.
     */
    private String filepath;
    /**
     * Resources inside the opened address book, without the address book's own entry.
     */
    private List<DavResource> datalist;
    /**
     * Path of the opened address book, kept so a pull-to-refresh can list it again.
     */
    private String UserPath;
    private UserEntity pathuser;
    private CloudContactAdapter adapter;
    private boolean isSelectable;
    private CloudContactAdapter.OnchbosClickListener callback;
    private SelectCallackListener selectCallackListener;
    /**
     * Addresses passed to the adapter by refreshView so they appear pre-selected; only used when
     * the host is CloudContactActivity.
     */
    private List<String> preSelectMails;

    public void setPreSelectMails(List<String> preSelectMails) {
        this.preSelectMails = preSelectMails;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Read when each adapter is built and when checkboxes are tapped, so it has to be set before
     * the contacts load to take effect.
     */
    public void setSelectable(boolean flag) {
        isSelectable = flag;
    }

    /**
     * Implemented by a host activity to learn about every checkbox toggle in selectable mode.
     */
    public interface SelectCallackListener {
        void selectContactsbyCloud(UserEntity user);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host is only used as the listener when it implements the interface; otherwise
        // toggles are not reported.
        if (activity instanceof SelectCallackListener) {
            selectCallackListener = (SelectCallackListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectCallackListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists start empty so the refresh listener and the receivers can read their sizes
        // before any load finishes.
        userEntityList = new ArrayList<UserEntity>();
        datalist = new ArrayList<DavResource>();
        listbefore = new ArrayList<DavResource>();
        // getActivity() is available here because onAttach always runs before onCreate; the
        // receiver lasts until onDestroy.
        bindStatusReceiver();
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccount = mAccountManager.getDefaultAccount();
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread building the
     * fragment, and every adapter and view change below happens there, not on the worker threads.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results can arrive after the fragment is detached; they are then dropped.
            if (getActivity() == null) return;
            String value = msg.getData().getString("value");
            // Root level ready: show the address books, announce the folder as "file", and empty
            // userEntityList so a later refresh reloads the root.
            if (value.equals(GETLIST)) {
                adapter = new CloudContactAdapter(getActivity(), list);
                initdata();
                Intent intent = new Intent(CloudContactFragment.CLOUDFRAFMENTWITHDATA);
                intent.putExtra("Cloud_contct", filepath);
                intent.putExtra("Cloud_contct_type", "file");
                getActivity().sendBroadcast(intent);

                userEntityList = new ArrayList<UserEntity>();
                mMaterialProgressDialog.dismiss();
            } else if (value.equals(GETLISTDATA)) {
                // Contact level ready. Only selectable mode passes callback, which was created by
                // the previous initdata call (the root-level load always comes first).
                if (isSelectable) {
                    adapter = new CloudContactAdapter(getActivity(), datalist,userEntityList,isSelectable, callback);
                } else {
                    adapter = new CloudContactAdapter(getActivity(), datalist, userEntityList);
                }
                initdata();
                mMaterialProgressDialog.dismiss();
            } else if (value.equals("3")) {
                mMaterialProgressDialog.show();
                new Thread(runnable).start();
            } else if (value.equals(NULLLIST)) {
                adapter = new CloudContactAdapter(getActivity(), list);
                initdata();
                mMaterialProgressDialog.dismiss();
                ToastUtil.showToast(getActivity(), "服务异常");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment's view is created again; initview
        // still runs each time and registers broadcastReceiver again, which onDestroyView undoes.
        if (contentview == null) {
            contentview = inflater.inflate(R.layout.fragment_cloud_main, container, false);
        }
        initview();
        initDialog();
        mMaterialProgressDialog.show();
        // initview has already added a root item, so the bar is cleared first to leave exactly
        // one.
        mbreadcrumbs.removeAllItem();
        mbreadcrumbs.addItem(createItem("首页"));
        new Thread(runnable).start();
        return contentview;
    }

    private void initview() {
        mbreadcrumbs = (BreadcrumbsView) contentview.findViewById(R.id.cloud_breadcrumbs_view);
        mgrouplist = (RecyclerView) contentview.findViewById(R.id.cloud_group_list);
        emptyView = contentview.findViewById(R.id.emptyview);
        cloudcontact_swipeLayout = (SwipeLayout) contentview.findViewById(R.id.cloudcontact_swipeLayout);

        mgrouplist.setLayoutManager(new LinearLayoutManager(getActivity()));
        mbreadcrumbs.addItem(createItem("首页"));
        mbreadcrumbs.setCallback(new DefaultBreadcrumbsCallback() {
            @Override
            public void onNavigateBack(BreadcrumbItem itemBack, int position) {
                // A dialog that is already showing is dismissed before show() so the dialog is
                // shown fresh.
                if (mMaterialProgressDialog.isShowing())
                    mMaterialProgressDialog.dismiss();
                mMaterialProgressDialog.show();
                // Whichever crumb is tapped, the root list is cleared and discovery runs from the
                // top again.
                refreshData();
                new Thread(runnable).start();
            }

            @Override
            public void onNavigateNewLocation(BreadcrumbItem itemNew, int position) {
            }
        });
        cloudcontact_swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
//开启个runnable 2s后发送刷新完毕
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 2 s delay runs on handler's thread. With contacts on screen, the
                        // opened address book at UserPath is listed again; otherwise the
                        // breadcrumbs are reset and discovery reruns. An opened address book with
                        // no parsed contacts therefore refreshes back to the root.
                        if (NetUtil.isActive(getActivity())) {
                            if (userEntityList.size() != 0) {
                                mMaterialProgressDialog.show();
                                datalist = new ArrayList<DavResource>();
                                userEntityList = new ArrayList<UserEntity>();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // If this request fails, datalist stays as the empty
                                            // list set above, so the steps below leave the screen
                                            // with no contacts.
                                            datalist = ProtocolWebDAV.getInstance().getBasicPath(
                                                    mAccount,
                                                    ProtocolWebDAV.getBaseUrl(mAccount) + UserPath);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, e.toString());
                                        }
                                        // The first entry is treated as the address book itself
                                        // and dropped, leaving only its child resources.
                                        if (!datalist.isEmpty())
                                            datalist.remove(0);
                                        Intent intent = new Intent(CloudContactFragment.CLOUDFRAFMENTWITHDATA);
                                        intent.putExtra("Cloud_contct", UserPath);
                                        intent.putExtra("Cloud_contct_type", "user");
                                        Context activity = getActivity();
                                        if (activity != null)
                                            activity.sendBroadcast(intent);
                                        // Each child is downloaded and parsed into a contact; a
                                        // null result or an exception skips that entry and the
                                        // loop goes on.
                                        for (int i = 0; i < datalist.size(); i++) {
                                            try {
                                                UserEntity contact = ImportVCFTest.importVCFContact1(ProtocolWebDAV.getInstance().getData(
                                                        mAccount, ProtocolWebDAV.getBaseUrl(mAccount) + datalist.get(i).getPath()));
                                                if (contact != null)
                                                    userEntityList.add(contact);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e(TAG, e.toString());
                                            }
                                        }
                                        Message message = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("value", GETLISTDATA);
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                    }
                                }).start();
                            } else {
                                // The root-level reload is the same sequence used in onCreateView.
                                if (mMaterialProgressDialog.isShowing())
                                    mMaterialProgressDialog.dismiss();
                                mMaterialProgressDialog.show();
                                mbreadcrumbs.removeAllItem();
                                mbreadcrumbs.addItem(createItem("首页"));
                                new Thread(runnable).start();
                            }
                            // The spinner stops as soon as the reload starts; the progress dialog
                            // stays up until handler gets the result.
                            cloudcontact_swipeLayout.setRefreshing(false);
                        } else {
                            cloudcontact_swipeLayout.setRefreshing(false);
                            ToastUtil.toast(net.cynefen.ecloud.R.string.loading_view_network_error_click_to_refresh);
                        }

                    }
                }, 2000);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ADD_FILE);
        filter.addAction(ADD_USER);
        filter.addAction(EDIT_USER);
        // Registered against the activity, so these broadcasts reach the fragment only while its
        // view exists.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Each crumb holds a single text, the label shown in the bar.
     */
    private BreadcrumbItem createItem(String resName) {
        java.util.List<String> itemTexts = new ArrayList<>();
        itemTexts.add(resName);

        return new BreadcrumbItem(itemTexts);
    }

    /**
     * The builder is made once and reused; each call builds a new dialog that back and outside
     * taps cannot cancel.
     */
    public void initDialog() {
        if (mMaterialProgressDialogBuilder == null) {
            mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(getActivity(),
                    "加载中...", true);
        }
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.build();
        mMaterialProgressDialog.setCancelable(false);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            //get the list of addressbook
            try {
                list = new ArrayList<DavResource>();
                Log.e("开始请求well-known", ProtocolWebDAV.getBaseUrl(mAccount) + "/.well-known/carddav");
                // Discovery starts at the server's well-known CardDAV URL and follows the last
                // entry of each listing.
                listbefore = ProtocolWebDAV.getInstance().getBasicPath(mAccount, ProtocolWebDAV.getBaseUrl(mAccount) + "/.well-known/carddav");
                Log.e("开始请求文件夹", ProtocolWebDAV.getBaseUrl(mAccount) + listbefore.get(listbefore.size() - 1).getPath());
                // While the last entry has at most one resource type, its path is listed next. As
                // soon as it has more than one, that listing becomes list and the loop ends
                // through break, because list is empty until then. A server that never returns
                // such an entry keeps this loop requesting.
                do {
                    if (listbefore.get(listbefore.size() - 1).getResourceTypes().size() <= 1) {
                        listbefore = ProtocolWebDAV.getInstance().getBasicPath(mAccount, ProtocolWebDAV.getBaseUrl(mAccount) + listbefore.get(listbefore.size() - 1).getPath());
                    } else {
                        list = listbefore;
                        break;
                    }
                } while (list.size() == 0);
                // Entry 0 of the final listing is stored as the folder path and removed, so list
                // holds only the address books inside it.
                filepath = list.get(0).getPath();
                list.remove(0);

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", GETLIST);
                message.setData(bundle);
                handler.sendMessage(message);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                // Any IOException during discovery ends in NULLLIST, so the dialog is still
                // dismissed.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", NULLLIST);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    };
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // ADD_FILE reruns discovery so a new address book shows up at the root.
            if (ADD_FILE.equals(intent.getAction())) {
                mMaterialProgressDialog.show();
                new Thread(runnable).start();
            } else if (ADD_USER.equals(intent.getAction())) {
                mMaterialProgressDialog.show();
                // A contact added elsewhere is appended to the local list and shown without asking
                // the server again.
                pathuser = (UserEntity) intent.getSerializableExtra("useradd");
                userEntityList.add(pathuser);

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", GETLISTDATA);
                message.setData(bundle);
                handler.sendMessage(message);
            } else if (EDIT_USER.equals(intent.getAction())) {
                mMaterialProgressDialog.show();
                pathuser = (UserEntity) intent.getSerializableExtra("useredit");
                // Entries with the same acct_id as the edited contact are removed, then the edited
                // copy is added at the end.
                for (int i = 0; i < userEntityList.size(); i++) {
                    if (userEntityList.get(i).getAcct_id().equals(pathuser.getAcct_id())) {
                        userEntityList.remove(i);
                    }
                }
                userEntityList.add(pathuser);

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", GETLISTDATA);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    };

    private void initdata() {

        // adapter is always set by handler before this runs; the check only skips wiring when it
        // is null.
        if (adapter != null) {
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position, List<DavResource> contactlist, UserEntity user) {
                    mMaterialProgressDialog.show();
                    // The adapter passes a contact for contact rows and null for address-book
                    // rows, which decides between opening the contact and opening the folder.
                    UserEntity contact = user;
                    if (contact != null) {
                        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                        intent.putExtra("contact_email", contact.getEmail());
                        intent.putExtra("contact_name", contact.getRn());
                        intent.putExtra("userBean", contact);
                        intent.putExtra("type", "Cloud");
                        // The folder of the last resource, with a trailing slash, e.g.
                        // "/book/a.vcf" gives "/book/"; it tells the detail screen where the
                        // contact is stored.
                        intent.putExtra("path", datalist.get(datalist.size() - 1).getPath().substring(0, datalist.get((datalist.size() - 1)).getPath().lastIndexOf("/")) + "/");
                        getActivity().startActivity(intent);

                        mMaterialProgressDialog.dismiss();
                    } else {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Lists the tapped address book; contactlist and position
                                        // are the adapter's list and row index at tap time.
                                        datalist = ProtocolWebDAV.getInstance().getBasicPath(
                                                mAccount,
                                                ProtocolWebDAV.getBaseUrl(mAccount) + contactlist.get(position).getPath());
                                    } catch (IOException e) {
                                        // On failure both lists are emptied and GETLISTDATA is
                                        // still sent, so an empty contact list appears and the
                                        // dialog is dismissed.
                                        e.printStackTrace();
                                        Log.e(TAG, e.toString());
                                        datalist = new ArrayList<DavResource>();
                                        userEntityList = new ArrayList<UserEntity>();
                                        Message message = new Message();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("value", GETLISTDATA);
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                        return;
                                    }
                                    // The first entry is taken as the address book itself: its
                                    // path is kept for refresh and it is removed from the list.
                                    UserPath = datalist.get(0).getPath();
                                    datalist.remove(0);
                                    Intent intent = new Intent(CloudContactFragment.CLOUDFRAFMENTWITHDATA);
                                    intent.putExtra("Cloud_contct", contactlist.get(position).getPath());
                                    intent.putExtra("Cloud_contct_type", "user");
                                    Context activity = getActivity();
                                    if (activity != null)
                                        activity.sendBroadcast(intent);
                                    // A fresh list is filled and then handed to handler, so the
                                    // previous address book's contacts are not mixed in.
                                    userEntityList = new ArrayList<UserEntity>();
                                    for (int i = 0; i < datalist.size(); i++) {
                                        try {
                                            UserEntity contact = ImportVCFTest.importVCFContact1(ProtocolWebDAV.getInstance().getData(
                                                    mAccount, ProtocolWebDAV.getBaseUrl(mAccount) + datalist.get(i).getPath()));
                                            if (contact != null)
                                                userEntityList.add(contact);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(TAG, e.toString());
                                        }
                                    }
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("value", GETLISTDATA);
                                    message.setData(bundle);
                                    handler.sendMessage(message);
                                }
                            }).start();
                            // The crumb is added on the UI thread straight away, while the listing
                            // is still loading in the background.
                            mbreadcrumbs.addItem(createItem(contactlist.get(position).getName()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                            mMaterialProgressDialog.dismiss();
                        }

                    }
                }
            });

            adapter.setmOnWriteClickListener(new CloudContactAdapter.OnWriteClickListener() {
                @Override
                public void OnWriteClick(RecyclerView.ViewHolder holder, int position, int tag) {
                    // Uses the row position as an index into userEntityList, so rows and contacts
                    // must be in the same order.
                    Object object = (Object) userEntityList.get(position);
                    enterSendMailPage(object);
                }
            });
            adapter.setOnIsshowListener(new CloudContactAdapter.OnIsshowListener() {

                @Override
                public void OnIsshowClick(int id) {
                }
            });

            adapter.setSelectable(isSelectable);
            // The adapter is told whether the account has the IM module.
            adapter.setImEnable(mAccount.isImModule());
            mgrouplist.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity()).build());
            mgrouplist.setAdapter(adapter);
            refreshView();
        }

        // The checkbox listener flips the selection only in selectable mode, then updates the
        // row's checkbox and reports the contact to the host.
        callback = new CloudContactAdapter.OnchbosClickListener() {
            @Override
            public void OnchbosClick(RecyclerView.ViewHolder holder, int id) {
                UserEntity user = userEntityList.get(id);
                if (isSelectable) {
                    user.setSelected(!user.isSelected());
                }
                // The checkbox is looked up in the tapped row's view, so no full adapter refresh
                // is needed.
                CheckBox chb = (CheckBox) holder.itemView.findViewById(R.id.cb_user_select);
                chb.setChecked(user.isSelected());
                if (selectCallackListener != null) {
                    selectCallackListener.selectContactsbyCloud(user);
                }


            }
        };
    }

    public void refreshView() {
        // Pre-selected addresses apply only when the host is CloudContactActivity; elsewhere the
        // adapter is left as is.
        if (adapter != null && getActivity() instanceof CloudContactActivity) {
            adapter.setmSelectContacts(preSelectMails);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering throws when the receiver is not registered; the empty catch absorbs that.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    private void refreshData() {
        // Clears the root list in place before a reload; list and adapter must already exist,
        // which they do once any crumb can be tapped.
        list.clear();
        adapter.notifyDataSetChanged();
    }

    private void enterSendMailPage(Object object) {
        // The object is always a UserEntity taken from userEntityList.
        UserEntity user = (UserEntity) object;
        Intent intentSend = new Intent(getActivity(), MailComposeActivity.class);
        intentSend.putExtra("toaddress", user.getEmail());
        intentSend.putExtra("mailname", user.getRn());
        getActivity().startActivity(intentSend);
    }

    private void bindStatusReceiver() {
        // The null check keeps the connectivity receiver registered only once;
        // unbindStatusReceiver releases it in onDestroy.
        if (networkReceiver == null) {
            networkReceiver = new NetWorkReceiver();
            getActivity().registerReceiver(networkReceiver, new IntentFilter(
                    "android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    private void unbindStatusReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the view is gone but while getActivity() still returns the host, so
        // unregistering can use it.
        unbindStatusReceiver();
    }

    class NetWorkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // network status change
            if (NetUtil.isActive(getActivity())) {
                boolean findViewsAndInit = false;
                mMaterialProgressDialog.dismiss();
                // Once the network is back, the list is shown again only if address books were
                // already loaded; nothing is fetched here.
                if (null != list && list.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mgrouplist.setVisibility(View.VISIBLE);
                    // The breadcrumb bar is made visible only when it holds no items.
                    if (mbreadcrumbs.getItems().size() == 0) {
                        mbreadcrumbs.setVisibility(View.VISIBLE);
                    }
                }

                findViewsAndInit = isNetwork ? findViewsAndInit : true;
                isNetwork = true;
            } else {
                ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                // Without a network a toast is shown, and the list is hidden only when there are
                // no address books to show.
                if (null == list || list.size() == 0) {
                    mgrouplist.setVisibility(View.GONE);
                }
            }
        }
    }

}
