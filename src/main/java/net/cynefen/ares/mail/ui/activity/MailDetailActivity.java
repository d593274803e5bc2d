/*
 * Shows one mail in a detail screen and lets the user step to the previous or next mail, report a
 * failed send, and pick a folder. The mail to show comes from MailManager's current mail, or, on a
 * launch from a notification, is built from intent extras and made the current mail. A static
 * MailViewIndicator shared by every instance answers previous and next lookups; it can be set from
 * outside, is built here from the inbox only on a notification launch when none is set, and is
 * cleared in onDestroy. MailSendResult events arrive through EventBus while the screen is alive
 * and can reveal a send error bar that hides itself after five seconds.
 */
package net.cynefen.ares.mail.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.mail.event.MailSendResult;
import net.cynefen.ares.framework.view.swipeback.SwipeBackLayout;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAddressBean;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.fragment.FolderListFragment;
import net.cynefen.ares.mail.ui.fragment.MailDetailFragment;
import net.cynefen.uitools.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MailDetailActivity extends BaseSwipeBackActivity {
    /**
     * Request code passed to SelectFolderActivity; onActivityResult matches it to route the chosen
     * folder to the fragment.
     */
    public static final int REQUEST_CODE_SELECT_FOLDER = 7455;
    public static final int SEND_MAIL_REQUEST_CODE = 12787;
    /**
     * Int extra key; the value 1 marks a launch from a notification, and any other value or
     * absence counts as a normal launch.
     */
    public static final String TAG_NOTIFY_MAIL_FLAG = "notify_into_mail";
    /**
     * Keys for the notification extras: the account email and the mail fields used to rebuild a
     * mail without the stored current mail.
     */
    public static final String NOTIFY_ACCOUNT_MAIL = "notify_account_mail";
    public static final String NOTIFY_MAIL_ID = "notify_mail_id";
    public static final String NOTIFY_MAIL_UID = "notify_mail_uid";
    public static final String NOTIFY_MAIL_MID = "notify_mail_mid";
    public static final String NOTIFY_MAIL_DATE = "notify_mail_date";
    public static final String NOTIFY_MAIL_FROM = "notify_mail_from";
    public static final String NOTIFY_MAIL_TO = "notify_mail_to";
    public static final String NOTIFY_MAIL_SUBJECT = "notify_mail_subject";
    public static final String NOTIFY_MAIL_PLAIN = "notify_mail_plain";


    /**
     * Set once in onCreate and read by onBackPressed to change what back does.
     */
    private boolean mFromNotification = false;
    private Account mAccount;
    private MailManager mMailManager;
    private MailDetailFragment mMailDetailFragment;

    private MailAccount mMailAccount;
    private RelativeLayout mBackBtnRelativeLayout;
    private ImageView mBackBtnImageView;
    private RelativeLayout mSendMailErrorRelativeLayout;
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    private FrameLayout mContainerFrameLayout;
    private ImageView mCancelSendErrorImageView;
    private Button mPreMailButton;
    private Button mNextMailButton;
    private Mail mCurMail;
    /**
     * Becomes true only in onMailSendResult; updateSendMailErrorHint reads it to show or hide the
     * error bar.
     */
    private boolean mSendMailFail = false;

    /**
     * Lookup for neighbouring mails; each method returns null when there is no neighbour in that
     * direction.
     */
    public interface MailViewIndicator {
        Mail getPreMail(Mail curMail);

        Mail getNextMail(Mail curMail);
    }

    /**
     * Static, so it is shared by all instances of this screen, and it outlives one of them until
     * clearMailViewIndicator runs.
     */
    private static MailViewIndicator sMailViewIndicator;

    /**
     * Starts the screen with no extras, so MailManager must already hold a current mail; otherwise
     * onCreate finishes at once.
     */
    public static void actionMailDetail(Context context) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "into_mail_detial_act");

        // Starts from the default account; a notification for another account replaces it below.
        mAccount = AccountManager.getInstance(this).getDefaultAccount();

        Intent intent = getIntent();
        if (intent != null) {
            boolean fromNotification = intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1;
            if (fromNotification) {
                mFromNotification = true;

                String account = intent.getStringExtra(NOTIFY_ACCOUNT_MAIL);
                // When the notification belongs to a different account, that account becomes the
                // default and a toast shows its nickname and email.
                if (!mAccount.getEmail().equals(account)) {
                    mAccount = AccountManager.getInstance(this).getAccountByEmail(account);
                    AccountManager.getInstance(this).setDefaultAccount(mAccount);

                    showCoustomToast(mAccount.getNickName(), mAccount.getEmail());
                }
            }
        }

        setContentView(R.layout.activity_mail_detail);
        setSwipeBack();
        mMailManager = MailManager.getInstance(this);
        // Prefers the manager's current mail account; when none is set, the one resolved from
        // mAccount is made current so later manager calls find it.
        mMailAccount = mMailManager.getCurrentAccount();
        if (mMailAccount == null) {
            mMailAccount = mMailManager.getAccount(mAccount);
            mMailManager.setCurrentAccount(mMailAccount);
        }
        mCurMail = mMailManager.getCurrentMail();

        if (mCurMail == null || intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1) {
            // A notification launch builds its mail from the extras; without a current mail, any
            // other launch closes at once.
            if (intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) != 1) {
                finish();
                return;
            } else {
                long mailId = intent.getLongExtra(NOTIFY_MAIL_ID, 0);
                long mailUid = intent.getLongExtra(NOTIFY_MAIL_UID, 0);
                String mailMaId = intent.getStringExtra(NOTIFY_MAIL_MID);
                long mailDate = intent.getLongExtra(NOTIFY_MAIL_DATE, 0);
                String mailFrom = intent.getStringExtra(NOTIFY_MAIL_FROM);
                String mailTo = intent.getStringExtra(NOTIFY_MAIL_TO);
                String mailSubject = intent.getStringExtra(NOTIFY_MAIL_SUBJECT);
                String mailPlain = intent.getStringExtra(NOTIFY_MAIL_PLAIN);

                // Rebuilds a minimal mail from the extras; missing long extras default to 0, so a
                // missing date becomes the epoch.
                mCurMail = new MailBean();
                mCurMail.setId(mailId);
                mCurMail.setUid(mailUid);
                mCurMail.setMaId(mailMaId);
                mCurMail.setDate(new Date(mailDate));
                List<MailAddress> mailAddressList = new ArrayList<>();
                // From and To each hold one address, with the single string passed as both
                // constructor arguments; Cc and Bcc are empty lists rather than null.
                mailAddressList.add(new MailAddressBean(mailFrom, mailFrom));
                mCurMail.setFrom(mailAddressList);
                List<MailAddress> mailAddressList1 = new ArrayList<>();
                mailAddressList1.add(new MailAddressBean(mailTo, mailTo));
                mCurMail.setTo(mailAddressList1);
                mCurMail.setCc(new ArrayList<MailAddress>());
                mCurMail.setBcc(new ArrayList<MailAddress>());
                mCurMail.setSubject(mailSubject);
                mCurMail.setPlain(mailPlain);

                // Stored as current so later reads through the manager, such as
                // upgradeContactWeightOnOpenEmail, see this mail.
                mMailManager.setCurrentMail(mCurMail);
            }
        }

        // An indicator set before launch is kept; only a notification launch with none set gets
        // one built from the inbox.
        if (sMailViewIndicator == null) {
            if (intent.getIntExtra(TAG_NOTIFY_MAIL_FLAG, 0) == 1) {
                // The snapshot is loaded once, limited by the account's refresh window size; later
                // inbox changes are not seen by this indicator.
                final List<Mail> tMails = mMailManager.loadMails(mMailAccount, mMailManager.getDefaultFolder(mMailAccount, MailFolder.Type.INBOX), mMailAccount.getRefreshWindowSize());
                setMailViewIndicator(new MailViewIndicator() {
                    @Override
                    public Mail getPreMail(Mail curMail) {
                        // Finds the current mail by id and returns the entry before it: with ids
                        // [5, 8, 9] and current 8, it returns mail 5; at index 0, or when the id
                        // is not found, it returns null.
                        if (tMails != null && tMails.size() != 0) {
                            for (int i = 0; i < tMails.size(); i++) {
                                if (tMails.get(i).getId() == curMail.getId()) {
                                    if (i == 0) {
                                        return null;
                                    }
                                    return tMails.get(i - 1);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public Mail getNextMail(Mail curMail) {
                        // Same scan, returning the entry after the match: with ids [5, 8, 9] and
                        // current 8 it returns mail 9; for the last entry or an unknown id it
                        // returns null.
                        if (tMails != null && tMails.size() != 0) {
                            for (int i = 0; i < tMails.size(); i++) {
                                if (tMails.get(i).getId() == curMail.getId()) {
                                    if (i >= tMails.size() - 1) {
                                        return null;
                                    }
                                    return tMails.get(i + 1);
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        }

        mSendMailErrorRelativeLayout = (RelativeLayout) findViewById(R.id.send_mail_error_hint_rl);
        mSendMailErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the bar hides it and turns the hint off on the account before anything
                // else.
                mSendMailErrorRelativeLayout.setVisibility(View.GONE);
                mAccount.setShowSendMailErrorHint(false);

                // Jumps to the outbox only when the folder list fragment instance exists and has
                // an outbox folder; the screen finishes in every case.
                FolderListFragment fragment = FolderListFragment.sInstance;
                if (fragment != null) {
                    MailFolder folder = fragment.getFolderByType(MailFolder.Type.OUTBOX);
                    if (folder != null) {
                        mMailManager.onSwitch(mMailAccount, folder);
                        // CLEAR_TOP brings the main screen forward and removes screens above it,
                        // this one included.
                        BaseActionManager.getInstance().actionMain(MailDetailActivity.this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                finish();
            }
        });

        mCancelSendErrorImageView = (ImageView) findViewById(R.id.send_mail_error_cancel);
        mCancelSendErrorImageView.setVisibility(View.GONE); // disable cancel send error hint

        mTitleTextView = (TextView) findViewById(R.id.textView_toolbar_title);
        mSubTitleTextView = (TextView) findViewById(R.id.textView_toolbar_sub_title);

        mContainerFrameLayout = (FrameLayout) findViewById(R.id.container_fl);

        mMailDetailFragment = new MailDetailFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, mMailDetailFragment).commit();

        mBackBtnImageView = (ImageView) findViewById(R.id.back_btn);
        // The arrow goes through onBackPressed, so a notification launch gets its special back
        // handling.
        mBackBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBackBtnRelativeLayout = (RelativeLayout) findViewById(R.id.back_btn_rl);
        // The surrounding area finishes directly, without the notification branch of
        // onBackPressed.
        mBackBtnRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPreMailButton = (Button) findViewById(R.id.pre_mail_btn);
        mNextMailButton = (Button) findViewById(R.id.next_mail_btn);
        // Both buttons start enabled only when the indicator exists and has a neighbour for the
        // current mail.
        mPreMailButton.setEnabled(canViewPreMail());
        mNextMailButton.setEnabled(canViewNextMail());
        mPreMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MailDetailActivity.this, "maildetail_pre_next_mail");

                // With no indicator the tap does nothing; with one, a null neighbour shows a toast
                // and keeps the current mail.
                if (sMailViewIndicator != null) {
                    Mail preMail = sMailViewIndicator.getPreMail(mCurMail);
                    if (preMail != null) {
                        mCurMail = preMail;
                        // mCurMail moves first so the next lookup starts from the mail now shown.
                        mMailDetailFragment.loadNewMail(preMail);
                    } else {
                        ToastUtil.toast(getString(R.string.mc_mail_indicator_no_pre_mail));
                    }
                }
            }
        });
        mNextMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(MailDetailActivity.this, "maildetail_pre_next_mail");

                if (sMailViewIndicator != null) {
                    Mail nextMail = sMailViewIndicator.getNextMail(mCurMail);
                    if (nextMail != null) {
                        mCurMail = nextMail;
                        mMailDetailFragment.loadNewMail(nextMail);
                    } else {
                        ToastUtil.toast(getString(R.string.mc_mail_indicator_no_next_mail));
                    }
                }
            }
        });

        // Runs after the current mail is settled, since it reads the sender of MailManager's
        // current mail.
        upgradeContactWeightOnOpenEmail();
        // Registered last; onMailSendResult reads mCurMail, which is set by this point on every
        // path that reaches here.
        EventBus.getDefault().register(this);

        setSwipeBackListener();
    }

    private void setSwipeBackListener() {
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {

            }

            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

            @Override
            public void onScrollOverThreshold() {

            }

            // Completing a swipe is treated as back, so notification launches get the same
            // handling as the back button.
            @Override
            public void onfinish() {
                onBackPressed();
            }
        });
    }

    /**
     * Records the mail now shown and refreshes both buttons, since their enabled state depends on
     * the mail's position in the indicator.
     */
    public void updateMailViewIndicator(Mail curMail) {
        this.mCurMail = curMail;
        mPreMailButton.setEnabled(canViewPreMail());
        mNextMailButton.setEnabled(canViewNextMail());
    }

    /**
     * Calls the indicator's lookup, so the cost is a scan of the indicator's list on each check.
     */
    private boolean canViewPreMail() {
        return sMailViewIndicator != null && sMailViewIndicator.getPreMail(mCurMail) != null;
    }

    private boolean canViewNextMail() {
        return sMailViewIndicator != null && sMailViewIndicator.getNextMail(mCurMail) != null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared indicator so a later launch does not reuse this screen's list.
        clearMailViewIndicator();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A notification launch hands off to actionMainByPrompt with the flag and then finishes,
        // instead of the default back handling.
        if (mFromNotification) {
            BaseActionManager.getInstance().actionMainByPrompt(this, mFromNotification);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void upgradeContactWeightOnOpenEmail() {
        try {
            // Uses the first From address of the current mail; any exception, such as a missing
            // mail or an empty sender list, is swallowed so opening the mail never fails because
            // of this step.
            String email = mMailManager.getCurrentMail().getFrom().get(0).getAddress();
            BaseContactManager.getInstance().upgradeContactWeight(email, 1, mAccount.getEmail());
        } catch (Exception ex) {
        }
    }

    /**
     * Inflates a custom toast view with the account nickname and email and shows it long, near the
     * top, 300 pixels down.
     */
    private void showCoustomToast(String accountNm, String accountEmail) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast,(ViewGroup) findViewById(R.id.toast_layout_root));
        TextView tv_accountNm = (TextView) layout.findViewById(R.id.tv_nickname);
        TextView tv_accountEm = (TextView) layout.findViewById(R.id.tv_email);
        tv_accountNm.setText(accountNm);
        tv_accountEm.setText(accountEmail);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Shows the bar and schedules its hiding when a send failed; otherwise hides it.
     */
    public void updateSendMailErrorHint() {
        if (mSendMailFail) {
            mSendMailErrorRelativeLayout.setVisibility(View.VISIBLE);

            scheduleHideTopHint();
        } else {
            mSendMailErrorRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void scheduleHideTopHint() {
        // Each call makes a new Timer whose task runs on a background thread, so the view change
        // is posted to the UI thread.
        Timer timer = new Timer();
        // hide the send error hint after five seconds
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSendMailErrorRelativeLayout.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * The result returns through onActivityResult with REQUEST_CODE_SELECT_FOLDER.
     */
    public void actionSelectFolder(long mailId) {
        SelectFolderActivity.actionSelectFolder(this, REQUEST_CODE_SELECT_FOLDER, mailId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMailSendResult(MailSendResult ev) {
        // Only failures of a send whose quoted mail id equals the shown mail's id raise the hint;
        // other results and mails are ignored.
        if (ev.mQuotedMailId == mCurMail.getId()) {
            if (ev.mResult == MailSendResult.Result.Fail) {
                mSendMailFail = true;
                updateSendMailErrorHint();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful folder pick is forwarded; the folder id comes from the
        // "selected_folder" extra, defaulting to 0, and super is called in every case.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER) {
            if (mMailDetailFragment != null) {
                if (resultCode == RESULT_OK) {
                    long folderId = data.getLongExtra("selected_folder", 0);
                    mMailDetailFragment.handleSelectFolderResult(resultCode, folderId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateToolbar(String title, String subTitle) {
        // Titles of 16 or more characters keep their first 15 and gain "...": a 20-character title
        // becomes 18 characters, a 15-character title is shown as is.
        if (title.length() >= 16) {
            title = title.substring(0, 15) + "...";
            mTitleTextView.setText(title);
        } else {
            mTitleTextView.setText(title);
        }

        mSubTitleTextView.setText(subTitle);
    }

    /**
     * Synchronized on the class, like the setter, so the two cannot interleave when called from
     * different threads.
     */
    public static synchronized void clearMailViewIndicator() {
        sMailViewIndicator = null;
    }

    public static synchronized void setMailViewIndicator(MailViewIndicator mailViewIndicator) {
        sMailViewIndicator = mailViewIndicator;
    }
}
