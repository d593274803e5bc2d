package net.cynefen.ares.mail.ui.dialog;

import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogApi {
    public final static String TAG = DialogApi.class.getSimpleName();

    public final static int NULL_RES = -1;

    private DialogApi(Context context) {
        this.mContext = context;
    }

    private Context mContext;

    public synchronized static DialogApi getInstance(Context context) {
        return new DialogApi(context);
    }

    public MaterialDialog getProgressDialog(int contentRes) {
        return getProgressDialog(contentRes, false);
    }

    public MaterialDialog getProgressDialog(int contentRes, boolean isCancelable) {

        MaterialDialog progressDialog = new MaterialDialog.Builder(mContext)
                .content(contentRes)
                .progress(true, 0)
                .build();
        progressDialog.setCancelable(isCancelable);

        return progressDialog;
    }

    public MaterialDialog getDialog(int titleRes, int contentRes,
                                    int positiveTextRes, MaterialDialog.SingleButtonCallback positiveCallback,
                                    int negativeTextRes, MaterialDialog.SingleButtonCallback negativeCallback, boolean isCancelable) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);

        if (titleRes != NULL_RES) {
            builder.title(titleRes);
        }
        if (contentRes != NULL_RES) {
            builder.content(contentRes);
        }
        if (positiveTextRes != NULL_RES) {
            builder.positiveText(positiveTextRes);
            builder.onPositive(positiveCallback);
        }
        if (negativeTextRes != NULL_RES) {
            builder.negativeText(negativeTextRes);
            builder.negativeColor(Color.RED);
            builder.onNegative(negativeCallback);
        }

        MaterialDialog dialog = builder.build();
        dialog.setCancelable(isCancelable);

        return dialog;
    }
}
