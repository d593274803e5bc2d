/*
 * Wraps the platform AlertDialog.Builder in a smaller builder that offers only a title, a message
 * and two buttons. Each setter passes its value straight through and returns the builder, so calls
 * chain.
 */
package com.net.eyou.contactdata.ui.view.maildialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The module's confirmation dialog: a title, a message, a positive and a neutral button.
 */
public class MailDialog {

    public static class Builder {

        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Takes a string resource id, unlike the message and button texts, which are plain
         * strings.
         */
        public Builder setTitle(int title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        /**
         * Only builds the dialog; the caller shows it.
         */
        public Dialog create() {
            return builder.create();
        }
    }
}
