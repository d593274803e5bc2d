/*
 * Adds optional overlay views to a row's avatar container when asked. createUnreadCountView and
 * createLogoPromptView each build one view, add it to the RelativeLayout pinned to a right-hand
 * corner, and keep it in a public field. Both start hidden: setUnreadCount shows or hides the
 * badge, while callers fill and show the icon through mLogoPromptView. Each create call adds
 * another view and overwrites the field, so it belongs where the holder is made.
 */
package net.cynefen.ares.framework.view.recycleview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Row holder that can put an unread-count badge (top right) and a small prompt icon (bottom
 * right) over an avatar container.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /** Red badge with the unread count; null until {@link #createUnreadCountView} ran. */
    public TextView mUnreadCountView;
    /** Small icon over the avatar's corner; null until {@link #createLogoPromptView} ran. */
    public ImageView mLogoPromptView;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Adds a hidden badge at the top right of the container; {@link #setUnreadCount} shows it.
     */
    public void createUnreadCountView(Context context, RelativeLayout container) {
        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        // The 16 dp minimum, with a corner radius of half that, makes a one-digit badge a circle;
        // longer text widens it into a pill.
        int minSize = dp2px(context, 16);
        badge.setMinWidth(minSize);
        badge.setMinHeight(minSize);
        int padding = dp2px(context, 4);
        badge.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        // Opaque red, in ARGB.
        background.setColor(0xFFE53935);
        background.setCornerRadius(minSize / 2f);
        badge.setBackground(background);
        badge.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Added last, so it is drawn above the children already in the container.
        container.addView(badge, params);
        mUnreadCountView = badge;
    }

    /**
     * Adds a hidden icon at the bottom right of the container, kept in mLogoPromptView.
     */
    public void createLogoPromptView(Context context, RelativeLayout container) {
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setVisibility(View.GONE);
        int size = dp2px(context, 16);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(logo, params);
        mLogoPromptView = logo;
    }

    /** Shows the count on the badge ("99+" above 99); 0 or less hides it. */
    public void setUnreadCount(int count) {
        // Does nothing until createUnreadCountView has run.
        if (mUnreadCountView == null) {
            return;
        }
        if (count <= 0) {
            mUnreadCountView.setVisibility(View.GONE);
        } else {
            // 5 shows "5", 99 shows "99" and 150 shows "99+".
            mUnreadCountView.setText(count > 99 ? "99+" : String.valueOf(count));
            mUnreadCountView.setVisibility(View.VISIBLE);
        }
    }

    private static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 4 dp at density 2.625 is 10.5
        // px, which becomes 11 instead of 10.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
