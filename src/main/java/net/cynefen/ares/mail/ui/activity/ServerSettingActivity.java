/*
 * Lets the user edit a mail account's IMAP and SMTP server settings, in one of two modes that
 * onCreate picks from the launching intent's action. In Normal mode the form is filled from the
 * stored account found by UUID. Its complete button runs checkNewSetting, which logs in through
 * MailManager with the typed values and saves them only on success. In Login_Server_Setting mode
 * the form is filled from the intent extras, and the complete button returns the typed values to
 * the caller as a result without checking them. Changing a security spinner rewrites the matching
 * port field, and the proxy spinner rewrites both host fields, restoring origImapHost and
 * origSmtpServer on its third choice.
 */
package net.cynefen.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAccount;

public class ServerSettingActivity extends BaseSwipeBackActivity {

	/**
	 * The EXTRA_KEY_* names label the result extras that the complete button sends back in login
	 * mode, while the EXTRA_ARG_KEY_* names below label the extras this screen reads on launch.
	 */
	public static String EXTRA_KEY_IMAP_HOST = "EXTA_KEY_IMAP_HOST";
	public static String EXTRA_KEY_IMAP_USERNAME = "EXTA_KEY_IMAP_USERNAME";
	public static String EXTRA_KEY_IMAP_PASSWORD = "EXTA_KEY_IMAP_PASSWORD";
	public static String EXTRA_KEY_IMAP_PORT = "EXTA_KEY_IMAP_PORT";
	public static String EXTRA_KEY_IMAP_SECURITY = "EXTA_KEY_IMAP_SECURITY";
	public static String EXTRA_KEY_SMTP_HOST = "EXTA_KEY_SMTP_HOST";
	public static String EXTRA_KEY_SMTP_USERNAME = "EXTA_KEY_SMTP_USERNAME";
	public static String EXTRA_KEY_SMTP_PASSWORD = "EXTA_KEY_SMTP_PASSWORD";
	public static String EXTRA_KEY_SMTP_PORT = "EXTA_KEY_SMTP_PORT";
	public static String EXTRA_KEY_SMTP_SECURITY = "EXTA_KEY_SMTP_SECURITY";
	public static String EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID = "EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID";
	public static String EXTRA_ARG_KEY_SETTING_SHOW_PRO = "EXTRA_ARG_KEY_SETTING_SHOW_PRO";

	public static String EXTRA_ARG_KEY_EMAIL = "EXTRA_ARG_KEY_EMAIL";
	public static String EXTRA_ARG_KEY_ACCOUNT = "EXTA_ARG_KEY_ACCOUNT";
	public static String EXTRA_ARG_KEY_PASSWORD = "EXTRA_ARG_KEY_PASSWORD";
	public static String EXTRA_ARG_KEY_IMAP_HOST = "EXTA_ARG_KEY_IMAP_HOST";
	public static String EXTRA_ARG_KEY_IMAP_PORT = "EXTA_ARG_KEY_IMAP_PORT";
	public static String EXTRA_ARG_KEY_IMAP_SECURITY = "EXTA_ARG_KEY_IMAP_SECURITY";
	public static String EXTRA_ARG_KEY_SMTP_HOST= "EXTA_ARG_KEY_SMTP_HOST";
	public static String EXTRA_ARG_KEY_SMTP_PORT = "EXTA_ARG_KEY_SMTP_PORT";
	public static String EXTRA_ARG_KEY_SMTP_SECURITY = "EXTA_ARG_KEY_SMTP_SECURITY";

	public final static int REQUEST_CODE_FROM_SERVER_SETTING = 1001;
	private final static String Domestic_Proxy_Server = "relay-one.example";
	private final static String Abroad_Proxy_Server = "relay-two.example";

	private Toolbar toolbar;
	private TextView completeTextView;
	private Spinner accountSpinner;
	private EditText passwordText;
	private LinearLayout proSettingWrapperLinearLayout;
	private ImageView arrowImageView;
	private RelativeLayout toggleProSettingRelativeLayout;
	private EditText imapHostEditText;
	private EditText imapPortText;
	private Spinner imapSecuritySpinner;
	private EditText smtpHostEditText;
	private EditText smtpPortText;
	private Spinner smtpSecuritySpinner;
	private LinearLayout switchProxyLinearLayout;
	private Spinner switchProxySpinner;

