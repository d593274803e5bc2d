/*
 * Finds out which text color the system uses in notifications, then either recolors the text of a
 * given notification or decides whether the notification bar is dark. seleteView walks a view tree
 * depth-first and hands each view to a Filter callback, which either collects TextViews or records
 * the color of a matching one. The android.R.id.title view supplies the title color when it
 * exists. Otherwise the TextView with the largest text stands in, or, for the probe notification,
 * the TextView showing DUMMY_TITLE. isDarkNotificationBar then measures that color's RGB distance
 * from black.
 */
package net.cynefen.ares.framework.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.log.MLog;

public class NoifiationHelper {

    /**
     * Euclidean RGB distance below which two colors count as similar; with 0..255 channels the
     * largest possible distance is about 441.7.
     */
    private static double COLOR_THRESHOLD = 180;
    /**
     * Set as the probe notification's title so its TextView can be recognized by text when no
     * title id is present.
     */
    private static String DUMMY_TITLE = "DUMMY_TITLE";
    /**
     * Result slot written by the Filter in getNotificationColorInternal; it keeps the last match
     * and keeps its earlier value, initially 0, when nothing matches.
     */
    private static int titleColor;

    /**
     * Expects notification.contentView to be non-null; inflates its layout id with no parent and
     * collects every TextView in the resulting tree.
     */
    public static void setNotifyTextColor(Notification notification,final Context context) {
        RemoteViews contentView = notification.contentView;
        int layoutId = contentView.getLayoutId();
        ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
        final List<View> textViews = new ArrayList<>();
        seleteView(parent, new Filter() {
            @Override
            public void filter(View view) {
                if (view instanceof TextView){
                    TextView textView= (TextView) view;
                    textViews.add(textView);
                }
            }
        });
        TextView view = (TextView) parent.findViewById(android.R.id.title);
        // With no title view, at least one TextView must exist, because textViews.get(position) is
        // read even when the list is empty, where get(0) throws IndexOutOfBoundsException.
        if (view == null) {
            // use the color of the largest text as the title color
            int length = textViews.size();
            int position = 0;
            // Starts below any real size so the first TextView is always taken; strict > keeps the
            // earliest of equal sizes, e.g. sizes 12, 16, 16 pick index 1.
            float size = Integer.MIN_VALUE;
            for (int i = 0; i < length; i++) {
                float current = ((TextView)textViews.get(i)).getTextSize();
                if (current > size) {
                    size =current;
                    position = i;

                }
            }
            int color=((TextView)textViews.get(position)).getCurrentTextColor();
            int len = textViews.size();
            for (int i = 0; i < len; i++) {
                TextView actView = (TextView) textViews.get(i);
                actView.setTextColor(color);
            }
        } else {
            int textColor = view.getCurrentTextColor();
            MLog.d("qxian",textColor);
            MLog.d("qxian",Integer.toHexString(textColor));
            int len = textViews.size();
            for (int i = 0; i < len; i++) {
                TextView actView = (TextView) textViews.get(i);
                // Opaque white 0xffffffff prints as "ffffffff", so only that exact title color
                // gives every collected TextView a white background.
                if(Integer.toHexString(textColor).contains("ffffffff")){
                    actView.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                }
            }
        }


    }


    /**
     * True when the title color is not within COLOR_THRESHOLD of black, so light title text is
     * read as a dark bar.
     */
    public static boolean isDarkNotificationBar(Context context) {
        return !isColorSimilar(Color.BLACK, getNotificationColor(context));
    }

    private static int getNotificationColor(Context context) {
        // Both paths build a probe notification and read its title color; activity contexts
        // inflate the layout by id, while the others apply the RemoteViews.
        if (context instanceof AppCompatActivity){
            return getNotificationColorCompat(context);
        }
        return getNotificationColorInternal(context);
    }

    private static boolean isColorSimilar(int colorA, int colorB) {
        // Alpha is forced to 0xff so that only the RGB channels affect the distance.
        int simpleColorA = 0xff000000 | colorA;
        int simpleColorB = 0xff000000 | colorB;
        // Black against pure white gives sqrt(3*255^2) ≈ 441.7, not similar; black against
        // 0x606060 gives sqrt(3*96^2) ≈ 166.3, below 180, so similar.
        double distance = Math.sqrt(
                Math.pow(Color.red(simpleColorA) - Color.red(simpleColorB), 2)
                + Math.pow(Color.green(simpleColorA) - Color.green(simpleColorB), 2)
                + Math.pow(Color.blue(simpleColorA) - Color.blue(simpleColorB), 2));
        return distance < COLOR_THRESHOLD;
    }

    private static int getNotificationColorInternal(Context context) {
        Notification notification = new NotificationCompat.Builder(context).setContentTitle(DUMMY_TITLE).build();
        RemoteViews contentView = notification.contentView;
        // From Nougat on, the built notification may carry no contentView, so one is regenerated
        // from a recovered Notification.Builder.
        if (contentView == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            contentView = Notification.Builder.recoverBuilder(context, notification).createContentView();
        FrameLayout frameLayout = new FrameLayout(context);
        // apply inflates the RemoteViews into a real view tree, using frameLayout as the parent
        // for layout params.
        ViewGroup viewGroup = (ViewGroup) contentView.apply(context, frameLayout);
        TextView textView = (TextView) viewGroup.findViewById(android.R.id.title);
        if (textView == null) {
            seleteView(viewGroup, new Filter() {
                @Override
                public void filter(View view) {
                    if (view instanceof TextView) {
                        TextView titleTv = (TextView) view;
                        if (DUMMY_TITLE.equals(titleTv.getText().toString()))
                            titleColor = titleTv.getCurrentTextColor();
                    }
                }
            });
            // If no TextView shows DUMMY_TITLE, this returns whatever the static titleColor held
            // before the walk.
            return titleColor;
        }
        return textView.getCurrentTextColor();
    }

    private static int getNotificationColorCompat(Context context) {
        // No title is set here, so the fallback picks the largest TextView instead of matching
        // text.
        Notification notification = new NotificationCompat.Builder(context).build();
        RemoteViews contentView = notification.contentView;
        if (contentView == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            contentView = Notification.Builder.recoverBuilder(context, notification).createContentView();
        int layoutId = contentView.getLayoutId();
        ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
        TextView view = (TextView) parent.findViewById(android.R.id.title);
        if (view == null) {
            final List<View> textViews = new ArrayList<>();
            seleteView(parent, new Filter() {
                @Override
                public void filter(View view) {
                    if (view instanceof TextView){
                        TextView textView= (TextView) view;
                        textViews.add(textView);
                    }
                }
            });
            int length = textViews.size();
            int position = 0;
            float size = Integer.MIN_VALUE;
            for (int i = 0; i < length; i++) {
                float current = ((TextView)textViews.get(i)).getTextSize();
                if (current > size) {
                    size =current;
                    position = i;

                }
            }
            // As in setNotifyTextColor, a layout without any TextView fails here at get(0).
            return ((TextView)textViews.get(position)).getCurrentTextColor();
        }
        return view.getCurrentTextColor();
    }

    /**
     * Pre-order walk: the filter sees each view before its children, and a null view or filter
     * ends that branch silently.
     */
    private static void seleteView(View view, Filter filter) {
        if (view == null || filter == null) return;
        filter.filter(view);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int len = viewGroup.getChildCount();
            for (int i = 0; i < len; i++) {
                View childAt = viewGroup.getChildAt(i);
                seleteView(childAt,filter);
            }
        }
    }

    /**
     * Callback that seleteView invokes once for each view it visits.
     */
    private interface Filter {
        void filter(View view);
    }
}
