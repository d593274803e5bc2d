/*
 * Abstract login screen that collects an email and password, validates them and hands a new
 * Account to the subclass's login. As the user types, both fields are passed through
 * StringUtils.qj2bj and show a clear icon while they hold text. When an input gains focus, the
 * logo shrinks and the separators hide. Keyboard events from KeyboardChangeListener, focus changes
 * and the IME Done action share the keyBoardOpened and netClicked flags, which decide when to drop
 * focus, close the keyboard and restore the full layout. Email domain suggestions come either from
 * a string array resource or from an asset file read on a background thread and posted to a
 * handler.
 */
package net.cynefen.ares.account.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.R;
import net.cynefen.ares.account.listener.KeyboardChangeListener;
import net.cynefen.ares.account.ui.adapter.AccountAutoCompleteAdapter;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.util.KeyboardUtils;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.Utility;
import net.cynefen.uitools.ToastUtil;

public abstract class AccountLoginActivity extends BaseSwipeBackActivity implements View.OnClickListener,
		KeyboardChangeListener.KeyBoardListener {
	/**
	 * Message code that GetDomainsThread sends (as 0) and GetDomainsHandler matches to install the
	 * asset-based domain list.
	 */
	private static final int ALL_DOMAIN = 0;
	private static final int DOMAIN_35 = 1;
	private CheckBox mShowPasswordCheckBox;
	private Button mLoginButton;
	protected Toolbar mToolbar;
	private TextView mTitleTv;
	private String mTitleName;
	private ImageView appLog;
	/**
	 * Static fields outlive the activity; mEmailView in particular keeps the last created
	 * activity's view until it is replaced or that activity is destroyed.
	 */
	protected static int MAIL_LOGIN;
	protected AccountManager mAccountManager;
	protected static AutoCompleteTextView mEmailView;
	protected EditText mPasswordView;

	private ImageView mCleanEmailImg;
	private ImageView mCleanPasswordImg;
	private ImageView mHelpIv;
	private Account accountemail;
	/**
	 * 邮箱地址输入框中的字符数
	 */
	public static int addresscharts;
	/**
	 * Runs the delayed keyboard open and close actions; onDestroy removes whatever is still
	 * pending.
	 */
	private Handler mHandler = new Handler();
	private Map<String, String> mapPwd = new HashMap<String, String>();

	private LinearLayout mPwdWrapperLinearLayout;
	private KeyboardChangeListener mKeyboardChangeListener;
	/**
	 * True while the compact layout (half-size logo, hidden separators) is shown; zoomView writes
	 * it, and the focus and keyboard callbacks read it.
	 */
	private boolean keyBoardOpened;
	/**
	 * Set when the email field loses focus. The next onKeyboardChange then skips the
	 * password-field branch once and clears the flag.
	 */
	private boolean netClicked;
	private LinearLayout separate1, separate2, separate3, separate4;

	/**
	 * 域名列表
	 */
	static List<String> domainsList = new ArrayList<String>();
	/**
	 * email账户编辑框获取焦点时，输入框颜色
	 */
	private int mFocusColor;
	/**
	 * email账户编辑框失去焦点时，输入框颜色
	 */
	private int mDefaultColor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);
		setSwipeBack();
		// initView must follow setContentView because it looks views up, and setListener relies on
		// the fields initView fills.
		initView();
		initData();
		setListener();
	}

	@Override
	protected void onDestroy()
	{
		KeyboardUtils.closeSoftKeyboard(this);
		// Unregisters the layout listener so the decor view stops calling back into this activity.
		mKeyboardChangeListener.destroy();
		// Cancels pending keyboard runnables so none of them runs against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		// Clears the shared static field only if it still points at this activity's view; a newer
		// instance may already have replaced it.
		if (mEmailView == findViewById(R.id.actv_account_email)) {
			mEmailView = null;
		}
		super.onDestroy();
	}

	/**
	 * 控件初始化
	 */
	public void initView()
	{
		mPwdWrapperLinearLayout = (LinearLayout) findViewById(R.id.pwd_wrapper_ll);
		// Writes the static field, so the most recently created login activity's view is the one
		// all code sees.
		mEmailView = (AutoCompleteTextView) findViewById(R.id.actv_account_email);
		mPasswordView = (EditText) findViewById(R.id.et_account_password);
		mLoginButton = (Button) findViewById(R.id.bt_login);
		mCleanEmailImg = (ImageView) findViewById(R.id.img_email_empty);
		mCleanPasswordImg = (ImageView) findViewById(R.id.img_psw_empty);
		mHelpIv = (ImageView) findViewById(R.id.help_iv);
		mShowPasswordCheckBox = (CheckBox) findViewById(R.id.show_password);

		appLog = (ImageView) findViewById(R.id.app_log);
		separate1 = (LinearLayout) findViewById(R.id.view_separate_01);
		separate2 = (LinearLayout) findViewById(R.id.view_separate_02);
		separate3 = (LinearLayout) findViewById(R.id.view_separate_03);
		separate4 = (LinearLayout) findViewById(R.id.view_separate_04);
		// Registers on the decor view immediately, with this activity as the receiver of
		// onKeyboardChange.
		mKeyboardChangeListener = new KeyboardChangeListener(this);
		mKeyboardChangeListener.setKeyBoardListener(this);
		initActionBar();
		initLgoinViewHint();
	}

	/**
	 * 设置ActionBar
	 */
	private void initActionBar()
	{
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
		mToolbar.setTitle("");

		mTitleTv = (TextView) findViewById(R.id.toolbar_title);

		// mTitleName is still null on the first pass, so the title stays empty until initTitleView
		// sets it.
		mTitleTv.setText(mTitleName);
		//设置支持ActionBar
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	public void initData()
	{
		mDefaultColor = Color.parseColor("#888888");
		mFocusColor = Color.parseColor("#4284d9");
		mAccountManager = AccountManager.getInstance(this);
	}

	/**
	 * 控件添加事件
	 */
	public void setListener()
	{
		mEmailView.setOnFocusChangeListener(focusListener);
		mPasswordView.setOnFocusChangeListener(focusListener);
		mCleanEmailImg.setOnClickListener(this);
		mCleanPasswordImg.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mHelpIv.setOnClickListener(this);
		mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				showPassword(isChecked);
			}
		});
		mEmailView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The clear icon shows only while the field has text; INVISIBLE keeps its space in
				// the layout, so the row does not shift.
				if (!TextUtils.isEmpty(mEmailView.getText().toString())) {
					mCleanEmailImg.setVisibility(View.VISIBLE);
				} else {
					mCleanEmailImg.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s != null && s.length() > 0) {
					String temp = s.toString();
					// The email is trimmed and then passed through StringUtils.qj2bj, and
					// addresscharts records the resulting length.
					String newStr = StringUtils.qj2bj(temp.trim());
					addresscharts = newStr.length();
					// s.clear and s.append fire the text watchers again for the new text; the
					// inequality check skips the rewrite when nothing changed.
					if (!newStr.equals(temp)) {
						s.clear();
						s.append(newStr);
					}
				} else {
					addresscharts = 0;
				}
			}
		});


		mPasswordView.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (!TextUtils.isEmpty(mPasswordView.getText())) {
					mCleanPasswordImg.setVisibility(View.VISIBLE);
				} else {
					mCleanPasswordImg.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s != null && s.length() > 0) {
					String temp = s.toString();
					// Unlike the email, the password is not trimmed, so leading and trailing
					// spaces remain part of it.
					String newStr = StringUtils.qj2bj(temp);
					if (!newStr.equals(temp)) {
						s.clear();
						s.append(newStr);
					}
				}
			}
		});

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// On Done, focus is dropped, the keyboard closes 20 ms later and the full layout
				// returns. The method returns true for every action, so the editor's default
				// handling never runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mPasswordView.clearFocus();
					netClicked = false;
					keyBoardOpened = false;
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							KeyboardUtils.closeSoftKeyboard(mPasswordView);
						}
					}, 20);
					zoomView(false);
				}
				return true;
			}
		});
	}

	/**
	 * 邮箱账户输入框焦点变化的监听
	 *
	 * @param isFocus
	 */
	private void emailFocus(boolean isFocus)
	{
		if (isFocus) {
			// Regaining focus cancels a netClicked left over from an earlier blur of this field.
			netClicked = false;
			//输入框获取焦点时,缩小Logo并隐藏分隔区域
			if (!keyBoardOpened) {
				zoomView(true);
				keyBoardOpened = true;
			}
			if (!TextUtils.isEmpty(mEmailView.getText())) {
				mCleanEmailImg.setVisibility(View.VISIBLE);
				mCleanPasswordImg.setVisibility(View.INVISIBLE);
			} else {
				mCleanEmailImg.setVisibility(View.INVISIBLE);
				mCleanPasswordImg.setVisibility(View.INVISIBLE);
			}
		} else {
			// Lets the next keyboard callback skip collapsing the layout for the password field
			// once.
			netClicked = true;
		}
	}

	/**
	 * 密码输入框焦点变化的事件监听
	 *
	 * @param isFocus
	 */
	private void passwordFocus(boolean isFocus)
	{
		if (isFocus) {
			//输入框获取焦点时,缩小Logo并隐藏分隔区域
			if (!keyBoardOpened) {
				zoomView(true);
				keyBoardOpened = true;
			}
			// The password clear icon needs both text and focus; otherwise both icons are hidden.
			if (!TextUtils.isEmpty(mPasswordView.getText()) && mPasswordView.isFocused()) {
				mCleanPasswordImg.setVisibility(View.VISIBLE);
				mCleanEmailImg.setVisibility(View.INVISIBLE);
			} else {
				mCleanEmailImg.setVisibility(View.INVISIBLE);
				mCleanPasswordImg.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 是否显示密码
	 *
	 * @param isShow true:显示密码，false:隐藏密码
	 */
	private void showPassword(boolean isShow)
	{
		if (isShow) {
			mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// The analytics event is logged only when the password is revealed, not when it is
			// hidden again.
			MobclickAgent.onEvent(this, "login_show_password");
		} else {
			mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		//密码输入框的文本光标位置
		Editable etable = mPasswordView.getText();
		Selection.setSelection(etable, etable.length());
	}

	/**
	 * 控件点击事件监听器
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// 清空邮箱地址编辑框
		if (id == R.id.img_email_empty) {
			// The length check avoids calling setText, and firing the watchers, when the field is
			// already empty.
			if (mEmailView.length() != 0) {
				mEmailView.setText("");
			}
		}
		// 清空密码编辑框
		else if (id == R.id.img_psw_empty) {
			if (mPasswordView.length() != 0) {
				mPasswordView.setText("");
			}
		}
		// 登录事件
		else if (id == R.id.bt_login) {
			// The email is trimmed before validation, while the password is used exactly as typed.
			String emailAddress = mEmailView.getText().toString().trim();
			String password = mPasswordView.getText().toString();

			// 如果邮箱为空
			if (!Utility.requiredFieldValid(mEmailView)) {
				ToastUtil.toast(getString(R.string.ac_login_qq_account));
				return;
			}
			// 如果密码为空
			if (!Utility.requiredFieldValid(mPasswordView)) {
				ToastUtil.toast(R.string.ac_login_qq_password);
				return;
			}
			// 如果邮箱格式不正确
			if (!StringUtils.isValidEmailAddress(emailAddress)) {
				ToastUtil.toast(R.string.ac_format_wrong);
				return;
			}
			// 开启登录进程
			Account account = new Account(this, emailAddress);
			account.setPassword(password);
			login(account);


		}
	}

	/**
	 * 开始登录
	 */
	public abstract void login(Account account);

	/**
	 * 从asset获取常用域名
	 *
	 * @param fileName 文件名
	 */
	private void getDomainsFromTxt(String fileName)
	{
		try {
			InputStream inputStream = getResources().getAssets().open(fileName);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line;
			// Appends each line of the asset, in file order, to the shared static list. On
			// IOException the trace is printed and the lines already read are kept.
			while ((line = reader.readLine()) != null) {
				//domainList是域名列表
				domainsList.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 邮箱自动补全控件的初始化与加载域名列表
	 */
	public void initSelectEmailAutoCompleteTvData()
	{
		// Suggestions come from the domains string array, paired with an empty list as the
		// adapter's other list.
		List<String> selectsString = Arrays.asList(getResources().getStringArray(R.array.domains));
		List<String> addDomain = new ArrayList<String>();
		AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(this, addDomain, selectsString);
		mEmailView.setAdapter(adapter);
		//设置下拉列表背景
		mEmailView.setDropDownBackgroundResource(R.drawable.shape_edit_bg_normal_nopadding);
	}

	/**
	 * 线程获取域名数据
	 */
	class GetDomainsThread extends Thread
	{
		private int domainType;
		public GetDomainsThread(int type)
		{
			domainType = type;
		}

		@Override
		public void run()
		{
			// Runs off the main thread. It clears and refills the static list, then sends message
			// 0 (ALL_DOMAIN), so the adapter is built on the handler's thread.
			domainsList.clear();
			getDomainsFromTxt("CommonDomains.txt");
			handler.sendEmptyMessage(0);
		}
	}

	private void showSoftInput()
	{
		// Opens the keyboard on the email field one second later, through mHandler, so onDestroy
		// can cancel it.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				KeyboardUtils.openSoftKeyboard(mEmailView);
			}
		}, 1000);
	}

	/**
	 * Created during field initialisation, so the handler binds to the looper of the thread
	 * constructing the activity.
	 */
	GetDomainsHandler handler = new GetDomainsHandler(this);

	class GetDomainsHandler extends Handler
	{
		/**
		 * handleMessage does nothing once this reference has been cleared.
		 */
		WeakReference<Activity> mActivityReference;

		GetDomainsHandler(Activity activity)
		{
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final Activity activity = mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
					case ALL_DOMAIN:
						// The new adapter pairs the data list returned by a fresh Account with the
						// domains read from the asset.
						List<String> domains = new Account(AccountLoginActivity.this).getDataList(AccountLoginActivity.this);
						AccountAutoCompleteAdapter domainAdapter = new AccountAutoCompleteAdapter(activity, domains, domainsList);
						mEmailView.setAdapter(domainAdapter);
						mEmailView.setDropDownBackgroundResource(R.drawable.shape_edit_bg_normal_nopadding);
						break;
					default:
						break;
				}
			}
		}
	}

	private void initLgoinViewHint()
	{
		mEmailView.setHint(R.string.ac_email_address);
		mPasswordView.setHint(R.string.ac_password);
	}

	/**
	 * 设置标题
	 */
	protected void initTitleView()
	{
		mTitleName = getString(R.string.ac_login_add);
		mTitleName = "添加邮箱账号";
		mTitleTv.setText(mTitleName);
	}

	@Override
	public void onKeyboardChange(boolean isShow, int keyboardHeight)
	{
		//键盘已打开 && 邮箱编辑框有焦点 && 键盘收起
		if (keyBoardOpened && mEmailView.isFocused() && !isShow) {
			mEmailView.clearFocus();
			keyBoardOpened = isShow;
			netClicked = false;
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					KeyboardUtils.closeSoftKeyboard(mEmailView);
				}
			}, 20);
			zoomView(false);
		}
		//键盘已打开 && 密码编辑框有焦点 && 键盘收起 && 焦点不是从邮箱框切换过来
		else if (keyBoardOpened && mPasswordView.isFocused() & !isShow & !netClicked) {
			mPasswordView.clearFocus();
			keyBoardOpened = isShow;
			netClicked = false;
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					KeyboardUtils.closeSoftKeyboard(mPasswordView);
				}
			}, 20);
			zoomView(false);
		}
		// netClicked lasts for a single keyboard callback and is cleared here whichever branch
		// ran.
		if (netClicked) {
			netClicked = false;
		}
	}

	private void zoomView(boolean keyBoardOpened)
	{
		// Also stores the state. true scales the logo to half size and hides the four separators;
		// false restores both.
		this.keyBoardOpened = keyBoardOpened;
		if (keyBoardOpened) {
			scaleView(appLog, 0.5f);
			separate1.setVisibility(View.GONE);
			separate2.setVisibility(View.GONE);
			separate3.setVisibility(View.GONE);
			separate4.setVisibility(View.GONE);
		} else {
			scaleView(appLog, 1.0f);
			separate1.setVisibility(View.VISIBLE);
			separate2.setVisibility(View.VISIBLE);
			separate3.setVisibility(View.VISIBLE);
			separate4.setVisibility(View.VISIBLE);
		}

	}

	private void scaleView(View v, float endScale)
	{
		// Scales about the view's centre from full size to endScale over 60 ms, and fillAfter
		// keeps the end scale. Each run starts at 1f, so zoomView(false) animates 1 to 1 and the
		// logo jumps straight back to full size.
		ScaleAnimation animation = new ScaleAnimation(1f, endScale, 1f, endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(60);
		animation.setFillAfter(true);
		v.setAnimation(animation);
		animation.startNow();
	}

	/**
	 * 邮箱账户编辑框焦点监听事件
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// One listener serves both inputs and dispatches on the view id; any other id is
			// ignored.
			int id = v.getId();
			//邮箱账户编辑框
			if (id == R.id.actv_account_email) {
				emailFocus(hasFocus);
			}
			//邮箱密码输入框
			else if (id == R.id.et_account_password) {
				passwordFocus(hasFocus);
			}
		}
	};
}
