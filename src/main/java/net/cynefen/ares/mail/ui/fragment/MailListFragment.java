package net.cynefen.ares.mail.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.layout.SwipeLayout;
import net.cynefen.ares.framework.mail.MailUnreadCountNotifier;
import net.cynefen.ares.framework.mail.MainActivityAbilityForMail;
import net.cynefen.ares.framework.mail.event.MailSendResult;
import net.cynefen.ares.framework.view.swipemenu.SwipeRecyclerView;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.BaseMailListener;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.MailRecallActivity;
import net.cynefen.ares.mail.ui.activity.NoMailGuideActivity;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.ares.mail.ui.adapter.MailListAdapter;
import net.cynefen.ares.mail.ui.dialog.DialogApi;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 邮件列表
 */

public class MailListFragment extends Fragment
{
    // 用于区分日志内容属于哪一个类
    private static final String TAG = MailListFragment.class.getSimpleName();
    // 一个空的邮件集合
    private static final List<Mail> EMPTY_MAIL_LIST = Collections.emptyList();
    // 默认的索引
    private static final int DEFAULT_INDEX = -1;
    // 用于存放MailListFragment的mode的key
    private static final String SaveInstanceStateKeyMode = "SaveInstanceStateKeyMode";
    // 当前的邮件列表实例
    public static MailListFragment sInstance;
    // 当前账号信息
    private Account mAccount;
    // 默认账号变化监听
    private AccountManagerListener mAccountManagerListener = new AccountManagerListener()
    {
        @Override
        public void changeAccount( final Account newDefaultAccount )
        {
            super.changeAccount( newDefaultAccount );
            // The new default account is written to mAccount on the UI thread, where the
            // send-error hint handlers and the auth-failed dialog read it. If the fragment is
            // detached the change is dropped, and mAccount keeps its old value until onCreateView
            // reads the default account again. mAccount is the app-level default account and is
            // kept apart from mMailAccount, which is the mail manager's current account.
            if( getActivity() != null )
            {
                getActivity().runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mAccount = newDefaultAccount;
                    }
                } );
            }
        }
    };
    // 联系人管理类
    private BaseContactManager mContactManager;
    // 无数据提示布局
    private RelativeLayout mNoDataHintRelativeLayout;
    // 跳转无邮件指南界面
    private TextView mGotoNoMailGuideTextView;
    // 空邮件界面提示语
    private TextView mEmptyHintTextView;
    // 下拉刷新布局
    private SwipeLayout mSwipeLayout;
    // 邮件列表
    private SwipeRecyclerView mRecyclerView;
    // 邮件列表适配器
    private MailListAdapter mAdapter;
    // 是否跳过自动刷新
    private boolean mIsSkipAutoRefresh = false;
    // 邮件列表数据
    private List<MailListAdapter.MailListItem> mData;
    // 当前邮件账号
    private MailAccount mMailAccount;
    // 邮箱文件夹
    private MailFolder mMailFolder;
    // 当前的模式：普通、编辑、搜索
    private Mode mMode = Mode.NORMAL;
    // 邮件筛选条件，默认显示所有
    private Filter mFilter = Filter.ALL;
    // 搜索范围
    private Mail.SearchRange mSearchRange;
    // 搜索关键词
    private String mSearchKeyword = "";
    // 搜索结果
    private List<Mail> mSearchResults;
    // 邮件管理类
    private MailManager mMailManager;
    // 邮件变化监听
    private MailListener mMailListener;
    // 关闭发送失败提示的按钮
    private ImageView mCancelSendErrorHint;
    // 列表布局管理器
    private LinearLayoutManager mLayoutManager;
    // 是否搜云端邮件
    private boolean mSearchIsRemote;
    // 对话框工具
    private DialogApi mDialogApi;
    // 账号验证失败对话框
    private MaterialDialog mAuthFailedDialog;
    // 编辑条包含标记已读、星标、移动、删除的布局
    private LinearLayout mEditBottomBar;
    // 标记已读TextView
    private TextView mMarkReadTextView;
    // 标记星标TextView
    private TextView mMarkFlaggedTextView;
    // 移动文件夹TextView
    private TextView mMoveTextView;
    // 删除TextView
    private TextView mDeleteTextView;
    // 发送邮件失败的布局
    private RelativeLayout mSendMailErrorHint;
    // 空数据提示的第一个view
    private View mEmptyHintImageView_1;
    // 空数据提示的第二个view
    private View mEmptyHintImageView_2;

    /**
     * 创建Fragment
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // 从保存的状态恢复时不再注册监听
        if( null != savedInstanceState )
        {
            // A fragment recreated from saved state returns here, so for it neither the account
            // listener nor the event-bus subscription is registered and onMailSendResult receives
            // no events, while onDestroy still calls both unregister methods.
            return;
        }

        // 将mAccountManagerListener注册到AccountManager进行监听当前账号
        AccountManager.getInstance( MailChatApplication.getInstance() ).addCallback( mAccountManagerListener );
        // 将fragment注册到事件总线上，用于接收邮件发送结果
        EventBus.getDefault().register( this );
    }

    /**
     * 销毁视图，关闭事件总线监听
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 将fragment从事件总线中移除，不再监听事件
        EventBus.getDefault().unregister( this );
        // Pairs with the addCallback in onCreate so the account manager stops calling
        // mAccountManagerListener once this fragment is destroyed.
        AccountManager.getInstance( MailChatApplication.getInstance() ).removeCallback( mAccountManagerListener );
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with addMailListener in onCreateView: a new MailListener is created and added each
        // time the view is built, and this removes it when the view goes away. It relies on
        // onCreateView having run, because mMailManager is first assigned there.
        mMailManager.removeMailListener( mMailListener );
    }

    /**
     * 邮件发送后的结果
     *
     * @param mailSendResult
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMailSendResult( MailSendResult mailSendResult )
    {
        // ThreadMode.MAIN already delivers on the main thread, and runOnUiThread runs the task at
        // once when called there, so the wrapper mainly skips the update while no activity is
        // attached. updateSendMailErrorHint then reloads the outbox to decide whether the failure
        // banner shows.
        if( getActivity() != null )
        {
            getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    updateSendMailErrorHint();
                }
            } );
        }
    }

    /**
     * 视图是否隐藏
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged( boolean hidden )
    {
        super.onHiddenChanged( hidden );
        // Each time the fragment becomes visible again the current folder is reloaded from the
        // mail manager, whatever the mode; becoming hidden does nothing.
        if( !hidden )
        {
            refresh();
        }
    }

    /**
     * 创建视图
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The static sInstance is set to the fragment whose view was built most recently, which
        // lets code outside this class reach the list.
        sInstance = this;
        // 获取默认账号
        mAccount = AccountManager.getInstance( getActivity() ).getDefaultAccount();
        // 绑定布局文件
        View rootView = inflater.inflate( R.layout.fragment_mail_list, container, false );
        // 联系人管理
        mContactManager = BaseContactManager.getInstance();

        // 绑定控件id
        mNoDataHintRelativeLayout = ( RelativeLayout ) rootView.findViewById( R.id.no_data_hint_rl );
        // 文本提示
        mEmptyHintTextView = ( TextView ) rootView.findViewById( R.id.empty_hint_tv );
        // 空数据提示1
        mEmptyHintImageView_1 = rootView.findViewById( R.id.empty_hint_tv_1 );
        // 空数据提示2
        mEmptyHintImageView_2 = rootView.findViewById( R.id.empty_hint_tv_2 );
        // 点击跳转到无邮件指南界面
        mGotoNoMailGuideTextView = ( TextView ) rootView.findViewById( R.id.goto_no_mail_setting_tv );
        mGotoNoMailGuideTextView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent intent = new Intent( getActivity(), NoMailGuideActivity.class );
                startActivity( intent );
            }
        } );
        // 列表
        mRecyclerView = ( SwipeRecyclerView ) rootView.findViewById( R.id.recycler_mail_list );
        mRecyclerView.setHasFixedSize( true );
        // 列表动画及布局管理器，即垂直线性容器
        RecyclerView.ItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator( defaultItemAnimator );
		mLayoutManager = new LinearLayoutManager( getActivity() );
		mRecyclerView.setLayoutManager( mLayoutManager );
        // 滚动到底部时加载更多
        mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
        {
            // Holds the dy of the latest scroll step, so load-more fires only when the list came
            // to rest after a downward or zero scroll, not when the user scrolled up while already
            // at the end.
            private int lastDirection;

            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState )
            {
                super.onScrollStateChanged( recyclerView, newState );
                // Load-more is considered only when no pull-to-refresh or earlier load is running,
                // the list has settled, and there is at least one item; the adapter's
                // isLoadingMore flag set by more() keeps a second request from starting while the
                // first is in flight.
                if( mSwipeLayout.isRefreshing() == false && newState == RecyclerView.SCROLL_STATE_IDLE && mData.size() > 0 && !mAdapter.isLoadingMore() )
                {
                    // The end is reached when the last visible row is the adapter's last row.
                    // Example: if the layout manager reports 21 rows, more() runs once the row at
                    // index 20 is visible and the last scroll was not upward.
                    if( lastDirection >= 0 && mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1 )
                    {
                        more();
                    }
                }
            }

            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy )
            {
                super.onScrolled( recyclerView, dx, dy );
                lastDirection = dy;
            }
        } );
        // mData starts as an empty list instead of null because the scroll listener,
        // switchContentOrHint and the adapter read its size without a null check.
        mData = mailsToListItems( EMPTY_MAIL_LIST );
        mAdapter = new MailListAdapter( getActivity(), mData, this, mRecyclerView );
        // mMode is a fragment field and survives view recreation, so a view rebuilt while in EDIT
        // or SEARCH mode gets the matching adapter layout at once.
        mAdapter.switchMode( mMode );
        mRecyclerView.setAdapter( mAdapter );
        // 邮箱列表刷新
        mSwipeLayout = ( SwipeLayout ) rootView.findViewById( R.id.swipe_mail_list );
        mSwipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // In search mode pull-to-refresh reruns the current search against the server
                // (third argument true) instead of reloading the folder.
                if( mMode == Mode.SEARCH )
                {
                    search( mSearchRange, mSearchKeyword, true );
                }
                else
                {
                    refresh();
                }
            }
        } );
        // Pull-to-refresh is disabled for search mode only when the view is built; setMode does
        // not change the enabled state of mSwipeLayout.
        if( mMode == Mode.SEARCH )
        {
            // 搜索模式下禁用下拉刷新
            mSwipeLayout.setEnabled( false );
        }
        // 邮件变化监听
        mMailListener = new MailListener();
        // 显示邮件操作对话框，如删除、标记等
        mDialogApi = DialogApi.getInstance( getActivity() );
        // 邮件管理类
        mMailManager = MailManager.getInstance( getActivity() );
        // 监听邮箱及邮件的变化，并更新列表
        mMailManager.addMailListener( mMailListener );
        // 获取邮件账号和邮箱文件夹
        mMailAccount = mMailManager.getCurrentAccount();
        // These two fields are the reference that the load and search callbacks compare their
        // captured account and folder against; MailListener.onSwitch and onResume work from them.
        mMailFolder = mMailManager.getCurrentFolder();

        // 邮箱编辑bar
        mEditBottomBar = ( LinearLayout ) rootView.findViewById( R.id.mail_list_edit_bottom_bar );
        // 设置已读
        mMarkReadTextView = ( TextView ) rootView.findViewById( R.id.mark_readed_tv );
        // The tag holds the action the button will perform next; updateEditBottomBar switches it
        // between MARK_READ and MARK_UNREAD from the current selection, and the click handler
        // reads it back and casts it.
        mMarkReadTextView.setTag( MarkReadAction.MARK_READ );
        mMarkReadTextView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                List<Mail> selectedMails = mAdapter.getSelectedMails();
                setMailUnreadFlag( selectedMails, ( MarkReadAction ) mMarkReadTextView.getTag() );
            }
        } );
        // 设置星标
        mMarkFlaggedTextView = ( TextView ) rootView.findViewById( R.id.fav_tv );
        // Same scheme as the read button: the tag is MARK_FLAGGED or MARK_UNFLAGGED as set by
        // updateEditBottomBar, and the click passes it to setMailFavFlag.
        mMarkFlaggedTextView.setTag( MarkFlaggedAction.MARK_FLAGGED );
        mMarkFlaggedTextView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                List<Mail> selectedMails = mAdapter.getSelectedMails();
                setMailFavFlag( selectedMails, ( MarkFlaggedAction ) mMarkFlaggedTextView.getTag() );
            }
        } );
        // 设置移动文件夹
        mMoveTextView = ( TextView ) rootView.findViewById( R.id.move_tv );
        mMoveTextView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Moving is split in two steps: this opens the folder picker through the host
                // activity, and the chosen folder comes back through handleSelectFolderResult,
                // which moves the mails selected at that time.
                moveSelectedMails();
            }
        } );
        // 删除
        mDeleteTextView = ( TextView ) rootView.findViewById( R.id.delete_tv );
        mDeleteTextView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_delete" );
                List<Mail> selectedMails = mAdapter.getSelectedMails();
                deleteMails( selectedMails );
            }
        } );
        // 发送失败提示，点击后切换到发件箱
        mSendMailErrorHint = ( RelativeLayout ) rootView.findViewById( R.id.send_mail_error_hint_rl );
        mSendMailErrorHint.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Hiding the banner and clearing the account flag together keep it hidden
                // afterwards, because the banner in updateSendMailErrorHint only becomes visible
                // while showSendMailErrorHint() is true.
                mSendMailErrorHint.setVisibility( View.GONE );
                mAccount.setShowSendMailErrorHint( false );
                // The outbox is looked up through FolderListFragment.sInstance and the switch is
                // requested from the mail manager; if that fragment or its outbox folder is
                // missing, the click only closes the banner.
                if( FolderListFragment.sInstance != null )
                {
                    final MailFolder mailFolder = FolderListFragment.sInstance.getFolderByType( MailFolder.Type.OUTBOX );
                    if( mailFolder != null )
                    {
                        mMailManager.onSwitch( mMailAccount, mailFolder );
                    }
                }
            }
        } );
        // 关闭发送失败提示
        mCancelSendErrorHint = ( ImageView ) rootView.findViewById( R.id.send_mail_error_cancel );
        mCancelSendErrorHint.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Dismisses the banner without switching folders; clearing the account flag keeps
                // later outbox checks from showing it again.
                mSendMailErrorHint.setVisibility( View.GONE );
                mAccount.setShowSendMailErrorHint( false );
            }
        } );
        return rootView;
    }

    /**
     * 刷新和列表搜索时切换内容的提示
     */
    public void switchContentOrHint()
    {
        if( getActivity() != null )
        {
            this.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // The first block picks which empty-state element is used: the text hint in
                    // search mode, the first image in normal and edit modes; the second image is
                    // hidden in both cases.
                    if( mMode == Mode.SEARCH )
                    {
                        mEmptyHintTextView.setVisibility( View.VISIBLE );
                        mEmptyHintImageView_1.setVisibility( View.GONE );
                        mEmptyHintImageView_2.setVisibility( View.GONE );
                    }
                    else
                    {
                        mEmptyHintTextView.setVisibility( View.GONE );
                        mEmptyHintImageView_1.setVisibility( View.VISIBLE );
                        mEmptyHintImageView_2.setVisibility( View.GONE );
                    }

                    // Search mode: a blank keyword hides both the list and the hint; a remote
                    // search with no rows in the adapter shows only the hint; a local search with
                    // no rows still shows the list, so adapter rows such as a remote-search hint
                    // stay reachable.
                    if( mMode == Mode.SEARCH )
                    {
                        mEmptyHintTextView.setVisibility( View.VISIBLE );
                        if( StringUtils.isBlank( mSearchKeyword ) )
                        { // 关键词为空不需要显示提示
                            mRecyclerView.setVisibility( View.GONE );
                            mNoDataHintRelativeLayout.setVisibility( View.GONE );
                        }
                        else if( mAdapter.mMailInfos.size() == 0 && mSearchIsRemote == true )
                        { // 搜索云端没有results，要显示提示
                            mRecyclerView.setVisibility( View.GONE );
                            mNoDataHintRelativeLayout.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            mRecyclerView.setVisibility( View.VISIBLE );
                            mNoDataHintRelativeLayout.setVisibility( View.GONE );
                        }
                    }
                    else
                    { // 非搜索模式：没有数据时显示提示，有可显示的邮件时只显示列表
                        // Outside search mode, an empty mData shows only the hint. When mData has
                        // items but the adapter's mMailInfos is empty, the list and the hint are
                        // shown together; otherwise only the list is visible.
                        if( mData.size() == 0 )
                        {
                            mRecyclerView.setVisibility( View.GONE );
                            mNoDataHintRelativeLayout.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            if( mAdapter.mMailInfos.size() == 0 )
                            { // 有数据，但适配器中没有可显示的邮件
                                mRecyclerView.setVisibility( View.VISIBLE );
                                mNoDataHintRelativeLayout.setVisibility( View.VISIBLE );
                            }
                            else
                            { // 有数据可显示
                                mNoDataHintRelativeLayout.setVisibility( View.GONE );

                                mRecyclerView.setVisibility( View.VISIBLE );
                            }
                        }
                    }
                }
            } );
        }
    }

    /**
     * 显示加载的视图
     */
    private void showLoadingView()
    {
        if( getActivity() != null )
        {
            this.getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d( "xxx", "showLoadingView" );
                    // The list is hidden only while the adapter has no rows, so a refresh over an
                    // existing list keeps the old mails on screen until new ones arrive; this
                    // method never touches the no-data hint layout.
                    if( mAdapter.mMailInfos.size() == 0 )
                    {
                        mRecyclerView.setVisibility( View.GONE );
                    }
                    else
                    { // 有数据时直接显示列表
                        mRecyclerView.setVisibility( View.VISIBLE );
                    }
                }
            } );
        }
    }

    /**
     * 删除邮件
     *
     * @param mails 邮件编辑模式下选中的邮件列表
     */
    public void deleteMails( final List<Mail> mails )
    {
        // 弹出删除进度对话框
        final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_deleting );
        // The fourth argument asks the manager for a permanent delete; it is true when the current
        // folder is the trash, outbox or drafts folder or has the path "Notice", and false
        // elsewhere. These are the same folders for which setEditButtonsEnable labels the button
        // as permanent delete.
        progressDialog.show();
        // 在废件箱、发件箱、草稿箱和Notice文件夹中彻底删除
        mMailManager.deleteMails( mMailAccount, mMailFolder, mails, mMailFolder.getType() == MailFolder.Type.TRASH || mMailFolder.getType() == MailFolder.Type.OUTBOX || mMailFolder.getType() == MailFolder.Type.DRAFT || "Notice".equals( mMailFolder.getPath() ),
                new MailActionCallback<Void>()
                {
                    @Override
                    public void onSuccess( Void noThing )
                    {
                        if( getActivity() != null )
                        {
                            getActivity().runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // 从列表中移除已删除的邮件
                                    for( Mail mail : mails )
                                    {
                                        // Every item whose mail id matches is removed; stepping i
                                        // back by one re-examines the slot the next item shifted
                                        // into. Example: ids [5, 5, 7] and a deleted id 5: i=0
                                        // removes, i returns to 0, the second 5 is removed, and 7
                                        // remains.
                                        for( int i = 0; i < mData.size(); i++ )
                                        {
                                            if( mData.get( i ).mMail.getId() == mail.getId() )
                                            {
                                                mData.remove( i );
                                                i = i - 1;
                                            }
                                        }
                                        // 关闭删除对话框，恢复普通模式，刷新文件夹未读数
                                        progressDialog.dismiss();
                                        setMode( Mode.NORMAL );
                                        refreshFolderUnreadCount();
                                    }
                                }
                            } );
                        }
                    }

                    // On failure the selection and EDIT mode are left unchanged, so the same mails
                    // are still selected for another attempt.
                    @Override
                    public void onFailure( String message, String log )
                    {
                        // 邮件删除失败
                        progressDialog.dismiss();
                        ToastUtil.toast( R.string.mc_error_delete_mail_failed );
                    }
                } );
    }

    /**
     * 移动选中的邮件，先选择目标文件夹
     */
    public void moveSelectedMails()
    {
        // The skip flag makes the next onResume, for example the one after the picker closes,
        // redraw the list instead of reloading it, so the selection is still there when
        // handleSelectFolderResult runs. The cast requires the host activity to implement
        // MainActivityAbilityForMail.
        setSkipAutoRefresh( true );
        MainActivityAbilityForMail activity = ( MainActivityAbilityForMail ) this.getActivity();
        activity.selectFolder();
    }

    /**
     * 是否星标
     *
     * @param selectedMails
     * @param action
     */
    public void setMailFavFlag( final List<Mail> selectedMails, final MarkFlaggedAction action )
    {
        // MARK_FLAGGED sets the FLAGGED flag to true and MARK_UNFLAGGED sets it to false. Unlike
        // the read actions, neither branch refreshes the folder unread count, since only the
        // flagged state changes.
        if( action == MarkFlaggedAction.MARK_FLAGGED )
        {
            MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_fav" );
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_marking_flag );
            progressDialog.show();
            mMailManager.setMailsFlag( mMailAccount, mMailFolder, selectedMails, Mail.Flag.FLAGGED, true, new MailActionCallback<Void>()
            {
                @Override
                public void onSuccess( Void noThing )
                {
                    if( getActivity() != null )
                    {
                        getActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 关闭星标对话框
                                progressDialog.dismiss();
                                setMode( Mode.NORMAL );
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String message, String log )
                {
                    progressDialog.dismiss();
                    ToastUtil.toast( R.string.mc_error_flag_mail_failed );
                }
            } );
        }
        else if( action == MarkFlaggedAction.MARK_UNFLAGGED )
        {
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_marking_unflag );
            progressDialog.show();
            mMailManager.setMailsFlag( mMailAccount, mMailFolder, selectedMails, Mail.Flag.FLAGGED, false, new MailActionCallback<Void>()
            {
                @Override
                public void onSuccess( Void noThing )
                {
                    if( getActivity() != null )
                    {
                        getActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 关闭星标对话框
                                progressDialog.dismiss();
                                setMode( Mode.NORMAL );
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String message, String log )
                {
                    progressDialog.dismiss();
                    ToastUtil.toast( R.string.mc_error_flag_mail_failed );
                }
            } );
        }
    }

    /**
     * 撤回邮件
     *
     * @param selectedMails
     */
    public void Withdrawmail( final List<Mail> selectedMails )
    {
        // The loop leaves the uid, To list and Cc list of the last selected mail, so with several
        // mails selected only that one is recalled. The uid is turned into a string so that it can
        // be compared with "-1" and put into the bundle.
        MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_recall" );
        String uid = "";
        List<MailAddress> recipientMails = new ArrayList<MailAddress>();
        List<MailAddress> recipientMailscc = new ArrayList<MailAddress>();
        for( Mail mail : selectedMails )
        {
            uid = "" + mail.getUid();
            recipientMails = mail.getTo();
            recipientMailscc = mail.getCc();
        }
        //uid为-1 表示无法撤回这封邮件
        if ( !uid.equals("-1")) {
            // MailRecallActivity receives a nested bundle under the "Message" extra holding "uid",
            // "list" (To) and "listcc" (Cc). The casts require the lists returned by getTo and
            // getCc to be Serializable, otherwise they throw ClassCastException.
            Bundle uidandlist = new Bundle();
            Intent Withdrawmailintent = new Intent(getActivity(), MailRecallActivity.class);
            uidandlist.putString("uid", uid);
            uidandlist.putSerializable("list", (Serializable) recipientMails);
            uidandlist.putSerializable("listcc", (Serializable) recipientMailscc);
            Withdrawmailintent.putExtra("Message", uidandlist);
            startActivity(Withdrawmailintent);
        }else
        {
            ToastUtil.showToast(getActivity(),"不可撤回此邮件");
            setMode(Mode.NORMAL);
            refreshFolderUnreadCount();
        }
    }

    /**
     * 设置邮件未读标志
     *
     * @param selectedMails
     * @param action
     */
    public void setMailUnreadFlag( final List<Mail> selectedMails, final MarkReadAction action )
    {
        // MARK_READ clears the UNREAD flag (false) and MARK_UNREAD sets it (true). Both branches
        // refresh the folder unread count on success and on failure, so the count shown elsewhere
        // is recomputed from the adapter either way.
        if( action == MarkReadAction.MARK_READ )
        {
            MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_read" );
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_marking_read );
            progressDialog.show();
            // Marking read means turning UNREAD off, hence false here and true in the MARK_UNREAD
            // branch below.
            mMailManager.setMailsFlag( mMailAccount, mMailFolder, selectedMails, Mail.Flag.UNREAD, false, new MailActionCallback<Void>()
            {
                @Override
                public void onSuccess( Void noThing )
                {
                    if( getActivity() != null )
                    {
                        getActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 关闭标记已读对话框
                                progressDialog.dismiss();
                                setMode( Mode.NORMAL );
                                refreshFolderUnreadCount();
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String message, String log )
                {
                    progressDialog.dismiss();
                    refreshFolderUnreadCount();
                    ToastUtil.toast( R.string.mc_error_flag_mail_failed );
                }
            } );
        }
        else if( action == MarkReadAction.MARK_UNREAD )
        {
            MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_unread" );
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_marking_unread );
            progressDialog.show();
            mMailManager.setMailsFlag( mMailAccount, mMailFolder, selectedMails, Mail.Flag.UNREAD, true, new MailActionCallback<Void>()
            {
                @Override
                public void onSuccess( Void noThing )
                {
                    if( getActivity() != null )
                    {
                        getActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // 关闭标记未读对话框
                                progressDialog.dismiss();
                                setMode( Mode.NORMAL );
                                refreshFolderUnreadCount();
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String message, String log )
                {
                    progressDialog.dismiss();
                    refreshFolderUnreadCount();
                    ToastUtil.toast( R.string.mc_error_flag_mail_failed );
                }
            } );
        }
    }

    /**
     * 处理选择文件夹结果
     *
     * @param resultCode
     * @param newFolder
     */
    public void handleSelectFolderResult( int resultCode, MailFolder newFolder )
    {
        // A result other than RESULT_OK cancels the move and leaves edit mode; RESULT_OK with a
        // null folder does nothing, so the list stays in EDIT mode with its selection.
        if( resultCode == Activity.RESULT_OK )
        {
            if( newFolder != null )
            {
                MobclickAgent.onEvent( getActivity(), "mail_list_edit_mark_move" );
                // 将选中的邮件移动到新的文件夹
                final List<Mail> selectedMails = mAdapter.getSelectedMails();
                final MaterialDialog progressDialog = mDialogApi.getProgressDialog( R.string.mc_mail_moving );
                progressDialog.show();
                // The mails moved are the adapter's selection at the moment the picker returns,
                // not at the moment the move button was pressed.
                mMailManager.moveMails( mMailAccount, mMailFolder, selectedMails, newFolder, new MailActionCallback<Void>()
                {
                    @Override
                    public void onSuccess( Void noThing )
                    {
                        if( getActivity() != null )
                        {
                            getActivity().runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // 从列表中移除已移动的邮件
                                    for( Mail mail : selectedMails )
                                    {
                                        // Same removal scheme as in deleteMails: every item with a
                                        // matching id is dropped, and stepping i back re-examines
                                        // the slot that shifted down.
                                        for( int i = 0; i < mData.size(); i++ )
                                        {
                                            if( mData.get( i ).mMail.getId() == mail.getId() )
                                            {
                                                mData.remove( i );
                                                i = i - 1;
                                            }
                                        }
                                    }
                                    // 关闭移动对话框
                                    progressDialog.dismiss();
                                    setMode( Mode.NORMAL );
                                }
                            } );
                        }
                    }

                    @Override
                    public void onFailure( String message, String log )
                    {
                        progressDialog.dismiss();
                        ToastUtil.toast( R.string.mc_error_move_mail_failed );
                    }
                } );
            }
        }
        else
        {
            // 没有选择文件夹，恢复到普通视图
            setMode( Mode.NORMAL );
        }
    }

    /**
     * 将所有未读邮件标记为已读
     */
    public void setAllMailRead()
    {
        // 从适配器中取出所有未读邮件，并标记为已读
        List<Mail> selectedMailsList = mAdapter.getUnreadMails();
        // Nothing happens when the adapter reports no unread mails or returns null, so no progress
        // dialog is shown for an empty request.
        if( selectedMailsList != null && selectedMailsList.size() > 0 )
        {
            setMailUnreadFlag( selectedMailsList, MarkReadAction.MARK_READ );
        }
    }

    /**
     * 创建Activity视图
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The send-failure banner is rechecked on every resume, whatever the mode.
        updateSendMailErrorHint();
        // 超过自动刷新间隔时重新加载邮件
        if( mMailAccount != null && mMailFolder != null && mMode != Mode.SEARCH )
        {
            // Auto refresh is skipped when the skip flag is set or the folder was refreshed within
            // the account's interval. Both sides are milliseconds since currentTimeMillis is used.
            // Example: interval 300000 and last refresh 120000 ms ago gives 120000 <= 300000, so
            // the list is only redrawn and the flag is cleared.
            if( mIsSkipAutoRefresh == true || System.currentTimeMillis() - mMailFolder.getLastRrefreshTime() <= mMailAccount.getAutoRefreshInterval() )
            {
                // 本次跳过自动刷新，只刷新界面
                setSkipAutoRefresh( false );
                mAdapter.notifyDataSetChanged();
                refreshFolderUnreadCount();
            }
            else
            {
                // Reloading goes through onSwitch with the same account and folder, so the current
                // list is kept and updated in place, but the filter is reset to ALL before
                // refresh() runs.
                mMailListener.onSwitch( mMailAccount, mMailFolder );
            }
        }
    }

    /**
     * 更新发送邮件失败提示
     */
    public void updateSendMailErrorHint()
    {
        // In the outbox, or with no current folder, the banner is hidden and the account flag
        // cleared, because failed mails are then listed directly.
        if( mMailManager.getCurrentFolder() == null || mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX )
        {
            mAccount.setShowSendMailErrorHint( false );
            mSendMailErrorHint.setVisibility( View.GONE );
        }
        else if( FolderListFragment.sInstance == null || mSendMailErrorHint == null )
        {
            mSendMailErrorHint.setVisibility( View.GONE );
        }
        else
        {
            final MailFolder mailFolder = FolderListFragment.sInstance.getFolderByType( MailFolder.Type.OUTBOX );
            if( mailFolder != null )
            {
                // The outbox is loaded with a window of 1, and only onSuccess acts on the result;
                // onRefresh, onUpdate and onFailure leave the banner as it is.
                mMailManager.loadMails( mMailAccount, mailFolder, 1, new MailUpdateCallback<List<Mail>>()
                {
                    @Override
                    public void onUpdate( final int position )
                    {
                    }

                    @Override
                    public void onSuccess( final List<Mail> data )
                    {
                        if( getActivity() != null )
                        {
                            getActivity().runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // 有失败的任务
                                    if( data != null && data.size() >= 1 && mAccount.showSendMailErrorHint() )
                                    {
                                        int count = 0;
                                        for( Mail mail : data )
                                        {
                                            // A send progress of -1 is what this code counts as a
                                            // failed send; one such mail in the returned list is
                                            // enough to show the banner, provided the account flag
                                            // still allows it.
                                            if( mMailManager.getSendMailProgress( mail.getId() ) == -1 )
                                            {
                                                count++;
                                            }
                                        }
                                        if( count > 0 )
                                        {
                                            mSendMailErrorHint.setVisibility( View.VISIBLE );
                                        }
                                        else
                                        {
                                            mSendMailErrorHint.setVisibility( View.GONE );
                                        }
                                    }
                                    else
                                    {
                                        mSendMailErrorHint.setVisibility( View.GONE );
                                    }
                                }
                            } );

                        }
                    }

                    @Override
                    public void onFailure( String message, String log )
                    {
                    }

                    @Override
                    public void onRefresh( final List<Mail> data )
                    {
                    }
                } );
            }
            else
            {
                mSendMailErrorHint.setVisibility( View.GONE );
            }
        }
    }

    /**
     * 获取当前模式：普通、编辑或搜索
     *
     * @return
     */
    public Mode getMode()
    {
        return mMode;
    }

    /**
     * 设置邮件列表视图的mode：普通、编辑或搜索
     *
     * @param newMode
     */
    public void setMode( Mode newMode )
    {
        // The mode is stored even before the view exists, so onCreateView can hand it to the
        // adapter later; after that every mode change also clears the selection.
        mMode = newMode;
        if( mAdapter == null )
        {
            return;
        }
        unSelectAll();
        mAdapter.switchMode( mMode );
        FragmentActivity activity = getActivity();
        // The edit bar and the host activity's top bar are updated only when the host implements
        // MainActivityAbilityForMail, and only for NORMAL and EDIT; switching to SEARCH leaves
        // both as they were.
        if( activity != null && activity instanceof MainActivityAbilityForMail )
        {
            if( mMode == Mode.NORMAL )
            {
                // 隐藏编辑条，恢复初始化视图
                mEditBottomBar.setVisibility( View.GONE );
                ( ( MainActivityAbilityForMail ) activity ).updateViewForCancelMailListEdit();
            }
            else if( mMode == Mode.EDIT )
            {
                // 显示编辑条
                mEditBottomBar.setVisibility( View.VISIBLE );
                ( ( MainActivityAbilityForMail ) activity ).updateViewForMailListEdit( MainActivityAbilityForMail.SelectAction.Select_All );
            }
        }
    }

    /**
     * 保存邮件列表的mode属性值
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Mode is an enum and so Serializable; it is stored under SaveInstanceStateKeyMode.
        outState.putSerializable( SaveInstanceStateKeyMode, mMode );
    }

    /**
     * 获取当前的筛选条件：所有、未读、星标
     *
     * @return
     */
    public Filter getFilter()
    {
        return mFilter;
    }

    /**
     * 设置筛选条件
     *
     * @param newFilter
     */
    public void setFilter( Filter newFilter )
    {
        // The unchanged mData is handed to the adapter again and redrawn, then the unread count is
        // republished because it is taken from the adapter's current state.
        mFilter = newFilter;
        mAdapter.setData( mData );
        mAdapter.notifyDataSetChanged();
        refreshFolderUnreadCount();
    }

    /**
     * 设置是否跳过刷新功能
     *
     * @param flag
     */
    public void setSkipAutoRefresh( boolean flag )
    {
        mIsSkipAutoRefresh = flag;
    }

    private void refreshFolderUnreadCount()
    {
        // Publishes the adapter's current unread count for the current folder id. It requires
        // mMailFolder and mAdapter to be set, so it is used only after the view exists and a
        // folder is current.
        MailUnreadCountNotifier.notifyFolderUnreadCount( mMailFolder.getId(), mAdapter.getCurrentUnreadMailCount() );
    }

    public int getCurFolderUnreadCount()
    {
        // Returns 0 before onCreateView has created the adapter.
        if( mAdapter != null )
        {
            return mAdapter.getCurrentUnreadMailCount();
        }
        return 0;
    }

    /**
     * 同步获取更多搜索结果
     *
     * @return 更多邮件搜索结果
     * @throws MailChatException 获取邮件失败
     */
    private List<Mail> getMoreSearchResults() throws MailChatException
    {
        // The remote-search hint is cleared first and set again only when a local search has run
        // out of results.
        mAdapter.setShowSearchRemoteHint( false );
        // The window grows the shown list by one page and is capped at the result count. Example:
        // 20 shown, page size 20, 35 results gives 40, capped to 35, and a local search then turns
        // on the remote-search hint.
        int toIndex = mData.size() + mMailAccount.getMoreWindowSize();
        if( toIndex > mSearchResults.size() )
        {
            toIndex = mSearchResults.size();
            if( mSearchIsRemote == false )
            {
                mAdapter.setShowSearchRemoteHint( true );
            }
        }
        // subList returns the whole prefix up to toIndex, not just the new page, so callers
        // replace mData with it; getMails then loads those mails synchronously and throws
        // MailChatException on failure.
        List<Mail> results = mSearchResults.subList( 0, toIndex );
        mMailManager.getMails( mMailAccount, mMailFolder, results );
        return results;
    }

    /**
     * 在子线程中加载更多搜索结果
     */
    private void loadMoreSearchResults( final MailActionCallback<List<Mail>> callback )
    {
        // Same window arithmetic as getMoreSearchResults, computed on the calling thread before
        // the work is handed off.
        mAdapter.setShowSearchRemoteHint( false );
        int toIndex = mData.size() + mMailAccount.getMoreWindowSize();
        if( toIndex > mSearchResults.size() )
        {
            toIndex = mSearchResults.size();
            if( mSearchIsRemote == false )
            {
                mAdapter.setShowSearchRemoteHint( true );
            }
        }
        final List<Mail> results = mSearchResults.subList( 0, toIndex );
        // getMails runs on a new thread, and the callback is invoked on that thread with the full
        // prefix or with code "500" on failure, so callers must post any UI work themselves, as
        // more() does.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    mMailManager.getMails( mMailAccount, mMailFolder, results );
                    if( callback != null )
                    {
                        callback.onSuccess( results );
                    }
                }
                catch( MailChatException e )
                {
                    if( callback != null )
                    {
                        callback.onFailure( "500", "invoke failed" );
                    }
                }
            }
        }.start();
    }

    /**
     * 通过云端查找邮件
     */
    public void searchRemote()
    {
        // Reruns the stored range and keyword against the server, for example after a local search
        // found too little.
        search( mSearchRange, mSearchKeyword, true );
    }

    /**
     * 邮件的关键词搜索
     *
     * @param searchRange      邮件搜索范围
     * @param searchKeyword    关键词
     * @param searchRemoteTrue 是否云邮件搜索
     */
    public void search( final Mail.SearchRange searchRange, String searchKeyword, final boolean searchRemoteTrue )
    {
        // The stored keyword is trimmed and null becomes empty; the blank check below tests the
        // argument as passed, so null, empty and whitespace-only keywords all take the early
        // return.
        if( searchKeyword == null )
        {
            mSearchKeyword = "";
        }
        else
        {
            mSearchKeyword = searchKeyword.trim();
        }
        if( StringUtils.isBlank( searchKeyword ) )
        {
            mSearchIsRemote = false;
            // A blank keyword empties the adapter and resets the remote flag without querying;
            // mData itself is left as it was, and mSearchRange keeps its previous value.
            mAdapter.setData( mailsToListItems( EMPTY_MAIL_LIST ) );
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Without the view, the keyword is stored but no search is started.
        if( mSwipeLayout == null )
        {
            return;
        }
        mSwipeLayout.setRefreshing( true );
        mSearchRange = searchRange;
        mSearchIsRemote = searchRemoteTrue;
        final MailAccount mailAccount = mMailAccount;
        final MailFolder mailFolder = mMailFolder;
        // searchKeyword2 snapshots the trimmed keyword for the callbacks. Example: the user
        // searches "ab" and then "abc"; the reply for "ab" sees mSearchKeyword "abc" and is
        // dropped.
        final String searchKeyword2 = searchKeyword = mSearchKeyword;
        mMailManager.searchMails( mailAccount, mailFolder, mSearchRange, searchKeyword, mSearchIsRemote, new MailActionCallback<List<Mail>>()
        {
            @Override
            public void onSuccess( final List<Mail> results )
            {
                // Results are discarded when the account email, the folder path or the keyword
                // changed after the request; a fragment no longer attached also drops them.
                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false || searchKeyword2.equals( mSearchKeyword ) == false )
                {
                    return;
                }
                // 如果MailListFragment没有依附到宿主FragmentActivity则直接返回
                if( !isAdded() )
                {
                    return;
                }
                if( mSearchIsRemote == true )
                {
                    // The result count is shown only for server searches, formatted into the
                    // mc_mail_search_result string.
                    ToastUtil.toast( fgetString( R.string.mc_mail_search_result, results.size() ) );
                }
                mSearchResults = results;
                // mData is emptied first so that getMoreSearchResults computes the first window
                // from 0, giving one page, and so that a failure below leaves an empty list
                // instead of the previous results.
                mData = mailsToListItems( EMPTY_MAIL_LIST );
                try
                {
                    mData = mailsToListItems( getMoreSearchResults() );
                }
                catch( MailChatException e )
                {
                    ToastUtil.toast( R.string.mc_error_search_mails_failed );
                }
                if( getActivity() != null )
                {
                    getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAdapter.setData( mData );
                            mAdapter.notifyDataSetChanged();
                            // New results are scrolled to the top, since the list is replaced
                            // wholesale.
                            mRecyclerView.smoothScrollToPosition( 0 );
                            mSwipeLayout.setRefreshing( false );
                        }
                    } );
                }
            }

            @Override
            public void onFailure( String errorCode, String errorMessage )
            {
                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false || searchKeyword2.equals( mSearchKeyword ) == false )
                {
                    return;
                }
                if( getActivity() != null )
                {
                    getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToastUtil.toast( R.string.mc_error_search_mails_failed );
                            mSwipeLayout.setRefreshing( false );
                            // Only a failed server search while the adapter shows the
                            // remote-search hint resets that hint state; a failed local search
                            // leaves it as is.
                            if( searchRemoteTrue && mAdapter.getShowSearchRemoteHint() )
                            {
                                mAdapter.initShowSearchRemoteHint();
                            }
                        }
                    } );
                }
            }
        } );
    }

    /**
     * 刷新邮件,根据当前邮件账号和邮件文件夹从服务器拉取最新的数据
     */
    public void refresh()
    {
        final MailAccount mailAccount = mMailAccount;
        final MailFolder mailFolder = mMailFolder;
        // mMailAccount mMailFolder为最新的账号和文件夹
        showLoadingView();
        mSwipeLayout.post( new Runnable()
        {
            @Override
            public void run()
            {
                mSwipeLayout.setRefreshing( true );
            }
        } );
        // The requested count is the account's refresh window size. onRefresh and onSuccess both
        // replace the whole list, but only onSuccess and onFailure stop the spinner, and onUpdate
        // redraws single changes while it stays visible.
        mMailManager.loadMails( mailAccount, mailFolder, mailAccount.getRefreshWindowSize(), new MailUpdateCallback<List<Mail>>()
        {
            @Override
            public void onRefresh( List<Mail> mails )
            {
                final Activity activity = getActivity();
                if( activity != null )
                {
                    // The list items, with their contact lookups, are built before posting, on the
                    // thread that delivered the callback, and the result is dropped afterwards if
                    // the account or folder changed.
                    final List<MailListAdapter.MailListItem> listItems = mailsToListItems( mails );
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Staleness is judged by account email and folder path. Example: the
                            // user switches from the inbox to the sent folder while the inbox
                            // loads; the inbox result reaches here, the paths differ, and the sent
                            // list is left alone.
                            if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                            {
                                // 邮件账号或邮件文件夹改变了
                                return;
                            }
                            mData = listItems;
                            mAdapter.setData( mData );
                            mAdapter.notifyDataSetChanged();
                            // showLoadingView runs again so the list becomes visible once these
                            // items are in the adapter; the spinner keeps running until onSuccess
                            // or onFailure.
                            showLoadingView();
                            refreshFolderUnreadCount();
                        }
                    } );
                }
            }

            @Override
            public void onSuccess( List<Mail> remoteMails )
            {
                final Activity activity = getActivity();
                if( activity != null )
                {
                    final List<MailListAdapter.MailListItem> listItems = mailsToListItems( remoteMails );
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                            {
                                // 邮件账号或邮件文件夹改变了
                                return;
                            }
                            mData = listItems;
                            mAdapter.setData( mData );
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                            mSwipeLayout.setRefreshing( false );
                        }
                    } );
                }
            }

            @Override
            public void onFailure( final String ErrorCode, final String message )
            {
                final Activity activity = getActivity();
                if( activity != null )
                {
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                            {
                                // 邮件账号或邮件文件夹改变了
                                return;
                            }
                            // An error code of "401" opens the authentication-failed dialog for
                            // the captured account; any other failure shows the network-error
                            // toast.
                            if( "401".equals( ErrorCode ) )
                            { // 用户名密码错误，进行提示。
                                authFailed( mailAccount, activity, message );
                            }
                            else
                            {
                                ToastUtil.toast( R.string.loading_view_network_error_click_to_refresh );
                            }
                            mSwipeLayout.setRefreshing( false );
                        }
                    } );
                }
            }

            @Override
            public void onUpdate( final int position )
            {
                final Activity activity = getActivity();
                if( activity != null )
                {
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Updates outside the visible rows are ignored. Example: with rows 3
                            // to 10 on screen, an update at position 12 causes no redraw and no
                            // unread-count refresh.
                            if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false || position < mLayoutManager.findFirstVisibleItemPosition() || position > mLayoutManager.findLastVisibleItemPosition() )
                            {
                                // 邮件账号或邮件文件夹改变了，或更新的邮件不在可见范围内
                                return;
                            }

                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    } );
                }
            }
        } );
    }

    /**
     * 加载更多邮件功能，主要由上滑触发
     */
    private void more()
    {
        final MailAccount mailAccount = mMailAccount;
        final MailFolder mailFolder = mMailFolder;
        // The spinner and the adapter's loading flag are both set before the request; the scroll
        // listener checks both, so no second load-more starts until one of them is cleared.
        mSwipeLayout.setRefreshing( true );
        mAdapter.setIsLoadingMore( true );
        // Search mode pages through the stored search results; otherwise the folder is reloaded
        // with a count of the current size plus one page. Example: 40 shown and a page size of 20
        // asks the manager for 60 mails, which replace the list.
        if( mMode == Mode.SEARCH )
        {
            // 加载更多搜索结果
            loadMoreSearchResults( new MailActionCallback<List<Mail>>()
            {
                @Override
                public void onSuccess( final List<Mail> results )
                {
                    // 获取成功后判断文件夹和账号信息，进行相应调整
                    final Activity activity = getActivity();
                    if( activity != null )
                    { // 本页面仍挂在activity中
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A stale result returns without clearing the loading flag or the
                                // spinner; MailListener.onSwitch clears the adapter's loading flag
                                // when the folder or account changes.
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                                { // 邮件账号或邮件文件夹改变了
                                    return;
                                }
                                // results is the full prefix of the search results, so it replaces
                                // mData instead of being appended.
                                mData = mailsToListItems( results );
                                mAdapter.setData( mData );
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setIsLoadingMore( false );
                                mSwipeLayout.setRefreshing( false );
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String errorCode, String errorMessage )
                {
                    final Activity activity = getActivity();
                    if( activity != null )
                    {
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                                { // 邮件账号或邮件文件夹改变了
                                    return;
                                }
                                ToastUtil.toast( R.string.mc_error_load_mails_failed );
                                mAdapter.setIsLoadingMore( false );
                                // A failed page also clears the remote-search hint that
                                // loadMoreSearchResults may have turned on before starting the
                                // thread.
                                mAdapter.setShowSearchRemoteHint( false );
                                mSwipeLayout.setRefreshing( false );
                            }
                        } );
                    }
                }
            } );
        } else
        {
            // 加载更多文件夹中的邮件
            mMailManager.loadMails( mailAccount, mailFolder, mData.size() + mailAccount.getMoreWindowSize(), new MailUpdateCallback<List<Mail>>()
            {
                @Override
                public void onRefresh( List<Mail> mails )
                {
                    final Activity activity = getActivity();
                    if( activity != null )
                    {
                        final List<MailListAdapter.MailListItem> listItems = mailsToListItems( mails );
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                                { // 邮件账号或邮件文件夹改变了
                                    return;
                                }
                                // onRefresh replaces the list but leaves the loading flag and the
                                // spinner set; they are cleared only in onSuccess and onFailure.
                                mData = listItems;
                                mAdapter.setData( mData );
                                mAdapter.notifyDataSetChanged();
                                refreshFolderUnreadCount();
                            }
                        } );
                    }
                }

                @Override
                public void onSuccess( List<Mail> remoteMails )
                {
                    final Activity activity = getActivity();
                    if( activity != null )
                    {
                        final List<MailListAdapter.MailListItem> listItems = mailsToListItems( remoteMails );
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                                { // 邮件账号或邮件文件夹改变了
                                    return;
                                }
                                mData = listItems;
                                mAdapter.setData( mData );
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setIsLoadingMore( false );
                                refreshFolderUnreadCount();
                                mSwipeLayout.setRefreshing( false );
                            }
                        } );
                    }
                }

                @Override
                public void onFailure( String errorCode, String errorMessage )
                {
                    final Activity activity = getActivity();
                    if( activity != null )
                    {
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false )
                                { // 邮件账号或邮件文件夹改变了
                                    return;
                                }
                                ToastUtil.toast( R.string.mc_error_load_mails_failed );
                                mAdapter.setIsLoadingMore( false );
                                mSwipeLayout.setRefreshing( false );
                            }
                        } );
                    }
                }

                @Override
                public void onUpdate( final int position )
                {
                    final Activity activity = getActivity();
                    if( activity != null )
                    {
                        activity.runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( mailAccount.getEmail().equals( mMailAccount.getEmail() ) == false || mailFolder.getPath().equals( mMailFolder.getPath() ) == false || position < mLayoutManager.findFirstVisibleItemPosition() || position > mLayoutManager.findLastVisibleItemPosition() )
                                { // 邮件账号或邮件文件夹改变了，或更新的邮件不在可见范围内
                                    return;
                                }
                                mAdapter.notifyDataSetChanged();
                                refreshFolderUnreadCount();
                            }
                        } );
                    }
                }
            } );
        }
    }

    /**
     * 切换全选或取消全选的topbar
     *
     * @param isAllMailSelected
     */
    public void updateEditTopBar( boolean isAllMailSelected )
    {
        // The top bar changes only in EDIT mode and only when the host implements
        // MainActivityAbilityForMail: a full selection offers unselect-all, anything less offers
        // select-all.
        if( getActivity() instanceof MainActivityAbilityForMail )
        {
            MainActivityAbilityForMail activity = ( MainActivityAbilityForMail ) getActivity();
            if( mMode == Mode.EDIT )
            {
                if( isAllMailSelected )
                {
                    // 已全选，显示取消全选
                    activity.updateViewForMailListEdit( MainActivityAbilityForMail.SelectAction.UnSelect_All );
                }
                else
                {
                    // 未全选，显示全选
                    activity.updateViewForMailListEdit( MainActivityAbilityForMail.SelectAction.Select_All );
                }
            }
        }
    }

    /**
     * 更新编辑过程中Bottombar的各种按钮状态和文案
     */
    public void updateEditBottomBar()
    {
        // With a selection, each button offers the action that changes it: all read gives "mark
        // unread", any unread mail gives "mark read", all flagged gives "unflag". Example: three
        // selected mails of which one is unread keep MARK_READ. With no selection only the labels
        // are reset; the tags keep their last action, and the buttons are disabled.
        if( mAdapter.getSelectedMails().size() > 0 )
        {
            final List<Mail> selectedMails = mAdapter.getSelectedMails();
            // 更新按钮状态
            if( isAllRead( selectedMails ) )
            {
                mMarkReadTextView.setText( R.string.mc_mail_set_unread );
                mMarkReadTextView.setTag( MarkReadAction.MARK_UNREAD );
            }
            else
            {
                mMarkReadTextView.setText( R.string.mc_mail_set_readed );
                mMarkReadTextView.setTag( MarkReadAction.MARK_READ );
            }

            if( isAllFlagged( selectedMails ) )
            {
                mMarkFlaggedTextView.setText( R.string.mc_mail_cancel_flaged );
                mMarkFlaggedTextView.setTag( MarkFlaggedAction.MARK_UNFLAGGED );
            }
            else
            {
                mMarkFlaggedTextView.setText( R.string.mc_mail_set_flaged );
                mMarkFlaggedTextView.setTag( MarkFlaggedAction.MARK_FLAGGED );
            }
            setEditButtonsEnable();
        }
        else
        {
            mMarkReadTextView.setText( R.string.mc_mail_set_readed );
            mMarkFlaggedTextView.setText( R.string.mc_mail_set_flaged );
            setEditButtonsDisable();
        }
    }

    /**
     * 邮件是否全部已读
     *
     * @param selectedMails 邮件列表
     * @return 全部已读时返回true
     */
    private boolean isAllRead( List<Mail> selectedMails )
    {
        // Returns true for an empty list; updateEditBottomBar calls it only when the selection is
        // not empty.
        for( Mail mail : selectedMails )
        {
            if( mail.isUnread() == true )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 邮件是否全部已加星标
     *
     * @param selectedMails 邮件列表
     * @return 全部已加星标时返回true
     */
    private boolean isAllFlagged( List<Mail> selectedMails )
    {
        // Like isAllRead, true for an empty list, and reached only with a non-empty selection.
        for( Mail mail : selectedMails )
        {
            if( mail.isFlagged() == false )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据当前文件夹启用编辑按钮
     */
    private void setEditButtonsEnable()
    {
        // 草稿箱和发件箱中只允许彻底删除
        if( mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT || mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX )
        {
            // Drafts and outbox allow only delete, labelled as permanent; trash also allows move;
            // the "Notice" folder disallows move; other folders allow everything with the plain
            // delete label. The permanent label follows the same folders for which deleteMails
            // requests a permanent delete.
            mMarkReadTextView.setEnabled( false );
            mMarkFlaggedTextView.setEnabled( false );
            mMoveTextView.setEnabled( false );
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_absolute_delete );
            mDeleteTextView.setEnabled( true );
            // 在废件箱中，“已读”和“星标”按钮不可用
        }
        else if( mMailManager.getCurrentFolder().getType() == MailFolder.Type.TRASH )
        {
            mMarkReadTextView.setEnabled( false );
            mMarkFlaggedTextView.setEnabled( false );
            mMoveTextView.setEnabled( true );
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_absolute_delete );
            mDeleteTextView.setEnabled( true );
        }
        else if( mMailManager.getCurrentFolder().getPath().equals( "Notice" ) )
        {// 在Notice文件夹中屏蔽移动按钮
            mMarkReadTextView.setEnabled( true );
            mMarkFlaggedTextView.setEnabled( true );
            mMoveTextView.setEnabled( false );
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_absolute_delete );
            mDeleteTextView.setEnabled( true );
        }
        else
        { // 按钮:"标记已读"、"标记星标"、"移动目录"及"删除邮件"都可允许点击
            mMarkReadTextView.setEnabled( true );
            mMarkFlaggedTextView.setEnabled( true );
            mMoveTextView.setEnabled( true );
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_delete );
            mDeleteTextView.setEnabled( true );
        }
    }

    /**
     * 禁用编辑按钮
     */
    private void setEditButtonsDisable()
    {
        // The delete label here depends only on whether the current folder is the trash; all four
        // buttons are then disabled.
        if( mMailManager.getCurrentFolder().getType() == MailFolder.Type.TRASH )
        {
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_absolute_delete );
        }
        else
        {
            mDeleteTextView.setText( R.string.mc_mail_bottom_btn_delete );
        }

        mMarkReadTextView.setEnabled( false );
        mMarkFlaggedTextView.setEnabled( false );
        mMoveTextView.setEnabled( false );
        mDeleteTextView.setEnabled( false );
    }

    /**
     * Safe to call before the view exists; the adapter holds the selection and the fragment only
     * forwards to it.
     */
    public void selectAll()
    {
        if( mAdapter != null )
        {
            mAdapter.selectAll();
        }
    }

    /**
     * Also called by setMode on every mode change, which is why it tolerates a null adapter.
     */
    public void unSelectAll()
    {
        if( mAdapter != null )
        {
            mAdapter.unSelectAll();
        }
    }

    /**
     * 将原始的邮件信息转化为列表项信息
     *
     * @param mails 邮件列表
     * @return 返回邮件列表集合
     */
    public List<MailListAdapter.MailListItem> mailsToListItems( List<Mail> mails )
    {
        // Null entries are removed in place from the caller's list, so the argument must be
        // modifiable unless it is empty or null; a null or empty list gives an empty, modifiable
        // result.
        removeNullItem( mails );

        List<MailListAdapter.MailListItem> listItems = new ArrayList<>();
        if( mails != null && mails.size() > 0 )
        { // 邮件列表有邮件
            // One contact lookup serves the whole batch: the sender, the first To address and
            // every To address of each mail are collected, so the first recipient appears twice;
            // Cc addresses are not included.
            List<String> recipientEmails = new ArrayList<String>();
            for( Mail mail : mails )
            {
                recipientEmails.addAll( getFromContactMails( mail ) );
                recipientEmails.addAll( getFirstRecipientMail( mail ) );
                recipientEmails.addAll( getRecipientMails( mail ) );
            }
            // 获取当前账号下这些地址对应的联系人
            List<BaseContact> contactResults = mContactManager.getContacts( recipientEmails, mMailManager.getCurrentAccount().getEmail() );
            HashMap<String, BaseContact> contacts = new HashMap<String, BaseContact>();
            for( BaseContact contact : contactResults )
            {
                // Contacts are keyed by their own email; a later contact with the same email
                // replaces the earlier one.
                contacts.put( contact.getEmail(), contact );
            }

            // 将邮件封装成邮件列表项对象
            for( Mail mail : mails )
            {
                MailListAdapter.MailListItem listItem = new MailListAdapter.MailListItem();
                listItem.mMail = mail;
                // The per-mail getters look up the address after filterEmailString, so an address
                // with the old domain resolves to a contact stored under the new one; a miss
                // builds a temporary contact from the raw address.
                listItem.mFromContact = getFromContact( mail, contacts );
                listItem.mFirstRecipient = getFirstRecipient( mail, contacts );
                listItem.mRecipientInfos = getDisplayRecipientInfos( mail, contacts );
                listItems.add( listItem );
            }
        }
        return listItems;
    }

    /**
     * 去除邮件列表中为空的邮件
     *
     * @param mails 邮件列表
     */
    private void removeNullItem( List<Mail> mails )
    {
        if( mails != null && mails.size() > 0 )
        {
            for( int i = 0; i < mails.size(); i++ )
            {
                if( mails.get( i ) == null )
                {
                    mails.remove( i );
                    i = i - 1;
                }
            }
        }
    }

    /**
     * 将邮件信息转化为列表项对象信息
     *
     * @param mail 邮件
     * @return 邮件列表项对象
     */
    private MailListAdapter.MailListItem mailToListItem( Mail mail )
    {
        // mail==null, listItem==null
        if( mail == null )
        {
            // Single-mail counterpart of mailsToListItems used by MailListener.onUpdate; it runs
            // its own contact lookup per mail, and a null mail gives a null item.
            return null;
        }
        MailListAdapter.MailListItem listItem = new MailListAdapter.MailListItem();
        listItem.mMail = mail;

        List<String> recipientEmails = new ArrayList<String>();
        recipientEmails.addAll( getFromContactMails( mail ) );
        recipientEmails.addAll( getFirstRecipientMail( mail ) );
        recipientEmails.addAll( getRecipientMails( mail ) );
        List<BaseContact> contactResults = mContactManager.getContacts( recipientEmails, mMailManager.getCurrentAccount().getEmail() );
        HashMap<String, BaseContact> contacts = new HashMap<String, BaseContact>();
        for( BaseContact contact : contactResults )
        {
            contacts.put( contact.getEmail(), contact );
        }

        listItem.mFromContact = getFromContact( mail, contacts );
        listItem.mFirstRecipient = getFirstRecipient( mail, contacts );
        listItem.mRecipientInfos = getDisplayRecipientInfos( mail, contacts );
        return listItem;
    }

    /**
     * 获取邮件的发件人地址
     *
     * @param mail 邮件
     * @return 发件人地址集合
     */
    private List<String> getFromContactMails( Mail mail )
    {
        List<String> result = new ArrayList<String>();
        // Only the first From address is used; a null mail or an empty or null From list gives an
        // empty list.
        if( mail == null )
        {
            return result;
        }
        MailAddress mailAddress = null;
        List<MailAddress> mailAddresses = mail.getFrom();
        if( mailAddresses != null && mailAddresses.size() > 0 )
        {
            mailAddress = mailAddresses.get( 0 );
        }
        if( mailAddress != null )
        {
            result.add( mailAddress.getAddress() );
        }
        return result;
    }

    /**
     * 从联系人集合中获取发件人联系人
     *
     * @param mail     邮件
     * @param contacts 联系人集合
     * @return 发件人联系人
     */
    private BaseContact getFromContact( Mail mail, HashMap<String, BaseContact> contacts )
    {
        // A mail without a From address gets a null sender contact rather than a temporary one.
        BaseContact baseContact = null;
        List<MailAddress> mailAddresses = mail.getFrom();
        MailAddress mailAddress = null;
        if( mailAddresses != null && mailAddresses.size() > 0 )
        {
            mailAddress = mailAddresses.get( 0 );
        }
        if( mailAddress != null )
        {
            baseContact = contacts.get( filterEmailString( mailAddress.getAddress() ) );
            if( baseContact == null )
            {
                baseContact = mContactManager.buildTempContact( mailAddress.getAddress() );
            }
        }
        return baseContact;
    }

    /**
     * 获取邮件收件人
     *
     * @param mail 邮件
     * @return 收件人列表
     */
    private List<String> getRecipientMails( Mail mail )
    {
        // Collects every To address; Cc and Bcc are not looked at, and a null To list gives an
        // empty list.
        List<String> recipientEmails = new ArrayList<String>();
        List<MailAddress> recipientMails = mail.getTo();
        if( recipientMails != null && recipientMails.size() > 0 )
        {
            for( MailAddress mailAddress : recipientMails )
            {
                recipientEmails.add( mailAddress.getAddress() );
            }
        }
        return recipientEmails;
    }

    /**
     * 获取格式化的资源字符串
     *
     * @param id
     * @param argsObj
     * @return
     */
    private String fgetString( int id, Object... argsObj )
    {
        // Resources come from the application object rather than from the fragment, so formatting
        // also works while the fragment is detached, where Fragment.getString would throw.
        String format = MailChatApplication.getInstance().getResources().getString( id, argsObj );
        return format;
    }

    /**
     * 组装邮件的目标地址
     *
     * @param mail     邮件
     * @param contacts 联系人列表
     * @return 组装好的邮件目标地址
     */
    private String getDisplayRecipientInfos( Mail mail, HashMap<String, BaseContact> contacts )
    {
        // Display names of the To recipients are joined with the separator string, using a
        // temporary contact for addresses without one. Example: To [a, b] with names A and B gives
        // "A" + separator + "B".
        StringBuilder recipientInfos = new StringBuilder();
        List<MailAddress> recipientMails = mail.getTo();
        if( recipientMails != null && recipientMails.size() > 0 )
        {
            for( MailAddress mailAddress : recipientMails )
            {
                BaseContact contact = contacts.get( filterEmailString( mailAddress.getAddress() ) );
                if( contact == null )
                {
                    contact = mContactManager.buildTempContact( mailAddress.getAddress() );
                }
                if( recipientInfos.length() == 0 )
                {
                    recipientInfos.append( contact.getDisplayName() );
                }
                else
                {
                    recipientInfos.append( fgetString( R.string.mc_mail_contact_separator ) + contact.getDisplayName() );
                }
            }
        }
        // No recipients, or recipients whose display names are all blank, give the "mail without
        // recipient" text instead of an empty string.
        if( StringUtils.isBlank( recipientInfos.toString() ) )
        { // 邮件没有目标地址
            return fgetString( R.string.mc_error_mail_without_recipient );
        }
        return recipientInfos.toString();
    }

    /**
     * 邮件的第一个收件人
     *
     * @param mail 邮件
     * @return 第一个收件人
     */
    private List<String> getFirstRecipientMail( Mail mail )
    {
        List<String> result = new ArrayList<String>();
        List<MailAddress> recipients = mail.getTo();
        if( recipients != null && recipients.size() > 0 )
        {
            // The loop breaks after its first pass, so only the first To address is returned.
            for( MailAddress mailAddress : recipients )
            {
                result.add( mailAddress.getAddress() );
                break;
            }
        }
        return result;
    }

    /**
     * 返回邮件收件人第一个联系人
     *
     * @param mail     邮件
     * @param contacts 联系人列表
     * @return 第一个收件人联系人
     */
    private BaseContact getFirstRecipient( Mail mail, HashMap<String, BaseContact> contacts )
    {
        List<MailAddress> recipients = mail.getTo();
        if( recipients != null && recipients.size() > 0 )
        {
            for( MailAddress mailAddress : recipients )
            {
                // Returns during the first pass, so only the first To address is resolved; an
                // empty or null To list gives null.
                BaseContact contact = contacts.get( filterEmailString( mailAddress.getAddress() ) );
                if( contact == null )
                {
                    contact = mContactManager.buildTempContact( mailAddress.getAddress() );
                }
                return contact;
            }
        }
        return null;
    }

    /**
     * 将旧域名的邮箱地址替换为新域名
     *
     * @param contactEmail
     * @return
     */
    private String filterEmailString( String contactEmail )
    {
        // Null, empty and whitespace-only addresses are returned unchanged.
        if( StringUtils.isBlank( contactEmail ) )
        {
            return contactEmail;
        }
        else
        {
            String emailOfOldDomain = "@legacy-mail.example";
            String emailOfNewDomain = "@mail-provider.example";
            // Every occurrence of the old-domain suffix is rewritten to the new-domain suffix so
            // the lookup key matches contacts stored under the new domain; addresses without it
            // pass through unchanged.
            return contactEmail.replaceAll( emailOfOldDomain, emailOfNewDomain );
        }
    }

    public String getmSearchKeyword()
    {
        return mSearchKeyword;
    }

    private void authFailed( MailAccount account, Activity activity, String message )
    {
        // At most one dialog is kept: the field is set while it shows and cleared by either button
        // or by MailListener.onSwitch when the account or folder changes, so repeated 401 failures
        // do not stack dialogs.
        if( mAuthFailedDialog == null )
        {
            mAuthFailedDialog = new MaterialDialog.Builder( activity ).title( fgetString( R.string.mc_mail_dialog_title_account_check_fail ) ).content( "AuthenticationFailedException\n" + message ).
                    positiveText( fgetString( R.string.mc_mail_dialog_btn_check_again ) ).onPositive( new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick( MaterialDialog dialog, DialogAction which )
                {
                    mAuthFailedDialog = null;
                    // The uuid comes from mAccount, the default account, not from the mail account that
                    // failed.
                    ServerSettingActivity.showSimpleBackForResult( getActivity(), ServerSettingActivity.REQUEST_CODE_FROM_SERVER_SETTING, mAccount.getUuid(), false );
                }
            } ).negativeText( fgetString( R.string.mc_mail_dialog_btn_cancel ) ).onNegative( new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick( MaterialDialog dialog, DialogAction which )
                {
                    mAuthFailedDialog = null;
                }
            } ).build();

            // The dialog cannot be cancelled by back or an outside tap, so one of the two buttons
            // must be pressed, and both clear mAuthFailedDialog.
            mAuthFailedDialog.setCancelable( false );
            mAuthFailedDialog.show();
        }
    }

    /**
     * Mode of the MailListFragment: NORMAL, EDIT and SEARCH.
     */
    public enum Mode
    {
        /**
         * Only NORMAL and EDIT change the edit bar in setMode; SEARCH disables pull-to-refresh
         * when the view is built and routes load-more to the stored search results.
         */
        NORMAL, EDIT, SEARCH;
    }

    /**
     * Filter of the MailListFragment. include "All", "Unread", "flag".
     */
    public enum Filter
    {
        /**
         * Set through setFilter and reset to ALL by MailListener.onSwitch on every folder switch,
         * including the reload started from onResume.
         */
        ALL, UNREAD, FLAGGED;
    }

    /**
     * 标已读还是未读
     */
    public enum MarkReadAction
    {
        /**
         * Stored as the tag of the read button; MARK_READ turns the UNREAD flag off and
         * MARK_UNREAD turns it on.
         */
        MARK_READ, MARK_UNREAD;
    }

    /**
     * 是否星标
     */
    public enum MarkFlaggedAction
    {
        /**
         * Stored as the tag of the flag button; MARK_FLAGGED sets the FLAGGED flag and
         * MARK_UNFLAGGED clears it.
         */
        MARK_FLAGGED, MARK_UNFLAGGED;
    }

    /**
     * @return adapter
     */
    public MailListAdapter getAdapter()
    {
        // Null until onCreateView has run.
        return mAdapter;
    }

    /**
     * To response onMove, onUpdate, onDelete and onSwitch callback. update the data of
     * list adapter.
     */
    private class MailListener extends BaseMailListener
    {
        public MailListener()
        {
        }

        @Override
        public void onSwitch( MailAccount account, MailFolder folder )
        {
            // With no current account or folder, or a different email or path, the old list, the
            // loading flag and any auth dialog are cleared before loading; the same account and
            // folder keep the list so refresh() updates it in place.
            if( mMailAccount == null || mMailFolder == null || mMailAccount.getEmail().equals( account.getEmail() ) == false || mMailFolder.getPath().equals( folder.getPath() ) == false )
            {
                mData = mailsToListItems( EMPTY_MAIL_LIST );
                mAdapter.setData( mData );
                mAdapter.notifyDataSetChanged();
                mAdapter.setIsLoadingMore( false );
                if( mAuthFailedDialog != null )
                {
                    mAuthFailedDialog.dismiss();
                    mAuthFailedDialog = null;
                }
            }
            // The fields are replaced before refresh(), which captures them, so callbacks from
            // loads for the previous folder fail their staleness checks.
            mMailAccount = account;
            mMailFolder = folder;
            mFilter = MailListFragment.Filter.ALL;
            updateSendMailErrorHint();
            // 切换到发件箱时不再显示发送失败提示
            if( folder.getType() == MailFolder.Type.OUTBOX )
            {
                // Opening the outbox turns the send-failure banner off for the account, since the
                // failed mails are then listed directly.
                mAccount.setShowSendMailErrorHint( false );
            }
            refresh();
        }

        @Override
        public void onUpdate( final MailAccount account, final MailFolder folder, final List<Mail> mails )
        {
            // Events are matched by account uuid and folder id, while the load callbacks compare
            // email and path.
            if( mMailAccount.getUuid().equals( account.getUuid() ) == false || mMailFolder.getId() != folder.getId() )
            {
                return;
            }
            final Activity activity = MailListFragment.this.getActivity();
            if( activity != null )
            {
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeNullItem( mails );
                        for( Mail mail : mails )
                        {
                            // A mail already listed is replaced in place; a new one goes right
                            // after the last listed mail that is newer. Example: dates [10, 8, 5]
                            // and a new mail dated 7: i=0 and i=1 are newer, so position becomes
                            // 2, and the result is [10, 8, 7, 5].
                            boolean isNewMail = true;
                            int position = 0;
                            for( int i = 0; i < mData.size(); i++ )
                            {
                                if( mData.get( i ).mMail.getId() == mail.getId() )
                                {
                                    mData.set( i, mailToListItem( mail ) );
                                    isNewMail = false;
                                    break;
                                }
                                else if( mData.get( i ).mMail.getDate().after( mail.getDate() ) )
                                {
                                    position = i + 1;
                                }
                            }
                            if( isNewMail )
                            {
                                mData.add( position, mailToListItem( mail ) );
                            }
                        }
                        mAdapter.setData( mData );
                        mAdapter.notifyDataSetChanged();
                        // The unread count is republished because updated mails may have changed
                        // their read state.
                        refreshFolderUnreadCount();
                    }
                } );
            }
        }

        @Override
        public void onMove( MailAccount account, final MailFolder srcFolder, final List<Mail> mails, final MailFolder destFolder )
        {
            // Events for another account are ignored; the source folder is checked first, so a
            // move within the same folder only removes.
            if( mMailAccount.getUuid().equals( account.getUuid() ) == false )
            {
                return;
            }
            if( mMailFolder.getId() == srcFolder.getId() )
            {
                final Activity activity = MailListFragment.this.getActivity();
                if( activity != null )
                {
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Removes at most one item per moved mail, the first whose id matches.
                            for( Mail mail : mails )
                            {
                                for( int i = 0; i < mData.size(); i++ )
                                {
                                    if( mData.get( i ).mMail.getId() == mail.getId() )
                                    {
                                        mData.remove( i );
                                        break;
                                    }
                                }
                            }
                            mAdapter.setData( mData );
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    } );
                }

            }
            else if( mMailFolder.getId() == destFolder.getId() )
            {
                final Activity activity = MailListFragment.this.getActivity();
                if( activity != null )
                {
                    activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Each moved mail is inserted before the first listed mail that is
                            // older than it. Example: dates [10, 8, 5] and a moved mail dated 9 go
                            // in at index 1, giving [10, 9, 8, 5]; the list is then converted
                            // again with fresh contact lookups.
                            List<Mail> dataMails = new ArrayList<Mail>();
                            for( MailListAdapter.MailListItem item : mData )
                            {
                                dataMails.add( item.mMail );
                            }
                            for( Mail mail : mails )
                            {
                                for( int i = 0; i < dataMails.size(); i++ )
                                {
                                    if( dataMails.get( i ).getDate().before( mail.getDate() ) )
                                    {
                                        dataMails.add( i, mail );
                                        break;
                                    }
                                }
                            }
                            mAdapter.setData( mailsToListItems( dataMails ) );
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    } );
                }

            }
        }

        @Override
        public void onDelete( MailAccount account, final MailFolder folder, final List<Mail> mails )
        {
            // Events are matched by account uuid and folder id; for each deleted mail the first
            // item with the same id is removed, and the unread count is republished.
            if( mMailAccount.getUuid().equals( account.getUuid() ) == false || mMailFolder.getId() != folder.getId() )
            {
                return;
            }
            final Activity activity = MailListFragment.this.getActivity();
            if( activity != null )
            {
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for( Mail mail : mails )
                        {
                            for( int i = 0; i < mData.size(); i++ )
                            {
                                if( mData.get( i ).mMail.getId() == mail.getId() )
                                {
                                    mData.remove( i );
                                    break;
                                }
                            }
                        }
                        mAdapter.setData( mData );
                        mAdapter.notifyDataSetChanged();
                        refreshFolderUnreadCount();
                    }
                } );
            }
        }
    }
}
