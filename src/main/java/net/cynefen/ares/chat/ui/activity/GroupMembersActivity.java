/*
 * Shows a group's member list and serves three uses: opening a member's contact info, picking one
 * member to hand back to a calling fragment, or ticking members and deleting them. The two static
 * launchers pack the group and mode flags into the intent, and initData reads them, registers
 * groupMembersCallBack on the shared ChatController and fills the adapter. Deletion and the
 * optional reload of group info are asynchronous controller calls. Their results come back through
 * groupMembersCallBack, which checks the account uuid and group id before updating mGroup and the
 * adapter on the UI thread. onDestroy unregisters the callback.
 */
package net.cynefen.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.ui.adapter.GroupMembersAdapter;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.uitools.ToastUtil;

/**
 * 群成员
 */
public class GroupMembersActivity extends BaseActivity {
    //群的实例
    private static final String EXTRA_GROUP = "group";
    // 是否加载群成员成功
    private static final String EXTRA_IS_LOAD_SUCCESS = "isAsynloadGroupInfoSuccess";
    //是否可以删除成员true/false
    private static final String EXTRA_GROUP_MEMBER_IS_CHECK = "isCheckBox";
    // 是否是回调群成员activity
    private static final String EXTRA_IS_CALL = "isCall";

    private ListView mGroupMembersListView;
    private GroupMembersAdapter mGroupMembersAdapter;
    //当前登录的用户实例
    private ChatAccount mChatAccount;
    //相应群的实例
    private Group mGroup;
    private ChatController mChatController;
    private MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    /**
     * Shown only when the launching intent says the members were not loaded yet, and dismissed by
     * either asynloadGroupInfo callback.
     */
    private MaterialDialog mAsynloadGroupMembersMaterialProgressDialog;
    private MaterialDialog.Builder mAsynloadGroupMembersMaterialProgressDialogBuilder;

    /**
     * True when started for a result, in which case a tap returns the member to the caller instead
     * of opening contact info.
     */
    private boolean isCall;
    /**
     * Delete mode: the adapter shows checkboxes and admin members are filtered out of the list.
     */
    private boolean isDelCheckBox;
    /**
     * Starts false, so the first matching asynloadGroupInfoSuccess replaces the list and any later
     * one is ignored.
     */
    private boolean isAsynloadGroupInfoSuccess;

    // 查看群成员
    public static void actionGroupMembers(Context context, Group group, boolean isDelCheckBox, boolean isAsynloadGroupInfoSuccess) {
        Intent intent = new Intent(context, GroupMembersActivity.class);
        intent.putExtra(EXTRA_GROUP, group);
        intent.putExtra(EXTRA_GROUP_MEMBER_IS_CHECK, isDelCheckBox);
        intent.putExtra(EXTRA_IS_LOAD_SUCCESS, isAsynloadGroupInfoSuccess);
        context.startActivity(intent);
    }

    // 回调群成员
    public static void actionCallGroupMembers(Fragment fragment, Group group, int requestCode) {
        // Forces EXTRA_IS_LOAD_SUCCESS to false, so picking mode always fetches fresh group info.
        // EXTRA_GROUP_MEMBER_IS_CHECK is not set, so delete mode stays off.
        Intent intent = new Intent(fragment.getContext(), GroupMembersActivity.class);
        intent.putExtra(EXTRA_GROUP, group);
        intent.putExtra(EXTRA_IS_LOAD_SUCCESS, false);
        intent.putExtra(EXTRA_IS_CALL, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_group_members;
    }

    @Override
    public void initView() {
        mGroupMembersListView = (ListView) findViewById(R.id.list_group_members);


    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.chat_group_look_members));
        Intent intent = getIntent();
        isCall = intent.getBooleanExtra(EXTRA_IS_CALL, false);
        isDelCheckBox = intent.getBooleanExtra(EXTRA_GROUP_MEMBER_IS_CHECK, false);
        setToolBarRightBtnText(getString(R.string.chat_del), isDelCheckBox);
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mGroup = intent.getParcelableExtra(EXTRA_GROUP);
        mChatController = ChatController.getInstance(this);
        // Registered before any request is sent, so replies to the asynloadGroupInfo and
        // deleteGroupMembers calls reach this screen.
        mChatController.addCallback(groupMembersCallBack);

        List<GroupMember> groupMembers = mGroup.getMembers();
        if (isDelCheckBox) {
            // Admins are filtered from a copy. mGroup then holds the filtered list, so later
            // deletions start from a list without admins.
            groupMembers = new ArrayList(groupMembers);
            groupMembers = ChatHelper.removeAdminMember(groupMembers);
            mGroup.setMembers(groupMembers);
        }
        mGroupMembersAdapter = new GroupMembersAdapter(this, mChatAccount, groupMembers, isDelCheckBox);
        mGroupMembersListView.setAdapter(mGroupMembersAdapter);
        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(this, getString(R.string.chat_member_deleting), true);

