/*
 * Lets a listener hear when the back key is released while this field has focus, at the point
 * before the input method sees the key. The listener is attached with setOnKeyBoardHideListener.
 */
package net.cynefen.ares.account.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TextEditTextView extends EditText {
    OnKeyBoardHideListener onKeyBoardHideListener;
    public TextEditTextView(Context context) {
        super(context);

    }

    public TextEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TextEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is called only when the back key is released, after the parent has run. The
        // method then returns false, so the event still goes on to the input method. A listener
        // must be set before this runs, because the field is used without a null check. A back-key
        // press and every other key go straight to the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            // 返回键抬起：先交给父类处理，再通知监听者键盘已隐藏
            super.onKeyPreIme(keyCode, event);
            onKeyBoardHideListener.onKeyHide(keyCode, event);
            return false;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public void setOnKeyBoardHideListener(OnKeyBoardHideListener onKeyBoardHideListener) {
        this.onKeyBoardHideListener = onKeyBoardHideListener;
    }

    public interface OnKeyBoardHideListener {
        void onKeyHide(int keyCode, KeyEvent event);
    }



}