	private MaterialDialog.Builder materialProgressDialogBuilder;
	private MaterialDialog materialProgressDialog;
	/**
	 * An intent carrying this action opens the screen in Login_Server_Setting mode. Any other
	 * action, or none, gives Normal mode.
	 */
	public static String INTENT_ACTION_LOGIN_SERVER_SETTING = "INTENT_ACTION_LOGIN_SERVER_SETTING";
	private Mode mode;
	private boolean initShowProSetting;

	/**
	 * Hold the hosts loaded in onCreate, so that proxy choice 2 can put them back after the user
	 * picked a proxy.
	 */
	private String origImapHost;
	private String origSmtpServer;

	private Account account;
	private AccountManager accountManager;
	private MailAccount mailAccount;
	private MailManager mailManager;

	/**
	 * Filled only in login mode from the launch extras, except loginEmail, which Normal mode also
	 * sets from the stored account.
	 */
	private String loginEmail;
	private String loginAccount;
	private String loginpassword;
	private String loginImapHost;
	private int loginImapPort;
	private int loginImapSecurity;
	private String loginSmtpHost;
	private int loginSmtpPort;
	private int loginSmtpSecurity;

	/**
	 * Normal edits a stored account and checks it by logging in. Login_Server_Setting only
	 * collects values for the caller.
	 */
	public enum Mode {
		Normal,
		Login_Server_Setting
	}

