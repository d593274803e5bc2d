/*
 * Shows a contact directory that the user drills into level by level (domains, then groups, then
 * users) in a grouped RecyclerView, with a breadcrumb bar to step back. onCreate reads the
 * arguments and registers a connectivity receiver. initView builds the adapter over the shared
 * data list and starts the first request chosen by the StructEvent type. Results come back through
 * the resultFor* overrides, which append sections to data, save a snapshot of data in record and
 * post to handler to redraw. In selection mode, tapping a user toggles it and reports it through
 * SelectCallackListener instead of opening details.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.coffey.common.breadcrumbs.BreadcrumbItem;
import com.coffey.common.breadcrumbs.BreadcrumbsView;
import com.coffey.common.breadcrumbs.DefaultBreadcrumbsCallback;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.GroupedListAdapter;
import com.net.eyou.contactdata.adapter.GroupedListAdapter.Contenter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.DomainEntity;
import com.net.eyou.contactdata.model.DomainReusltEntity;
import com.net.eyou.contactdata.model.GroupEntity;
import com.net.eyou.contactdata.model.GroupReusltEntity;
import com.net.eyou.contactdata.model.USerReusltEntity;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.activity.ChooseContactActivity;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.view.SideBar;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.listener.ClientCallBack;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.uitools.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class ContactFregment extends BasicFregment implements GroupedRecyclerViewAdapter.OnChildClickListener, GroupedListAdapter.OnWriteClickListener, GroupedListAdapter.OnMsgClickListener, GroupedListAdapter.OnIsshowListener {

    /**
     * Backing list for the adapter: the adapter is built over this same reference, so clear and
     * add here show up after the next notifyDataSetChanged.
     */
    ArrayList<Contenter> data;
    private final String TAG = "ContactFregment";
    private BreadcrumbsView mBreadcrumbsView;
    private View emptyView;
    private RecyclerView group_list;
    private GroupedListAdapter adapter;
    private ContactManager contactManager;
    private View view;
    private String currentDomain;
    private NetWorkReceiver networkReceiver;
    private boolean isNetwork;
    private boolean dataLoaded = true;
    private boolean isSelectable;
    private List<String> preSelectMails;
    private int mFlag;
    private SelectCallackListener selectCallackListener;
    private StructEvent mEvent;
    /**
     * Shared empty child list used when a level has no groups or users, so the section is still
     * added with no children.
     */
    private ArrayList<Object> placeHolderList = new ArrayList<Object>();
    private USerReusltEntity users;
    public Message dialogmessage;
    /**
     * Snapshots of data, one per navigation level, keyed by record.size() at put time (0, 1, 2 and
     * so on). For example, the top domain list is stored at 0 and the list shown after tapping a
     * domain is stored at 1. Breadcrumb position n then lines up with key n, because each
     * drill-down adds one crumb and one snapshot.
     */
    private Map<Integer, Object> record = new HashMap<>();


    private boolean loadData = false;

    @Override//适用于fragment的activity的onattach
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements SelectCallackListener gets selection callbacks; otherwise
        // the listener stays null and userSelected skips the call.
        if (context instanceof SelectCallackListener) {
            this.selectCallackListener = (SelectCallackListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.selectCallackListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, which follows onAttach, so getActivity is available for
        // registerReceiver; onDestroy unregisters it.
        bindStatusReceiver();

        data = new ArrayList<Contenter>();//联系人数据；

        contactManager = ContactManager.getInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Emails that arrive already selected; together with mFlag > 0 they cannot be
            // unselected in userSelected.
            preSelectMails = (List<String>) bundle.getSerializable(
                    "contact_preselectable");
            mFlag = bundle.getInt("contact_preselectable_flag");
            mEvent = (StructEvent) bundle.getSerializable("contact_struct");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached and returned on later calls, so initView, the adapter and
        // the first request run only once per fragment instance.
        if (view != null) {
            Log.i("ContactFregment", "reUser  ----------------");
            return view;
        }
        Log.i(TAG, "onCreateView  ----------------");
        view = inflater.inflate(R.layout.fragment_group_list, container, false);
        initView();
        return view;
    }

    public void searchContactByType(StructEvent mEvent) {
        loadData = false;
        if (mEvent.getType().equals("global")) {
            getDomainList();
        } else if (mEvent.getType().equals("domain")) {
            getEisList(account.getEmail().split("@")[1]);
        } else if (mEvent.getType().equals("group")) {
            getGroupList("-1");
        }
    }

    //初始化view
    public void initView() {
        initSideBar();
        mBreadcrumbsView = (BreadcrumbsView) view.findViewById(R.id.breadcrumbs_view);
        mBreadcrumbsView.setCallback(new DefaultBreadcrumbsCallback() {
            @Override
            public void onNavigateBack(BreadcrumbItem nextItem, int position) {
                // Clears the list, then refills it from the snapshot saved for that breadcrumb
                // position before handing record and position to processMap and posting a redraw.
                refreshData();
                ArrayList<Contenter> list = (ArrayList<Contenter>) record.get(position);
                data.addAll(list);
                processMap(record, position);
                dialogmessage = new Message();
                handler.sendMessage(dialogmessage);
            }

            @Override
            public void onNavigateNewLocation(BreadcrumbItem newLocation, int changeIndex) {

            }
        });
        group_list = (RecyclerView) view.findViewById(R.id.group_list);
        emptyView = view.findViewById(R.id.emptyview);
        // When there is no network at start, the list and breadcrumbs are hidden behind the empty
        // view and isNetwork stays false. NetWorkReceiver then reloads everything once
        // connectivity returns.
        if (NetUtil.isActive(getActivity())) {
            isNetwork = true;
        } else {
            isNetwork = false;
            mBreadcrumbsView.setVisibility(View.GONE);
            group_list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        group_list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new GroupedListAdapter(context, data);
        adapter.setOnChildClickListener(this);
        adapter.setmOnWriteClickListener(this);
        adapter.setmOnMsgClickListener(this);
        adapter.setOnIsshowListener(this);
        // Reads isSelectable as it is now, so setSelectable must be called before onCreateView for
        // selection mode to reach the adapter.
        adapter.setSelectable(isSelectable);
        adapter.setImEnable(account.isImModule());
        if (preSelectMails != null && preSelectMails.size() > 0) {
            adapter.setmSelectContacts(preSelectMails);
        }

        group_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).build());
        group_list.setAdapter(adapter);
        // Root crumb at position 0, matching the first snapshot stored at record key 0.
        mBreadcrumbsView.addItem(createItem("index"));
        mBreadcrumbsView.setVisibility(View.VISIBLE);
        searchContactByType(mEvent);
        // Syncs checkboxes with the host's current selection when the host is
        // ChooseContactActivity.
        refreshView();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 子节点点击
     *
     * @param groupedAdapter
     * @param holder
     * @param groupPosition
     * @param childPosition
     */
    @Override
    public void onChildClick(GroupedRecyclerViewAdapter groupedAdapter,
                             BaseViewHolder holder,
                             int groupPosition,
                             int childPosition) {
        if (data == null || data.size() <= 0) {
            return;
        }
        // The clicked entity type decides the action: a domain or group drills down one level, and
        // a user is toggled or opened.
        Object object = data.get(groupPosition).getData().get(childPosition);
        if (object instanceof DomainEntity) {
            mMaterialProgressDialog.show();
            DomainEntity domainSon = (DomainEntity) object;
            // Stored before the request so resultForEis can pass the domain the next level belongs
            // to.
            currentDomain = domainSon.getDomain_name();
            if (NetUtil.isActive(getActivity())) {
                refreshData();
                // The crumb label falls back from description to display name, then to a fixed
                // placeholder text when both are null or empty.
                if (!"".equals(domainSon.getDescription()) && domainSon.getDescription() != null) {
                    mBreadcrumbsView.addItem(createItem(domainSon.getDescription()));
                } else if (!"".equals(domainSon.getDisplay_name()) && domainSon.getDisplay_name() != null) {
                    mBreadcrumbsView.addItem(createItem(domainSon.getDisplay_name()));
                } else {
                    mBreadcrumbsView.addItem(createItem("(未添加描述)"));
                }
                getEisList(domainSon.getDomain_name());
            } else {
                mMaterialProgressDialog.dismiss();
                ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
            }
            // Like the group branch, the domain branch cancels the dialog and makes no request
            // when offline.
        } else if (object instanceof GroupEntity) {
            mMaterialProgressDialog.show();
            GroupEntity g = (GroupEntity) object;
            if (NetUtil.isActive(getActivity())) {
                refreshData();
                mBreadcrumbsView.addItem(createItem(g.getGroup_name()));
                getGroupList(g.getGroup_id());
            } else {
                // Like the domain branch, the group branch cancels the dialog and makes no
                // request when offline.
                mMaterialProgressDialog.dismiss();
                ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
            }
        } else if (object instanceof UserEntity) {
            if (isSelectable) {
                userSelected(holder, object);
            } else {
                enterUserDetailPage(object);
            }
        }
    }

    TextView dialog;

    private void initSideBar() {
        dialog = (TextView) view.findViewById(R.id.dialog);
        sb_contact = (SideBar) view.findViewById(R.id.sb_contact);
        sb_contact.setTextView(dialog);

        sb_contact.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    group_list.scrollToPosition(position);
                }
            }
        });

    }

    SideBar sb_contact;

    @Override
    public void OnIsshowClick(int isshow) {
        // The adapter reports a count through this callback; any positive value shows the letter
        // side bar, and zero or less hides it.
        if (isshow > 0) {
            sb_contact.setVisibility(View.VISIBLE);
        } else {
            sb_contact.setVisibility(View.GONE);
        }
    }

    private void refreshData() {
        // Notifying right after clear keeps the RecyclerView from binding positions that no longer
        // exist while the next request is pending.
        data.clear();
        adapter.notifyDataSetChanged();
    }

    //选择用户
    public void userSelected(BaseViewHolder holder, Object object) {
        UserEntity userBean = (UserEntity) object;
        // Tapping a selected user unselects it, except in locked mode (mFlag > 0) when its email
        // is in preSelectMails. For example, with flag 1 and a preselected "a@x", the user stays
        // selected and a toast explains why. An unselected user always becomes selected.
        if (userBean.isSelected()) {
            if (mFlag > 0 && preSelectMails != null) {
                if (preSelectMails.contains(userBean.getEmail())) {
                    userBean.setSelected(true);
                    ToastUtil.showToast(getActivity(), getString(R.string.mc_contact_contact_already_exist_not_modify));
                } else {
                    userBean.setSelected(false);
                }
            } else {
                userBean.setSelected(false);
            }
        } else {
            userBean.setSelected(true);
        }
        // Fires on every tap with the user's new state, including a locked user that stayed
        // selected.
        if (selectCallackListener != null)
            selectCallackListener.selectContacts(userBean);
        CheckBox cb_user_select = holder.get(R.id.cb_user_select);
        // Updates only the tapped row's checkbox instead of redrawing the whole list.
        cb_user_select.setChecked(userBean.isSelected());
    }

    /**
     * 快捷发邮件(写邮件)
     *
     * @param holder
     * @param groupPosition
     * @param childPosition
     */
    @Override
    public void OnWriteClick(BaseViewHolder holder, int groupPosition, int childPosition) {
        // Assumes the row is a UserEntity; enterSendMailPage casts it.
        Object object = data.get(groupPosition).getData().get(childPosition);
        enterSendMailPage(object);
    }

    @Override
    public void OnMsgClick(BaseViewHolder holder, int groupPosition, int childPosition) {
        Object object = data.get(groupPosition).getData().get(childPosition);
        UserEntity userBean = (UserEntity) object;
        // Starts a chat with the single tapped user's email under the current account.
        BaseActionManager.getInstance().createChatting(getActivity(), account.getUuid(), new String[]{userBean.getEmail()}, new ClientCallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {
                // Skips the toast if the fragment is no longer attached, and otherwise posts it to
                // the UI thread through runOnUiThread.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.toast(R.string.mc_contact_start_chat_fail);
                    }
                });
            }
        });
    }

    /**
     * 进入用户详细信息页面
     *
     * @param object
     */
    private void enterUserDetailPage(Object object) {
        // Passes the email, the name from getRn and the whole entity, with type "Group", to the
        // detail screen.
        UserEntity userBean = (UserEntity) object;
        Intent i = new Intent(context, ContactInfoActivity.class);
        i.putExtra("contact_email", userBean.getEmail());
        i.putExtra("contact_name", userBean.getRn());
        i.putExtra("userBean", userBean);
        i.putExtra("type", "Group");
        context.startActivity(i);
    }

    private void enterSendMailPage(Object object) {
        UserEntity u = (UserEntity) object;
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.putExtra("toaddress", u.getEmail());
        // Prefills the recipient address and the display name from getReal_name.
        intent.putExtra("mailname", u.getReal_name());
        context.startActivity(intent);
    }

    /*************Override父类接口回调*********************/
    //顶级域
    @Override
    public void resultForDomain(DomainReusltEntity entity) {
        // Each resultFor* override maps one response type onto the matching tree-building method
        // below.
        getDomainTreeNode(entity);
    }

    @Override
    public void resultForEis(GroupReusltEntity entity) {//第二级获取公共信息
        getBaseGroupTreeNode(entity, currentDomain);
    }

    @Override
    public void resultForGroup(GroupReusltEntity entity) {
        getGroupTreeNode(entity);
    }

    @Override
    public void resultForUser(USerReusltEntity entity) {
        getUserTreeNode(entity);//用户数据单独处理
    }

    /***************接口回调处理Tree构建***********************/
    //1.构建域数据
    public void getDomainTreeNode(DomainReusltEntity entity) {
        // A domain level always has a domain section followed by an empty user section, then is
        // stored as a new snapshot and redrawn.
        Contenter contenter = new Contenter("分组", toObject(entity.getDomain()));//域分组
        data.add(contenter);
        Contenter contenterUser = new Contenter("用户", placeHolderList);//用户
        data.add(contenterUser);
        record.put(record.size(), data.clone());
        dialogmessage = new Message();
        handler.sendMessage(dialogmessage);
    }

    //2构建公示数据
    public void getBaseGroupTreeNode(GroupReusltEntity entity, String domain) {
        // Same shape as the domain level, but filled with the groups returned for currentDomain.
        Contenter contenter = new Contenter("分组", toObject(entity.getGroup()));//域分组
        data.add(contenter);
        Contenter contenterUser = new Contenter("用户", placeHolderList);//用户
        data.add(contenterUser);
        record.put(record.size(), data.clone());
        dialogmessage = new Message();
        handler.sendMessage(dialogmessage);
    }

    //3构建分组数据
    public void getGroupTreeNode(GroupReusltEntity entity) {
        // Adds only the group section and then requests the users of entity.getPid. The snapshot
        // and redraw wait for resultForUser, so the group section always comes before the user
        // section in one record entry.
        contactManager.saveOrUpdateContaict(account, entity);
        Contenter contenter = null;
        if (entity.getGroup().size() > 0) {
            contenter = new Contenter("分组", toObject(entity.getGroup()));
        } else {
            contenter = new Contenter("分组", placeHolderList);
        }
        data.add(contenter);
        getUserList(String.valueOf(entity.getPid()));//联系人获取
    }

    //4.3构建用户数据
    public void getUserTreeNode(USerReusltEntity Entity) {
        // Persists the response, then completes the level started by getGroupTreeNode by adding
        // the user section, storing the snapshot and posting the redraw.
        contactManager.saveOrUpdateContaict(account, Entity);
        saveContactData(Entity.getUser());
        Contenter contenter = null;
        if (Entity.getUser().size() > 0) {
            contenter = new Contenter("用户", toObject(Entity.getUser()));
        } else {
            contenter = new Contenter("用户", placeHolderList);
        }
        data.add(contenter);
        record.put(record.size(), data.clone());
        dialogmessage = new Message();
        handler.sendMessage(dialogmessage);
    }

    /**
     * 生成breadcramb空间对象
     *
     * @param args
     * @return
     */
    private BreadcrumbItem createItem(String args) {
        // Each crumb carries a single text entry.
        List<String> textList = new ArrayList<>();
        textList.add(args);
        return new BreadcrumbItem(textList);
    }

    /**
     * 将联系人信息存入本地数据库
     *
     * @param userList
     */
    private void saveContactData(List<UserEntity> userList) {
        // An empty user list writes nothing. Otherwise the email and getRn lists are built index
        // by index, so entry i in both describes the same user, and are stored under the account
        // email.
        if (userList.size() > 0) {
            List<String> emailList = new ArrayList<String>();
            List<String> contactList = new ArrayList<String>();
            for (UserEntity contactBean : userList) {
                emailList.add(contactBean.getEmail());
                contactList.add(contactBean.getRn());
            }
            contactManager.batchInsertEisContactIgnoreConflict(emailList,
                    contactList, account.getEmail());
        }
    }

    public void setSelectable(boolean flag) {
        this.isSelectable = flag;
    }

    public void refreshView() {
        // Returns early when called before initView has built the adapter.
        if (adapter == null) {
            return;
        }

        List<String> selectList = null;
        Activity ac = getActivity();
        if (ac instanceof ChooseContactActivity) {
            ChooseContactActivity a = (ChooseContactActivity) ac;
            // The host's current selection replaces the adapter's selected set, so rows it dropped
            // appear unchecked after the redraw.
            String[] selects = a.toSelectedContactsEmail();
            selectList = Arrays.asList(selects);
            adapter.setmSelectContacts(selectList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 网络监听
     */
    private void bindStatusReceiver() {
        // The null check prevents registering a second receiver if called again.
        if (networkReceiver == null) {
            networkReceiver = new NetWorkReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * 取消网络监听
     */
    private void unbindStatusReceiver() {
        // Nulling the field after unregistering keeps a second call from unregistering twice.
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * 回调接口
     */
    public interface SelectCallackListener {
        public void selectContacts(UserEntity userBean);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unbindStatusReceiver();
    }

    /**
     * 网络连接变化
     */
    class NetWorkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // When connected, the list is shown again only if it has data. A full reload happens
            // only when isNetwork is false, which initView sets when the screen opened offline.
            // The reload clears both the list and all snapshots, and isNetwork is then set true.
            if (NetUtil.isActive(getActivity())) {//来网了
                mMaterialProgressDialog.dismiss();
                if (data.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    group_list.setVisibility(View.VISIBLE);
                    if (mBreadcrumbsView.getItems().size() == 0) {
                        mBreadcrumbsView.setVisibility(View.VISIBLE);
                    }
                }
                //DoTheThingWhenNetworkReCon
                if (!isNetwork) {
                    refreshData();
                    record.clear();
                    searchContactByType(mEvent);
                }
                isNetwork = true;
            } else {//没网
                ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                // When offline, the list is hidden only if nothing has been loaded, so existing
                // contacts stay visible.
                if (data == null || data.size() == 0) {
                    group_list.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Every result path and breadcrumb back-step sends a new Message here. A fresh Message is
     * needed each time because a Message cannot be queued twice. The handler closes the progress
     * dialog, hides the empty view once data exists and redraws through the RecyclerView's
     * adapter.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mMaterialProgressDialog.dismiss();
            if (data.size() > 0) {
                emptyView.setVisibility(View.GONE);
            }
            if (mBreadcrumbsView.getItems().size() == 0) {
                mBreadcrumbsView.setVisibility(View.VISIBLE);
            }
            if (group_list != null) {
                group_list.setVisibility(View.VISIBLE);
                group_list.getAdapter().notifyDataSetChanged();
            }
        }
    };
}
