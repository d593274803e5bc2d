/*
 * Shows and edits the settings of one account, chosen by the uuid passed in the arguments: avatar,
 * nickname and the send-mail-to-self switch, plus entry points to server settings and account
 * removal. initData registers a listener with the account manager and then asks it to sync; each
 * callback for the same uuid is moved to the UI thread, where it replaces mAccount and redraws the
 * views. An avatar change runs as a chain of activity results: camera or photo picker, then a crop
 * activity writing into a per-account temp file, then an upload of that file path behind a
 * blocking progress dialog. Removing the account deletes its mail, push registration and
 * downloads, then picks a new default account or opens login; for a new default its token is
 * extended, and the password is asked for again if that fails.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.net.eyou.contactdata.util.network.Protocol;
import com.wenld.downloadutils.DownloadUtils;

import eyou.net.push.PushManager;
import eyou.net.push.RomTools;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.cynefen.LoginHelper;
import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.chat.util.TimeUtils;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.InputDialog;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.ecloud.utils.OpenFileTypeUtil;
import net.cynefen.photopicker.PhotoPick;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.ui.activity.EdittextActivity;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用户个人信息配置界面
 */
public class AccountSettingFragment extends BaseFragment {
    /**
     * Arguments key under which the caller passes the uuid that decodeArguments reads.
     */
    public static String EXTRA_ACCOUNT_UUID = "account_uuid";
    /*拍照*/
    private static final int ACCOUNT_SET_PHOTO_RESULT_CODE = 0x0;//跳转系统相机
    /**
     * Together with the camera code above these give request codes 0, 1 and 2, which
     * onActivityResult matches, so the three values must stay distinct.
     */
    private static final int ACCOUNT_SET_IMG_RESULT_CODE = 0x1;//跳转相册
    private static final int CROP_FROM_PHOTO = 0x2;//跳转裁剪
    /**
     * Static so the static actionTakePhoto can record where the camera should write;
     * onActivityResult reads it as the crop input and clears it. Being static, it is shared by
     * every instance of this fragment.
     */
    private static File cameraTargetFile;
    protected RelativeLayout mLayoutUserAvatar;//用户头像
    protected RelativeLayout mLayoutUserName;//个人名称
    protected RelativeLayout mLayoutSendMailToSelf;//允许使用发送邮件来归档
    protected RelativeLayout mLayoutServerSetting;//服务器设置（邮箱账户设置）
    protected CheckBox mCheckBoxSendMailToSelf;//允许使用发送邮件来归档的开关状态
    protected AvatarCircleView mUserAvatar;//头像
    protected TextView mUserName;//用户昵称
    protected TextView mdel;//删除按钮
    Unbinder unbinder;
    private Account mAccount;//用户账号对象
    private MailManager mMailManager;
    /**
     * Taken once in initData from getShowAccounts; the delete flow removes the deleted account
     * from it and uses its first entry as the next default.
     */
    private List<Account> mAccounts;//账户集合
    private AccountManager mAccountManager;
    /**
     * Uuid of the default account at initData time; the delete flow compares it with the deleted
     * account to decide whether the default must move.
     */
    private String mDefaultAccountUuid;//默认账号uuid
    /**
     * 裁剪照片上传
     */
    private String updateHeadImage;
    /**
     * Progress dialog shown while the cropped avatar uploads; it is dismissed from the avatar
     * success and failure callbacks.
     */
    private MaterialDialog.Builder mUpdateAccountAvatarBuilder;
    private MaterialDialog mUpdateAccountAvatarDialog;
    /**
     * 账号管理监听器声明，监听账号信息同步、更新及个人头像上传处理结果，之后更新UI
     */
    private AccountManagerListener mAccountManagerListener = new AccountManagerListener() {
        @Override
        public void syncUserInfoSuccess(final Account account) {
            // Events for other accounts are ignored by the uuid check; the new account object and
            // the redraw go through runOnUiThread so the views are changed only on the UI thread.
            if (mAccount.getUuid().equals(account.getUuid())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAccount = account;
                        setAccountInfo2View();
                    }
                });
            }
        }

        @Override
        public void updateUserInfoSuccess(Account account) {
            // Handled like syncUserInfoSuccess: replace the shown account and redraw.
            if (mAccount.getUuid().equals(account.getUuid())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAccount = account;
                        setAccountInfo2View();
                    }
                });
            }
        }

        @Override
        public void updateUserAvatarSuccess(Account account) {
            // Closes the upload begun in onActivityResult: redraw with the new avatar, close the
            // progress dialog and show the saved toast.
            if (mAccount.getUuid().equals(account.getUuid())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAccount = account;
                        setAccountInfo2View();
                        hideUpdateAccountAvatarDialog();
                        ToastUtil.showToast(getActivity(), getActivity().getString(R.string.save_success));
                    }
                });
            }
        }

        @Override
        public void updateUserAvatarFail(Account account) {
            // On failure mAccount keeps its old value; only the progress dialog is closed and a
            // failure toast shown.
            if (mAccount.getUuid().equals(account.getUuid())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideUpdateAccountAvatarDialog();
                        ToastUtil.showToast(getActivity(), getActivity().getString(R.string.save_fail));
                    }
                });
            }
        }

    };

    /** 注销账号监听，解除监听器对象**/
    @Override
    public void onDestroyView() {
        // Unregisters the listener so the manager stops calling into a fragment whose views are
        // gone; mAccountManager is still null when initData returned early, hence the check.
        super.onDestroyView();
        if (mAccountManager != null) {
            mAccountManager.removeCallback(mAccountManagerListener);
        }
    }

    /*
     * 根据传入的uuid获取对应账号
     */
    @Override
    public void decodeArguments() {
        // Without arguments mAccount stays null, and initData then returns before touching any
        // manager.
        if (getArguments() != null) {
            String uuid = getArguments().getString(EXTRA_ACCOUNT_UUID);
            mAccount = AccountManager.getInstance(getActivity()).getAccount(uuid);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_setting;
    }

    @Override
    public void initView(final View view) {
        mLayoutServerSetting.setVisibility(View.VISIBLE);
    }

    /** 数据填充
     * 获取邮箱账号列表
     * 获取默认邮箱账号
     * 添加消息监听器
     * 同步账号消息
     */
    @Override
    public void initData() {
        // With no account there is nothing to show, so no listener is added; onDestroyView copes
        // with the null manager.
        if (mAccount == null) {
            return;
        }
        mMailManager = MailManager.getInstance(getActivity());
        // The mail manager must be set before setAccountInfo2View, which reads the bcc-self flag
        // through it; the listener is added before syncAccountInfo so the sync result reaches this
        // screen.
        setAccountInfo2View();
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccountManager.addCallback(mAccountManagerListener);
        mAccountManager.syncAccountInfo(mAccount);
        // Both values are cached now for the delete flow, so a later change of default account
        // elsewhere is not seen here.
        mAccounts = mAccountManager.getShowAccounts();
        mDefaultAccountUuid = mAccountManager.getDefaultAccount().getUuid();
    }

    @Override
    public void setListener() {

    }

    /**
     * 从服务器获取邮箱账号信息之后，调用该方法更新界面
     */
    private void setAccountInfo2View() {
        // Needs mAccount and mMailManager from initData; every listener callback reruns it after
        // replacing mAccount.
        mUserAvatar.setUserAvatarUrl(mAccount.getEmail(), mAccount.getNickName(),mAccount.getAvatar() );
        mUserName.setText(mAccount.getNickName());
        mCheckBoxSendMailToSelf.setChecked(mMailManager.getAccount(mAccount).isBccSelf());
    }

    @Override
    public void onClick(View view) {
        // The view binding routes clicks of every bound view here; an id without a case does
        // nothing.
        switch (view.getId()) {
            // Tapping the row flips the checkbox and then falls through on purpose, so the row and
            // the checkbox share the saving code. A tap on the checkbox itself arrives with its
            // state already toggled by the widget.
            case R.id.layout_setting_send_mail_to_self:
                boolean chx = mCheckBoxSendMailToSelf.isChecked();
                mCheckBoxSendMailToSelf.setChecked(!chx);
                // 切换开关后继续保存设置
            case R.id.cb_send_mail_to_self:
                // The flag lives on the mail-side account object and is persisted by save.
                MailAccount mailAccount = mMailManager.getAccount(mAccount);
                mailAccount.setBccSelf(mCheckBoxSendMailToSelf.isChecked());
                mailAccount.save();
                break;
            case R.id.layout_setting_server_setting:
                ServerSettingActivity.actionServerSetting(getActivity(), mAccount.getUuid(), true);
                break;
            case R.id.layout_setting_user_name:
                EdittextActivity.forwardContentEditActivity(getActivity(), mAccount.getUuid(), mAccount.getNickName(), EdittextActivity.ViewType.ACCOUNT_NAME);
                break;
            case R.id.layout_setting_user_avatar:
                showSelectAvatarDialog();
                break;
            case R.id.tv_account_del:
                showDeleteAccountDialog();
        }
    }


    /**
     * 当前账号头像更换
     */
    private void showSelectAvatarDialog() {
        // onSelection matches the chosen entry by its label text, not by index, so both places
        // must use the same string resources.
        CharSequence[] charSequences = new CharSequence[2];
        charSequences[0] = getString(R.string.account_setting_avatar_photo);
        charSequences[1] = getString(R.string.account_setting_avatar_img);
        /*点击选择自拍还是本地上传*/
        DialogHelper.getInstance().showListMenuDialog(getActivity(), charSequences, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (text.equals(getString(R.string.account_setting_avatar_photo))) {
                    // Camera path: the photo is written to cameraTargetFile and comes back under
                    // ACCOUNT_SET_PHOTO_RESULT_CODE.
                    actionTakePhoto(AccountSettingFragment.this);//跳转到系拍照页面
                } else if (text.equals(getString(R.string.account_setting_avatar_img))) {
                    // Picker path: started with 1 as its last argument; the selection comes back
                    // under ACCOUNT_SET_IMG_RESULT_CODE.
                    PhotoPick.trigerPhotoPicker(AccountSettingFragment.this, ACCOUNT_SET_IMG_RESULT_CODE, 1);//跳转到相册
                }
            }
        });
    }

    /**
     * 结果监听
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // Cancelled or failed results are ignored, so the avatar flow simply stops at that step.
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case ACCOUNT_SET_PHOTO_RESULT_CODE://拍照结束后 返回结果 调用裁剪页面
                    // The camera file from actionTakePhoto becomes the crop input, then is cleared
                    // so a later result cannot reuse it.
                    startActionCrop(mAccount, cameraTargetFile);
                    cameraTargetFile = null;
                    break;
                case ACCOUNT_SET_IMG_RESULT_CODE://本地相册选择后 返回的结果 调用裁剪
                    // The picker returns its selection as a serializable list; only the first
                    // photo is cropped because the loop breaks after one pass.
                    List<Photo> medias = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
                    if (medias != null && medias.size() > 0) {
                        for (Photo item : medias) {
                            File cropFile = new File(item.getPath());
                            startActionCrop(mAccount, cropFile);
                            break;
                        }
                    }
                    break;
                case CROP_FROM_PHOTO://调用裁剪成功后 传给服务端保存到数据库
                    // updateHeadImage was set by getUploadTempFile when the crop started, so the
                    // cropped file's path is uploaded; the progress dialog shown first is closed
                    // by the avatar callbacks.
                    shouUpdateAccountAvatarDialog();
                    mAccountManager.syncSetAccountAvatar(mAccount, updateHeadImage);
                    break;
            }
        }
    }

    /**
     * 调取系统相机
     */
    public static void actionTakePhoto(Fragment fragment) {

        // The file name is the clock in milliseconds plus .jpg, e.g. 12345.jpg at 12345 ms, inside
        // the account avatar photo folder.
        cameraTargetFile = new File(PathUtil.getInstance().getAccountAvatarPhotoDir(fragment.getActivity()), takePhotoFileName());//确定图片名称

        /*适配android7.0*/
        Uri targetUri = null;
        // Below API 24 a file uri is passed as is; from 24 on, file uris handed to another app are
        // refused, so a content uri from the FileProvider with this authority is used, and the
        // grant flags let the camera write to it.
        if (Build.VERSION.SDK_INT < 24) {
            targetUri = Uri.fromFile(cameraTargetFile);
        } else {
            targetUri = FileProvider.getUriForFile(fragment.getActivity(), "net.cynefen.file.provider", cameraTargetFile);
        }

        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With this extra the camera writes the full image to the uri rather than returning a
        // small bitmap in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);//保存拍得的照片
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        fragment.startActivityForResult(intent, ACCOUNT_SET_PHOTO_RESULT_CODE);//拍照结束后将结果返回给调用的Fragment
    }

    /**
     * 用拍照时间命名拍照图片名称
     */
    private static String takePhotoFileName() {
        return System.currentTimeMillis() + ".jpg";
    }

    /**
     * Not cancelable, so the user waits until an avatar callback dismisses it.
     */
    private void shouUpdateAccountAvatarDialog() {
        mUpdateAccountAvatarBuilder = DialogHelper.getMaterialProgressDialogBuilder(getActivity(), getString(R.string.modify_avatar), true);
        mUpdateAccountAvatarDialog = mUpdateAccountAvatarBuilder.show();
        mUpdateAccountAvatarDialog.setCancelable(false);
    }

    private void hideUpdateAccountAvatarDialog() {
        // Called from the avatar success and failure callbacks; it needs the dialog created by
        // shouUpdateAccountAvatarDialog.
        mUpdateAccountAvatarDialog.dismiss();
    }

    protected void startActionCrop(Account account, File file) {
        // Asks an external crop activity for a 1:1 crop scaled to 240 by 240 pixels in JPEG,
        // reading the source as a content uri and writing to a new file for the account.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);      // 临时赋予读写权限
        intent.setDataAndType(PathUtil.getImageContentUri(mContext, file), "image/*");
        // getUploadTempFile also stores the output path in updateHeadImage, which the
        // CROP_FROM_PHOTO result uploads.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUploadTempFile(account));//将裁剪后的图片保存到新的URI对象
        intent.putExtra("crop", "true");// crop=true 有这句才能叫出裁剪页面.
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);// 输出图片大小
        intent.putExtra("outputY", 240);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP_FROM_PHOTO);
    }

    /*
        *创建对应账户的缓存图片
     */
    private Uri getUploadTempFile(Account account) {
        // Naming by the current time in the TimeUtils pattern gives each crop its own file in the
        // account's avatar folder; the path is kept in updateHeadImage before the file uri is
        // returned.
        String directory = PathUtil.getInstance().getAccountAvatarFileDir(mContext, account.getUuid());
        String fileName = "mailchat_crop_" + TimeUtils.DateFormatYYMMDDHHMMSS.format(new Date()) + ".jpeg";
        File file = new File(directory, fileName);
        updateHeadImage = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    /**
     * 删除账号
     */
    private void showDeleteAccountDialog() {
        // The confirm button deletes the account; the cancel button only closes the dialog.
        String message = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(getActivity(), "是否退出账号", "将删除该账号所有数据", "退出账号", message, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Order of removal: local mail, push registration (only when a push token
                        // exists and the account receives new-mail notices), the account's
                        // download folder, all downloads, then the account itself.
                        MailManager mailManager = MailManager.getInstance(mContext);
                        mailManager.delMail(mAccount.getEmail());
                        if (!StringUtils.isEmpty(GlobalPreferences.getPushToken())) {
                            if (mAccount.isReceiveNewNotify()) {
                                PushManager manager = PushManager.getInstance(mContext);
                                manager.deletePush(mAccount.getEmail());
                            }
                        }
                        if (new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mAccount.getEmail()).exists()) {
                            OpenFileTypeUtil.delete(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mAccount.getEmail(), getActivity());
                        }
                        DownloadUtils.deleteAll();
                        mAccountManager.deleteAccount(mAccount);
                        // mAccounts is the list cached in initData; what remains after removing
                        // the deleted account decides the next step.
                        mAccounts.remove(mAccount);
                        if (mAccounts.size() > 0) {///账号多于1个
                            // Example: accounts A (default) and B; deleting A leaves [B], so B
                            // becomes default and its token is extended. Deleting B instead sets A
                            // as default again.
                            if (mDefaultAccountUuid.equals(mAccount.getUuid())) {//删除的账号为主账号 切换到列表中的下个账号
                                mAccountManager.setDefaultAccount(mAccounts.get(0));//切换账号
                                pingToken(mAccounts.get(0), mAccounts.get(0).getUuid());
                            } else {
                                mAccountManager.setDefaultAccount(mDefaultAccountUuid);
                            }
                        } else {//只有一个账号，删除跳转登录
                            // No accounts left: the manager falls back to its hidden default
                            // account and the login screen opens.
                            mAccountManager.initHideAccount2Default();
                            LoginHelper.actionLogin(getActivity(), "enterprise.com", true);
                        }
                        dialog.dismiss();
                        // The host activity is finished in both branches, while pingToken may
                        // still answer later.
                        getActivity().finish();
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }
        );
    }


    /**
     * Shows the manager's default account, registers the push token again on ROMs that
     * RomTools.isEmui or isMiui report, and confirms the switch with a toast.
     */
    private void setData(String uuid) {//uuid 修改登录的账号
        mAccount = mAccountManager.getDefaultAccount();
        if (RomTools.isEmui() || RomTools.isMiui()) {
            PushManager manager = PushManager.getInstance(getActivity());
            manager.addPush(GlobalPreferences.getPushToken());
        }
        ToastUtil.showToast(getActivity(), "切换账号成功");
    }

    //token延时
    private void pingToken(final Account mAccount, final String uuid) {

        // Asks the server to extend the account's token. Success switches through setData; on
        // error a password dialog opens, where confirming sends the password to getToken and
        // cancelling deletes the account and opens login.
        Protocol.getInstance().extendToken(mAccount, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                Log.v("result", "token延时");
                return null;
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new InputDialog.Builder(getActivity())
                                .setTitle("登录有效期已过")
                                .setcont("请输入" + mAccount.getEmail() + "账号的密码以重新登录")
                                .setHint("请输入密码")
                                .setType("pass")
                                .setConfirm(getString(R.string.disk_sure))
                                .setCancel(getString(R.string.disk_cancel))
                                .setAutoDismiss(false)
                                .setListener(new InputDialog.OnListener() {
                                    @Override
                                    public void onConfirm(Dialog dialog, String content) {
                                        // Empty input leaves the dialog open, since auto dismiss
                                        // is off, and only shows a toast.
                                        if (!"".equals(content) && content != null)
                                            getToken(mAccount.getEmail(), content, uuid, dialog);
                                        else {
                                            ToastUtil.showToast(getActivity(), "密码不能为空");
                                        }
                                    }

                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                        mAccountManager.deleteAccountAll(mAccount);
                                         /**
                                          * 取消输入密码则删除账号并跳转到登录界面
                                          */
                                        LoginHelper.actionLogin(getActivity(), "enterprise.com", true);

                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(Object response, int id) {
                setData(uuid);
            }
        });
    }

    /**
     * 用密码获取token，失败时重新调用pingToken；密码为空时直接调用pingToken
     */
    private void getToken(String mail, String pass, final String uuid, final Dialog dialog) {
        // An empty or null password falls back to pingToken with the first remaining account,
        // which reopens the password dialog if the token still cannot be extended.
        if ("".equals(pass) || pass == null) {
            pingToken(mAccounts.get(0), mAccounts.get(0).getUuid());
            return;
        }
        // Exchanges mail and password for a token. An error closes the dialog and retries
        // pingToken, so the prompt repeats until a token works or the user cancels; success closes
        // it and runs setData.
        Protocol.getInstance().requestTokenforpassword(mail, pass, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                // The response must be JSON with a "token" field, or getString throws. A non-empty
                // token is stored on the account identified by uuid.
                String resultData = new String(response.body().bytes(), "utf-8");
                JSONObject jsonObject = new JSONObject(resultData);
                String token = jsonObject.getString("token");
                if (!TextUtils.isEmpty(token)) {
                    mAccountManager.getAccount(uuid).setToken(token);
                }
                return null;
            }

            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                dialog.dismiss();
                pingToken(mAccounts.get(0), mAccounts.get(0).getUuid());
            }

            @Override
            public void onResponse(Object response, int id) {
                dialog.dismiss();
                setData(uuid);
            }
        });
    }


}