	/**
	 * Neither launcher sets INTENT_ACTION_LOGIN_SERVER_SETTING, so both open the screen in Normal
	 * mode. This one ignores any result, while showSimpleBackForResult delivers it to the caller's
	 * onActivityResult under requestCode.
	 */
	public static void actionServerSetting(Activity activity, String accountUuid, boolean showProSetting){
		Intent intent = new Intent(activity, ServerSettingActivity.class);
		intent.putExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID, accountUuid);
		intent.putExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, showProSetting);
		activity.startActivity(intent);
	}

	public static void showSimpleBackForResult(Activity activity, int requestCode, String accountUuid, boolean showProSetting){
		Intent intent = new Intent(activity, ServerSettingActivity.class);
		intent.putExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID, accountUuid);
		intent.putExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, showProSetting);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_setting);
		setSwipeBack();

		// initView must run first, because everything below writes into the views and spinners it
		// looks up.
		initView();

		mode = Mode.Normal;
		if (getIntent() != null && INTENT_ACTION_LOGIN_SERVER_SETTING.equals(getIntent().getAction())) {
			mode = Mode.Login_Server_Setting;

			loginEmail = getIntent().getStringExtra(EXTRA_ARG_KEY_EMAIL);
			loginAccount = getIntent().getStringExtra(EXTRA_ARG_KEY_ACCOUNT);
			loginpassword= getIntent().getStringExtra(EXTRA_ARG_KEY_PASSWORD);
			loginImapHost= getIntent().getStringExtra(EXTRA_ARG_KEY_IMAP_HOST);
			// Missing extras fall back to port 993 for IMAP and 465 for SMTP. Security 2 is the
			// third spinner entry, SSL/TLS, in the order initView adds them.
			loginImapPort= getIntent().getIntExtra(EXTRA_ARG_KEY_IMAP_PORT, 993);
			loginImapSecurity = getIntent().getIntExtra(EXTRA_ARG_KEY_IMAP_SECURITY, 2);
			loginSmtpHost = getIntent().getStringExtra(EXTRA_ARG_KEY_SMTP_HOST);
			loginSmtpPort = getIntent().getIntExtra(EXTRA_ARG_KEY_SMTP_PORT, 465);
			loginSmtpSecurity = getIntent().getIntExtra(EXTRA_ARG_KEY_SMTP_SECURITY, 2);

			// Login mode stops here unless loginEmail passes StringUtils.isEmail. The split on "@"
			// further down runs only after this check.
			if(!StringUtils.isEmail(loginEmail)){
				finish();
				return;
			}
		}

		if(mode == Mode.Login_Server_Setting){
			String accountName = loginEmail.split("@")[0];
			String host = loginEmail.split("@")[1];

			List<String> spinnerAccounts = new ArrayList<>();
			spinnerAccounts.add(loginEmail);
			spinnerAccounts.add(accountName);
			// 创建ArrayAdapter
			ArrayAdapter<String> accountSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerAccounts);
			accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accountSpinner.setAdapter(accountSpinnerAdapter);
			// Selects the entry equal to loginAccount. If nothing matches, a null value included,
			// the spinner keeps its first entry, the full address.
			for(int i = 0 ; i < spinnerAccounts.size() ; ++i){
				if(spinnerAccounts.get(i).equals(loginAccount)){
					accountSpinner.setSelection(i);
				}
			}
			passwordText.setText(loginpassword);
			imapHostEditText.setText(org.apache.commons.lang3.StringUtils.isBlank(loginImapHost) ? "mail." + host : loginImapHost);
			imapSecuritySpinner.setSelection(loginImapSecurity);
			// The tag matches the selection just made, so the spinner listener's first callback
			// does not overwrite the port set below.
			imapSecuritySpinner.setTag(loginImapSecurity);
			// A port of -1 counts as unset and shows the default instead.
			imapPortText.setText((loginImapPort == -1) ? "993" : "" + loginImapPort);
			smtpHostEditText.setText(org.apache.commons.lang3.StringUtils.isBlank(loginSmtpHost) ? "mail." + host : loginSmtpHost);
			smtpSecuritySpinner.setSelection(loginSmtpSecurity);
			smtpSecuritySpinner.setTag(loginSmtpSecurity);
			smtpPortText.setText((loginSmtpPort == -1) ? "465" : "" + loginSmtpPort);

			// Read after the blank-host defaults are applied, so proxy choice 2 restores
			// "mail.<domain>" rather than an empty field.
			origImapHost = imapHostEditText.getText().toString();
			origSmtpServer = smtpHostEditText.getText().toString();
			// Login mode always starts on the third proxy choice. Its first callback only writes
			// the same hosts back.
			switchProxySpinner.setSelection(2);
		}else{
            // The managers are fetched only in Normal mode. checkNewSetting, the one method using
            // mailManager afterwards, is reached only in this mode.
            accountManager = AccountManager.getInstance(this);
            mailManager = MailManager.getInstance(this);

			String uuid = getIntent().getStringExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID);
			// initShowProSetting is read only here, so in login mode it stays false and the
			// advanced panel opens collapsed.
			initShowProSetting = getIntent().getBooleanExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, false);

			account = accountManager.getAccount(uuid);
			mailAccount = mailManager.getAccount(account);
			// Without a mail account the method returns before filling the form and before setting
			// the advanced panel's visibility.
			if(mailAccount == null){
				return;
			}
			loginEmail = mailAccount.getEmail();
			String accountName = loginEmail.split("@")[0];

			List<String> spinnerAccounts = new ArrayList<>();
			spinnerAccounts.add(loginEmail);
			spinnerAccounts.add(accountName);
			// 创建ArrayAdapter
			ArrayAdapter<String> accountSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerAccounts);
			accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accountSpinner.setAdapter(accountSpinnerAdapter);
			for(int i = 0 ; i < spinnerAccounts.size() ; ++i){
				// The stored IMAP user picks which account spinner entry starts selected, the full
				// address or its local part.
				if(spinnerAccounts.get(i).equals(mailAccount.getImapUser())){
					accountSpinner.setSelection(i);
				}
			}

			passwordText.setText(mailAccount.getPassword());

			origImapHost = mailAccount.getImapServer();
			imapHostEditText.setText(mailAccount.getImapServer());
			imapSecuritySpinner.setSelection(mailAccount.getImapSecurity().getValue());
			imapSecuritySpinner.setTag(mailAccount.getImapSecurity().getValue());
			imapPortText.setText("" + mailAccount.getImapPort());

			origSmtpServer = mailAccount.getSmtpServer();
			smtpHostEditText.setText(mailAccount.getSmtpServer());
			smtpSecuritySpinner.setSelection(mailAccount.getSmtpSecurity().getValue());
			smtpSecuritySpinner.setTag(mailAccount.getSmtpSecurity().getValue());
			smtpPortText.setText("" + mailAccount.getSmtpPort());

			// The proxy spinner starts on choice 0 or 1 only when both hosts equal that proxy, and
			// otherwise on choice 2. For example, an IMAP host on the first proxy with a different
			// SMTP host gives choice 2.
			if(Domestic_Proxy_Server.equals(origImapHost) && Domestic_Proxy_Server.equals(origSmtpServer)){
				switchProxySpinner.setSelection(0);
			}else if(Abroad_Proxy_Server.equals(origImapHost) && Abroad_Proxy_Server.equals(origSmtpServer)){
				switchProxySpinner.setSelection(1);
			}else{
				switchProxySpinner.setSelection(2);
			}
		}

		if(initShowProSetting){
			showProSetting();
		}else{
			hideProSetting();
		}
	}

	/**
	 * Decides from the panel's current visibility, so each tap flips it whatever state onCreate
	 * left it in.
	 */
	private void toggleDisplayProSetting() {
		if (proSettingWrapperLinearLayout.getVisibility() == View.VISIBLE) {
			hideProSetting();
		}else{
			showProSetting();
		}
	}

	private void showProSetting(){
		proSettingWrapperLinearLayout.setVisibility(View.VISIBLE);
		arrowImageView.setImageResource(R.drawable.expander_open_up);
	}

	private void hideProSetting(){
		proSettingWrapperLinearLayout.setVisibility(View.GONE);
		arrowImageView.setImageResource(R.drawable.expander_open_holo_light);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls stay paired across this activity's lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void initView() {
		materialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(this, getString(R.string.mc_mail_checking_setting), true);
		// The checking dialog cannot be dismissed by the user, so it stays up until
		// checkNewSetting's login callback dismisses it.
		materialProgressDialogBuilder.cancelable(false);
		materialProgressDialog = materialProgressDialogBuilder.build();

		toolbar = findViewById(R.id.toolbar);
		completeTextView  = findViewById(R.id.complete_tv);
		accountSpinner = findViewById(R.id.account_sp);
		passwordText = findViewById(R.id.pwd_et);
		proSettingWrapperLinearLayout = findViewById(R.id.pro_setting_wrapper);
		arrowImageView = findViewById(R.id.img_arrow);
		toggleProSettingRelativeLayout = findViewById(R.id.toggle_pro_rl);
		toggleProSettingRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDisplayProSetting();
			}
		});
		imapHostEditText = findViewById(R.id.imap_host_et);
		imapHostEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		imapPortText = findViewById(R.id.imap_port_et);
		imapSecuritySpinner = findViewById(R.id.imap_security_sp);
		// The list order fixes the security codes used across the screen: 0 none, 1 STARTTLS, 2
		// SSL/TLS. These are the positions onCreate selects and the ints sent to
		// Security.parseValue or returned to the caller.
		List<String> imapSecurityStrings = new ArrayList<String>();
		imapSecurityStrings.add(getString(R.string.mc_mail_none));
		imapSecurityStrings.add(getString(R.string.mc_mail_starttls));
		imapSecurityStrings.add(getString(R.string.mc_mail_ssltls));
		// 创建ArrayAdapter
		ArrayAdapter<String> imapSecurityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imapSecurityStrings);
		imapSecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imapSecuritySpinner.setAdapter(imapSecurityAdapter);
		imapSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a security mode overwrites any typed port with that mode's usual IMAP
				// port: 143 for none and STARTTLS, 993 for SSL/TLS. The call for the selection
				// that onCreate made (its tag) keeps the port filled in with it.
				if (Integer.valueOf(position).equals(parent.getTag())) {
					parent.setTag(null);
					return;
				}
				switch (position) {
					case 0: {
						imapPortText.setText("143");
						break;
					}
					case 1: {
						imapPortText.setText("143");
						break;
					}
					case 2: {
						imapPortText.setText("993");
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		smtpHostEditText = findViewById(R.id.smtp_host_et);
		smtpHostEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		smtpPortText = findViewById(R.id.smtp_port_et);
		smtpSecuritySpinner = findViewById(R.id.smtp_security_sp);

		List<String> smtpSecurityStrings = new ArrayList<String>();
		smtpSecurityStrings.add(getString(R.string.mc_mail_none));
		smtpSecurityStrings.add(getString(R.string.mc_mail_starttls));
		smtpSecurityStrings.add(getString(R.string.mc_mail_ssltls));
		// 创建ArrayAdapter
		ArrayAdapter<String> smtpSecurityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, smtpSecurityStrings);
		smtpSecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		smtpSecuritySpinner.setAdapter(smtpSecurityAdapter);
		smtpSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The SMTP counterpart of the IMAP rule: a user's pick sets 25 for none, 587 for
				// STARTTLS and 465 for SSL/TLS. For example, a loaded port 2525 with STARTTLS
				// survives the first callback, because position 1 equals the tag, but choosing
				// SSL/TLS later replaces it with 465.
				if (Integer.valueOf(position).equals(parent.getTag())) {
					parent.setTag(null);
					return;
				}
				switch (position) {
					case 0: {
						smtpPortText.setText("25");
						break;
					}
					case 1: {
						smtpPortText.setText("587");
						break;
					}
					case 2: {
						smtpPortText.setText("465");
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		switchProxyLinearLayout  = findViewById(R.id.switch_proxy_ll);
		switchProxySpinner = findViewById(R.id.switch_proxy_sp);
		List<String> switchProxyStrings = new ArrayList<String>();
		switchProxyStrings.add(getString(R.string.mc_mail_switch_proxy_domestic));
		switchProxyStrings.add(getString(R.string.mc_mail_switch_proxy_abroad));
		switchProxyStrings.add(getString(R.string.mc_mail_switch_proxy_close));
		// 创建ArrayAdapter
		ArrayAdapter<String> switchProxyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, switchProxyStrings);
		switchProxyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		switchProxySpinner.setAdapter(switchProxyAdapter);
		switchProxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions match switchProxyStrings. Choices 0 and 1 point both hosts at the same
				// proxy. Choice 2 restores the hosts loaded in onCreate.
				switch (position) {
					case 0: {
						MobclickAgent.onEvent(ServerSettingActivity.this, "set_domestic_proxy");
						imapHostEditText.setText(Domestic_Proxy_Server);
						smtpHostEditText.setText(Domestic_Proxy_Server);
						break;
					}
					case 1: {
						MobclickAgent.onEvent(ServerSettingActivity.this, "set_abroad_proxy");
						imapHostEditText.setText(Abroad_Proxy_Server);
						smtpHostEditText.setText(Abroad_Proxy_Server);
						break;
					}
					case 2: {
						// Choosing this after hand-editing the host fields discards those edits in
						// favour of the loaded hosts.
						imapHostEditText.setText(origImapHost);
						smtpHostEditText.setText(origSmtpServer);
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing this way sets no result, so a caller waiting on a result receives
				// RESULT_CANCELED.
				finish();
			}
		});

		completeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String imapHost = imapHostEditText.getEditableText().toString().trim();
				// IMAP and SMTP both use the one chosen account name, either the full address or
				// its local part, and also share the trimmed password.
				String imapUsername = accountSpinner.getSelectedItem().toString();
				String imapPassword = passwordText.getEditableText().toString().trim();
				int imapPort = 993;
				// An empty or non-numeric port, or one beyond int range, throws inside
				// Integer.valueOf and leaves the default. For example, "abc" gives 993 here and
				// 465 for SMTP below.
				try{
					imapPort = Integer.valueOf(imapPortText.getEditableText().toString().trim());
				}catch (Exception e){}
				int imapSecurity = imapSecuritySpinner.getSelectedItemPosition();

				String smtpHost = smtpHostEditText.getEditableText().toString().trim();
				String smtpUsername = accountSpinner.getSelectedItem().toString();
				String smtpPassword = passwordText.getEditableText().toString().trim();
				int smtpPort = 465;
				try{
					smtpPort = Integer.valueOf(smtpPortText.getEditableText().toString().trim());
				}catch (Exception e){}
				int smtpSecurity = smtpSecuritySpinner.getSelectedItemPosition();

				if(mode == Mode.Normal){
					// The test login uses the stored account's email address, while the typed
					// username, hosts and ports reach MailManager through the controller in
					// checkNewSetting.
					checkNewSetting(account.getEmail(), imapPassword, imapUsername, imapHost, imapPort, imapSecurity, smtpUsername, smtpHost, smtpPort, smtpSecurity);
				}else{
					// Login mode hands every field back under the EXTRA_KEY_* names without
					// contacting any server, leaving the check to the caller.
					Intent intent = new Intent();
					intent.putExtra(EXTRA_KEY_IMAP_HOST, imapHost);
					intent.putExtra(EXTRA_KEY_IMAP_USERNAME, imapUsername);
					intent.putExtra(EXTRA_KEY_IMAP_PASSWORD, imapPassword);
					intent.putExtra(EXTRA_KEY_IMAP_PORT, imapPort);
					intent.putExtra(EXTRA_KEY_IMAP_SECURITY, imapSecurity);
					intent.putExtra(EXTRA_KEY_SMTP_HOST, smtpHost);
					intent.putExtra(EXTRA_KEY_SMTP_USERNAME, smtpUsername);
					intent.putExtra(EXTRA_KEY_SMTP_PASSWORD, smtpPassword);
					intent.putExtra(EXTRA_KEY_SMTP_PORT, smtpPort);
					intent.putExtra(EXTRA_KEY_SMTP_SECURITY, smtpSecurity);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Shows the non-cancelable progress dialog and builds a fresh Account carrying the test email
	 * and typed password. It then calls MailManager.login with a controller: setImapSmtpSetting
	 * applies the typed servers to the MailAccount under test, and the success or failure callback
	 * ends the flow. The local account hides the field of the same name, so the callbacks reach
	 * the stored one through ServerSettingActivity.this.
	 */
	private void checkNewSetting(String testEmail, String password, String imapUsername, String imapHost, int imapPort, int imapSecurity, String smtpUsername, String smtpHost, int smtpPort, int smtpSecurity) {
		materialProgressDialog.show();
		Account account = new Account(this, testEmail);
		account.setPassword(password);
		mailManager.login(account, true, new MailManager.LoginProcessController() {

			@Override
			public void setImapSmtpSetting(MailAccount account) {
				// Security.parseValue turns the spinner position back into a Security value, the
				// reverse of the getValue call onCreate uses to select it.
				account.setImap(imapHost, imapUsername, imapPort, MailAccount.Security.parseValue(imapSecurity));
				account.setSmtp(smtpHost, smtpUsername, smtpPort, MailAccount.Security.parseValue(smtpSecurity));
			}

			@Override
			public void onLoginSuccess(MailAccount account) {
				// On success the stored mailAccount is marked authenticated and receives the
				// tested server settings. The stored account's email and password are then passed
				// to addMail before the screen closes with RESULT_OK.
				mailAccount.setAuthenticated(true);
				mailManager.saveMailServerSetting(account, mailAccount);
				mailManager.addMail(ServerSettingActivity.this.account.getEmail(), ServerSettingActivity.this.account.getPassword());
				materialProgressDialog.dismiss();
				setResult(RESULT_OK, new Intent());
				finish();
			}

			@Override
			public void onLoginFail(MailAccount account) {
				materialProgressDialog.dismiss();
				// runOnUiThread moves building and showing the error dialog onto the main thread,
				// since views may be touched only there. If the callback is already on it, the
				// code runs at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View checkFailView = getLayoutInflater().inflate(R.layout.dialog_login, null);
						TextView mainTipTextView = checkFailView.findViewById(R.id.main_tip_tv);
						TextView netEaseTipTextView = checkFailView.findViewById(R.id.netease_tip_tv);
						TextView errorLogTextView = checkFailView.findViewById(R.id.error_log_tv);
						// The tip and error text come from MailManager's state for the login
						// attempt that just failed. The second tip view is always hidden on this
						// screen.
						mainTipTextView.setText(mailManager.getCurrentLoginMainTip());
						netEaseTipTextView.setVisibility(View.GONE);
						errorLogTextView.setText(mailManager.getCurrentValidateError());
						MaterialDialog errorDialog = new MaterialDialog.Builder(ServerSettingActivity.this).title(getString(R.string.mc_mail_check_fail))
								.customView(checkFailView, true).positiveText(R.string.mc_mail_dialog_btn_sure).build();
						// The error dialog can be dismissed and leaves the form as typed, so the
						// user can correct it and press complete again.
						errorDialog.setCancelable(true);
						errorDialog.show();
					}
				});
			}
		});
	}
}
