/*
 * Base screen class that gives every subclass one creation sequence and a shared custom toolbar.
 * onCreate requests the indeterminate-progress window feature, runs onBeforeSetContentLayout, sets
 * the subclass layout and binds ButterKnife views. When hasActionBar is true it also inflates a
 * toolbar layout into the view with id toolbar, caches that layout's child views in protected
 * fields and then runs setToolBarValue; swipe-back setup and init follow. The public setters show,
 * hide, label or enable those cached views, skip any that are missing, and route their clicks to
 * onClick for subclasses to handle. Permission results and the toolbar home item are handled here
 * as well.
 */
package net.cynefen.ares.framework.base;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.umeng.analytics.MobclickAgent;

import crossoverone.statuslib.StatusUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.permissions.PermissionsManager;
import net.cynefen.ares.framework.util.ToolbarUtils;

public abstract class BaseActivity extends BaseSwipeBackActivity implements IActivity, View.OnClickListener {

    private static final int VIBRATE_DURATION = 20;

    /**
     * Assigned only in onCreate when hasActionBar returns true, and null otherwise; the toolbar
     * setters return early while it is null.
     */
    public Toolbar mToolbar;

    protected int mToolbarHeight;
    /**
     * Only setToolbarView fills these view fields, from the inflated toolbar layout. Each one
     * stays null before that runs, or when the chosen layout has no matching id, so code that uses
     * them must allow for null.
     */
    protected TextView mTextViewTitle, mTextViewSubTitle;
    protected RelativeLayout layoutMenuOther, layoutMenuSearch, layoutMenuLeftDrawer;
    protected TextView mTextViewRightSubmit;
    protected ImageView mImageviewRightSubmit;
    protected RelativeLayout layoutToolbarRightsummit;
    protected ImageView leftMenuDrawerImage, rightMenuOtherImage, rightMenuSearchImage;
    protected TextView leftMenuText, rightMenuOtherText;
    protected ImageView mImgMenuMoreArrow;
    protected ImageView mImgotherAccountUnread;
    protected LinearLayout mlayoutToolbarTitle;
    protected ProgressBar mConnectStateProgressBar;
    protected EditText mSearchEditText;
    protected TextView mImgEdittextClean;
    protected SegmentedGroup mChangeTitle;
    /**
     * Set from the first entry of each permission result: false on a grant, true on a denial. It
     * is left unchanged when the result array is empty.
     */
    protected boolean isShowMyPermissionsDialog = false; // 是否显示自定义权限授权弹框


    protected LayoutInflater mInflater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this call comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  //窗口不确定进度条
        super.onCreate(savedInstanceState);
        //设置内容前回调
        onBeforeSetContentLayout();
        // The layout id is read twice, so an override must return the same value on both calls;
        // returning -1 skips setContentView.
        if (getContentViewLayoutId(savedInstanceState) != -1) {
            setContentView(getContentViewLayoutId(savedInstanceState));
        }
        // Binding comes after setContentView so that the annotated views exist when ButterKnife
        // looks them up.
        ButterKnife.bind(this);
        mInflater = getLayoutInflater();
        // The content layout must contain a view with the id toolbar. mToolbar is assigned before
        // initToolBar because setToolbarView sets the back button on mToolbar rather than on its
        // parameter.
        if (hasActionBar()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            initToolBar(mToolbar);
            setToolBarValue();
        }

        //设置是否可滑动关闭Activity
        setSwipeBack();

