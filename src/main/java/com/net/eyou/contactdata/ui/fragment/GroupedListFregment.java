/*
 * Shows an organization's contact directory as a drill-down list. A default structure entry
 * (global, domain or group) starts the load, tapping a domain or group row opens the next level,
 * and a breadcrumb bar lets the user return to an earlier level. Each level's server result is
 * appended as sections to data, a shallow copy of data is kept in record under the next free key,
 * and a Message to handler redraws the list. A group level needs two answers, groups and then
 * users, and only the second stores a copy, so record keys match breadcrumb positions. User rows
 * open details, start mail or chat, or toggle selection for the host activity.
 */
package com.net.eyou.contactdata.ui.fragment;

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

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.listener.ClientCallBack;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.uitools.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click, write, message and side bar listener for its own GroupedListAdapter, and
 * overrides the four resultFor callbacks that the base class's load methods lead to.
 */
public class GroupedListFregment extends BasicFregment implements GroupedRecyclerViewAdapter.OnChildClickListener, GroupedListAdapter.OnWriteClickListener
        , GroupedListAdapter.OnMsgClickListener, GroupedListAdapter.OnIsshowListener {

    private final String TAG = "GroupedListFregment";

	public static String GROUPFRAGMENT = "GROUP_FRAGMENT";

	private NetWorkReceiver networkReceiver;
	/**
	 * Whether the network was up at the last check; the receiver uses a false value to reload the
	 * structure once the connection returns.
	 */
	private boolean isNetwork;
	private boolean isSelectable;// 判断当前页面是否可以多选
	private View view;
	private RecyclerView group_list;
	private GroupedListAdapter adapter;
	SideBar sb_contact;
	TextView dialog;
	/**
	 * Sections currently shown; the adapter holds this same list, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	ArrayList<GroupedListAdapter.Contenter> data;
	private ContactManager contactManager;

	private View emptyView;
	private USerReusltEntity users;

	/**
	 * Domain name of the last tapped DomainEntity row, handed to getBaseGroupTreeNode when that
	 * domain's groups arrive.
	 */
	private String currentDomain;

	private SelectCallackListener selectCallackListener;

	private List<String> preSelectMails;// 已选择联系人的邮箱

	/**
	 * Above zero, preSelectMails are locked: userSelected refuses to deselect them and
	 * cleanOldDataSource keeps them.
	 */
	private int mFlag;

	/**
	 * Set once getStructList starts the default load and reset in onResume, so the next visible
	 * hint loads again.
	 */
	private boolean isFristData = false;

	/**
	 * 面包屑导航视图
	 */
	private BreadcrumbsView mBreadcrumbsView;

	// 是为了每次进入到下一级，销毁掉上一级的数据，保存本级的数据点击面包屑之后，可以做到根据分页还原数据
	private ArrayList<Object> placeHolderList = new ArrayList<>();// 占位数据
	/**
	 * Last Message sent to handler; each send creates a new one.
	 */
	public Message dialogmessage;
	/**
	 * Key is the breadcrumb position, value a shallow copy of data taken when that level finished
	 * loading; for example, global and then one domain give keys 0 and 1.
	 */
	private Map<Integer, Object> record = new HashMap<>();

	/**
	 * Implemented by the host activity if it wants to learn of each user whose selection was
	 * toggled.
	 */
	public interface SelectCallackListener {
		void selectContacts(UserEntity user);
	}

	/**
	 * The adapter reports a count; any entries show the letter side bar, and zero removes it from
	 * the layout.
	 */
	@Override
	public void OnIsshowClick(int num) {
		if (num > 0) {
			sb_contact.setVisibility(View.VISIBLE);
		} else {
			sb_contact.setVisibility(View.GONE);
		}
	}

	/**
	 * A context is kept only if it implements SelectCallackListener; otherwise selections are not
	 * reported.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SelectCallackListener) {
			this.selectCallackListener = (SelectCallackListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		selectCallackListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
        isFristData = false;
	}

	/**
	 * Registers for EventBus and connectivity broadcasts here, and onDestroy undoes both; the
	 * argument list is cast unchecked to List<String>.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		bindStatusReceiver();
		data = new ArrayList<>();
		contactManager = ContactManager.getInstance();

		Bundle args = getArguments();
		if (args != null) {
			preSelectMails = (List<String>) args.getSerializable("contact_preselectable");// 选择的用户
			mFlag = args.getInt("contact_preselectable_flag");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_group_list, container, false);
		initView();
		return view;
	}

	/**
	 * Runs on the main thread for each posted StructEvent. It resets breadcrumbs and snapshots,
	 * adds the entry's name as breadcrumb 0, then loads the level matching its type; any other
	 * type only resets.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(StructEvent mEvent) {
		cleanOldDataSource();
		mBreadcrumbsView.addItem(createItem(mEvent.getName()));

		mBreadcrumbsView.setVisibility(View.VISIBLE);

		if(mEvent.getType().equals("global")) {

			getDomainList();

		} else if(mEvent.getType().equals("domain")) {

			getEisList(account.getEmail().split("@")[1]);

		} else if(mEvent.getType().equals("group")) {

			getGroupList("-1");
		}
	}

	/**
	 * Loads the default structure the first time the page becomes visible after creation or
	 * resume.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
			Log.i(TAG, "setUserVisibleHint is visible ----------------");

            if (!isFristData) {
                getStructList();
            }
        }else {
			Log.i(TAG, "setUserVisibleHint is invisible ----------------");
		}
	}

	/**
	 * Marks the load as started before posting, then posts every default item of the default
	 * account; each one reaches onEvent, which restarts the tree.
	 */
	public void getStructList() {
		
		isFristData = true;
		
		for (StructEvent mEvent : AccountManager.getInstance(getActivity()).getDefaultAccount().getItems()) {
			
			if(mEvent.getIs_default() == 1) {

				Log.i("group==",mEvent.getName());
				EventBus.getDefault().post(mEvent);
			}
		}
	}

	/**
	 * Same steps as onEvent, called directly from initView instead of through the event bus.
	 */
	public void searchContactByType(StructEvent mStructEvent) {

		cleanOldDataSource();
		mBreadcrumbsView.addItem(createItem(mStructEvent.getName()));
		
		mBreadcrumbsView.setVisibility(View.VISIBLE);

		if(mStructEvent.getType().equals("global")) {

			getDomainList();

		} else if(mStructEvent.getType().equals("domain")) {

			getEisList(account.getEmail().split("@")[1]);

		} else if(mStructEvent.getType().equals("group")) {

			getGroupList("-1");
		}
	}

	private void cleanOldDataSource() {
		// Breadcrumbs and snapshots are reset together, along with the preselected mails unless
		// they are locked, so the breadcrumb positions and the keys in record both start again from zero.
		mBreadcrumbsView.removeAllItem();

		if ( null != preSelectMails && mFlag <= 0 ) {
			if (preSelectMails.size() > 0 ) {
				preSelectMails.clear();
			}
		}

		record.clear();

		if ( null != data ) {
			if (data.size() > 0) {
				data.clear();
				// The adapter is notified only when something was actually removed.
				group_list.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public void initView() {

		initSideBar();

		mBreadcrumbsView = (BreadcrumbsView) view.findViewById(R.id.breadcrumbs_view);
		mBreadcrumbsView.setCallback(new DefaultBreadcrumbsCallback() {
			@Override
			public void onNavigateBack(BreadcrumbItem item, int position) {
				//重新加载整个组织结构部分，主要是对原有数据时行清空操作
				refreshData();
				// position equals the record key, because each level stores exactly one copy when
				// it finishes loading.
				ArrayList list = (ArrayList) record.get(position);
				data.addAll(list);
				processMap(record, position);//同样的接口，对原有的数据进行切割操作

				// The redraw goes through handler like a fresh load, which also closes any open
				// progress dialog.
				dialogmessage = new Message();
				handler.sendMessage(dialogmessage);
			}

			@Override
			public void onNavigateNewLocation(BreadcrumbItem item, int position) {
			}
		});

		//列表视图
		group_list = (RecyclerView) view.findViewById(R.id.group_list);
		//无网络和无数据情况下的展示视图对象
		emptyView = view.findViewById(R.id.emptyview);
		// If the device is offline at creation, the list and breadcrumbs stay hidden and emptyView
		// stays shown until the receiver or a load shows them again.
		if (!NetUtil.isActive(getActivity())) {//网络链接异常
			isNetwork = false;
			//网络断开情况下，面包屑导航栏目是不可见的
			mBreadcrumbsView.setVisibility(View.GONE);
			//组织架构列表视图也是不可见的
			group_list.setVisibility(View.GONE);
			//网络链接不通的情况下，现实emptyView
			emptyView.setVisibility(View.VISIBLE);
		} else {
			isNetwork = true;
		}
		group_list.setLayoutManager(new LinearLayoutManager(context));

		// The adapter shares data, so later clear and add calls on data change what it shows after
		// a notify.
		adapter = new GroupedListAdapter(context, data);
		adapter.setOnChildClickListener(this);
		adapter.setmOnWriteClickListener(this);
		adapter.setmOnMsgClickListener(this);
		adapter.setOnIsshowListener(this);
		// The adapter receives isSelectable only here, so setSelectable must be called before
		// onCreateView for the adapter to agree with onChildClick.
		adapter.setSelectable(isSelectable);

		adapter.setImEnable(account.isImModule());

		group_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).build());
		group_list.setAdapter(adapter);

		// Default items start loading only if the page is already visible; otherwise
		// setUserVisibleHint starts them later.
		for (StructEvent mEvent : account.getItems()) {

			if (mEvent.getIs_default() == 1 && getUserVisibleHint()) {

				searchContactByType(mEvent);
			}
		}

		// Pushes the host's current selection into the adapter when the host is
		// ChooseContactActivity.
		refreshView();
	}

	/*
     * 初始化右边的字母表
     */
	private void initSideBar() {

		dialog = (TextView) view.findViewById(R.id.dialog);
		sb_contact = (SideBar) view.findViewById(R.id.sb_contact);

		sb_contact.setTextView(dialog);
		sb_contact.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {

				// Looks up the first character of the touched letter; -1 means no row matches, and
				// then the list does not move.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					group_list.scrollToPosition(position);
				}
			}
		});
	}

	/**
	 * Dispatches on the type of the tapped child. A domain or group opens the next level and
	 * appends a breadcrumb, and a user is toggled or opened depending on isSelectable.
	 */
	@Override
	public void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder,
							 int groupPosition, int childPosition) {
		if (null != data && data.size() > 0) {
			Object object = data.get(groupPosition).getData().get(childPosition);
			if (object instanceof DomainEntity) {// gloable

				// 直接显示进度框.
				mMaterialProgressDialog.show();

				final DomainEntity entity = (DomainEntity) object;
				// Saved before the network check so that resultForEis can pair the groups it
				// receives with this domain.
				currentDomain = entity.getDomain_name();
				if (NetUtil.isActive(getActivity())) {
					//在发起网络请求之前，首先将原来的数据源全部都清空
					refreshData();
					//添加面包屑条目的新元素
					if (!"".equals(entity.getDescription()) && (entity.getDescription() != null)) {
						mBreadcrumbsView.addItem(createItem(entity.getDescription()));
					} else if (!"".equals(entity.getDisplay_name()) && (entity.getDisplay_name() != null)) {
						mBreadcrumbsView.addItem(createItem(entity.getDisplay_name()));
					} else {
						mBreadcrumbsView.addItem(createItem("(未添加描述)"));
					}

					//发起网络请求
					getEisList(entity.getDomain_name());
				} else {
					// Offline: the dialog shown above is closed and nothing is cleared, so the
					// current level stays on screen.
					mMaterialProgressDialog.dismiss();
					ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
				}
			} else if (object instanceof GroupEntity) {// doamin

				// 直接显示进度框.
				mMaterialProgressDialog.show();

				// Opens a group: its subgroups arrive in resultForGroup, which then requests that
				// group's users.
				GroupEntity entity = (GroupEntity) object;
				if (NetUtil.isActive(getActivity())) {

					refreshData();
					//中间的子列表中的某一个分组被点击，只能够在后面追加面包屑导航的条目，current domain name.
					if (!"".equals(entity.getGroup_name()) && (entity.getGroup_name() != null)) {
						mBreadcrumbsView.addItem(createItem(entity.getGroup_name()));
					} else {
						mBreadcrumbsView.addItem(createItem("(未添加描述)"));
					}
					//刷新组织结构视图.
					getGroupList(entity.getGroup_id());
				} else {
					mMaterialProgressDialog.dismiss();
					ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
				}
			} else if (object instanceof UserEntity) {// 查看用户详情
				
				if(isSelectable) {
					
					userSelected(holder, object);
					
				} else {
					
					enterUserDetailPage(object);
				}
			}
		}
	}

	/**
	 * 刷新页面数据
	 */
	private void refreshData() {
		//每一次刷新面包屑导航的时候，首先讲原有的数据源全部都清空
		data.clear();
		//通知adapter数据发放变化
		adapter.notifyDataSetChanged();
	}

	/**
	 * Toggles the user's selected flag, except that with mFlag above zero a selected user listed
	 * in preSelectMails stays selected and a toast says so. The listener is told about the user in
	 * every case, even when nothing changed. The row's check box is set directly, so no rebind is
	 * needed.
	 */
	public void userSelected(BaseViewHolder holder, Object object) {
		
		UserEntity user = (UserEntity) object;
		
		if (user.isSelected()) {
			
			if ( mFlag > 0 ) {
				//将用户选择的用户的邮箱和已选择的用户的邮箱进行比较
				if ( null != preSelectMails
						&& preSelectMails.contains(user.getEmail())) {
					user.setSelected(true);

					//当前页面的联系人已经被选中
					ToastUtil.showToast(getActivity(), getString(R.string.mc_contact_contact_already_exist_not_modify));
				} else {
					// 联系人取消选中
					user.setSelected(false);
				}
			} else {
				// 联系人取消选中
				user.setSelected(false);
			}
		} else {
			user.setSelected(true);
		}
		
		if ( null != selectCallackListener ) {
			selectCallackListener.selectContacts(user);
		}
		
		CheckBox cb_user_select = holder.get(R.id.cb_user_select); 
		
		cb_user_select.setChecked(user.isSelected());
	}

	/**
	 * The tapped child must be a UserEntity, because enterSendMailPage casts it.
	 */
	@Override
	public void OnWriteClick(BaseViewHolder holder, int groupPosition, int childPosition) {
		Object o = data.get(groupPosition).getData().get(childPosition);
		enterSendMailPage(o);
	}

	/**
	 * Starts a chat with the tapped user's single email under the account's uuid; only a failure
	 * gives feedback.
	 */
	@Override
	public void OnMsgClick(BaseViewHolder holder, int groupPosition, int childPosition) {
		UserEntity user = (UserEntity) data.get(groupPosition).getData().get(childPosition);
		BaseActionManager.getInstance().createChatting(getActivity(),
				account.getUuid(),
				new String[]{user.getEmail()},
				new ClientCallBack() {

					@Override
					public void onSuccess() {

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailed() {
						// The fragment may already be detached when this runs, so a null activity
						// ends it; the toast is posted to the UI thread.
						final android.app.Activity activity = getActivity();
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

	private void enterUserDetailPage(Object object) {
		UserEntity user = (UserEntity) object;
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra("contact_email", user.getEmail());
		intent.putExtra("contact_name", user.getRn());
		intent.putExtra("userBean", user);
		context.startActivity(intent);
	}

	/**
	 * The address is filled in as the recipient; the name comes from getReal_name, unlike the
	 * detail page, which uses getRn.
	 */
	private void enterSendMailPage(Object object) {
		UserEntity user = (UserEntity) object;
		Intent sendIntent = new Intent(context, MailComposeActivity.class);
		sendIntent.putExtra("toaddress", user.getEmail());
		sendIntent.putExtra("mailname", user.getReal_name());
		context.startActivity(sendIntent);
	}

	@Override
	public void resultForDomain(DomainReusltEntity entity) {

		//于此处处理我们的结果返回，在跟从其他回调接口中返回的结果进行合并结果数据
		//为了上下级的数据做合理性的切割，我们采用面包屑的形式，也就是说，每进入下一级别的同时，并不是讲原有的数据覆盖，
		//而是讲原有的数据源保存起来，然后再将最新到达的数据源显示到页面中，覆盖原有的数据源。
		getDomainTreeNode(entity);
	}

	/**
	 * Reached after getEisList; adds the domain's groups as the next level.
	 */
	@Override
	public void resultForEis(GroupReusltEntity entity) {

		getBaseGroupTreeNode(entity, currentDomain);
	}

	/**
	 * First half of a group level: adds the subgroups, then requests the users.
	 */
	@Override
	public void resultForGroup(GroupReusltEntity entity) {

		getGroupTreeNode(entity);
	}

	/**
	 * Second half of a group level; stores that level's copy.
	 */
	@Override
	public void resultForUser(USerReusltEntity entity) {
		getUserTreeNode(entity);
	}

	/**
	 * 企业邮箱的下一级分页是针对于domain的，这个是有sys级别的分页
	 */
	public void getDomainTreeNode(DomainReusltEntity entity) {

		// The groups section holds the domain list and the users section the shared empty
		// placeholder, so this level shows only domains.
		GroupedListAdapter.Contenter item1 = new GroupedListAdapter.Contenter("分组", toObject(entity.getDomain()));
		data.add(item1);
		//添加一个占位数据
		GroupedListAdapter.Contenter item2 = new GroupedListAdapter.Contenter("用户", placeHolderList);
		data.add(item2);
		//进来一次，往map里面放一次
		record.put(record.size(), data.clone());
		// record.size() is the next free key, equal to the position of the breadcrumb just added;
		// the clone is shallow, so the sections themselves are shared.
		dialogmessage = new Message();
		handler.sendMessage(dialogmessage);
	}

	@SuppressWarnings("unchecked")
	public void getBaseGroupTreeNode(GroupReusltEntity entity, String domain) {
		// Same layout as the domain level: groups, then an empty users section.
		GroupedListAdapter.Contenter item1 = new GroupedListAdapter.Contenter("分组", toObject(entity.getGroup()));
		data.add(item1);
		//添加一个占位数据
		GroupedListAdapter.Contenter item2 = new GroupedListAdapter.Contenter("用户", placeHolderList);
		data.add(item2);

		//进来一次，往map里面放一次
		record.put(record.size(), data.clone());

		// As in getDomainTreeNode, the copy is stored under the next free key before the list is
		// redrawn.
		dialogmessage = new Message();
		handler.sendMessage(dialogmessage);
	}

	@SuppressWarnings("unchecked")
	public void getGroupTreeNode(GroupReusltEntity entity) {
		// Groups are stored through the contact manager before they are shown.
		contactManager.saveOrUpdateContaict(account, entity);

		GroupedListAdapter.Contenter item1 = null;

		if (entity.getGroup().size() > 0) {
			item1 = new GroupedListAdapter.Contenter("分组", toObject(entity.getGroup()));
		} else {
			item1 = new GroupedListAdapter.Contenter("分组", placeHolderList);
		}

		data.add(item1);

		// No copy and no redraw here: the level is complete only after getUserTreeNode appends the
		// users, so a group level still takes one record key.
		getUserList(String.valueOf(entity.getPid()));
	}

	@SuppressWarnings("unchecked")
	public void getUserTreeNode(USerReusltEntity entity) {
		// Stores the result, and through saveContactData also each user's email and name.
		contactManager.saveOrUpdateContaict(account, entity);
		saveContactData(entity.getUser());

		GroupedListAdapter.Contenter item2 = null;

		if (entity.getUser().size() > 0) {// 说明数据不为空

			item2 = new GroupedListAdapter.Contenter("用户", toObject(entity.getUser()));
		} else {//说明数据为空
			item2 = new GroupedListAdapter.Contenter("用户", placeHolderList);
		}

		data.add(item2);
		//进来一次，往map里面放一次
		record.put(record.size(), data.clone());
		// The copy covers the whole group level, groups and users together, and then the list is
		// redrawn.
		dialogmessage = new Message();
		handler.sendMessage(dialogmessage);
	}

	/**
	 * Each breadcrumb carries a one-element list holding its label.
	 */
	private BreadcrumbItem createItem(String text) {
		List<String> strings = new ArrayList<>();
		strings.add(text);
		return new BreadcrumbItem(strings);
	}

	/**
	 * Builds two lists aligned by index, emails and names, and writes them in one batch under the
	 * account's email; an empty list writes nothing.
	 */
	private void saveContactData(List<UserEntity> data) {
		if (data.size() > 0) {

			List<String> emails = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (UserEntity user : data) {
				emails.add(user.getEmail());
				names.add(user.getRn());
			}

			// 批量写入数据库
			contactManager.batchInsertEisContactIgnoreConflict(emails, names, account.getEmail());
		}
	}

	public void setSelectable(boolean isSelectable) {
		this.isSelectable = isSelectable;
	}

	/**
	 * Arrays.asList gives a fixed-size list of the host's selected emails, which the adapter
	 * receives before redrawing.
	 */
	public void refreshView() {
		if (adapter != null && getActivity() instanceof ChooseContactActivity) {
			List<String> selectedContacts = Arrays.asList(((ChooseContactActivity) getActivity()).toSelectedContactsEmail());
			adapter.setmSelectContacts(selectedContacts);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Registers only once per instance, so repeat calls do nothing until unbindStatusReceiver
	 * clears the field.
	 */
	private void bindStatusReceiver() {
		if (networkReceiver == null) {
			networkReceiver = new NetWorkReceiver();
			getActivity().registerReceiver(networkReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void unbindStatusReceiver() {
		if (networkReceiver != null) {
			getActivity().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	/**
	 * Undoes the two registrations made in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		unbindStatusReceiver();
	}

	// 监听网络状态的广播
	class NetWorkReceiver extends BroadcastReceiver {

		/**
		 * After a reconnect following an offline state, clears the list and reloads the default
		 * structure. While offline, the list is hidden only if nothing is loaded, so data already
		 * loaded stays visible.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetUtil.isActive(getActivity())) {
				//有网络时关闭进度框，有数据时显示数据
				mMaterialProgressDialog.dismiss();
				if (data.size() > 0) {

					emptyView.setVisibility(View.GONE);
					group_list.setVisibility(View.VISIBLE);

					if (mBreadcrumbsView.getItems().size() == 0) {
						mBreadcrumbsView.setVisibility(View.VISIBLE);
					}
				}

				//如果原来没有联网，当前刚刚建立上了，刷新一下视图
				if(!isNetwork) {
					refreshData();
					getStructList();
				}

				isNetwork = true;

			} else {
				//网络断开时提示用户
				ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);

				if (null == data || data.size() == 0) {
					group_list.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
	 * that created the fragment. Every load result and breadcrumb return ends here to close the
	 * progress dialog and redraw.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mMaterialProgressDialog.dismiss();

			// emptyView is only ever hidden here, never shown again.
			if (data.size() > 0) {
				emptyView.setVisibility(View.GONE);
			}

			if (mBreadcrumbsView.getItems().size() == 0) {
				mBreadcrumbsView.setVisibility(View.VISIBLE);
			}

			// group_list stays null until initView runs.
			if (group_list != null) {
				group_list.setVisibility(View.VISIBLE);
				group_list.getAdapter().notifyDataSetChanged();
			}
		}
	};
}
