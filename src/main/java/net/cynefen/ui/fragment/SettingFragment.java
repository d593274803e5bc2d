/*
 * Shows the settings screen for the default account and sends taps on its rows to other screens
 * through DispalyFragmentActivity.showSimpleBack. initData fetches the mail and account managers
 * and the default account, then initViewData fills the avatar, nickname and email views. It also
 * shows or hides the recommend row and its red dot from two keys in the "mc_settings" preferences
 * file. The cache size is computed on a background thread and posted back to the UI on each view
 * fill and each resume. Cleaning clears WebView data, the Glide image cache and every shown
 * account's mail data, then recomputes the size.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.http.Protocol;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.ui.dialog.DialogApi;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.DisplayFragmentEnum;
import net.cynefen.uitools.ToastUtil;

public class SettingFragment extends BaseFragment{

	/**
	 * Bound to the layout_setting_new_msg_account row; initView hides it.
	 */
	protected RelativeLayout mLayoutsettingaccount;

	protected AvatarCircleView mAccountHeadIv;

	protected TextView mNickNameTextView;

	protected TextView mEmailTextView;

	protected RelativeLayout layoutSettingNewMsgNotify;

	protected RelativeLayout mLayoutSettingManagerFiles;

	protected RelativeLayout mLayoutSettingCleanCache;

	protected TextView mCacheSize;

	protected RelativeLayout mLayoutSettingFeedback;

	protected RelativeLayout mLayoutSettingRecommend;

	protected ImageView mImageSettingRecommendRedDot;

	protected RelativeLayout mLayoutSettingAbout;

	protected RelativeLayout mLayoutSettingOther;

	protected View include_view;

	/**
	 * Account whose data is on screen and whose UUID the two account-settings rows pass on; each
	 * initViewData call replaces it.
	 */
	private Account mAccount;
	protected AvatarCircleView mPhoto;

	protected static final int REQUEST_CODE_FILE_PICKER = 1;
	private AccountManager mAccountManager;
	private MailManager mMailManager;
	private static final String TAG = SettingFragment.class.getSimpleName();

	@Override
	public void initView(View view) {
		// These two views are hidden for every account, and nothing in this class makes them
		// visible again.
		mLayoutsettingaccount.setVisibility(View.GONE);
		include_view.setVisibility(View.GONE);
	}

	@Override
	public void initData() {
		// Both managers must be set before getCacheTotalSize or cleanCache runs, since those loop
		// over mAccountManager.getShowAccounts().
		mMailManager = MailManager.getInstance(mContext);
		mAccountManager = AccountManager.getInstance(mContext);
		mAccount = mAccountManager.getDefaultAccount();
		initViewData(mAccount);
	}

	/**
	 * Expects a non-null account, since its getters are called without a check.
	 */
	public void initViewData(Account account) {
		mAccount = account;
		// The account is stored before this check, so onClick uses the new account even when the
		// views can't be filled yet.
		if (!isAdded()) {
			return;
		}
		mPhoto.setUserAvatarUrl(mAccount.getEmail(), mAccount.getNickName(), mAccount.getAvatar());
		mAccountHeadIv.setUserAvatarUrl(mAccount.getEmail(), mAccount.getNickName(), mAccount.getAvatar());
		mNickNameTextView.setText(mAccount.getNickName());
		mEmailTextView.setText(mAccount.getEmail());
		// The row is only ever made visible here, never hidden, so it keeps its earlier state when
		// a non-IM account is shown.
		if (mAccount.isImModule()) {
			layoutSettingNewMsgNotify.setVisibility(View.VISIBLE);
		}
		updateCacheTotalSize();

		// The same file and "is_clicked" key are written by the recommend case in onClick, which
		// hides the red dot for all later fills.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("mc_settings",
				Context.MODE_APPEND);
		boolean isClicked = sharedPreferences.getBoolean("mc_settings_recommend_is_clicked", false);
		if (isClicked) {
			mImageSettingRecommendRedDot.setVisibility(View.GONE);
		}

		// 推荐入口首次显示一周后隐藏
		long timestamp = sharedPreferences.getLong("mc_settings_recommend_timestamp", 0);
		// A stored 0 means the row was never shown, so the first fill only records the current
		// time and leaves the row as the layout defines it. Later fills hide it once more than
		// 604800000 ms (7 × 24 × 3600 × 1000, one week) have passed. For example, a row first
		// shown at T and opened at T plus eight days gives a gap of 691200000, which is over the
		// limit, so the row is hidden.
		if (timestamp == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("mc_settings_recommend_timestamp", System.currentTimeMillis());
			editor.commit();
		} else {
			long gap = System.currentTimeMillis() - timestamp;
			if (gap > 604800000L) {
				mLayoutSettingRecommend.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setListener() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputes the size on each return to this screen, so changes made on other screens show
		// up.
		updateCacheTotalSize();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unbind sets the bound view fields to null, so code running after this must not touch
		// them.
		unbinder.unbind();
	}

	Unbinder unbinder;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Binding must follow super.onCreateView, which inflates the layout. It fills the view
		// fields and routes each row's clicks to onClick.
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void decodeArguments() {

	}

	@Override
	public void onClick(View v) {
		// Each case matches a row id that SettingFragment_ViewBinding wired to this method.
		switch (v.getId()) {
			case R.id.layout_setting_new_msg_notify: {
				MobclickAgent.onEvent(getActivity(), "setting_notify");
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_NOTIFY);
				break;
			}
			case R.id.layout_setting_other: {
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_OTHER);
				break;
			}
			case R.id.layout_setting_manager_file:
				actionToFilePickerFragment();
				break;
			case R.id.layout_setting_about:
				MobclickAgent.onEvent(getActivity(), "setting_about");
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_ABOUT);
				break;
			case R.id.layout_setting_clean_cache: { // 清理缓存
				showCleanCacheDialog();
				break;
			}
			case R.id.layout_setting_feedback: { // 意见反馈
				MobclickAgent.onEvent(getActivity(), "setting_feedback");
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_FEEDBACK);
				break;
			}
			case R.id.layout_setting_recommend: { // 邮箱推荐
				MobclickAgent.onEvent(getActivity(), "setting_recommend");
				// The clicked flag is saved before the page opens, so the red dot stays hidden on
				// later initViewData calls.
				SharedPreferences.Editor editor = mContext
						.getSharedPreferences("mc_settings", Context.MODE_APPEND).edit();
				editor.putBoolean("mc_settings_recommend_is_clicked", true);
				editor.commit();
				mImageSettingRecommendRedDot.setVisibility(View.GONE);
				Bundle args = new Bundle();
				// The page URL is Protocol's base URL followed by "/go/recommend", passed to the
				// WEBVIEW screen under WebViewFragment.URL.
				args.putString(WebViewFragment.URL, Protocol.getBase_Url() + "/go/recommend");
				DispalyFragmentActivity.showSimpleBack(mContext, DisplayFragmentEnum.WEBVIEW, args);
				break;
			}
			// Opens SETTING_CHANGE, while the layout_setting_account case opens ACCOUNT_SETTING;
			// both pass the same account UUID.
			case R.id.layout_setting_new_msg_account: { // 账号设置
				MobclickAgent.onEvent(getActivity(), "setting_account_set");
				Bundle args = new Bundle();
				args.putString(AccountSettingFragment.EXTRA_ACCOUNT_UUID, mAccount.getUuid());
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_CHANGE, args);
				break;

			}
			case R.id.layout_setting_my_integral: { // 积分
				// Only shows a toast and opens no screen.
				ToastUtil.toast("积分");
				break;

			}
			case R.id.layout_setting_account: { // 账号设置
				MobclickAgent.onEvent(getActivity(), "setting_account_set");
				Bundle args = new Bundle();
				args.putString(AccountSettingFragment.EXTRA_ACCOUNT_UUID, mAccount.getUuid());
				DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.ACCOUNT_SETTING, args);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 显示清理缓存对话框
	 */
	private void showCleanCacheDialog() {
		String title = getString(R.string.dialog_tips);
		String content = getString(R.string.dialog_confirm_clean_cache);
		String sure = getString(R.string.sure);
		String cancel = getString(R.string.dialog_cancel);
		// The first callback handles the sure button and the second the cancel button, in the same
		// order as the labels passed before them.
		DialogHelper.getInstance().showDialog(getActivity(), title, content, sure, cancel,
				new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						MobclickAgent.onEvent(getActivity(), "clean_cache");
						// The progress dialog is shown and dismissed on the same thread around the
						// cleaning and the mail list refresh, which run synchronously between the
						// two.
						MaterialDialog progressDialog = DialogApi.getInstance(getActivity())
								.getProgressDialog(R.string.account_cleaning_cache);
						progressDialog.show();
						cleanCache();
						MailListFragment.sInstance.refresh();
						progressDialog.dismiss();
						ToastUtil.toast(R.string.account_clean_cache_success);
					}
				}, new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				});
	}

	protected void actionToFilePickerFragment() {
		// Packs picker settings rooted at the app's root directory and passes them serialized
		// under the "filePickerParam" key. The numeric mode and type values are handed on
		// unchanged.
		FilePickerParam filePickerParam = new FilePickerParam();

		filePickerParam.selection_mode = 1;
		filePickerParam.selection_type = 2;
		filterFile(filePickerParam);
		filePickerParam.root = new File(PathUtil.getInstance().getMailChatRootDir(mContext));
		filePickerParam.action_Mode = 1;

		Bundle filePickerParamBundle = new Bundle();
		filePickerParamBundle.putSerializable("filePickerParam", filePickerParam);

		DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.FILE_PICKER, filePickerParamBundle);
	}

	/**
	 * 解析允许查看的文件类型
	 */
	private void filterFile(FilePickerParam filePickerParam) {
		// Sets no extension list on the parameters.
		filePickerParam.extensions = null;
	}

	/*
	 * 获取某个字符串包含","的个数
	 */
	private int countCommas(String filterStr) {
		// Counts ',' characters one by one. For example, "a,b,c" gives 2 and "" gives 0. A null
		// string throws NullPointerException at toCharArray.
		int count = 0;
		char[] ch = filterStr.toCharArray();
		for (char c : ch) {
			if (c == ',') {
				count++;
			}
		}
		return count;
	}

	/**
	 * 获取缓存总大小
	 */
	private String getCacheTotalSize() {
		// Runs on the worker thread started by updateCacheTotalSize. The total is the Glide cache
		// size plus the lengths of the top-level entries in each shown account's attachment
		// directory. For example, a 2 MB Glide cache plus files of 1 MB and 512 KB gives 3.5 MB in
		// bytes, which FileUtil.getFormatSize turns into text.
		long cacheSize = GlideHelper.getInstance().getCacheSize(getActivity());
		for (Account account : mAccountManager.getShowAccounts()) {
			try {
				File attachmentPath = mMailManager.getAttachmentPath(mMailManager.getAccount(account));
				File[] attachmentFiles = attachmentPath.listFiles();
				// listFiles returns null when the path is not a directory or cannot be read, and
				// that account then adds nothing.
				if (null != attachmentFiles) {
					for (File attachmentFile : attachmentFiles) {
						if (attachmentFile.exists()) {
							cacheSize += attachmentFile.length();
						}
					}
				}
			} catch (Exception e) {
				// A failure for one account only drops that account's files from the total; the
				// other accounts are still counted.
				Log.e(TAG, "Calculate mail attachments size failed", e);
			}
		}
		return FileUtil.getFormatSize(cacheSize);
	}

	/**
	 * 更新缓存的总大小
	 *
	 */
	private void updateCacheTotalSize() {
		// The file walk runs off the main thread, and only the finished text goes back through
		// runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				final String totalSize = getCacheTotalSize();
				Activity activity = getActivity();
				// The activity is null when the fragment was detached while the thread ran, and
				// the result is then dropped.
				if (null != activity) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again because the fragment can be removed between the post
							// and this run, after unbind has cleared mCacheSize.
							if (isAdded()) {
								mCacheSize.setText(totalSize);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 清理缓存
	 */
	private void cleanCache() {
		// Steps run in order: WebView data, then the Glide cache, then each shown account's mail
		// data, and last a fresh size calculation. That calculation is asynchronous, so the label
		// updates after this method returns.
		cleanWebViewCache();
		GlideHelper.getInstance().clearImageAllCache(getActivity()); // 清除所有缓存
		for (Account account : mAccountManager.getShowAccounts()) {
			try {
				mMailManager.clean(mMailManager.getAccount(account), true);
			} catch (MailChatException e) {
				// The error is logged and the loop goes on to the next account.
				Log.e(TAG, "MailManager.cleanAttachments() failed", e);
			}
		}
		updateCacheTotalSize();
	}

	private void cleanWebViewCache() {
		new RemoveCookiesThread(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean aBoolean) {
				MLog.d(TAG, "clean WebView Cache-onReceiveValue:" + aBoolean);
			}
		}).start();
		// Runs right after the cookie thread starts and does not wait for it. It deletes the
		// WebView database files by name and the cache directory entry.
		mActivity.deleteDatabase("WebView.db");
		mActivity.deleteDatabase("WebViewCache.db");
		mActivity.getCacheDir().delete();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	/**
	 * 在子线程中清除Cookie
	 *
	 */
	private class RemoveCookiesThread extends Thread {
		private final ValueCallback<Boolean> mCallback;

		public RemoveCookiesThread(ValueCallback<Boolean> callback) {
			mCallback = callback;
		}

		@Override
		public void run() {
			Looper.prepare();
			// On API 21 and later, removeAllCookies works asynchronously and reports through the
			// callback. Older versions remove cookies inside a CookieSyncManager sync and report
			// true themselves.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().removeAllCookies(mCallback);
			} else {
				CookieSyncManager syncManager = CookieSyncManager.createInstance(mActivity);
				syncManager.startSync();
				CookieManager manager = CookieManager.getInstance();
				manager.removeAllCookie();
				syncManager.stopSync();
				mCallback.onReceiveValue(true);
			}
			Looper.loop();
		}
	}
}
