/*
 * Shows and edits the settings of one group chat for the default chat account: member grid, name,
 * notification and pinned toggles, clearing history, and deleting or leaving the group. `initData`
 * registers a callback with the shared `ChatController` and asks for the locally stored group.
 * Each result comes back through that callback, which moves UI work onto the main thread and then
 * fills the page or reacts to add, remove, clean and delete results. `mGroup`, `mAdapter`,
 * `mProgressDialog` and `isAsynloadGroupInfoSuccess` are shared between these callbacks and the
 * click handlers, and `onDestroy` unregisters the callback.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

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
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.ui.adapter.GroupMembersGridViewAdapter;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.util.DensityUtil;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ui.activity.EdittextActivity;
import net.cynefen.uitools.ToastUtil;

/**
 * 群聊设置调整项
 */

public class GroupChatSettingActivity extends BaseActivity {
    /**
     * Intent extra key under which `actionGroupChatSet` stores the group id and `initData` reads
     * it back.
     */
    private static final String ACTION_GROUP_ID = "set_groupUuid";
    /**
     * Stays null until the first `loadGroupSet` call; later loads copy name, rename flag and
     * members into this same instance, so the object given to the adapter is the one that keeps
     * changing.
     */
    private Group mGroup;
    /**
     * Shared by the add-member flow and the delete/leave flow; it is rebuilt from
     * `mProgressDialogBuilder` each time one of those starts, and their result callbacks dismiss
     * it.
     */
    private MaterialDialog mProgressDialog;
    private GridView mMemberGridView;
    private TextView mLookGroupMembersTv;
    private TextView mGroupNameTv;
    private View mLookGroupMemberslineView;
    private RelativeLayout mGroupNameLayout;
    private RelativeLayout mGroupNotifyLayout, mGroupStickedLayout;
    private CheckBox mGroupNotifyCheckBox, mGroupStickedCheckBox;
    private TextView mGroupMsgAllCleanTv;
    private TextView mGroupDelTv;

    private GroupMembersGridViewAdapter mAdapter;

    /**
     * Id of the group this page edits; every callback compares incoming group ids against it or
     * against `mGroup`'s id.
     */
    private String groupUuid;
    private ChatAccount mChatAccount;

    private MaterialDialog.Builder mProgressDialogBuilder;

    /**
     * Request code for the contact picker, matched again in `onActivityResult`.
     */
    private static final int GROUP_ADD_REQUESTCODE = 0;
    private ChatController mChatController;
    /**
     * Set to true only after the network reload arrives; reset to false when a member add starts a
     * new reload. It is passed on to `GroupMembersActivity`.
     */
    private boolean isAsynloadGroupInfoSuccess;//是否成功异步加载群成员信息

    /**
     * 进入群聊设置
     *
     * @param context
     * @param groupUuid 会话id
     */
    public static void actionGroupChatSet(Context context, String groupUuid) {
        // Only the group id travels in the intent; the group itself is loaded again inside the new
        // page.
        Intent intent = new Intent(context, GroupChatSettingActivity.class);
        intent.putExtra(ACTION_GROUP_ID, groupUuid);
        context.startActivity(intent);
    }