        // Runs last, after the toolbar and swipe-back setup, so subclass init code can already use
        // the cached toolbar views.
        init(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 初始化View、数据和监听
     */
    protected void init(Bundle savedInstanceState) {
        initView();
        initData();
        setListener();
    }


    protected void onBeforeSetContentLayout() {
    }

    /**
     * 填充的view
     *
     * @param layoutId 布局ID
     */
    protected View inflateView(int layoutId) {
        // Inflating with a null parent means the root's layout parameters are not applied; the
        // caller adds the view to its parent afterwards, as setToolbarView does with the toolbar.
        return mInflater.inflate(layoutId, null);
    }

    /**
     * 初始化ToolBar
     */
    protected void initToolBar(Toolbar toolbar) {
        // A content layout without the toolbar id gives null here; then no toolbar is set up and
        // the toolbar fields stay null.
        if (toolbar == null) {
            return;
        }

        if (hasActionBar()) {
            int toolbarId = getActionBarCustomView();
            // If getActionBarCustomView returns 0, the default toolbar_custom_with_right_btn
            // layout is used; any other return value is taken as the layout id.
            setToolbarView(toolbar, toolbarId == 0 ?
                    R.layout.toolbar_custom_with_right_btn : toolbarId);
        } else {
            // This branch runs only when a subclass calls initToolBar itself while hasActionBar is
            // false, because onCreate calls it only when true. The toolbar then gets zero padding
            // and no custom view.
            toolbar.setPadding(0, 0, 0, 0);
        }
        mToolbarHeight = ToolbarUtils.getToolbarHeight(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * 设置Toolbar样式.
     */
    private void setToolbarView(Toolbar toolbar, int toolbarId) {
        View view = inflateView(toolbarId);
        mTextViewRightSubmit = (TextView) view.findViewById(R.id.textView_sure);
        mImageviewRightSubmit = (ImageView) view.findViewById(R.id.imageview_sure);
        layoutToolbarRightsummit = (RelativeLayout) view.findViewById(R.id.layout_toolbar_right_summit);
        mTextViewTitle = (TextView) view.findViewById(R.id.textView_toolbar_title);
        mTextViewSubTitle = (TextView) view.findViewById(R.id.textView_toolbar_sub_title);
        layoutMenuOther = (RelativeLayout) view.findViewById(R.id.layout_toolbar_menu_other);
        layoutMenuSearch = (RelativeLayout) view.findViewById(R.id.layout_toolbar_menu_search);
        layoutMenuLeftDrawer = (RelativeLayout) view.findViewById(R.id.layout_toolbar_menu_folder);
        rightMenuSearchImage = (ImageView) view.findViewById(R.id.toolbar_menu_search_img);
        rightMenuOtherImage = (ImageView) view.findViewById(R.id.toolbar_menu_other_img);
        rightMenuOtherText = (TextView) view.findViewById(R.id.toolbar_menu_other_text);
        leftMenuDrawerImage = (ImageView) view.findViewById(R.id.toolbar_menu_folder);
        leftMenuText = (TextView) view.findViewById(R.id.toolbar_menu_folder_text);
        mImgMenuMoreArrow = (ImageView) view.findViewById(R.id.toolbar_show_more);
        mImgotherAccountUnread = (ImageView) view.findViewById(R.id.img_unread_tag);
        mlayoutToolbarTitle = (LinearLayout) view.findViewById(R.id.layout_toolbar_title_view);
        mSearchEditText = (EditText) view.findViewById(R.id.edittext_search);
        mImgEdittextClean = (TextView) view.findViewById(R.id.cancel_tv);
        mChangeTitle = (SegmentedGroup) view.findViewById(R.id.radg_toolbar_contact);

        toolbar.addView(view);

        if (hasBackButton()) {
            // Uses mToolbar rather than the toolbar parameter, so mToolbar must already be
            // assigned; onCreate does this before it calls initToolBar.
            mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mConnectStateProgressBar = (ProgressBar) view.findViewById(R.id.progressbar_connecting);
    }

    /**
     * 获取ActionBar中一些自定义的bar的id
     */
    protected int getActionBarCustomView() {
        return 0;
    }

    /**
     * 判断是否有Toolbar,重写此方法
     *
     * @return 默认true, 即默认有Toolbar.
     */
    protected boolean hasActionBar() {
        // When this returns false, onCreate skips the toolbar lookup, and every setter that checks
        // hasActionBar returns without effect.
        return true;
    }

    /**
     * 判断Activity是否带有返回按钮, 重写此方法
     *
     * @return 默认false
     */
    protected boolean hasBackButton() {
        // When true, setToolbarView shows a back arrow that calls onBackPressed, and
        // setToolBarTitle(String) makes the right text button INVISIBLE instead of GONE.
        return false;
    }

    /**
     * 必须重写的方法, 实现content layout的id
     *
     * @param savedInstanceState
     * @return
     */
    @LayoutRes
    protected abstract int getContentViewLayoutId(Bundle savedInstanceState);

    /**
     * 在toolbar中设置所需的值,subclass重写此方法
     */
    protected void setToolBarValue() {
    }


    /**
     * 可以用于更新Toolbar的title和其他Toolbar上可操作的对象
     *
     * @param title toolbar标题名
     */

    public void setToolBarTitle(String title) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        // A null title switches the header to the segmented control: setToolBarTitle(null) hides
        // mTextViewTitle and shows mChangeTitle. A non-null title does the reverse.
        if (title == null) {
            setViewVisibility(mTextViewTitle, View.GONE);
            if (mChangeTitle != null) {
                mChangeTitle.setVisibility(View.VISIBLE);
            }
        } else {
            if (mChangeTitle != null) {
                mChangeTitle.setVisibility(View.GONE);
            }
            if (mTextViewTitle != null) {
                mTextViewTitle.setVisibility(View.VISIBLE);
                mTextViewTitle.setText(title);
            }
        }
        // This method always hides the right text button. INVISIBLE keeps its space when there is
        // a back button, and GONE frees it otherwise; call setToolBarRightBtnText afterwards to
        // show it again.
        if (hasBackButton()) {
            setViewVisibility(mTextViewRightSubmit, View.INVISIBLE);
        } else {
            setViewVisibility(mTextViewRightSubmit, View.GONE);
        }
    }

    public void setToolBarTitleRightIcon(Drawable drawable, boolean isShowIcon) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewTitle != null) {
            if (isShowIcon) {
                // drawable must not be null when isShowIcon is true. The bounds start at x=5 and
                // end at the minimum width, so a drawable with a minimum size of 24 by 24 is drawn
                // 19 pixels wide and 24 high.
                drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTextViewTitle.setCompoundDrawables(null, null, drawable, null);
            } else {
                mTextViewTitle.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    public void setToolBarTitle(String toolBarTitle, final String rightBtnText) {
        // Unlike setToolBarTitle(String), this always shows the title TextView and leaves the
        // segmented control as it is.
        if (hasActionBar() && mToolbar != null) {
            if (mTextViewTitle != null) {
                mTextViewTitle.setVisibility(View.VISIBLE);
                mTextViewTitle.setText(toolBarTitle);
            }
        }
        // This call sits outside the toolbar check, but setToolBarRightBtnText makes the same
        // check and returns early itself.
        setToolBarRightBtnText(rightBtnText, true);
    }


    public void setToolBarRightBtnText(final String rightBtnText, final boolean isShow) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewRightSubmit != null) {
            // The visibility change is posted, so it runs after the current main-thread work,
            // while the text and listener are applied at once. If setToolBarTitle(String) hides
            // the button in the same pass, this posted change still wins.
            mTextViewRightSubmit.post(new Runnable() {
                @Override
                public void run() {
                    setViewVisibility(mTextViewRightSubmit, isShow ? View.VISIBLE : View.INVISIBLE);
                }
            });
            mTextViewRightSubmit.setOnClickListener(this);
            mTextViewRightSubmit.setText(rightBtnText);
        }
    }

    public void setToolBarRightBtnEnable(boolean enable) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewRightSubmit != null) {
            mTextViewRightSubmit.setEnabled(enable);
            // A disabled button is also greyed with btn_gray_cannot_press, and an enabled one is
            // set back to white.
            if (!enable) {
                mTextViewRightSubmit.setTextColor(ContextCompat.getColor(this, R.color.btn_gray_cannot_press));
            } else {
                mTextViewRightSubmit.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }
    }

    public void setToolBarRightDrawable(int rightDrawableSrc, final boolean isShow) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        //隐藏右侧文字按钮
        if (mTextViewRightSubmit != null && mTextViewRightSubmit.isShown()) {
            // The text button and the image button on the right are used as alternatives. isShown
            // is true only when the button and all its ancestors are visible and attached, so a
            // button that is already hidden is left alone.
            setViewVisibility(mTextViewRightSubmit, View.GONE);
        }

        if (layoutToolbarRightsummit != null) {
            layoutToolbarRightsummit.setOnClickListener(this);
            if (mImageviewRightSubmit != null) {
                mImageviewRightSubmit.setImageResource(rightDrawableSrc);
            }
            layoutToolbarRightsummit.post(new Runnable() {
                @Override
                public void run() {
                    setViewVisibility(layoutToolbarRightsummit, isShow ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    public void setSubTitle(String subTitle) {
        // Null or empty input is ignored, so this method cannot clear a subtitle that is already
        // shown.
        if (TextUtils.isEmpty(subTitle)) {
            return;
        }
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewSubTitle != null) {
            mTextViewSubTitle.setText(subTitle);
        }
    }

    /**
     * 改变View是否可见
     *
     * @param view
     * @param status
     */
    public void setViewVisibility(View view, int status) {
        if (view != null) {
            view.setVisibility(status);
        }
    }

    /**
     * Toolbar左边功能按钮
     *
     * @param isShow 是否可见  resIdSrc icon
     */
    public void setLeftDrawerMenuVisibility(boolean isShow, int resId) {
        // The click listener is attached even when the menu is being hidden, and a resId of -1
        // keeps the current image.
        if (layoutMenuLeftDrawer != null) {
            setViewVisibility(layoutMenuLeftDrawer, isShow ? View.VISIBLE : View.GONE);
            layoutMenuLeftDrawer.setOnClickListener(this);
            if (leftMenuDrawerImage != null && resId != -1) {
                leftMenuDrawerImage.setImageResource(resId);
            }
        }
    }

    /**
     * leftMenuText must exist in the layout whenever an icon or a title is given. If both a resId
     * and a non-empty title are passed, the title step runs second and wins: the text is shown and
     * the icon is hidden.
     */
    public void setLeftDrawerMenuVisibilityAddText(boolean isShow, int resId, String titles) {
        if (layoutMenuLeftDrawer != null) {
            setViewVisibility(layoutMenuLeftDrawer, isShow ? View.VISIBLE : View.GONE);
            layoutMenuLeftDrawer.setOnClickListener(this);
            if (leftMenuDrawerImage != null && resId != -1) {
                leftMenuText.setVisibility(View.GONE);
                leftMenuDrawerImage.setVisibility(View.VISIBLE);
                leftMenuDrawerImage.setImageResource(resId);
            }
            if (titles != null && !titles.equals("")) {
                leftMenuText.setVisibility(View.VISIBLE);
                leftMenuDrawerImage.setVisibility(View.GONE);
                leftMenuText.setText(titles);
            }
        }
    }

    /**
     * Toolbar右边功能按钮
     *
     * @param isShow 是否可见  resIdSrc icon
     */
    public void setRightSearchMenuVisibility(boolean isShow, int resId) {
        if (layoutMenuSearch != null) {
            setViewVisibility(layoutMenuSearch, isShow ? View.VISIBLE : View.GONE);
            layoutMenuSearch.setOnClickListener(this);
            if (rightMenuSearchImage != null && resId != -1) {
                rightMenuSearchImage.setImageResource(resId);
            }
        }
    }

    /**
     * Toolbar右边功能按钮
     *
     * @param isShow 是否可见  resIdSrc icon
     */
    public void setRightOtherMenuVisibility(boolean isShow, int resId) {
        if (layoutMenuOther != null) {
            setViewVisibility(layoutMenuOther, isShow ? View.VISIBLE : View.GONE);
            layoutMenuOther.setOnClickListener(this);
            if (rightMenuOtherImage != null && resId != -1) {
                rightMenuOtherImage.setImageResource(resId);
            }
        }
    }

    /**
     * Toolbar右边功能按钮
     *
     * @param isShow 是否可见  resIdSrc icon
     */
    public void setRightOtherMenuVisibilityAddText(boolean isShow, int resId, String titles) {
        // rightMenuOtherText must exist when an icon or a title is given. When both are given, the
        // title is applied last, so the text shows and the icon is hidden.
        if (layoutMenuOther != null) {
            setViewVisibility(layoutMenuOther, isShow ? View.VISIBLE : View.GONE);
            layoutMenuOther.setOnClickListener(this);
            if (rightMenuOtherImage != null && resId != -1) {
                rightMenuOtherText.setVisibility(View.GONE);
                rightMenuOtherImage.setVisibility(View.VISIBLE);
                rightMenuOtherImage.setImageResource(resId);
            }
            if (titles != null && !titles.equals("")) {
                rightMenuOtherText.setVisibility(View.VISIBLE);
                rightMenuOtherImage.setVisibility(View.GONE);
                rightMenuOtherText.setText(titles);
            }
        }
    }


    /**
     * The title listener is attached only when the arrow is shown. Hiding the arrow leaves any
     * earlier listener in place, so title clicks still reach onClick.
     */
    public void showMoreAccountsArrow(boolean isShow) {
        if (mImgMenuMoreArrow != null) {
            setViewVisibility(mImgMenuMoreArrow, isShow ? View.VISIBLE : View.GONE);
            if (isShow && mlayoutToolbarTitle != null) {
                mlayoutToolbarTitle.setOnClickListener(this);
            }
        }
    }

    /**
     * Every listener that the setters above attach is this activity, so subclasses override this
     * method to handle toolbar clicks by view id.
     */
    @Override
    public void onClick(View v) {
    }

    protected void setStatusColor() {
        StatusUtil.setUseStatusBarColor(this, 0);
    }

    protected void setSystemInvadeBlack() {
        StatusUtil.setSystemStatus(this, false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission result sets the flag, but every result is still forwarded to
        // PermissionsManager.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isShowMyPermissionsDialog = false;
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isShowMyPermissionsDialog = true;
            }
        }
        PermissionsManager.getInstance().notifyPermissionsChange(permissions,
                grantResults);
    }

    @Override
    public final void setSupportActionBar(@android.support.annotation.Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    public void setSupportActionBar(@android.support.annotation.Nullable Toolbar toolbar, boolean showHomeAsUp) {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item triggers onBackPressed, and the item is still passed to super, whose
        // return value is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
