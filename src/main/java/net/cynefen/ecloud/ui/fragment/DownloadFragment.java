package net.cynefen.ecloud.ui.fragment;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.arouter.facade.annotation.Route;

import net.cynefen.ares.framework.arouter.ARouterUtil;
import net.cynefen.ecloud.ui.activity.DownloadActivity;

/**
 * The download page of the transfer screen: the download list (DownloadActivity) shown inside
 * the page, for the files in the "file" argument.
 */
@Route(path = ARouterUtil.DISK_DOWNLOAD_DOWN)
public class DownloadFragment extends Fragment {

    private LocalActivityManager mActivityManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivityManager = new LocalActivityManager(getActivity(), true);
        mActivityManager.dispatchCreate(savedInstanceState);
        Intent intent = new Intent(getActivity(), DownloadActivity.class).putExtras(getArguments());
        return mActivityManager.startActivity("download", intent).getDecorView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        mActivityManager.dispatchPause(getActivity().isFinishing());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mActivityManager.dispatchDestroy(getActivity().isFinishing());
        super.onDestroy();
    }
}
