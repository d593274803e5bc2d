/*
 * Shows a user's avatar in a circular image view. When the avatar URL is empty it draws a round
 * letter badge, with the default head icon as a fallback. Otherwise it loads the URL through Glide
 * with a placeholder, an error image and a fade-in. Static helpers rewrite the size suffix inside
 * avatar URLs. Every constructor casts its context to Activity, so the view must be created with
 * an Activity context or construction throws ClassCastException.
 */
package net.cynefen.ares.framework.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.glide.extension.avatar.AvatarInfo;
import net.cynefen.ares.framework.util.ColorGenerator;

import org.apache.commons.lang3.StringUtils;

public class AvatarCircleView extends CircleImageView {
    private Activity mActivity;
    public static final String LARGE_SIZE = "_200";
    public static final String MIDDLE_SIZE = "_100";
    /**
     * Matches an underscore followed by one to three digits; replaceAll rewrites every match, so
     * "a_50.png" becomes "a_100.png" in getMiddleAvatar.
     */
    public static final String AVATAR_SIZE_REG = "_[0-9]{1,3}";
    /**
     * Static and reassigned by every instance's init; createTextDrawable reads it, so it relies on
     * some view having been constructed first.
     */
    protected static ColorGenerator mGenerator;

    public AvatarCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AvatarCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarCircleView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mActivity = (Activity) context;
        mGenerator = ColorGenerator.DEFAULT;
    }

    private String mUserId;
    private String mUserName;

    public void setUserAvatarUrl(String userId, String userName, String avatarUrl) {
        // A null name becomes an empty string before it is stored or passed on.
        userName = StringUtils.trimToEmpty(userName);
        mUserId = userId;
        mUserName = userName;

        if (net.cynefen.ares.framework.util.StringUtils.isEmpty(avatarUrl)) {
            TextDrawable textDrawable = createTextDrawable(userId, userName);
            if (textDrawable != null) {
                GlideHelper.getInstance().loadUserHeadImage(mActivity,
                        this, textDrawable);
            } else {
                GlideHelper.getInstance().loadUserHeadImage(mActivity,
                        this, R.mipmap.icon_default_head);
            }

        } else {

            // Glide is bound to the application context rather than mActivity. The SOURCE strategy
            // caches the original downloaded data on disk.
            Glide.with(MailChatApplication.getInstance())
                    .load(new AvatarInfo(avatarUrl, userName))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.mipmap.icon_default_head)
                    .animate(new ViewPropertyAnimation.Animator() {
                        @Override
                        public void animate(View view) {
                            // Alpha is reset to fully opaque first so the AlphaAnimation, which
                            // runs 0 to 1 over 500 ms with an accelerating curve, controls the
                            // visible fade.
                            view.setAlpha(1f);
                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new AccelerateInterpolator());
                            fadeIn.setDuration(500);
                            view.startAnimation(fadeIn);
                        }
                    })
                    .error(R.drawable.bg_image_default)
                    .into(this);
        }
    }

    /**
     * 生成圆形TextDrawable
     */
    public static TextDrawable createTextDrawable(String userId, String userName) {
        // Returns null only for a null name; the caller then falls back to the default head icon.
        if (userName == null) {
            return null;
        }

        String firstChat = net.cynefen.ares.framework.util.StringUtils.getUserFirstChat(userName);
        // Builds a 60 by 60 round drawable from the upper-cased first character. A non-null user
        // id picks the color through getColor; a null id takes a random color on each call.
        TextDrawable drawable = TextDrawable
                .builder()
                .beginConfig()
                .width(60)
                .height(60)
                .endConfig()
                .buildRound(firstChat.toUpperCase(),
                        userId != null ? mGenerator.getColor(userId) : mGenerator.getRandomColor());
        return drawable;
    }

    public static String getMiddleAvatar(String url) {

        // A null URL yields an empty string rather than null.
        return url == null ? "" : url.replaceAll(AVATAR_SIZE_REG, MIDDLE_SIZE);
    }

    public static String getLargeAvatar(String url) {
        return url == null ? "" : url.replaceAll(AVATAR_SIZE_REG, LARGE_SIZE);
    }

    public static String getSmallAvatar(String url) {
        // Returns the URL unchanged, including null.
        return url;
    }
}