        // The default is true, so an intent without this extra skips the reload. The dialog cannot
        // be cancelled and stays up until an asynloadGroupInfo callback dismisses it.
        if (!intent.getBooleanExtra(EXTRA_IS_LOAD_SUCCESS, true)) {
            // 获取群成员信息
            mAsynloadGroupMembersMaterialProgressDialogBuilder =
                    DialogHelper.getMaterialProgressDialogBuilder(this, getString(R.string.getting_members_info), true);

            mAsynloadGroupMembersMaterialProgressDialog = mAsynloadGroupMembersMaterialProgressDialogBuilder.show();
            mAsynloadGroupMembersMaterialProgressDialog.setCancelable(false);
            mChatController.asynloadGroupInfo(mChatAccount, mGroup.getGid());
        }
    }

    @Override
    public void setListener() {
        mGroupMembersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the adapter's current list, which is replaced after a deletion or a
                // reload, rather than the list from the intent.
                GroupMember groupMember =
                        mGroupMembersAdapter.getMembers().get(position);
                if (isCall) {
                    // In picking mode, tapping the logged-in user does nothing. Any other member
                    // is returned as "username" and "userEmail", and the screen closes.
                    if (mChatAccount.getEmail().equals(groupMember.getEmail())) { // 是当前登录用户不回调
                        return;
                    }
                    setResult(Activity.RESULT_OK,
                            new Intent().putExtra("username", groupMember.getName()).putExtra("userEmail", groupMember.getEmail()));
                    finish();
                } else {
                    /**
                     * 查看联系人个人信息
                     */
                    ChatManager.getInstance().showContactInfoActivity(groupMember.getEmail());
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the shared controller keeps calling into the destroyed activity.
        mChatController.removeCallback(groupMembersCallBack);
    }

    @Override
    public void onClick(View view) {
        // With no member ticked, the click does nothing. Otherwise the non-cancelable dialog stays
        // up until a deleteGroupMembers callback dismisses it.
        if (view.getId() == R.id.textView_sure) {
            List<GroupMember> deleteGroupMembers = mGroupMembersAdapter.getCheckedMmebers();
            if (deleteGroupMembers.size() > 0) {
                mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                mMaterialProgressDialog.setCancelable(false);
                mChatController.deleteGroupMembers(mChatAccount, mGroup, deleteGroupMembers);
            }
        }
    }

    /**
     * The controller is shared, so these callbacks can report on other accounts and groups. UI
     * changes are posted with runOnUiThread.
     */
    ChatControllerCallBack groupMembersCallBack = new ChatControllerCallBack() {
        @Override
        public void deleteGroupMembersSuccess(ChatAccount chatAccount, final Group group, final List<GroupMember> deleteGroupMembers) {
            // Ignores results for a different account uuid or group id.
            if (!(mChatAccount.getUuid().equals(chatAccount.getUuid()) && mGroup.getGid().equals(group.getGid()))) return;
            GroupMembersActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the deleted members by equals from a new list. For example, with
                    // members A, B, C and B deleted, the list becomes A, C. The checkbox map is
                    // reset to size 2 so old ticks do not carry over to shifted positions.
                    List<GroupMember> groupMembers = new ArrayList<>(group.getMembers());
                    groupMembers.removeAll(deleteGroupMembers);
                    group.setMembers(groupMembers);
                    mGroupMembersAdapter.initCheckBoxMap(group.getMembers().size());
                    mGroupMembersAdapter.setMembers(group.getMembers());
                    if (mMaterialProgressDialog != null)
                        mMaterialProgressDialog.dismiss();
                }
            });
        }

        @Override
        public void deleteGroupMembersFail(ChatAccount chatAccount, final String errStr) {
            GroupMembersActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMaterialProgressDialog.dismiss();
                    if (!StringUtils.isEmpty(errStr))
                        ToastUtil.showToast(GroupMembersActivity.this, errStr);
                }
            });
        }

        @Override
        public void asynloadGroupInfoSuccess(ChatAccount chatAccount, final Group group) {
            if (mChatAccount.getUuid().equals(chatAccount.getUuid()) && mGroup.getGid().equals(group.getGid())) {
                GroupMembersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Applies the fetched members once. In delete mode admins are removed
                        // again before mGroup and the adapter take the list, and the checkbox map
                        // is resized to match.
                        if (!isAsynloadGroupInfoSuccess) {
                            if (mAsynloadGroupMembersMaterialProgressDialog != null)
                                mAsynloadGroupMembersMaterialProgressDialog.dismiss();
                            List<GroupMember> groupMembers = group.getMembers();
                            if (isDelCheckBox) {
                                groupMembers = ChatHelper.removeAdminMember(groupMembers);
                            }
                            mGroup.setMembers(groupMembers);
                            mGroupMembersAdapter.initCheckBoxMap(mGroup.getMembers().size());
                            mGroupMembersAdapter.setMembers(mGroup.getMembers());
                            isAsynloadGroupInfoSuccess = true;
                        }
                    }
                });
            }
        }

        @Override
        public void asynloadGroupInfoFail(ChatAccount chatAccount, String gid) {
            // On failure the list keeps the members that came with the intent. Only the dialog is
            // closed and a toast shown.
            if (mChatAccount.getUuid().equals(chatAccount.getUuid()) && mGroup.getGid().equals(gid)) {
                GroupMembersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAsynloadGroupMembersMaterialProgressDialog != null)
                            mAsynloadGroupMembersMaterialProgressDialog.dismiss();
                        // 远程获取群成员失败
                        ToastUtil.showToast(GroupMembersActivity.this, getString(R.string.getting_members_info_failed));
                    }
                });
            }
        }
    };

    //此界面有返回按钮
    @Override
    protected boolean hasBackButton() {
        return true;
    }
}
