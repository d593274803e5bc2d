/*
 * Supplies a base Fragment that inflates the subclass layout, binds views with ButterKnife and
 * then drives subclass setup in a fixed order: decodeArguments during onCreate, then initView,
 * initData and setListener once the view exists. It keeps the host activity, inflater and context
 * in fields for subclasses, tracks visibility through the user-visible hint, pauses and resumes
 * image loading with the fragment, and forwards permission results to the shared
 * PermissionsManager.
 */
package net.cynefen.ares.framework.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.permissions.PermissionsManager;
import net.cynefen.ares.framework.view.DividerListItemDecoration;
import net.cynefen.uitools.ToastUtil;

/**
 * 抽象的Fragment
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, IFragment {
    /**
     * fragment所在父activity
     */
    protected Activity mActivity;
    /**
     * Set to true when the first permission in a request result is denied and back to false when
     * it is granted; left unchanged for an empty result.
     */
    protected boolean isShowMyPermissionsDialog = false;
    protected Context mContext;
    /**
     * 加载器
     */
    protected LayoutInflater mInflater;
    // 是否对用户可见
    protected boolean mIsFragmentVisible = false;

    /**
     * The attached context must be an Activity, or the cast below throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decodeArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself.
        View contentView = mInflater.inflate(getLayoutId(), container, false);
        mContext = mInflater.getContext();
        // Binding happens here so that ButterKnife fields are already set when initView runs in
        // onViewCreated.
        ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclass hooks run in this order, so initData can use views prepared by initView, and
        // setListener runs after both.
        initView(view);
        initData();
        setListener();
    }

    protected void onFragmentVisible() {
    }

    protected void onFragmentInvisible() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is read back after the super call, and the flag and hook are updated to match
        // it.
        if (getUserVisibleHint()) {
            mIsFragmentVisible = true;
            onFragmentVisible();
        } else {
            mIsFragmentVisible = false;
            onFragmentInvisible();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        // Glide requests for the host activity resume before the fragment resumes, and onPause
        // pauses them again.
        GlideHelper.getInstance().onResume(mActivity);
        super.onResume();
    }

    @Override
    public void onPause() {
        GlideHelper.getInstance().onPause(mActivity);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获得布局id
     */
    protected abstract int getLayoutId();

    /**
     * 解析参数(解析上个界面传过来的数据)
     */
    public abstract void decodeArguments();

    /**
     * 初始化view
     */
    public abstract void initView(View view);


    /**
     * 初始化数据
     */
    public abstract void initData();


    /**
     * 设置监听
     */
    public abstract void setListener();

    protected View inflateView(int id) {
        // With a null root, the layout parameters on the inflated layout's top-level view are not
        // applied.
        return mInflater.inflate(id, null);
    }

    /**
     * Returns false by default, so the back press is not consumed; subclasses return true to
     * handle it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void showToast(int id, int what, int duration) {
        showToast(getString(id), what, duration);
    }

    public void showToast(String str, int what, int duration) {
        // The message goes to ToastUtil with the host activity.
        ToastUtil.showToast(getActivity(), str);
    }

    /**
     * 多权限请求，回调的方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        // Only the first result sets the flag; an empty array, for example after a cancelled
        // request, leaves it as it was.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isShowMyPermissionsDialog = false;
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // 拒绝了授权
                isShowMyPermissionsDialog = true;
            }
        }
        //通知所有权限
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void setRecycleView(RecyclerView recycleView) {
        // Sets up a divider with 10 dp side margins, a vertical linear layout and a default item
        // animator.
        DividerListItemDecoration dividItemDecoration = new DividerListItemDecoration(getActivity(), 1);
        dividItemDecoration.setMarginLeftDP(10);
        dividItemDecoration.setMarginRightDP(10);
        recycleView.addItemDecoration(dividItemDecoration);
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleView.setHasFixedSize(true);
        recycleView.setItemAnimator(new DefaultItemAnimator());
    }
}
