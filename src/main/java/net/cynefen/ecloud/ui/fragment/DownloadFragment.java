/*
 * Builds both lists in showLists from the download records. The loading list comes from the "file"
 * argument, or else from every record, minus those already finished. Each loading row's FileInfo
 * is kept in the adapter's map by id. Row buttons go to DownloadUtils with an OtherMessage naming
 * the row. Broadcasts from the downloads update the map: a finish rebuilds both lists, and
 * anything else only redraws. initView must run before initData, which also registers the
 * receiver; onDestroyView unregisters it.
 */
package net.cynefen.ecloud.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.wenld.downloadutils.DownloadUtils;
import com.wenld.downloadutils.bean.FileInfo;
import com.wenld.downloadutils.bean.FileInfoDao;
import com.wenld.downloadutils.constant.DownloadConfig;
import com.wenld.downloadutils.db.FileInfoDB;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.arouter.ARouterUtil;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.view.SlideDeleteListView;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.bean.download.OtherMessage;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.ui.adapter.DownListAdapter;
import net.cynefen.ecloud.ui.adapter.DownloadlistAdapter;
import net.cynefen.ecloud.utils.OpenFileTypeUtil;
import net.cynefen.uitools.ToastUtil;

/**
 * The download page of the transfer screen, as DownloadActivity lists downloads: the files of the
 * "file" argument (else every download not finished) with their progress, started, paused and
 * resumed from their rows, and the finished ones, which open on a tap and are deleted by a swipe.
 */
@Route(path = ARouterUtil.DISK_DOWNLOAD_DOWN)
public class DownloadFragment extends BaseFragment {

    private RecyclerView mLoadingList;
    private SlideDeleteListView mFinishedList;
    private TextView mFinishedTitle;
    private DownListAdapter mAdapter;
    private List<FileInfo> mFinished = new ArrayList<>();
    private List<FileList.DataBean> mFiles;
    private Account mAccount;

