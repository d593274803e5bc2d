package net.cynefen.ares.framework.util;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.cynefen.ares.framework.R;

/**
 * Builds and shows the app's material dialogs: confirm, list menu, text input, single choice,
 * progress and custom view dialogs.
 */
public class DialogHelper {

    private static volatile DialogHelper instance;

    public static DialogHelper getInstance() {
        if (instance == null) {
            synchronized (DialogHelper.class) {
                if (instance == null) {
                    instance = new DialogHelper();
                }
            }
        }
        return instance;
    }

    private DialogHelper() {
    }

    /**
     * Shows a two-button dialog. Either button closes it after its callback ran; a null callback
     * only closes it. An empty title leaves the title out.
     */
    public MaterialDialog showDialog(Context context, String title, String content,
            String positiveText, String negativeText,
            MaterialDialog.SingleButtonCallback positiveCallback,
            MaterialDialog.SingleButtonCallback negativeCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(content == null ? "" : content)
                .positiveText(positiveText)
                .negativeText(negativeText);
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        if (positiveCallback != null) {
            builder.onPositive(positiveCallback);
        }
        if (negativeCallback != null) {
            builder.onNegative(negativeCallback);
        }
        return builder.show();
    }

    /**
     * Shows the items as a menu; a tap calls back with the item's position and text and closes
     * the menu.
     */
    public MaterialDialog showListMenuDialog(Context context, CharSequence[] items,
            MaterialDialog.ListCallback callback) {
        return new MaterialDialog.Builder(context)
                .items(items)
                .itemsCallback(callback)
                .show();
    }

    /**
     * Shows a dialog with a text field. The input callback gets the text when the positive button
     * is pressed, then positiveCallback runs. With autoDismiss false the buttons leave the dialog
     * open, so a callback can reject the input and let the user try again; it then dismisses the
     * dialog itself.
     */
    public MaterialDialog showInputDialog(Context context, boolean autoDismiss, String title,
            String content, String positiveText, String negativeText, int inputType, String hint,
            String prefill, MaterialDialog.InputCallback inputCallback,
            MaterialDialog.SingleButtonCallback positiveCallback,
            MaterialDialog.SingleButtonCallback negativeCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title == null ? "" : title)
                .content(content == null ? "" : content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .inputType(inputType)
                .input(hint, prefill, inputCallback)
                .autoDismiss(autoDismiss);
        if (positiveCallback != null) {
            builder.onPositive(positiveCallback);
        }
        if (negativeCallback != null) {
            builder.onNegative(negativeCallback);
        }
        return builder.show();
    }

    /**
     * Tells the user there is no network and offers the system network settings.
     */
    public MaterialDialog showNoConnectedDialog(final Context context) {
        return new MaterialDialog.Builder(context)
                .content(R.string.item_net_err_title)
                .positiveText(R.string.item_net_err_button)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        NetUtil.showSystemSettingView(context);
                    }
                })
                .show();
    }

    /**
     * A builder for a progress dialog showing content; indeterminate gives a spinner, otherwise a
     * bar from 0 to 100.
     */
    public static MaterialDialog.Builder getMaterialProgressDialogBuilder(Context context,
            String content, boolean indeterminate) {
        return new MaterialDialog.Builder(context)
                .content(content == null ? "" : content)
                .progress(indeterminate, 100);
    }

    /**
     * Shows a single-choice list with selectedIndex checked. Every tap on a row calls
     * choiceCallback (so the choice can be previewed); the positive button calls positiveCallback,
     * the negative one just closes the dialog.
     */
    public static MaterialDialog getSingleChoiceListDialogs(Context context, int selectedIndex,
            CharSequence[] items, String title, String negativeText, String positiveText,
            MaterialDialog.ListCallbackSingleChoice choiceCallback,
            MaterialDialog.SingleButtonCallback positiveCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title == null ? "" : title)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, choiceCallback)
                .alwaysCallSingleChoiceCallback()
                .positiveText(positiveText)
                .negativeText(negativeText);
        if (positiveCallback != null) {
            builder.onPositive(positiveCallback);
        }
        return builder.show();
    }

    /**
     * A builder for a dialog with the given title whose body is the layout; the caller reaches
     * its views through getCustomView() once shown.
     */
    public static MaterialDialog.Builder getCustomViewDIalog(Context context, @LayoutRes int layoutId,
            String title) {
        return new MaterialDialog.Builder(context)
                .title(title == null ? "" : title)
                .customView(layoutId, false);
    }
}
