/*
 * Builds the chat input bar from its layout and switches between its states: text field or
 * hold-to-talk button, and soft keyboard or one of two panels in a FuncLayout. Clicks, touches and
 * text changes are handled here. Sending, picking a member, the recording permission and recording
 * touches go to the ChatInputMenuBarListener, which may be unset. The owner fills the panels
 * through setAdapter and addAppsFuncView.
 */
package net.cynefen.chat.keyboard.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynefen.ares.chat.R;
import net.cynefen.chat.keyboard.util.KeyboardUtils;

/**
 * The chat's input bar: the text field (or the hold-to-talk button), the emoticon and extend menu
 * panels, and the send button, which shows once there is text. Typing "@" asks for a member to
 * mention.
 */
public class ChatInputMenuBar extends LinearLayout implements View.OnClickListener {

    /**
     * Keys under which the two panels are added to mFuncLayout and toggled there.
     */
    private static final int FUNC_EMOTICON = 1;
    private static final int FUNC_APPS = 2;

    private final View mKeyboardBar;
    private final TextView mVoiceOrTextBtn;
    private final EmoticonsEditText mEtChat;
    private final TextView mVoiceBtn;
    private final TextView mMultimediaBtn;
    private final TextView mSendBtn;
    private final FuncLayout mFuncLayout;
    private final GridView mEmoticonGrid;
    private ChatInputMenuBarListener mListener;

    public ChatInputMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_chat_input_menu_bar, this);
        mKeyboardBar = findViewById(R.id.layout_keyboard_bar);
        mVoiceOrTextBtn = (TextView) findViewById(R.id.btn_voice_or_text);
        mEtChat = (EmoticonsEditText) findViewById(R.id.et_chat);
        mVoiceBtn = (TextView) findViewById(R.id.btn_voice);
        mMultimediaBtn = (TextView) findViewById(R.id.btn_multimedia);
        mSendBtn = (TextView) findViewById(R.id.btn_send);
        mFuncLayout = (FuncLayout) findViewById(R.id.ly_kvml);
        // The emoticon grid is made here with seven columns and registered at once; its cells come
        // later from setAdapter.
        mEmoticonGrid = new GridView(context);
        mEmoticonGrid.setNumColumns(7);
        mFuncLayout.addFuncView(FUNC_EMOTICON, mEmoticonGrid);

        mVoiceOrTextBtn.setOnClickListener(this);
        findViewById(R.id.btn_face).setOnClickListener(this);
        mMultimediaBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mEtChat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field closes any panel; returning false lets the field still take
                // focus and open the keyboard.
                mFuncLayout.hideAllFuncView();
                return false;
            }
        });
        mVoiceBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener set, the talk button consumes no touch.
                return mListener != null && mListener.onPressToSpeakTouch(v, event);
            }
        });
        mEtChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button shows while there is text, and the extend menu button while
                // there is none.
                boolean hasText = s.length() > 0;
                mSendBtn.setVisibility(hasText ? VISIBLE : GONE);
                mMultimediaBtn.setVisibility(hasText ? GONE : VISIBLE);
                // count == 1 means a single character came in, so typing "@" asks for a member but
                // pasting "@x" or deleting does not.
                if (count == 1 && s.charAt(start) == '@' && mListener != null) {
                    mListener.actionPickAtUser();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_voice_or_text) {
            if (mVoiceBtn.getVisibility() == VISIBLE) {
                showText();
            } else if (mListener != null) {
                // The listener opens the voice button once the recording permission is there.
                mListener.checkVoiceRecordPermissions();
            }
        } else if (id == R.id.btn_face) {
            // The field is shown first so emoji picked in the panel land in a visible field; the
            // keyboard is closed so that it and the panel never show together.
            showText();
            KeyboardUtils.closeSoftKeyboard(mEtChat);
            mFuncLayout.toggleFuncView(FUNC_EMOTICON);
        } else if (id == R.id.btn_multimedia) {
            KeyboardUtils.closeSoftKeyboard(mEtChat);
            mFuncLayout.toggleFuncView(FUNC_APPS);
        } else if (id == R.id.btn_send && mListener != null) {
            // Only the text is handed over; the field is not cleared here.
            mListener.onSendMessage(mEtChat.getText().toString());
        }
    }

    private void showText() {
        mVoiceBtn.setVisibility(GONE);
        mEtChat.setVisibility(VISIBLE);
        mVoiceOrTextBtn.setText(R.string.chat_input_voice);
    }

    /**
     * Shows the hold-to-talk button in place of the text field.
     */
    public void showVoice() {
        // reset first, so neither the keyboard nor a panel stays open over the talk button.
        reset();
        mEtChat.setVisibility(GONE);
        mVoiceBtn.setVisibility(VISIBLE);
        mVoiceOrTextBtn.setText(R.string.chat_input_keyboard);
    }

    /**
     * Closes the soft keyboard and the panels.
     */
    public void reset() {
        KeyboardUtils.closeSoftKeyboard(mEtChat);
        mFuncLayout.hideAllFuncView();
    }

    public EmoticonsEditText getEtChat() {
        return mEtChat;
    }

    public TextView getRecordVoiceTextView() {
        return mVoiceBtn;
    }

    /**
     * The emoticon panel's adapter; its views report their clicks themselves.
     */
    public void setAdapter(BaseAdapter adapter) {
        mEmoticonGrid.setAdapter(adapter);
    }

    public void addAppsFuncView(View view) {
        mFuncLayout.addFuncView(FUNC_APPS, view);
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        mFuncLayout.addOnKeyBoardListener(listener);
    }

    public void setChatInputMenuBarListener(ChatInputMenuBarListener listener) {
        mListener = listener;
    }

    /**
     * Inserts the text at the cursor.
     */
    public void insertText(String text) {
        showText();
        // getSelectionStart is -1 when the field has no cursor, and the insert then goes to the
        // start. The insert fires the text watchers, so the send button appears.
        mEtChat.getText().insert(Math.max(mEtChat.getSelectionStart(), 0), text);
    }

    /**
     * Hides the whole bar, as in a group that no longer takes messages, or shows it again.
     */
    public void setLayoutKeyboardBarVisibility(boolean visible) {
        // Hiding resets first, so the keyboard and the panels don't stay open while the bar is
        // gone.
        if (!visible) {
            reset();
        }
        mKeyboardBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * In a full screen window the back key first closes an open panel; true when it did.
     */
    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        // While a panel is open, both the down and the up of Back are consumed and the panel hides
        // on the up, so one press closes it once and the activity never sees that press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mFuncLayout.isFuncShown()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mFuncLayout.hideAllFuncView();
            }
            return true;
        }
        return false;
    }

    /**
     * Calls toward the screen that owns the bar; none of them is made while no listener is set.
     */
    public interface ChatInputMenuBarListener {
        void onSendMessage(String content);

        void actionPickAtUser();

        void checkVoiceRecordPermissions();

        /**
         * Returns whether the touch was consumed; the bar passes that answer on to the touch
         * system unchanged.
         */
        boolean onPressToSpeakTouch(View v, MotionEvent event);
    }
}
