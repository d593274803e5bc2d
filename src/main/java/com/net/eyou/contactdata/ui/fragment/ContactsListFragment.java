/*
 * Shows a contacts directory as a list of category rows, loading it lazily the first time the
 * fragment is unhidden. onCreateView inflates the layout and sets up the RecyclerView. When
 * onHiddenChanged reports the fragment as visible, initDatas requests contact data for the default
 * account, parses the JSON into RecentContacts and builds the row labels before setting a new
 * adapter. The isFristData flag, cleared in onResume and set after each request is sent, keeps
 * repeated show events from reloading.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.ContactsListAdapter;
import com.net.eyou.contactdata.database.RecentContacts;
import com.net.eyou.contactdata.util.network.Protocol;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.http.VmailCallBack;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 描述：通讯录列表
 */
public class ContactsListFragment extends Fragment {
	private final String TAG = "ContactsFragment";
	private View mContentView;
	private RecyclerView liv_contacts;
	private List<String> list;
	/**
	 * True once a request has been sent, whether or not it succeeded; false again after every
	 * onResume.
	 */
	private boolean isFristData = false;
	private Account mAccount;
	private AccountManager mAccountManager;
	private RecentContacts recentContacts;
	private ContactsListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountManager = AccountManager.getInstance(getActivity());
		mAccount = mAccountManager.getDefaultAccount();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the default account and clears the flag so the next show event reloads with the
		// current account.
		mAccountManager = AccountManager.getInstance(getActivity());
		mAccount = mAccountManager.getDefaultAccount();
		isFristData = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_contactlist, container, false);
		initView();
        return mContentView;
    }
	
	public void initView(){
		liv_contacts = (RecyclerView) mContentView.findViewById(R.id.liv_contacts);
		liv_contacts.setLayoutManager(new LinearLayoutManager(getActivity()));
		DividerItemDecoration itemDecoration = new DividerItemDecoration(
				getActivity(), DividerItemDecoration.VERTICAL);
		liv_contacts.addItemDecoration(itemDecoration);
	}
	
	public void initDatas(){
	    // A fresh list per load keeps repeated loads from appending duplicate rows.
	    list = new ArrayList<String>();
		Protocol.getInstance().getContactData(mAccount,new VmailCallBack<String>(){
			@Override
			public String parseNetworkResponse(Response response, int id)
					throws Exception {
				// Runs before onResponse; the parsed RecentContacts is kept in a field so
				// onResponse can hand it to the adapter.
				String jsonStr = new String(response.body().bytes(), "utf-8");
				Gson gson = new Gson();
				recentContacts = gson.fromJson(jsonStr, RecentContacts.class);
				return jsonStr;
			}

			@Override
			public void onResponse(String result, int arg1) {
				// getString needs an attached activity, so a response arriving after detach is
				// dropped.
				if(getActivity()==null){
					return;
				}
				// The company row always comes first. An account with CardDAV gets a second,
				// personal row.
				list.add(getString(R.string.mc_contact_company));
				if(mAccount.isHas_carddav()){
					list.add(getString(R.string.mc_contact_personal));
					
					if(mAccount.getConfig().getCarddav()!=null){
						// Writes a process-wide static, so other code using the WebDAV base URL
						// sees this account's CardDAV host.
						GlobalConstants.BASE_WEBDAV_URL = mAccount.getConfig().getCarddav().getHost();
					}
				}
				
				adapter = new ContactsListAdapter(getActivity(), list,recentContacts);
				liv_contacts.setAdapter(adapter);
			}

			@Override
			public void onError(Call arg0, Exception arg1,  int arg2) {
				
			}
			
		});
		isFristData = true;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if(getActivity()!=null){
				// Loads only if no request has gone out since the last onResume.
				if(!isFristData){
					//完全显示界面后数据请求加载
					Log.i(TAG,"onHiddenChanged Lazy load data ----------------");
					initDatas();
				}
			}else{
				Log.i(TAG,"onHiddenChanged Lazy load data ----------------1111111");
			}
	    }
	}
	    
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	super.setUserVisibleHint(isVisibleToUser);
		// isVisibleToUser 这个 boolean 值表示：该 Fragment 的 UI 用户是否可见
	    Log.i(TAG,"UserVisibleHint is current fragment foreground ---------------- "+isVisibleToUser);
	}
	    
}
