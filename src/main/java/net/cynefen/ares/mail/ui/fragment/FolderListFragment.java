package net.cynefen.ares.mail.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.layout.SwipeLayout;
import net.cynefen.ares.framework.mail.MailUnreadCountAware;
import net.cynefen.ares.framework.mail.MailUnreadCountNotifier;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.BaseMailListener;
import net.cynefen.ares.mail.core.MailActionCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.adapter.FolderListAdapter;
import net.cynefen.ares.mail.util.MailHelper;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class FolderListFragment extends Fragment implements MailUnreadCountAware {

    private final static String TAG = FolderListFragment.class.getSimpleName();
    public static FolderListFragment sInstance;

    /**
     * 邮件夹页面 下拉刷新布局
     */
    private SwipeLayout mSwipeLayout;

    /**
     * 邮件夹列表
     */
    private RecyclerView mRecyclerView;

    /**
     * 邮件夹列表布局管理
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * 邮件夹列表数据
     */
    private List<MailFolder> mData;

    /**
     * 邮件夹列表适配器
     */
    private FolderListAdapter mAdapter;

    private MailManager mMailManager;

    private MailAccount mMailAccount;
    private MailFolder mMailFolder;

    private boolean mIsDifferentAccount; // 刷新邮件夹列表时是否跟之前账户不同
    private MailListener mMailListener;

    private static final List<MailFolder> EMPTY_MAIL_FOLDER_LIST = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        sInstance = this;

        View view = inflater.inflate(R.layout.fragment_mail_folder_list, container, false);

        mSwipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_folder_list);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FolderListFragment.this.refresh(true);
                MobclickAgent.onEvent(getActivity(), "refresh_folder_list");
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_folder_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mData = MailHelper.getExpandedFolders(EMPTY_MAIL_FOLDER_LIST);
        mAdapter = new FolderListAdapter(getActivity(), mData);
        mRecyclerView.setAdapter(mAdapter);

        mMailListener = new MailListener();
        mMailManager = MailManager.getInstance(getActivity());
        mMailManager.addMailListener(mMailListener);
        mMailListener.onSwitch(mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder());
        refresh(false);
        MailUnreadCountNotifier.regiester(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMailManager.removeMailListener(mMailListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MailUnreadCountNotifier.release(this);
    }

    public void open() {
        final MailActionCallback<List<MailFolder>> callback = new MailActionCallback<List<MailFolder>> () {
            @Override
            public void onSuccess(List<MailFolder> result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            notifyTotalUnreadCount();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String code, String desc) {

            }
        };
        mMailManager.loadFoldersStatus(mMailAccount, mData, callback);
    }

    private void notifyFoldersLoadAware(){

        MailListFragment mailListFragment = MailListFragment.sInstance;
        if (mailListFragment != null) {
            mailListFragment.updateSendMailErrorHint();
        }
    }


    private void refresh(boolean useRemote) {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(true);
        }

        mMailManager.loadFolders(mMailAccount, useRemote, new MailUpdateCallback<List<MailFolder>>() {
            @Override
            public void onSuccess(final List<MailFolder> result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsDifferentAccount = false;
                            mData = copyUnreadCount(MailHelper.getExpandedFolders(result), mData);
                            mAdapter.setData(mData);
                            mSwipeLayout.setRefreshing(false);

                            notifyFoldersLoadAware();
                            notifyTotalUnreadCount();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String code, String desc) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsDifferentAccount) {
                                mIsDifferentAccount = false;
                            }

                            ToastUtil.toast(R.string.mc_error_load_folders_failed);
                            mSwipeLayout.setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onUpdate(final int position) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (position >= mLayoutManager.findFirstVisibleItemPosition()
                                    && position <= mLayoutManager.findLastVisibleItemPosition()) {
                                mAdapter.notifyItemChanged(position);
                                notifyTotalUnreadCount();
                            }
                        }
                    });
                }
            }

            @Override
            public void onRefresh(final List<MailFolder> result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mData = copyUnreadCount(MailHelper.getExpandedFolders(result), mData);
                            mAdapter.setData(mData);
                            notifyTotalUnreadCount();
                        }
                    });
                }
            }
        });
    }

    public MailFolder getFolderById(long id) {
        for (MailFolder folder : mData) {
            if (folder.getId() == id) {
                return folder;
            }
        }

        return null;
    }

    public MailFolder getFolderByMaId(String maId) {
        if (StringUtils.isBlank(maId)) {
            return null;
        }

        for (MailFolder folder : mData) {
            if (maId.equals(folder.getMaId())) {
                return folder;
            }
        }

        return null;
    }

    public MailFolder getFolderByType(MailFolder.Type type) {
        for (MailFolder folder : mData) {
            if (type.equals(folder.getType())) {
                return folder;
            }
        }

        return null;
    }

    @Override
    public void folderUnreadCount(final long folderId, final int unreadCount) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateFolderUnreadCount(folderId, unreadCount);
                notifyTotalUnreadCount();
            }
        });
    }

    @Override
    public void totalUnreadCount(int unreadCount) {

    }

    private void notifyTotalUnreadCount() {
        int totalUnreadCount = mAdapter.getTotalUnreadCount();
        MailUnreadCountNotifier.notifyTotalUnreadCount(totalUnreadCount);
    }

    private static List<MailFolder> copyUnreadCount(List<MailFolder> newFolders, List<MailFolder> oldFolders) {
        for (MailFolder newFolder : newFolders) {
            for (MailFolder oldFolder : oldFolders) {
                if (newFolder.getPath().equals(oldFolder.getPath())) {
                    newFolder.setUnreadCount(oldFolder.getUnreadCount());
                    break;
                }
            }
        }

        return newFolders;
    }

    private class MailListener extends BaseMailListener {
        @Override
        public void onSwitch(MailAccount account, MailFolder folder) {
            mIsDifferentAccount = account != mMailAccount;
            mMailAccount = account;
            mMailFolder = folder;

            if (mIsDifferentAccount) {
                refresh(false);
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
