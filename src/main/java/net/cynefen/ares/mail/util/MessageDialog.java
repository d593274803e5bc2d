/*
 * Shows a two-button message dialog; Builder.show() is the only way to create one. The constructor
 * reads the builder's texts once and hides an empty title or message. It wires both buttons to
 * call the builder's listener, if there is one, and then dismiss the dialog.
 */
package net.cynefen.ares.mail.util;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cynefen.ares.mail.R;

/**
 * A message dialog with a title, a message, and cancel and confirm buttons. Built with
 * {@link Builder}; a button press is reported to the {@link OnListener} and then closes the
 * dialog.
 */
public class MessageDialog extends Dialog {

    /**
     * Called from the button's click handler before dismiss, so the dialog passed in is still
     * showing.
     */
    public interface OnListener {
        /** The confirm button was pressed. */
        void onConfirm(Dialog dialog);

        /** The cancel button was pressed. */
        void onCancel(Dialog dialog);
    }

    private MessageDialog(FragmentActivity activity, final Builder builder) {
        super(activity, R.style.Dialog);
        setContentView(R.layout.dialog_message);

        TextView title = (TextView) findViewById(R.id.message_dialog_title);
        TextView message = (TextView) findViewById(R.id.message_dialog_message);
        Button confirm = (Button) findViewById(R.id.message_dialog_confirm);
        Button cancel = (Button) findViewById(R.id.message_dialog_cancel);

        // Null or empty text hides the view, so a dialog with only a message shows no empty title
        // row.
        showOrHide(title, builder.mTitle);
        showOrHide(message, builder.mMessage);
        // A null button text keeps the label that the layout sets.
        if (builder.mConfirm != null) {
            confirm.setText(builder.mConfirm);
        }
        if (builder.mCancel != null) {
            cancel.setText(builder.mCancel);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read from the builder at click time, so one set after show() is
                // still called; with none, a press only closes the dialog.
                if (builder.mListener != null) {
                    builder.mListener.onConfirm(MessageDialog.this);
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.mListener != null) {
                    builder.mListener.onCancel(MessageDialog.this);
                }
                dismiss();
            }
        });
    }

    private static void showOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Collects the texts and the listener; every setter returns the builder for chaining, and
     * anything left unset keeps its default.
     */
    public static class Builder {
        private final FragmentActivity mActivity;
        private String mTitle;
        private String mMessage;
        private String mConfirm;
        private String mCancel;
        private OnListener mListener;

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /** Text of the confirm button. */
        public Builder setConfirm(String confirm) {
            mConfirm = confirm;
            return this;
        }

        /** Text of the cancel button. */
        public Builder setCancel(String cancel) {
            mCancel = cancel;
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each call builds and shows a new dialog on the given activity.
         */
        public MessageDialog show() {
            MessageDialog dialog = new MessageDialog(mActivity, this);
            dialog.show();
            return dialog;
        }
    }
}
