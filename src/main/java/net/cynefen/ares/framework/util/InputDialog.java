/*
 * A single-line text input dialog, set up through the nested Builder, whose fields the private
 * constructor reads to fill the dialog_input layout. The confirm and cancel buttons call the
 * builder's OnListener and then dismiss the dialog unless auto-dismiss is off. getText reads the
 * current input at any time. Texts and input type are copied into the views once, but the click
 * handlers read the listener and the auto-dismiss flag from the builder at click time.
 */
package net.cynefen.ares.framework.util;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.cynefen.ares.framework.R;

/**
 * A dialog asking for one line of text, with a title, an explanation, and cancel and confirm
 * buttons. Built with {@link Builder}; the buttons report to an {@link OnListener}.
 */
public class InputDialog extends Dialog {

    /** Input type of {@link Builder#setType(String)} for hidden password entry. */
    public static final String TYPE_PASSWORD = "pass";

    /**
     * Both callbacks run before the optional auto-dismiss, so a listener can still read the text
     * or keep the dialog open.
     */
    public interface OnListener {
        /** The confirm button was pressed; content is the text as typed (not trimmed). */
        void onConfirm(Dialog dialog, String content);

        /** The cancel button was pressed. */
        void onCancel(Dialog dialog);
    }

    /**
     * The only view kept after construction; getText reads it.
     */
    private final EditText mEditText;

    private InputDialog(Context context, final Builder builder) {
        // The layout must contain every id looked up below, or findViewById returns null and the
        // calls on the views fail.
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_input);
        // One flag drives both back-button and outside-tap cancelling; neither of these calls the
        // listener's onCancel, which only the cancel button triggers.
        setCancelable(builder.mCancelable);
        setCanceledOnTouchOutside(builder.mCancelable);

        TextView title = (TextView) findViewById(R.id.input_dialog_title);
        TextView content = (TextView) findViewById(R.id.input_dialog_content);
        mEditText = (EditText) findViewById(R.id.input_dialog_edit);
        Button confirm = (Button) findViewById(R.id.input_dialog_confirm);
        Button cancel = (Button) findViewById(R.id.input_dialog_cancel);

        // Title and explanation are hidden when they are null or empty, so no blank space is left
        // in the layout.
        showOrHide(title, builder.mTitle);
        showOrHide(content, builder.mContent);
        mEditText.setHint(builder.mHint);
        // Without the password type, the input type set in the layout stays as it is.
        if (TYPE_PASSWORD.equals(builder.mType)) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Null button texts keep the labels from the layout.
        if (builder.mConfirm != null) {
            confirm.setText(builder.mConfirm);
        }
        if (builder.mCancel != null) {
            cancel.setText(builder.mCancel);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.mListener != null) {
                    // Builder fields are read when clicked, so a later setListener or
                    // setAutoDismiss on the same builder still takes effect for this dialog.
                    builder.mListener.onConfirm(InputDialog.this, getText());
                }
                if (builder.mAutoDismiss) {
                    dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.mListener != null) {
                    builder.mListener.onCancel(InputDialog.this);
                }
                if (builder.mAutoDismiss) {
                    dismiss();
                }
            }
        });
    }

    private static void showOrHide(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so the hidden view takes no room.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The text typed so far. */
    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Collects settings; every setter returns the builder for chaining, and each create builds a
     * new dialog from the current values.
     */
    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mContent;
        private String mHint;
        private String mType;
        private String mConfirm;
        private String mCancel;
        /**
         * Defaults: a button closes the dialog, and back or outside taps cancel it.
         */
        private boolean mAutoDismiss = true;
        private boolean mCancelable = true;
        private OnListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /** The explanation shown under the title. */
        public Builder setcont(String content) {
            mContent = content;
            return this;
        }

        public Builder setHint(String hint) {
            mHint = hint;
            return this;
        }

        /** {@link #TYPE_PASSWORD} hides the typed text; anything else is plain text. */
        public Builder setType(String type) {
            mType = type;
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

        /**
         * Whether a button closes the dialog after the listener ran (default true). With false
         * the listener dismisses it itself, e.g. once the input was accepted.
         */
        public Builder setAutoDismiss(boolean autoDismiss) {
            mAutoDismiss = autoDismiss;
            return this;
        }

        /** Whether back and outside taps close the dialog (default true). */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        public InputDialog create() {
            return new InputDialog(mContext, this);
        }

        /**
         * Shorthand for create followed by Dialog.show; the returned dialog can be used later for
         * getText or dismiss.
         */
        public InputDialog show() {
            InputDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
