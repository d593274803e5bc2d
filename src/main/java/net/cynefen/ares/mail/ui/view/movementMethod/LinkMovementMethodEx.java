/*
 * Extends Android's link movement handling so a listener can intercept taps on URL spans. On touch
 * down it selects the span under the finger. On touch up it offers the span's URL to the listener
 * and, if the listener is absent or returns false, runs the span's own onClick. Down or up touches
 * that hit no span clear the selection and go to the base class, as do all other actions.
 */
package net.cynefen.ares.mail.ui.view.movementMethod;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 支持链接点击回调的MovementMethod
 */

public class LinkMovementMethodEx extends LinkMovementMethod {


    /**
     * May be null, in which case URL spans always fall back to their own onClick.
     */
    private LinkClickListener listener;

    public LinkMovementMethodEx(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to text-layout coordinates: padding is subtracted, then
            // the scroll offset is added, so a scrolled view still maps the touch to the right
            // character.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-width range collects every clickable span covering the touched offset; only
            // the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    URLSpan span;
                    // Only URL spans are acted on at release; other clickable spans are still
                    // consumed by the return below without being clicked.
                    if (link[0] instanceof URLSpan) {
                        span = (URLSpan) link[0];
                        // A true return means the listener took care of the URL, so the span's
                        // default onClick is skipped.
                        if (listener != null && listener.onLinkClick(span.getURL())) {
                            return true;
                        }
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // Highlights the whole span on press as visual feedback until release or a
                    // later touch clears it.
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Any touch on a span is consumed here, so the base class never handles it.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        // Reached for move, cancel and other actions, and for down or up touches outside every
        // span.
        return super.onTouchEvent(widget, buffer, event);
    }

}
