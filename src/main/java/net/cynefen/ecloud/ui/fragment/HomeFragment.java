/*
 * Gets a disk token, then pages through the folder on top of the mFolders stack. Opening a folder
 * pushes onto that stack, and Back pops it. loadPage is the single path that fills mFiles. It tags
 * each request with the folder it was sent for and drops answers for a folder no longer shown.
 * Ticked files stay ticked in mFiles, and the transfer button's label follows whether any are
 * ticked. Scrolling to the end asks for the next page until the server's page count is reached.
 */
package net.cynefen.ecloud.ui.fragment;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson.JSON;
import com.wenld.downloadutils.DownloadUtils;
import com.wenld.downloadutils.bean.FileInfo;
import com.wenld.downloadutils.bean.FileInfoDao;
import com.wenld.downloadutils.db.FileInfoDB;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.arouter.ARouterUtil;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.util.InputDialog;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.http.DiscProtocol;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.ui.adapter.OnItemClickListener;
import net.cynefen.ecloud.ui.adapter.RecyclerViewAdapter;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The disk tab: signs in to the disk (a disk token for the default account), lists a folder page
 * by page, opens folders and goes back up, makes new folders, and hands the files ticked to the
 * transfer screen.
 */
@Route(path = ARouterUtil.DISK_HOME)
public class HomeFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private LinearLayout mNoticeLayout;
    private TextView mNoticeText, mTitleText, mTransferText, mNewFolderText;
    private ImageView mBackImage;
    private RecyclerViewAdapter mAdapter;
    private final List<FileList.DataBean> mFiles = new ArrayList<>();
    private Account mAccount;
    /** the folders opened from the top one, each {index id, name}; the last one is shown */
    private final LinkedList<String[]> mFolders = new LinkedList<>();
    /**
     * Last page loaded and the server's page count; together they decide if scrolling loads more.
     */
    private int mPage;
    private int mTotalPage;
    /**
     * True while a page request is out, so scrolling cannot start a second one.
     */
    private boolean mLoading;

    @Override
    protected int getLayoutId() {
        return R.layout.disk_home;
    }

    @Override
    public void decodeArguments() {
    }

    @Override
    public void initView(View view) {
        mSwipeLayout = view.findViewById(R.id.pickfile_swipeLayout);
        mRecyclerView = view.findViewById(R.id.disk_pickfile_recyclerView);
        mNoticeLayout = view.findViewById(R.id.lin_pickdiskfile_background);
        mNoticeText = view.findViewById(R.id.tv_pickdiskfile_warn);
        mTitleText = view.findViewById(R.id.tv_disk_home_title);
        mTransferText = view.findViewById(R.id.tv_disk_home_transfer);
        mNewFolderText = view.findViewById(R.id.tv_disk_home_new_folder);
        mBackImage = view.findViewById(R.id.iv_disk_home_back);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void initData() {
        mAccount = AccountManager.getInstance(getActivity()).getDefaultAccount();
        // The base URL must be set before any disk request below.
        HttpUrls.setBaseUrl(mAccount.getmServerUrl());
        // The database name is the account's email plus "disk.db". It is set before markDownloaded
        // queries FileInfoDB.
        DownloadUtils.initData(getActivity(), mAccount.getEmail() + "disk.db");
        // The top folder has id "0" and the tab's name. Back never pops it, so mFolders always has
        // at least one entry.
        mFolders.add(new String[] {"0", getString(R.string.main_tab_name_disk)});
        mAdapter = new RecyclerViewAdapter(getActivity(), mFiles, new RecyclerViewAdapter.Callback() {
            @Override
            public void itemclick(View v) {
                // The clicked view's tag holds the row's index in mFiles.
                toggle(mFiles.get((Integer) v.getTag()));
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, List<FileList.DataBean> l) {
                FileList.DataBean item = l.get(position);
                // A storage type of "1" is a folder and opens. Any other item is ticked or
                // unticked.
                if ("1".equals(item.getStorage_type())) {
                    showFolder(new String[] {item.getIndex_id(), item.getStorage_name()});
                } else {
                    toggle(item);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // The first page loads only once both tokens have arrived.
        signIn();
    }

    @Override
    public void setListener() {
        mBackImage.setOnClickListener(this);
        mTransferText.setOnClickListener(this);
        mNewFolderText.setOnClickListener(this);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 clears mFiles when its answer comes, so a pull-to-refresh replaces the
                // list instead of adding to it.
                loadPage(1);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // More loads only when scrolling stops on the last row, nothing is loading and
                // pages remain. For example, mPage 2 of 3 loads page 3; after that, mPage equals
                // mTotalPage and nothing more loads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && last == mAdapter.getItemCount() - 1
                        && !mLoading && mPage < mTotalPage) {
                    mAdapter.changeMoreStatus(RecyclerViewAdapter.LOADING_MORE);
                    loadPage(mPage + 1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mBackImage) {
            onBackPressed();
        } else if (v == mTransferText) {
            showTransfers();
        } else if (v == mNewFolderText) {
            newFolder();
        }
    }

    /** Back goes up one folder while one is open. */
    @Override
    public boolean onBackPressed() {
        // At the top folder, false lets the caller handle Back itself.
        if (mFolders.size() < 2) {
            return false;
        }
        mFolders.removeLast();
        // null reloads the folder now on top without pushing it again.
        showFolder(null);
        return true;
    }

    /** The account's disk login, then its disk token, then the top folder. */
    private void signIn() {
        // Two calls in order: the account's login token, then the disk token for it. A failure at
        // either step shows the network notice, and the chain stops there.
        DiscProtocol.getInstance().userAuth(mAccount, new TokenCallBack() {
            @Override
            public void onResponse(String token, int id) {
                DiscProtocol.getInstance().getToken(token, new TokenCallBack() {
                    @Override
                    public void onResponse(String diskToken, int id) {
                        // Stored on the account before loadPage reads it under "disktoken".
                        mAccount.setdiskToken(diskToken);
                        loadPage(1);
                    }
                });
            }
        });
    }

    /** Opens the folder (null: the last of mFolders again). */
    private void showFolder(String[] folder) {
        if (folder != null) {
            mFolders.add(folder);
        }
        mTitleText.setText(mFolders.getLast()[1]);
        mBackImage.setVisibility(mFolders.size() > 1 ? View.VISIBLE : View.GONE);
        // The old folder's rows are cleared at once, along with any ticks on them. The transfer
        // label is reset to match.
        mFiles.clear();
        mAdapter.notifyDataSetChanged();
        showTransferText();
        loadPage(1);
    }

    private void loadPage(final int page) {
        // The exact array on top is kept, and the answer is compared against it by identity.
        // Leaving a folder and opening it again pushes a new array, so an answer for the old visit
        // is dropped.
        final String[] folder = mFolders.getLast();
        mLoading = true;
        DiscProtocol.getInstance().getFilelist(mAccount.getdiskToken("disktoken"), folder[0], page + "",
                new VmailCallBack<FileList>() {
                    @Override
                    public FileList parseNetworkResponse(Response response, int id) throws Exception {
                        return JSON.parseObject(response.body().string(), FileList.class);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // mLoading is cleared on error too; otherwise scroll loads would stay
                        // blocked.
                        mLoading = false;
                        mSwipeLayout.setRefreshing(false);
                        showNotice(R.string.loading_view_network_error_click_to_refresh);
                    }

                    @Override
                    public void onResponse(FileList list, int id) {
                        // an answer for a folder that was left meanwhile is dropped
                        if (folder != mFolders.getLast() || getActivity() == null) {
                            return;
                        }
                        mLoading = false;
                        mSwipeLayout.setRefreshing(false);
                        // Page 1 replaces the list and later pages append to it.
                        if (page == 1) {
                            mFiles.clear();
                        }
                        // Files are marked before they join mFiles, so the rows show them as
                        // downloaded.
                        markDownloaded(list.getData());
                        mFiles.addAll(list.getData());
                        mPage = page;
                        mTotalPage = list.getTotal_page();
                        // The footer shows pull-to-load while pages remain, and no-more after
                        // that.
                        mAdapter.changeMoreStatus(mPage < mTotalPage ? RecyclerViewAdapter.PULLUP_LOAD_MORE
                                : RecyclerViewAdapter.NO_LOAD_MORE);
                        // An empty result, such as an empty folder, shows the disk-empty notice
                        // instead of the list.
                        if (mFiles.isEmpty()) {
                            showNotice(R.string.disk_empty);
                        } else {
                            mNoticeLayout.setVisibility(View.GONE);
                        }
                        showTransferText();
                    }
                });
    }

    /** Files downloaded before show as such ("3"), as the download list marks them. */
    private void markDownloaded(List<FileList.DataBean> files) {
        // Runs one query per page, then matches each finished record against each file of the page
        // by index id.
        for (FileInfo info : new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Over.eq(true)).list()) {
            for (FileList.DataBean file : files) {
                if (info.getId().equals(file.getIndex_id())) {
                    file.setStstus("3");
                }
            }
        }
    }

    private void toggle(FileList.DataBean file) {
        file.setSelect(!file.isSelect());
        mAdapter.notifyDataSetChanged();
        showTransferText();
    }

    private ArrayList<FileList.DataBean> selectedFiles() {
        ArrayList<FileList.DataBean> selected = new ArrayList<>();
        for (FileList.DataBean file : mFiles) {
            if (file.isSelect()) {
                selected.add(file);
            }
        }
        return selected;
    }

    private void showTransferText() {
        // The button reads as transfer with nothing ticked, and as download once anything is.
        mTransferText.setText(selectedFiles().isEmpty() ? R.string.disk_transfer : R.string.disk_download);
    }

    /** The transfer screen, for this folder, downloading the files ticked. */
    private void showTransfers() {
        ArrayList<FileList.DataBean> selected = selectedFiles();
        String[] folder = mFolders.getLast();
        // The ticked files go under "file", the key DownloadFragment.decodeArguments reads. They
        // travel with the shown folder's id and name.
        ARouter.getInstance().build(ARouterUtil.DISK_DOWNLOADLIST).withString("indexid", folder[0])
                .withString("filename", folder[1]).withSerializable("file", selected).navigation(getActivity());
        // Ticks are cleared after navigating, so the list shows none ticked on return.
        for (FileList.DataBean file : selected) {
            file.setSelect(false);
        }
        mAdapter.notifyDataSetChanged();
        showTransferText();
    }

    /** The name typed becomes a folder in the one shown. */
    private void newFolder() {
        new InputDialog.Builder(getActivity()).setTitle(getString(R.string.disk_new_folder))
                .setHint(getString(R.string.file_name)).setConfirm(getString(R.string.disk_sure))
                .setCancel(getString(R.string.disk_cancel)).setListener(new InputDialog.OnListener() {
                    @Override
                    public void onConfirm(Dialog dialog, String name) {
                        addFolder(name);
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                    }
                }).show();
    }

    /** Then the folder loads again; a name taken (the server's fid "0") is refused as the upload is. */
    private void addFolder(String name) {
        String token = mAccount.getdiskToken("disktoken");
        // The new folder is made inside the folder on top of mFolders.
        DiscProtocol.getInstance().postaddfile(token, mFolders.getLast()[0], name, new VmailCallBack<String>() {
            @Override
            public String parseNetworkResponse(Response response, int id) throws Exception {
                // The new folder's id is read from the answer's "data" object.
                return JSON.parseObject(response.body().string()).getJSONObject("data").getString("fid");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtil.showToast(getActivity(), R.string.file_fail);
            }

            @Override
            public void onResponse(String fid, int id) {
                if ("0".equals(fid)) {
                    ToastUtil.showToast(getActivity(), R.string.file_samename);
                } else {
                    // Reloading page 1 shows the new folder in the list.
                    loadPage(1);
                }
            }
        });
    }

    private void showNotice(int text) {
        mNoticeText.setText(text);
        mNoticeLayout.setVisibility(View.VISIBLE);
    }

    /** Reads "token" from the answer; a failure shows the network notice. */
    private abstract class TokenCallBack extends VmailCallBack<String> {
        @Override
        public String parseNetworkResponse(Response response, int id) throws Exception {
            // Only the "token" field of the JSON answer is read.
            return JSON.parseObject(response.body().string()).getString("token");
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // On failure the notice is shown and no next request is sent.
            showNotice(R.string.loading_view_network_error_click_to_refresh);
        }
    }
}
