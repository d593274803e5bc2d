/*
 * Builds the main window in initData. It picks the default account, first switching to the account
 * a notification intent names if that account exists, and switches the mail manager to its inbox.
 * It registers itself as the mail and contact main page and puts the folder list in the drawer. It
 * builds one pager page and one tab-bar view per character of the account's tab order string.
 * showTabTools recomputes the toolbar for the current tab whenever the page, folder or edit mode
 * changes. The mail list drives edit mode through updateViewForMailListEdit and
 * updateViewForCancelMailListEdit, and onDestroy undoes the registrations made in initData.
 */
package net.cynefen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eyou.net.push.PushManager;

import java.util.List;

import net.cynefen.CrashHandler;
import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ui.activity.SearchConversationActivity;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.mail.MainActivityAbilityForMail;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.core.BaseMailListener;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.MailSearchActivity;
import net.cynefen.ares.mail.ui.activity.SelectFolderActivity;
import net.cynefen.ares.mail.ui.fragment.FolderListFragment;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.ui.adapter.MainTabsPagerAdapter;
import net.cynefen.ui.brocast.ScreenOnReceiver;
import net.cynefen.ui.fragment.SettingFragment;

/**
 * The main window of the default account: its tabs in the account's order (MainTab), the folder
 * list of its mail in a drawer, the mail list's edit bar and the progress of mail being sent. A
 * notification opens it on its tab and, for mail, on the account's folder.
 */
public class MainActivity extends BaseActivity implements MainActivityAbilityForMail, BaseContactManager.MainPage {

    /** The live main window, which the upgrade screens are started from. */
    public static MainActivity sInstance;

    /**
     * These extra keys are written by createIntent and read back in initData.
     */
    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_FOLDER = "folder";
    /**
     * The request code for the folder picker; onActivityResult handles only this code.
     */
    private static final int REQUEST_CODE_SELECT_FOLDER = 1;

    private DrawerLayout mDrawerLayout;
    private ViewPager mViewPager;
    private LinearLayout mTabBar;
    private ProgressBar mSendMailProgressBar;
    private MainTabsPagerAdapter mAdapter;
    /**
     * The account's tab order, one character per tab. Index i of this string is page i of the
     * pager and child i of the tab bar, and showTabTools and onClick rely on that match.
     */
    private String mOrder;
    /** The account that the window shows; another default account restarts it. */
    private String mAccountUuid;
    private ScreenOnReceiver mScreenOnReceiver;
    /** The select button that the mail list's edit bar offers, null when not editing. */
    private SelectAction mSelectAction;

