/*
 * Checks five runtime permissions. When one is missing, it either shows an explanatory dialog that
 * sends the user to this app's settings screen or asks the system through PermissionsManager. Each
 * check method returns true only when the permission is already held. Otherwise it starts one of
 * those two flows and returns false, and any result arrives later through PermissionsCallback or
 * onActivityResult. The explanatory path runs through askPermissionsDialog and showDialog;
 * confirming opens the MIUI permission editor on MIUI or the standard app details screen
 * elsewhere, both started for result with REQUEST_APP_SETTINGS. A system denial of storage, audio
 * or location loops back into that dialog.
 */
package net.cynefen.ares.framework.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.permissions.PermissionsManager;
import net.cynefen.ares.framework.permissions.PermissionsResultAction;

/**
 * 检查权限管理
 * <p/>
 */
public class PermissionsUtil {

    /**
     * Request code for every settings screen started for result here, so the host's
     * onActivityResult can tell the user is back from settings and check again.
     */
    public static final int REQUEST_APP_SETTINGS = 1001;

    /**
     * 读取SDcard的权限检查
     */
    public static boolean checkSdcardPermissions(Activity activity, Fragment fragment,
            boolean isShowRequestPermissionDialog,
            boolean isFinish, PermissionsCallback callback) {
        // Both branches below return false, so the caller must wait for the callback or the return
        // from settings before using the permission.
        boolean isHaveSdcardPermissions = isHaveSdcardPermissions(activity);
        if (!isHaveSdcardPermissions) {
            // The explanatory dialog appears only when the system says the user turned this
            // permission down before and the caller allows it; a first request, or a caller
            // passing false, goes to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    sdcardPermission) && isShowRequestPermissionDialog) {
                // This branch never invokes callback; only the system request path reports back
                // through it.
                showAskSdcardPermissionsDialog(activity, fragment, isFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, sdcardPermission, isFinish,
                        callback);
            }
            return false;
        }
        return true;
    }

    /**
     * 读取定位的权限检查
     */
    public static boolean checkLocationPermissions(Activity activity, Fragment fragment,
            boolean isShowRequestPermissionDialog,
            boolean isFinish, PermissionsCallback callback) {
        boolean isHaveLocationPermissions = isHaveLocationPermissions(activity);
        if (!isHaveLocationPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermission)
                    && isShowRequestPermissionDialog) {
                showAskLocationPermissionsDialog(activity, fragment, isFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, locationPermission, isFinish,
                        callback);
            }
            return false;
        }
        return true;
    }

    /**
     * 录音的权限检查
     */
    public static boolean checkVoiceRecordPermissions(Activity activity, Fragment fragment,
            boolean isShowRequestPermissionDialog, boolean isFinish, PermissionsCallback callback) {
        boolean isHaveVoiceRecordPermissions = isHaveVoiceRecordPermissions(activity);
        if (!isHaveVoiceRecordPermissions) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(activity, voicePermission) && isShowRequestPermissionDialog) {
                showAskVoiceRecordPermissionsDialog(activity, fragment, isFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, voicePermission, isFinish,
                        callback);
            }
            return false;
        }
        return true;
    }

    /**
     * 电话状态的权限检查
     */
    public static boolean checkReadPhoneStatePermissions(Activity activity, Fragment fragment,
            boolean isShowRequestPermissionDialog,
            boolean isFinish, PermissionsCallback callback) {
        boolean isHaveReadPhoneStatePermissions = isHaveReadPhoneStatePermissions(activity);
        if (!isHaveReadPhoneStatePermissions) {
            // For this permission and CALL_PHONE, a later system denial shows no explanatory
            // dialog, because the onDenied handler in showSystemPermissionsDialog covers only
            // storage, audio and location.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    readPhoneStatePermission) && isShowRequestPermissionDialog) {
                showAskReadPhoneStatePermissionsDialog(activity, fragment, isFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, readPhoneStatePermission, isFinish,
                        callback);
            }
            return false;
        }
        return true;
    }

    /**
     * 拨打电话的权限检查
     */
    public static boolean checkCallPhonePermissions(Activity activity, Fragment fragment,
            boolean isShowRequestPermissionDialog,
            boolean isFinish, PermissionsCallback callback) {
        boolean isHaveCallPhonePermissions = isHaveCallPhonePermissions(activity);
        if (!isHaveCallPhonePermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, callPhonePermission)
                    && isShowRequestPermissionDialog) {
                showAskCallPhoneStatePermissionsDialog(activity, fragment, isFinish);
            } else {
                showSystemPermissionsDialog(activity, fragment, callPhonePermission, isFinish,
                        callback);
            }
            return false;
        }
        return true;
    }

    /**
     * 读取电话状态权限
     */
    public static final String readPhoneStatePermission = "android.permission.READ_PHONE_STATE";

    private static boolean isHaveReadPhoneStatePermissions(final Activity activity) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        boolean hasPermission = permissionsManager.hasPermission(activity, readPhoneStatePermission);
        return hasPermission;
    }

    /**
     * 读取Sdcard权限
     */
    public static final String sdcardPermission = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Public so other code can test storage access without opening any dialog.
     */
    public static boolean isHaveSdcardPermissions(Activity activity) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        boolean hasPermission = permissionsManager.hasPermission(activity, sdcardPermission);
        return hasPermission;
    }

    /**
     * 读取定位权限
     */
    public static final String locationPermission = "android.permission.ACCESS_COARSE_LOCATION";

    public static boolean isHaveLocationPermissions(Activity activity) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        boolean hasPermission = permissionsManager.hasPermission(activity, locationPermission);
        return hasPermission;
    }

    /**
     * 读取录音权限
     */
    public static final String voicePermission = "android.permission.RECORD_AUDIO";

    public static boolean isHaveVoiceRecordPermissions(Activity activity) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        boolean hasPermission = permissionsManager.hasPermission(activity, voicePermission);
        return hasPermission;
    }

    /**
     * 读取拨打电话权限
     */
    public static final String callPhonePermission = "android.permission.CALL_PHONE";

    public static boolean isHaveCallPhonePermissions(Activity activity) {
        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        boolean hasPermission = permissionsManager.hasPermission(activity, callPhonePermission);
        return hasPermission;
    }

    public static void showAskSdcardPermissionsDialog(Activity activity, Fragment fragment,
            boolean isFinish) {
        // The settings label goes in the negativeText slot and the cancel label in positiveText;
        // showDialog puts them on the positive and negative buttons respectively.
        askPermissionsDialog(activity,
                fragment,
                activity.getString(R.string.dialog_permissions_tips),
                activity.getString(R.string.dialog_permissions_ask_sdcard_message),
                activity.getString(R.string.dialog_to_set),
                activity.getString(R.string.dialog_cancel),
                 isFinish
        );
    }

    private static void showAskReadPhoneStatePermissionsDialog(Activity activity, Fragment fragment,
            boolean isFinish) {
        askPermissionsDialog(activity,
                fragment,
                activity.getString(R.string.dialog_permissions_tips),
                activity.getString(R.string.dialog_permissions_ask_read_phone_state),
                activity.getString(R.string.dialog_to_set),
                activity.getString(R.string.dialog_cancel),
                isFinish
        );
    }

    public static void showAskLocationPermissionsDialog(Activity activity, Fragment fragment,
            boolean isFinish) {
        askPermissionsDialog(activity,
                fragment,
                activity.getString(R.string.dialog_permissions_tips),
                activity.getString(R.string.dialog_permissions_ask_location_message),
                activity.getString(R.string.dialog_to_set),
                activity.getString(R.string.dialog_cancel),
                isFinish
        );
    }

    public static void showAskVoiceRecordPermissionsDialog(Activity activity, Fragment fragment,
            boolean isFinish) {
        askPermissionsDialog(activity,
                fragment,
                activity.getString(R.string.dialog_permissions_tips),
                activity.getString(R.string.dialog_permissions_ask_voice_message),
                activity.getString(R.string.dialog_to_set),
                activity.getString(R.string.dialog_cancel),
                isFinish
        );
    }

    private static void showAskCallPhoneStatePermissionsDialog(Activity activity, Fragment fragment,
            boolean isFinish) {
        askPermissionsDialog(activity,
                fragment,
                activity.getString(R.string.dialog_permissions_tips),
                activity.getString(R.string.dialog_permissions_ask_call_phone_state),
                activity.getString(R.string.dialog_to_set),
                activity.getString(R.string.dialog_cancel),
                isFinish
        );
    }

    /**
     * 没有权限时询问是否前往设置的dialog
     * isFinish 为 true 时，取消后关闭当前页面
     */
    private static void askPermissionsDialog(final Activity activity, final Fragment fragment,
            String title, String content,
            String negativeText, String positiveText, final boolean isFinish) {

        // Confirming opens a settings screen; when a fragment is given it starts that screen, so
        // the result returns to the fragment rather than the activity.
        showDialog(activity, title, content, negativeText, positiveText,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                            @NonNull DialogAction which) {
                        if (fragment != null) {
                            // MIUI devices get their own permission editor, and gotoMiuiPermission
                            // falls back to the standard screen if that launch throws.
                            if (MiuiRomUtils.isMIUI()) {
                                gotoMiuiPermission(fragment);
                            } else {
                                actionToAppSettings(fragment);
                            }
                        } else {
                            if (MiuiRomUtils.isMIUI()) {
                                gotoMiuiPermission(activity);
                            } else {
                                actionToAppSettings(activity);
                            }
                        }

                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                            @NonNull DialogAction which) {
                        dialog.dismiss();
                        // With isFinish, cancelling closes the page: the fragment's host activity
                        // when a fragment was passed, otherwise the activity itself.
                        if (isFinish) {
                            if (fragment!=null){
                                fragment.getActivity().finish();
                            }else {
                                activity.finish();
                            }

                        }
                    }
                });
    }

    /**
     * 没有权限时询问是否前往设置的dialog
     * 取消时不关闭页面
     */
    private static void askPermissionsDialog(final Fragment fragment, String title, String content,
            String negativeText, String positiveText) {
        showDialog(fragment.getActivity(), title, content, negativeText, positiveText,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                            @NonNull DialogAction which) {
                        actionToAppSettings(fragment);
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                            @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 继续申请权限的dialog
     */
    public static void showSystemPermissionsDialog(final Activity activity, final Fragment fragment,
            final String permissions, final boolean isFinish, final PermissionsCallback callback) {

        PermissionsManager permissionsManager = PermissionsManager.getInstance();
        // The manager takes an array, so the single permission is wrapped in a one-element array.
        String[] permission = {permissions};
        permissionsManager.requestPermissionsIfNecessaryForResult(activity, permission,
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        MLog.d("已获得" + permissions + "权限");
                        if (callback != null) {
                            // Reports the permission string the caller passed in.
                            callback.onGranted(permissions);
                        }

                    }

                    @Override
                    public void onDenied(String permission) {
                        MLog.d("没有获得" + permission + "权限");
                        // Only storage, audio and location get the explanatory dialog here;
                        // READ_PHONE_STATE and CALL_PHONE go straight to the callback.
                        if (permission.equals(sdcardPermission)) {
                            showAskSdcardPermissionsDialog(activity, fragment, isFinish);
                        } else if (permission.equals(voicePermission)) {
                            showAskVoiceRecordPermissionsDialog(activity, fragment, isFinish);
                        } else if (permission.equals(locationPermission)) {
                            showAskLocationPermissionsDialog(activity, fragment, isFinish);
                        }
                        if (callback != null) {
                            // Runs whether or not a dialog was shown above.
                            callback.onDenied(permission);
                        }
                    }
                });
    }

    /**
     * 系统权限的回调接口
     */
    public interface PermissionsCallback {

        /**
         * Receives the same permission string that was passed to showSystemPermissionsDialog.
         */
        void onGranted(String permission);

        /**
         * Receives the string the manager reports as denied, after any explanatory dialog has been
         * opened.
         */
        void onDenied(String permission);
    }

    /**
     * dialog的显示
     *
     */
    public static MaterialDialog showDialog(Activity activity, String title, String content,
            String negativeText, String positiveText,
            MaterialDialog.SingleButtonCallback onPositiveCallback,
            MaterialDialog.SingleButtonCallback onNegativeCallback) {
        // The parameter named negativeText labels the positive button and positiveText the
        // negative one, so onPositiveCallback goes with the first label; a tap outside closes the
        // dialog without running either callback.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(negativeText)
                .negativeText(positiveText)
                .canceledOnTouchOutside(true)
                .onPositive(onPositiveCallback)
                .onNegative(onNegativeCallback).show();
    }

    public static void actionToAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI built from the running app's package name opens that app's own details
        // page.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Started for result so the caller's onActivityResult sees REQUEST_APP_SETTINGS when the
        // user comes back.
        activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    public static void actionToAppSettings(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + fragment.getActivity().getPackageName());
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Started from the fragment so the result is delivered to the fragment's onActivityResult.
        fragment.startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    public static void gotoMiuiPermission(Fragment fragment) {
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            // Names the MIUI security center's permission editor by explicit component and passes
            // the package under extra_pkgname.
            localIntent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
            localIntent.putExtra("extra_pkgname", fragment.getActivity().getPackageName());
            fragment.startActivityForResult(localIntent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }

    public static void gotoMiuiPermission(Activity activity) {
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
            localIntent.putExtra("extra_pkgname", activity.getPackageName());
            activity.startActivityForResult(localIntent, REQUEST_APP_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(activity);
        }
    }

    /**
     * 魅族系统跳转
     *
     * @param fragment
     */
    private static void gotoMeizuPermission(Fragment fragment) {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", "net.cynefen.ares.framework");
            // Started without a request code, so no REQUEST_APP_SETTINGS result comes back; a
            // failed launch falls back to the standard screen.
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }

    /**
     * 华为系统跳转
     *
     * @param fragment
     */
    private static void gotoHuaweiPermission(Fragment fragment) {
        try {
            Intent intent = new Intent();
            // NEW_TASK opens the manager in its own task; like the Meizu path, it is started
            // without a result.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName comp = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
            fragment.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            actionToAppSettings(fragment);
        }
    }


}