    @Override
    protected int getLayoutId() {
        return R.layout.disk_downlist_body;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void decodeArguments() {
        // A missing "file" leaves mFiles null, and showLists then lists every record instead. The
        // arguments bundle itself must be set.
        mFiles = (List<FileList.DataBean>) getArguments().getSerializable("file");
    }

    @Override
    public void initView(View view) {
        mLoadingList = view.findViewById(R.id.liv_downlist_ing);
        mFinishedList = view.findViewById(R.id.liv_downlist_over);
        mFinishedTitle = view.findViewById(R.id.tv_downlist_success);
        mLoadingList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void initData() {
        // The account gives the disk token and email that start and reload pass on.
        mAccount = AccountManager.getInstance(getActivity()).getDefaultAccount();
        mAdapter = new DownListAdapter(getActivity());
        mAdapter.setLoderListener(new DownListAdapter.IDownLoderListener() {
            @Override
            public void start(String id, String url, String fileName, int position) {
                // The URL is the download path for the id with "?is_cdn=0" added, on the disk base
                // URL. The token is read under the key "disktoken", the same key HomeFragment
                // reads.
                DownloadUtils.startDownload(getActivity(), id, HttpUrls.getRequestUrl(HttpUrls.GET_DOWNLOAD, id + "?is_cdn=0",
                        HttpUrls.getDiskUrl()), fileName, message(position), mAccount.getdiskToken("disktoken"), mAccount.getEmail());
            }

            @Override
            public void stop(String id, int position) {
                DownloadUtils.stopById(id);
            }

            @Override
            public void reload(String id, int position) {
                DownloadUtils.ReDownLoadById(getActivity(), id, message(position), mAccount.getdiskToken("disktoken"));
            }

            @Override
            public void delete(String id, int position) {
                DownloadUtils.delete(id, message(position));
            }
        });
        // The adapter is created and set before the receiver is registered below, since onReceive
        // uses mAdapter.
        mLoadingList.setAdapter(mAdapter);
        showLists();
        IntentFilter filter = new IntentFilter();
        // Only ACTION_FINISH changes the lists. The other actions carry progress or state, and
        // they only redraw.
        for (String action : new String[] {"ACTION_UPDATE", "ACTION_FINISH", "ACTION_PAUSE", "ACTION_FAILE", "ACTION_WAIT_DownLoad"}) {
            filter.addAction(action);
        }
        // Registered on the activity, so it must be unregistered in onDestroyView.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void setListener() {
        mFinishedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mFinished, the same list handed to DownloadlistAdapter in
                // showLists, so it matches the tapped row.
                OpenFileTypeUtil.openAssignFolder(DownloadConfig.destFileDir + "/" + mFinished.get(position).getFileName(), getActivity());
            }
        });
        mFinishedList.setBtnDelClickListener(new SlideDeleteListView.BtnDeleteListern() {
            @Override
            public void deleteOnCliclListern(int position) {
                // The file on disk goes first. Only when that succeeds are the record removed and
                // the lists rebuilt, so a failure leaves both in place.
                if (OpenFileTypeUtil.delete(DownloadConfig.destFileDir + "/" + mFinished.get(position).getFileName(), getActivity())) {
                    ToastUtil.showToast(getActivity(), "删除成功");
                    // remove returns the FileInfo itself, which is handed to DownloadUtils.delete
                    // with the row index it had.
                    DownloadUtils.delete(mFinished.remove(position), position);
                    showLists();
                } else {
                    ToastUtil.showToast(getActivity(), "删除失败");
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * Carries the row index so a download's broadcasts can refer back to it; the id is always "1".
     */
    private static OtherMessage message(int position) {
        OtherMessage message = new OtherMessage();
        message.setPostion(position);
        message.setId("1");
        return message;
    }

    /** The downloads not finished, each with its record's progress, and the finished ones. */
    private void showLists() {
        // Finished downloads are the records flagged Over.
        mFinished = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Over.eq(true)).list();
        List<FileList.DataBean> loading = new ArrayList<>();
        if (mFiles != null && !mFiles.isEmpty()) {
            loading.addAll(mFiles);
        } else {
            for (FileInfo info : DownloadUtils.getAllFileInfos()) {
                loading.add(new FileList.DataBean(info));
            }
        }
        // Finished files are dropped from the loading list by id. The loop walks backwards so a
        // removal does not skip the next entry. For example, with [a, b, c] and b finished, i=2
        // keeps c, i=1 removes b and i=0 keeps a.
        for (FileInfo info : mFinished) {
            for (int i = loading.size() - 1; i >= 0; i--) {
                if (info.getId().equals(loading.get(i).getIndex_id())) {
                    loading.remove(i);
                }
            }
        }
        for (FileList.DataBean file : loading) {
            // A file with no record gets a fresh FileInfo. Its id and name are filled from the
            // list entry either way, so the map key and the shown name always match it.
            List<FileInfo> saved = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Id.eq(file.getIndex_id())).list();
            FileInfo info = saved.isEmpty() ? new FileInfo() : saved.get(0);
            info.setId(file.getIndex_id());
            info.setFileName(file.getStorage_name());
            mAdapter.getFileInfoMap().put(info.getId(), info);
        }
        mAdapter.setData(loading);
        mAdapter.notifyDataSetChanged();
        mFinishedTitle.setVisibility(mFinished.isEmpty() ? View.GONE : View.VISIBLE);
        // A new adapter over the new mFinished keeps the row positions in step with the list that
        // the click and delete handlers index.
        mFinishedList.setAdapter(new DownloadlistAdapter(getActivity(), mFinished));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The latest record replaces the earlier one under its id, which is where the rows
            // read their progress.
            FileInfo info = (FileInfo) intent.getSerializableExtra("fileInfo");
            mAdapter.getFileInfoMap().put(info.getId(), info);
            // A finished download moves from the loading list to the finished list, so both lists
            // are rebuilt.
            if ("ACTION_FINISH".equals(intent.getAction())) {
                ToastUtil.showToast(getActivity(), "文件下载完成");
                showLists();
            } else {
                // rows rebind by id, so a row moved by a finished download still shows its own
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