    /**
     * The view work is posted with runOnUiThread, so it runs on the main thread whichever thread
     * calls onSwitch. It closes the drawer after a folder is chosen and retitles the toolbar for
     * the new folder.
     */
    private final BaseMailListener mMailListener = new BaseMailListener() {
        @Override
        public void onSwitch(MailAccount account, MailFolder folder) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawers();
                    showTabTools();
                }
            });
        }
    };

    /** Opens the window; isLogin tells whether the account has just signed in, which changes nothing here. */
    public static void actionMain(Context context, boolean isLogin) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /** Opens the window of the account just added in place of the one open. */
    public static void actionMainforadd(Context context, boolean isLogin) {
        // NEW_TASK together with CLEAR_TASK ends every activity of the task, so the new window is
        // the only one left.
        actionMain(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static void actionMain(Context context, int flags) {
        context.startActivity(new Intent(context, MainActivity.class).addFlags(flags));
    }

    /** The window on the tab, for the account of this uuid and, when given, its folder of this path. */
    public static Intent createIntent(Context context, String accountUuid, char tab, String folderPath) {
        // The tab goes in as a char extra, which initData reads with getCharExtra. A null
        // folderPath leaves the inbox shown.
        return new Intent(context, MainActivity.class).putExtra(EXTRA_ACCOUNT_UUID, accountUuid)
                .putExtra(EXTRA_TAB, tab).putExtra(EXTRA_FOLDER, folderPath);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_main_window;
    }

    @Override
    public void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager_main);
        mTabBar = (LinearLayout) findViewById(R.id.layout_main_tabs);
        mSendMailProgressBar = (ProgressBar) findViewById(R.id.progressbar_send_mail);
    }

    @Override
    public void initData() {
        sInstance = this;
        AccountManager accountManager = AccountManager.getInstance(this);
        String notifiedUuid = getIntent().getStringExtra(EXTRA_ACCOUNT_UUID);
        // A notified account that no longer exists is ignored, and the stored default is kept.
        if (notifiedUuid != null && accountManager.getAccount(notifiedUuid) != null) {
            accountManager.setDefaultAccount(notifiedUuid);
        }
        // The window needs a default account: the result is used below without a null check.
        Account account = accountManager.getDefaultAccount();
        mAccountUuid = account.getUuid();
        MailManager mailManager = MailManager.getInstance(this);
        MailAccount mailAccount = mailManager.getAccount(account);
        // The window starts on the account's inbox; openFolder below may move on to a notified
        // folder once the folders have loaded.
        mailManager.onSwitch(mailAccount, mailManager.getDefaultFolder(mailAccount, MailFolder.Type.INBOX));
        mailManager.setMainActivity(this);
        // This listener is removed again in onDestroy.
        mailManager.addMailListener(mMailListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_folder_list, new FolderListFragment()).commit();

        mOrder = account.getMainTabMenuShowOrder();
        mAdapter = new MainTabsPagerAdapter(getSupportFragmentManager(), mOrder);
        // A limit equal to the tab count keeps every tab page alive, so no page is destroyed when
        // the user switches tabs.
        mViewPager.setOffscreenPageLimit(mOrder.length());
        mViewPager.setAdapter(mAdapter);
        for (int i = 0; i < mOrder.length(); i++) {
            MainTab tab = MainTab.charTagToTab(mOrder.charAt(i));
            View tabView = inflateView(tab.getResLayout());
            ((TextView) tabView.findViewById(R.id.tv_main_tab_title)).setText(tab.getTitle());
            // The index is copied into a final local so each click listener captures its own
            // position.
            final int position = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position, false);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the bar.
            mTabBar.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // The default char is the first tab's, so without a tab extra the first tab opens;
        // Math.max below clamps a negative index to that first tab.
        int notifiedTab = mAdapter.getFragmentIndexByChar(getIntent().getCharExtra(EXTRA_TAB, mOrder.charAt(0)));
        mViewPager.setCurrentItem(Math.max(notifiedTab, 0), false);
        String folderPath = getIntent().getStringExtra(EXTRA_FOLDER);
        if (folderPath != null) {
            openFolder(mailAccount, folderPath);
        }

        BaseContactManager.getInstance().setMainPage(this);
        mScreenOnReceiver = new ScreenOnReceiver(account);
        // The screen on/off receiver is unregistered in onDestroy.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnReceiver, screen);
        CrashHandler.getInstance().checkLogAndNotify(this);
        PushManager.getInstance(this).registerPush();
    }

    @Override
    public void setListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at the page shown when the listener is attached, which initData has already
            // set.
            private int mShown = mViewPager.getCurrentItem();

            /** The tab left hears that it is hidden, the tab selected that it is shown: the tabs load when shown. */
            @Override
            public void onPageSelected(int position) {
                showTabTools();
                // Example: moving from page 0 to page 2, page 0 gets true, page 2 gets false, and
                // mShown becomes 2 for the next change.
                mAdapter.getItem(mShown).onHiddenChanged(true);
                mAdapter.getItem(mShown = position).onHiddenChanged(false);
            }
        });
        // Sets the toolbar for the starting tab, since no page change fires for it.
        showTabTools();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Account account = AccountManager.getInstance(this).getDefaultAccount();
        // If the default account is now a different one, the window restarts in a cleared task, so
        // initData builds it for that account.
        if (account != null && !account.getUuid().equals(mAccountUuid)) {
            actionMain(this, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (account != null) {
            // its name or photo may have changed meanwhile
            ((SettingFragment) mAdapter.getFragmentByChar(MainTab.SettingTAG)).initViewData(account);
        }
    }

    /**
     * The toolbar and tab bar of the tab shown; the mail tab has its folder, search and new mail,
     * the messages tab its search, the disk tab its own bar alone.
     */
    private void showTabTools() {
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            mTabBar.getChildAt(i).setSelected(i == current);
        }
        boolean mail = mOrder.charAt(current) == MainTab.MailTAG;
        MailFolder folder = MailManager.getInstance(this).getCurrentFolder();
        mToolbar.setVisibility(mOrder.charAt(current) == MainTab.DiskTAG ? View.GONE : View.VISIBLE);
        // On the mail tab the title is the current folder's name, with the tab title as the
        // fallback while no folder is set.
        setToolBarTitle(mail && folder != null ? folder.getName() : MainTab.charTagToTab(mOrder.charAt(current)).getTitle());
        // The folder button and the write-mail button appear only on the mail tab; search also
        // appears on the messages tab.
        setLeftDrawerMenuVisibilityAddText(mail, -1, getString(R.string.main_folders));
        setRightSearchMenuVisibility(mail || mOrder.charAt(current) == MainTab.MessageTAG, R.drawable.contacts_icon_search);
        setRightOtherMenuVisibilityAddText(mail, -1, getString(R.string.main_write_mail));
    }

    /** Opens the account's folder of this path once the folder list is known. */
    private void openFolder(final MailAccount mailAccount, final String path) {
        // Only onSuccess acts, so a failed load leaves the inbox shown.
        MailManager.getInstance(this).loadFolders(mailAccount, false, new MailUpdateCallback<List<MailFolder>>() {
            @Override
            public void onSuccess(List<MailFolder> folders) {
                for (final MailFolder folder : folders) {
                    // Every folder whose path matches is switched to; with unique paths that means
                    // a single switch.
                    if (folder.getPath().equals(path)) {
                        MailManager.getInstance(MainActivity.this).onSwitch(mailAccount, folder);
                    }
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
            }

            @Override
            public void onUpdate(int newMailCount) {
            }

            @Override
            public void onRefresh(List<MailFolder> result) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        MailListFragment mailList = MailListFragment.sInstance;
        if (id == R.id.layout_toolbar_menu_folder) {
            // While editing, the left button shows the cancel text set in
            // updateViewForMailListEdit and leaves edit mode instead of opening the drawer.
            if (mSelectAction != null) {
                mailList.setMode(MailListFragment.Mode.NORMAL);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
                FolderListFragment.sInstance.open();
            }
        } else if (id == R.id.layout_toolbar_menu_other) {
            // The right button toggles: after select all it offers unselect all, and the reverse.
            // Outside edit mode it opens a blank new mail.
            if (mSelectAction == SelectAction.Select_All) {
                mailList.selectAll();
                updateViewForMailListEdit(SelectAction.UnSelect_All);
            } else if (mSelectAction == SelectAction.UnSelect_All) {
                mailList.unSelectAll();
                updateViewForMailListEdit(SelectAction.Select_All);
            } else {
                MailComposeActivity.actionStart(this, -1L, Mail.Type.NORMAL, null, null, null, null, null, null, null, -1L, null);
            }
        } else if (id == R.id.layout_toolbar_menu_search && mOrder.charAt(mViewPager.getCurrentItem()) == MainTab.MessageTAG) {
            SearchConversationActivity.actionSearchConversatonActivity(this);
        } else if (id == R.id.layout_toolbar_menu_search) {
            MailSearchActivity.actionMailSearch(this);
        }
    }

    @Override
    public void showMailTab() {
        // The mail tab is found by its char, because its position depends on the account's order.
        mViewPager.setCurrentItem(mAdapter.getFragmentIndexByChar(MainTab.MailTAG), false);
    }

    @Override
    public void selectFolder() {
        // Passes the current folder's id to the picker, so a current folder must be set.
        SelectFolderActivity.actionSelectFolder(this, REQUEST_CODE_SELECT_FOLDER,
                MailManager.getInstance(this).getCurrentFolder().getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored; otherwise the result code goes on together with the
        // folder found by the returned id.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER && data != null) {
            MailListFragment.sInstance.handleSelectFolderResult(resultCode, FolderListFragment.sInstance
                    .getFolderById(data.getLongExtra(SelectFolderActivity.EXTRA_KEY_SELECTED_FOLDER, -1L)));
        }
    }

    @Override
    public void updateViewForCancelMailListEdit() {
        // Clearing mSelectAction first makes showTabTools and onClick treat the window as not
        // editing.
        mSelectAction = null;
        mTabBar.setVisibility(View.VISIBLE);
        showTabTools();
    }

    @Override
    public void updateViewForMailListEdit(SelectAction action) {
        mSelectAction = action;
        // Hiding the tab bar stops tab switches until the edit ends.
        mTabBar.setVisibility(View.GONE);
        setLeftDrawerMenuVisibilityAddText(true, -1, getString(R.string.dialog_cancel));
        setRightSearchMenuVisibility(false, -1);
        // The right button's text names the action that its next click performs, matching the
        // toggle in onClick.
        setRightOtherMenuVisibilityAddText(true, -1, getString(action == SelectAction.Select_All
                ? R.string.main_select_all : R.string.main_unselect_all));
    }

    @Override
    public void showSendMailProgress() {
        setSendMailProgressVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendMailProgress() {
        setSendMailProgressVisibility(View.GONE);
    }

    /**
     * Progress changes may come from any thread, so every change is posted to the UI thread.
     */
    private void setSendMailProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSendMailProgressBar.setVisibility(visibility);
            }
        });
    }

    @Override
    public void setSendMailProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSendMailProgressBar.setProgress(percent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press is used up in this order: the open drawer, then edit mode, then the tab's
        // own handling, and only then the activity default.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else if (mSelectAction != null) {
            MailListFragment.sInstance.setMode(MailListFragment.Mode.NORMAL);
        } else if (!(mAdapter.getItem(mViewPager.getCurrentItem()) instanceof BaseFragment)
                || !((BaseFragment) mAdapter.getItem(mViewPager.getCurrentItem())).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in initData. The shared references are cleared only if no
        // newer window has replaced this one, since a restart can create the new window before
        // this one is destroyed.
        unregisterReceiver(mScreenOnReceiver);
        MailManager.getInstance(this).removeMailListener(mMailListener);
        if (sInstance == this) {
            sInstance = null;
            MailManager.getInstance(this).setMainActivity(null);
            BaseContactManager.getInstance().setMainPage(null);
        }
        super.onDestroy();
    }
}
