/*
 * TextView that turns matches of the added link kinds into clickable, coloured spans.
 * addAutoLinkMode decides which kinds are scanned and in what order; setAutoLinkText runs each
 * kind's pattern over the text, keeps the enclosing match where links overlap, and installs
 * LinkMovementMethod so that LinkSpan.onClick reaches the click listener. Spans read the colours
 * and the listener from the view at draw and tap time, not when they are created.
 */
package net.cynefen.aotolink;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cynefen.aotolink.model.AutoLinkMode;

/**
 * A text view whose URLs, email addresses, phone numbers and @mentions, each kind when its mode
 * is added, are shown in the mode's colour and report a tap to the click listener.
 */
public class AutoLinkTextView extends AppCompatTextView {

    private static final Pattern MENTION = Pattern.compile("@[^\\s@]+");

    /**
     * Kinds in order of first addition; setAutoLinkText scans in this order, and the order decides
     * which span wins when two kinds match the same range.
     */
    private final List<AutoLinkMode> mModes = new ArrayList<>();
    private int mUrlModeColor = Color.BLUE;
    private int mEmailModeColor = Color.BLUE;
    private int mPhoneModeColor = Color.BLUE;
    private int mMentionModeColor = Color.BLUE;
    private AutoLinkOnClickListener mClickListener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A mode already present is skipped, so re-adding never changes the order. Modes take effect
     * only at the next setAutoLinkText.
     */
    public void addAutoLinkMode(AutoLinkMode... modes) {
        for (AutoLinkMode mode : Arrays.asList(modes)) {
            if (!mModes.contains(mode)) {
                mModes.add(mode);
            }
        }
    }

    public void setAutoLinkText(String text) {
        // A null text is shown as empty text.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        for (AutoLinkMode mode : mModes) {
            Matcher matcher = pattern(mode).matcher(spannable);
            while (matcher.find()) {
                // Where links overlap, as the host part of an email address, the longest wins.
                boolean longest = true;
                LinkSpan[] overlapping = spannable.getSpans(matcher.start(), matcher.end(), LinkSpan.class);
                for (LinkSpan span : overlapping) {
                    longest &= spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end();
                }
                // Otherwise the match is dropped and the wider or partly overlapping earlier span
                // stays.
                if (longest) {
                    for (LinkSpan span : overlapping) {
                        spannable.removeSpan(span);
                    }
                    // EXCLUSIVE_EXCLUSIVE keeps a span from spreading over text inserted at its
                    // edges.
                    spannable.setSpan(new LinkSpan(mode, matcher.group()), matcher.start(), matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setText(spannable);
        // LinkMovementMethod dispatches touches to the ClickableSpans; without it LinkSpan.onClick
        // never runs.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * MODE_MENTION, and any kind added later to the enum, falls through to the mention pattern.
     */
    private static Pattern pattern(AutoLinkMode mode) {
        switch (mode) {
            case MODE_URL:
                return Patterns.WEB_URL;
            case MODE_EMAIL:
                return Patterns.EMAIL_ADDRESS;
            case MODE_PHONE:
                return Patterns.PHONE;
            default:
                return MENTION;
        }
    }

    /**
     * Called from updateDrawState while drawing, so a colour set after setAutoLinkText shows the
     * next time the text is drawn.
     */
    private int color(AutoLinkMode mode) {
        switch (mode) {
            case MODE_URL:
                return mUrlModeColor;
            case MODE_EMAIL:
                return mEmailModeColor;
            case MODE_PHONE:
                return mPhoneModeColor;
            default:
                return mMentionModeColor;
        }
    }

    public void setUrlModeColor(int color) {
        mUrlModeColor = color;
    }

    public void setEmailModeColor(int color) {
        mEmailModeColor = color;
    }

    public void setPhoneModeColor(int color) {
        mPhoneModeColor = color;
    }

    public void setMentionModeColor(int color) {
        mMentionModeColor = color;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        mClickListener = listener;
    }

    public void setAutoLinkOnLongClickListener(final AutoLinkOnLongClickListener listener) {
        // Returning true consumes the long press, so no further long-press handling, such as a
        // context menu, follows.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onAutoLinkTextLongClick(v);
                return true;
            }
        });
    }

    /**
     * An inner class so that each span reads the view's current listener and colours; it remembers
     * only its mode and matched text.
     */
    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mMode;
        private final String mText;

        LinkSpan(AutoLinkMode mode, String text) {
            mMode = mode;
            mText = text;
        }

        @Override
        public void onClick(View widget) {
            // The listener is looked up at tap time, so one set after the text still receives
            // taps; with none the tap does nothing.
            if (mClickListener != null) {
                mClickListener.onAutoLinkTextClick(mMode, mText);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color(mMode));
            // Links keep their mode's colour but lose the default underline.
            ds.setUnderlineText(false);
        }
    }
}
