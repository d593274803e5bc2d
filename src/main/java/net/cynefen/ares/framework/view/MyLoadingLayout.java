package net.cynefen.ares.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.cynefen.ares.framework.R;

/**
 * Panel laid over a list or page that shows its state: loading, an error, no data, or nothing.
 * A tap on it while it shows an error or an empty state reaches the listener set with
 * {@link #setOnLayoutClickListener}, with this layout as the clicked view.
 */
public class MyLoadingLayout extends LinearLayout {

    /** Hidden: the content under it is shown. */
    public static final int TYPE_HIDE = 1;
    /** Load failed; the message can be set with {@link #setTextViewMessage(int)}. */
    public static final int TYPE_ERROR = 2;
    /** Loading, with a spinner. */
    public static final int TYPE_LOADING = 3;
    /** Nothing to show (the default "no data" text). */
    public static final int TYPE_EMPTY = 4;
    /** A blank panel that covers the content, with no text. */
    public static final int TYPE_BLANK = 7;
    /** No data, with the text given by {@link #setNoDataContent(String)}. */
    public static final int TYPE_NO_DATA = 8;

    private final ProgressBar mProgressBar;
    private final TextView mMessageTextView;
    private int mLoadingType = TYPE_HIDE;
    private OnClickListener mOnLayoutClickListener;

    public MyLoadingLayout(Context context) {
        this(context, null);
    }

    public MyLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.white));
        }

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mMessageTextView = new TextView(context);
        mMessageTextView.setGravity(Gravity.CENTER);
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mMessageTextView.setTextColor(getResources().getColor(R.color.text_grey));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        mMessageTextView.setPadding(padding, padding, padding, padding);
        addView(mMessageTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during loading or on a blank panel are swallowed so the content under the
                // panel never receives them.
                if (mOnLayoutClickListener != null
                        && (mLoadingType == TYPE_ERROR || mLoadingType == TYPE_EMPTY
                        || mLoadingType == TYPE_NO_DATA)) {
                    mOnLayoutClickListener.onClick(MyLoadingLayout.this);
                }
            }
        });
        setLoadingType(TYPE_HIDE);
    }

    public void setLoadingType(int type) {
        mLoadingType = type;
        switch (type) {
            case TYPE_LOADING:
                setVisibility(VISIBLE);
                mProgressBar.setVisibility(VISIBLE);
                mMessageTextView.setVisibility(VISIBLE);
                mMessageTextView.setText(R.string.webview_loading);
                break;
            case TYPE_ERROR:
                setVisibility(VISIBLE);
                mProgressBar.setVisibility(GONE);
                mMessageTextView.setVisibility(VISIBLE);
                mMessageTextView.setText(R.string.loading_view_network_error_click_to_refresh);
                break;
            case TYPE_EMPTY:
            case TYPE_NO_DATA:
                setVisibility(VISIBLE);
                mProgressBar.setVisibility(GONE);
                mMessageTextView.setVisibility(VISIBLE);
                mMessageTextView.setText(R.string.mc_error_empty_data);
                break;
            case TYPE_BLANK:
                setVisibility(VISIBLE);
                mProgressBar.setVisibility(GONE);
                mMessageTextView.setVisibility(GONE);
                break;
            case TYPE_HIDE:
            default:
                setVisibility(GONE);
                break;
        }
    }

    /** Replaces the text of the current state. */
    public void setTextViewMessage(int resId) {
        mMessageTextView.setText(resId);
        mMessageTextView.setVisibility(VISIBLE);
    }

    /** Text of the no-data state. */
    public void setNoDataContent(String content) {
        mMessageTextView.setText(content);
        mMessageTextView.setVisibility(VISIBLE);
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        mOnLayoutClickListener = listener;
    }
}