    /**
     * Registered in `initData` and removed in `onDestroy`. Most handlers first check that the
     * event is for this account, and often this group, then post UI work with `runOnUiThread`.
     */
    ChatControllerCallBack groupChatSettingCallBack = new ChatControllerCallBack() {

        @Override
        public void loadLocalGroupSetSuccess(final ChatAccount chatAccount, final Group group) {
            // Only refreshes the name text and the two toggles; the member grid is left as it is.
            if (mChatAccount.getUuid().equals(chatAccount.getUuid()) && groupUuid.equals(group.getGid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSetViewShow(group);
                    }
                });
            }
        }

        @Override
        public void loadLocalGroupInfoSuccess(ChatAccount chatAccount, final Group group) {
            // Local data fills the page first, and the network reload is requested from here, so
            // it is only started once a local copy exists.
            if (mChatAccount.getUuid().equals(chatAccount.getUuid()) && groupUuid.equals(group.getGid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadGroupSet(group);
                        // Its result arrives in `asynloadGroupInfoSuccess`, which calls
                        // `loadGroupSet` again with the fresh group.
                        mChatController.asynloadGroupInfo(mChatAccount, groupUuid);
                    }
                });
            }
        }

        @Override
        public void asynloadGroupInfoSuccess(ChatAccount chatAccount, final Group group) {
            if (mChatAccount.getUuid().equals(chatAccount.getUuid()) && groupUuid.equals(group.getGid())) {
                runOnUiThread(new Runnable() { // 页面刷新群信息列表
                    @Override
                    public void run() {
                        // Marks that the member list now comes from the network load, not only
                        // from local storage.
                        isAsynloadGroupInfoSuccess = true;
                        loadGroupSet(group);
                    }
                });
            }
        }

        @Override
        public void deleteGroupMembersSuccess(ChatAccount chatAccount, Group group, final List<GroupMember> removeGroupMembers) {
            runOnUiThread(new Runnable() { // 页面刷新群成员列表
                @Override
                public void run() {
                    // Neither the account nor the group is checked here. Members are removed only
                    // when the group has more members than the removal list; e.g. 5 members and 2
                    // removed leaves 3, while 2 removed from 2 leaves the grid untouched.
                    List<GroupMember> groupMembers = mGroup.getMembers();
                    if (groupMembers.size() > removeGroupMembers.size()) {
                        groupMembers.removeAll(removeGroupMembers);
                        mGroup.setMembers(groupMembers);
                        mAdapter.setGroupMembers(getGridViewGroupMembers(groupMembers));
                    }
                }
            });
        }

        @Override
        public void deleteGroupSuccess(String chatAccountUuid, String groupUuid) {
            // Matches against `mGroup`, so the page only closes when the deleted group is the one
            // on screen.
            if (chatAccountUuid.equals(mChatAccount.getUuid()) && groupUuid.equals(mGroup.getGid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }

        @Override
        public void kickedOutMemberSuccess(ChatAccount chatAccount, Group group) {
            // Being kicked out is treated like a deletion: it reuses the same id checks and closes
            // the page.
            deleteGroupSuccess(chatAccount.getUuid(), group.getGid());
        }

        @Override
        public void cleanAllChatMessageSuccess(ChatAccount chatAccount, String groupUuid) {
            // Only the result toast is shown; the page itself holds no messages to refresh.
            if (chatAccount.getUuid().equals(mChatAccount.getUuid()) && groupUuid.equals(mGroup.getGid())) {
                ToastUtil.showToast(GroupChatSettingActivity.this, R.string.clean_all_chat_message_success);
            }
        }

        @Override
        public void cleanAllChatMessageFail(ChatAccount chatAccount, String groupUuid) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid()) && groupUuid.equals(mGroup.getGid())) {
                ToastUtil.showToast(GroupChatSettingActivity.this, R.string.clean_all_chat_message_fail);
            }
        }

        @Override
        public void addGroupMemberStart(ChatAccount chatAccount, Group group) {
            // Fires after the picker result has been passed to `addGroupMembers`, and shows a
            // progress dialog that cannot be cancelled.
            if (chatAccount.getUuid().equals(mChatAccount.getUuid())
                    && group.getGid().equals(mGroup.getGid())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = mProgressDialogBuilder.show();
                        mProgressDialog.setCancelable(false);
                    }
                });
            }
        }

        @Override
        public void addGroupMemberSuccess(ChatAccount chatAccount, Group group) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid())
                    && group.getGid().equals(mGroup.getGid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the reload; the load chain then runs
                        // `loadLocalGroupInfoSuccess` and `asynloadGroupInfoSuccess` again, and
                        // the second of these sets it back to true.
                        isAsynloadGroupInfoSuccess = false;
                        mChatController.loadLocalGroupInfo(mChatAccount, groupUuid);
                        mProgressDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void addGroupMemberFail(ChatAccount chatAccount, Group group) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid())
                    && group.getGid().equals(mGroup.getGid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.add_member_failed));
                    }
                });
            }
        }

        @Override
        public void deleteOrLeaveGroupSuccess(ChatAccount chatAccount, GroupCmdEnum groupCmdEnum) {
            // Only the account and a shown progress dialog are checked here, not the group. Both
            // commands close the page after dismissing the progress dialog from the confirm action.
            if (mChatAccount.getUuid().equals(chatAccount.getUuid())
                    && mProgressDialog != null && mProgressDialog.isShowing()) {
                // Only the delete and leave commands get a toast and close the page; any other
                // command value is ignored.
                if (groupCmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.delete_group_success));
                            finish();
                        }
                    });
                } else if (groupCmdEnum == GroupCmdEnum.CMD_LEAVE_GROUP) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.leave_group_success));
                            finish();
                        }
                    });
                }
            }
        }

        @Override
        public void deleteOrLeaveGroupFail(ChatAccount chatAccount, GroupCmdEnum groupCmdEnum) {
            // The group is not checked here. The dialog was shown by the confirm action in
            // `showDeleteGroupDialog`, so it is dismissed before the failure toast and the page
            // stays open.
            if (mChatAccount.getUuid().equals(chatAccount.getUuid())) {
                if (groupCmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.delete_group_failed));
                        }
                    });
                } else if (groupCmdEnum == GroupCmdEnum.CMD_LEAVE_GROUP) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.leave_group_failed));
                        }
                    });
                }
            }
        }

        @Override
        public void changeGroupNameSuccess(ChatAccount chatAccount, String groupUuid, final String newGroupName) {
            // Only the account is compared, not the group id, before the new name is shown.
            if (chatAccount.getUuid().equals(mChatAccount.getUuid())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGroupNameTv.setText(newGroupName);
                    }
                });
            }
        }
    };

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_group_chat_setting;
    }

    @Override
    public void initView() {
        mMemberGridView = (GridView) findViewById(R.id.gv_group_members);
        mGroupNameLayout = (RelativeLayout) findViewById(R.id.layout_group_name);
        mLookGroupMemberslineView = findViewById(R.id.view_look_members_line);
        mLookGroupMembersTv = (TextView) findViewById(R.id.look_group_member);
        mGroupNameTv = (TextView) findViewById(R.id.tv_group_name);
        mGroupNotifyLayout = (RelativeLayout) findViewById(R.id.layout_group_notify);
        mGroupNotifyCheckBox = (CheckBox) findViewById(R.id.cb_is_group_notify);
        mGroupStickedLayout = (RelativeLayout) findViewById(R.id.layout_group_sticked);
        mGroupStickedCheckBox = (CheckBox) findViewById(R.id.cb_is_group_sticked);
        mGroupMsgAllCleanTv = (TextView) findViewById(R.id.tv_group_msg_all_clean);
        mGroupDelTv = (TextView) findViewById(R.id.tv_group_del);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.chat_group_set_info));
        // Group id from the intent written by `actionGroupChatSet`.
        groupUuid = getIntent().getStringExtra(ACTION_GROUP_ID);
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mChatController = ChatController.getInstance(this);
        // The callback must be registered before the load call below so the result cannot be
        // missed.
        mChatController.addCallback(groupChatSettingCallBack);

        // The result arrives through `loadLocalGroupInfoSuccess`, which is what first assigns
        // `mGroup`.
        mChatController.loadLocalGroupInfo(mChatAccount, groupUuid);
        initProgressDialog();
        // Reads `mGroup` straight after the load request, so the group must already be set by the
        // time this line runs. The creator is offered dissolving the group and other members are
        // offered leaving it.
        if (mGroup.getCreator().equals(mChatAccount.getEmail())) {
            mGroupDelTv.setText(getString(R.string.dissolution_delete));
        } else {
            mGroupDelTv.setText(getString(R.string.quit_delete));
        }
    }

    @Override
    public void setListener() {
        mGroupNameLayout.setOnClickListener(this);
        mGroupNotifyLayout.setOnClickListener(this);
        mGroupNotifyCheckBox.setOnClickListener(this);
        mGroupStickedLayout.setOnClickListener(this);
        mGroupStickedCheckBox.setOnClickListener(this);
        mGroupMsgAllCleanTv.setOnClickListener(this);
        mGroupDelTv.setOnClickListener(this);
        mLookGroupMembersTv.setOnClickListener(this);

        mMemberGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid layout: the first positions are the shown members, then one position for
                // the add button, then one for viewing all members. With 15 shown members,
                // positions 0 to 14 open a contact, 15 adds and 16 lists everyone.
                int groupMembersCount = mAdapter.getGroupMembers().size(); // .getCount() 会包括添加 删除按钮
                if (position < groupMembersCount) {
                    ChatManager.getInstance().showContactInfoActivity(mAdapter.getGroupMembers().get(position).getEmail());
                } else if (position == groupMembersCount) { // 添加联系人
                    // Adding is refused once the shown member count reaches 100; below that the
                    // contact picker opens.
                    if (groupMembersCount < 100) {
                        // 跳转联系人选择界面
                        MobclickAgent.onEvent(GroupChatSettingActivity.this, "group_chat_add_member");
                        // The current members' emails and names go to the picker, and the result
                        // comes back in `onActivityResult` under `GROUP_ADD_REQUESTCODE`.
                        BaseContactManager.getInstance().actionPickContact(GroupChatSettingActivity.this, GROUP_ADD_REQUESTCODE, ChatHelper.listMembers2Email(mGroup.getMembers()), ChatHelper.listMembers2Name(mGroup.getMembers()), 1);
                    } else {
                        ToastUtil.showToast(GroupChatSettingActivity.this, R.string.create_group_members_limit);
                    }
                } else if (position == groupMembersCount + 1) { // 查看所有成员
                    // Same target as the "look group member" text, but the third argument here is
                    // true.
                    GroupMembersActivity.actionGroupMembers(GroupChatSettingActivity.this, mGroup, true, isAsynloadGroupInfoSuccess);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_group_notify) {
            // A tap on the row does not change the checkbox by itself, so it is flipped by hand
            // first; 1 means notifications on, 0 means off.
            mGroupNotifyCheckBox.setChecked(!mGroupNotifyCheckBox.isChecked());
            mChatController.updateConversationNotifyState(mChatAccount, groupUuid, mGroupNotifyCheckBox.isChecked() ? 1 : 0);
            if (mGroupNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_notify");
            }
        } else if (id == R.id.cb_is_group_notify) {
            // A tap on the checkbox itself has already toggled it, so the current state is sent
            // without flipping it again.
            mChatController.updateConversationNotifyState(mChatAccount, groupUuid, mGroupNotifyCheckBox.isChecked() ? 1 : 0);
            if (mGroupNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_notify");
            }
        } else if (id == R.id.layout_group_sticked) {
            // Pinning needs the network; when it is down, a toast is shown and the checkbox stays
            // unchanged.
            if (!NetUtil.isActive(GroupChatSettingActivity.this)) {
                ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.item_net_err_title));
                return;
            }
            // Flipped by hand because this tap was on the row, not on the checkbox.
            mGroupStickedCheckBox.setChecked(!mGroupStickedCheckBox.isChecked());
            mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_GROUP, groupUuid, mGroupStickedCheckBox.isChecked() ? 1 : 0, null);
            if (mGroupStickedCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_sticked");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_sticked");
            }
        } else if (id == R.id.cb_is_group_sticked) {
            if (!NetUtil.isActive(GroupChatSettingActivity.this)) {
                ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.item_net_err_title));
                return;
            }
            // The checkbox was already toggled by the tap; if the network check above fails, the
            // return happens after that toggle.
            mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_GROUP, groupUuid, mGroupStickedCheckBox.isChecked() ? 1 : 0, null);
            if (mGroupStickedCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_sticked");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_sticked");
            }
        } else if (id == R.id.tv_group_msg_all_clean) {
            MobclickAgent.onEvent(this, "group_chat_set_clean_all_msg");
            showCleanAllGroupMessageDialog();
        } else if (id == R.id.tv_group_del) {
            showDeleteGroupDialog();
        } else if (id == R.id.look_group_member) {
            GroupMembersActivity.actionGroupMembers(this, mGroup, false, isAsynloadGroupInfoSuccess);
        } else if (id == R.id.layout_group_name) {
            // The rename editor opens only for the creator; for other members the tap does
            // nothing.
            if (mGroup.getCreator().equals(mChatAccount.getEmail()))//只有创建者才能修改群名
            {
                MobclickAgent.onEvent(this, "group_chat_set_rename");
                EdittextActivity.forwardContentEditActivity(this, mGroup.getGid(), mGroupNameTv.getText().toString(), EdittextActivity.ViewType.CHATGE_GROUP_NAME);
            }
        }

    }

    /**
     * 提示群聊删除对话框
     */
    private void showDeleteGroupDialog() {
        String title = getString(R.string.dialog_tips);
        String positive = getString(R.string.sure);
        String negative = getString(R.string.dialog_cancel);

        // The creator confirms deleting the group and anyone else confirms leaving it; both
        // results come back through `deleteOrLeaveGroupSuccess` or `deleteOrLeaveGroupFail`.
        if (mGroup.getCreator().equals(mChatAccount.getEmail())) {
            String content = getString(R.string.delect_group_chat);
            DialogHelper.getInstance().showDialog(this, title, content, positive, negative, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The dialog must be showing before the request goes out, because the success
                    // handler only acts while `mProgressDialog` is showing.
                    mProgressDialog = mProgressDialogBuilder.show();
                    mProgressDialog.setCancelable(false);
                    mChatController.deleteGroupChat(mChatAccount, mGroup);
                    MobclickAgent.onEvent(GroupChatSettingActivity.this, "group_chat_set_delete");
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });
        } else {
            String content = getString(R.string.leave_group_chat);
            DialogHelper.getInstance().showDialog(this, title, content, positive, negative, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    mProgressDialog = mProgressDialogBuilder.show();
                    mProgressDialog.setCancelable(false);
                    mChatController.leaveGroupChat(mChatAccount, mGroup);
                    MobclickAgent.onEvent(GroupChatSettingActivity.this, "group_chat_set_leave");
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * 显示清空聊天记录提示框
     */
    private void showCleanAllGroupMessageDialog() {
        String title = getString(R.string.dialog_tips);
        String content = getString(R.string.clean_all_chat_message);
        String positive = getString(R.string.sure);
        String negative = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(this, title, content, positive, negative, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // No progress dialog here; the outcome is reported by `cleanAllChatMessageSuccess`
                // or `cleanAllChatMessageFail` as a toast.
                mChatController.cleanAllChatMessage(mChatAccount, mGroup.getGid());
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 处理添加成员结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick is handled; when the picker is cancelled nothing is added.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GROUP_ADD_REQUESTCODE: {
                    // Emails chosen in the contact picker; adding them triggers
                    // `addGroupMemberStart` and then the success or failure callback.
                    String[] members = data.getStringArrayExtra("result_selected_contact_email");
                    mChatController.addGroupMembers(mChatAccount, mGroup, members);
                }
                break;
            }
        }
    }

    /**
     * 初始化进度条
     */
    private void initProgressDialog() {
        // The builder is kept so that each add, delete or leave action can show a new dialog with
        // the same setup.
        mProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(this, getString(R.string.sending_request), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // `ChatController` is obtained via `getInstance`, so without this the shared controller
        // would keep calling into a destroyed page.
        mChatController.removeCallback(groupChatSettingCallBack);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width changes on rotation, so the column count is worked out again.
        setMemberGridViewNumColumns();
    }

    /**
     * 设置成员grid view显示列数量
     */
    private void setMemberGridViewNumColumns() {
        // `size[0]` is used as the screen width in pixels.
        int[] size = DensityUtil.screenDensity(this);
        int padding = DensityUtil.dip2px(this, 68); // 左右边距
        int width = size[0] - padding; // 屏幕宽度减去左右边距

        // Each cell is 64 dp wide. For a 1080 px screen where 68 dp is 204 px and 64 dp is 192 px,
        // width is 876 and integer division gives 4 columns.
        int gridWidth = DensityUtil.dip2px(this, 50 + 14); // 头像大小
        int num = width / gridWidth;

        mMemberGridView.setNumColumns(num);
    }

    /**
     * @param isNeed
     * @idea:查看群成员按钮的显示与隐藏
     */
    private void lookGroupMembersView(boolean isNeed) {
        // Shows or hides the separator line together with the "look group member" text.
        if (isNeed) {
            mLookGroupMemberslineView.setVisibility(View.VISIBLE);
            mLookGroupMembersTv.setVisibility(View.VISIBLE);
        } else {
            mLookGroupMemberslineView.setVisibility(View.GONE);
            mLookGroupMembersTv.setVisibility(View.GONE);
        }
    }

    /**
     * @param groupMembers
     * @idea:获得需要显示的群成员
     */
    private List<GroupMember> getGridViewGroupMembers(List<GroupMember> groupMembers){
        List<GroupMember> newgroupMembers = new ArrayList<>();
        int lookGroupMemberNum=0;
        // The creator's grid gets one member slot fewer (14 instead of 15); the adapter was built
        // with this same creator flag.
        boolean isCreat = mGroup.getCreator().equals(mChatAccount.getEmail());
        if (isCreat) {
            // The cutoff is 0 when the group fits, which means no trimming; e.g. a creator with 20
            // members sees the first 14, and with 14 members sees all of them.
            lookGroupMemberNum = groupMembers.size() > 14 ? 14 : 0;
        }
        else
        {
            lookGroupMemberNum = groupMembers.size() > 15 ? 15 : 0;
        }
        // Trimming also shows the "view all" entry; when no trimming happens this method never
        // hides it again.
        if(lookGroupMemberNum>0)
        {
            lookGroupMembersView(true);
            for(int index =0;index<lookGroupMemberNum;index++)
            {
                newgroupMembers.add(groupMembers.get(index));
            }
            return newgroupMembers;
        }
        // The same list object is returned, not a copy.
        return groupMembers;
    }

    private void loadSetViewShow(Group group) {
        // The stored name is shown only when the rename flag is 1; otherwise the "no name" text is
        // shown.
        if (group.getRename() == 1) {
            mGroupNameTv.setText(group.getName());
        } else {
            mGroupNameTv.setText(getString(R.string.group_no_name));
        }
        mGroupNotifyCheckBox.setChecked(group.isNotificationBarAlert());
        mGroupStickedCheckBox.setChecked(group.isSticked());
    }

    private void loadGroupSet(Group group) {
        // The first load creates the adapter and sets the grid columns once; later loads update
        // the existing group and adapter.
        if (mGroup == null) {
            mGroup = group;
            mAdapter = new GroupMembersGridViewAdapter(this, mGroup, mGroup.getCreator().equals(mChatAccount.getEmail()));
            setMemberGridViewNumColumns();
            mMemberGridView.setAdapter(mAdapter);
        } else {
            // Notification and pinned state are not copied here; `loadSetViewShow` below still
            // reads them from `mGroup`.
            mGroup.setName(group.getName());
            mGroup.setRename(group.getRename());
            mGroup.setMembers(group.getMembers());
        }
        loadSetViewShow(mGroup);
        // Runs on every load so the grid shows the trimmed member list for the latest data.
        mAdapter.setGroupMembers(getGridViewGroupMembers(mGroup.getMembers()));
    }
}
