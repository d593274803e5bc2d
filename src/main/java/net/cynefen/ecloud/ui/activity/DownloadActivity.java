/*
 * Shows two download lists: unfinished downloads in a RecyclerView and finished ones in a
 * slide-to-delete list, built from the download library's FileInfo database and the file beans
 * passed in the "file" intent extra. initData reads the extra, calls getinglist to split finished
 * from pending entries and create the adapters, wires the start, stop, reload and delete callbacks
 * to DownloadUtils, then registers a receiver for the library's broadcasts. Each broadcast updates
 * the FileInfo held in the adapter's map under its id and redraws only the affected row, while a
 * finish broadcast rebuilds both lists. The receiver is unregistered in onDestroy.
 */
package net.cynefen.ecloud.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wenld.downloadutils.DownloadUtils;
import com.wenld.downloadutils.bean.FileInfo;
import com.wenld.downloadutils.bean.FileInfoDao;
import com.wenld.downloadutils.constant.DownloadConfig;
import com.wenld.downloadutils.db.FileInfoDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.view.SlideDeleteListView;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.bean.download.OtherMessage;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.ui.adapter.DownListAdapter;
import net.cynefen.ecloud.ui.adapter.DownloadlistAdapter;
import net.cynefen.ecloud.utils.OpenFileTypeUtil;
import net.cynefen.uitools.ToastUtil;

public class DownloadActivity extends BaseActivity {

    RecyclerView liv_downlist_ing;
    SlideDeleteListView liv_downlist_over;
    ImageView tv_diskdownload_back;
    TextView tv_downlist_success;


    DownListAdapter adapter;
    DownloadlistAdapter adapterover;
    String downlistid;
    String filename;
    /**
     * Finished records from the database; positions in the finished list index straight into this
     * list, so it must stay in step with adapterover.
     */
    List<FileInfo> overlList = new ArrayList<>();
    /**
     * Library records used only when no beans were passed in; finished records are removed from it
     * in getinglist.
     */
    List<FileInfo> ingList = new ArrayList<>();
    /**
     * Beans shown in the pending list; initData replaces this list with the intent extra, which
     * may be null.
     */
    List<FileList.DataBean> mDatas = new ArrayList<>();
    boolean flag = false;

    @Override
    public void setListener() {

    }

    @Override
    protected int getContentViewLayoutId(Bundle arg0) {
        return R.layout.disk_downlist;

    }

    @Override
    public void initView() {
        liv_downlist_ing = (RecyclerView) findViewById(R.id.liv_downlist_ing);
        liv_downlist_over = (SlideDeleteListView) findViewById(R.id.liv_downlist_over);
        tv_diskdownload_back = (ImageView) findViewById(R.id.tv_diskdownload_back);
        tv_downlist_success = (TextView) findViewById(R.id.tv_downlist_success);
        tv_diskdownload_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // The account supplies the disk token and email that the download callbacks send with each
        // request.
        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getDefaultAccount();
        tv_downlist_success.setVisibility(View.GONE);
        mDatas.clear();
        mDatas = (List<FileList.DataBean>) getIntent().getSerializableExtra("file");
        // getinglist creates the adapter, so initListener must run after it or adapter would still
        // be null.
        getinglist(true);
        initListener();
        liv_downlist_over.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The local path is the library's download directory plus the file name of the
                // tapped finished record.
                OpenFileTypeUtil.openAssignFolder(DownloadConfig.destFileDir + "/" + overlList.get(position).getFileName(), DownloadActivity.this);
            }
        });
        liv_downlist_over.setBtnDelClickListener(new SlideDeleteListView.BtnDeleteListern() {
            @Override
            public void deleteOnCliclListern(int position) {
                // The file is deleted from disk first; only when that succeeds is the record
                // removed from the list, the list refreshed and the library told to drop its
                // record.
                if (OpenFileTypeUtil.delete(DownloadConfig.destFileDir + "/" + overlList.get(position).getFileName(), DownloadActivity.this)) {
                    ToastUtil.showToast(DownloadActivity.this, "删除成功");
                    FileInfo deletedInfo = overlList.remove(position);
                    adapterover.notifyDataSetChanged();
                    DownloadUtils.delete(deletedInfo, position);
                } else {
                    ToastUtil.showToast(DownloadActivity.this, "删除失败");
                }
            }
        });

        // These action strings must match the ones the download library broadcasts; registration
        // comes after getinglist because the receiver reads the adapter's map.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISH");
        filter.addAction("ACTION_PAUSE");
        filter.addAction("ACTION_FAILE");
        filter.addAction("ACTION_WAIT_DownLoad");

        registerReceiver(mReceiver, filter);
    }

    private void initListener() {
        adapter.setLoderListener(new DownListAdapter.IDownLoderListener() {
            @Override
            public void start(String fileId, String url, String fileName, final int position) {

                // The row position travels in OtherMessage so that later broadcasts can be routed
                // back to the same row.
                OtherMessage otherMessage = new OtherMessage();
                otherMessage.setPostion(position);
                otherMessage.setId("1");
                // The URL is built with request code 13 from the file id with "?is_cdn=0" appended
                // and the disk base URL; the token and email come from the account.
                DownloadUtils.startDownload(DownloadActivity.this, fileId, HttpUrls.getRequestUrl(13, fileId+"?is_cdn=0",HttpUrls.getDiskUrl()), fileName, otherMessage, mAccount.getdiskToken("disktoken"), mAccount.getEmail());

            }

            @Override
            public void stop(String id, int postion) {
                DownloadUtils.stopById(id);
            }

            @Override
            public void reload(String id,int postion) {
                OtherMessage otherMessage = new OtherMessage();
                otherMessage.setPostion(postion);
                otherMessage.setId("1");
                // Resumes by id, sending the current disk token again.
                DownloadUtils.ReDownLoadById(DownloadActivity.this, id, otherMessage, mAccount.getdiskToken("disktoken"));
            }

            @Override
            public void delete(String id, int postion) {
                OtherMessage otherMessage = new OtherMessage();
                otherMessage.setPostion(postion);
                otherMessage.setId("1");
                DownloadUtils.delete(id,otherMessage);
            }
        });
    }

    /**
     * Queries finished records, marks every bean whose index_id matches one with status "3", and
     * when init is false (after a finish broadcast) removes such beans from mDatas. It then builds
     * the finished list, creates a new DownListAdapter and fills it from mDatas or, when no beans
     * exist, from all library records minus finished ones. Because it replaces adapter, callers
     * must attach the listener again afterwards.
     */
    private void getinglist(Boolean init) {
        overlList = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Over.eq(true)).list();
        if (mDatas != null) {
            for (int i = 0; i < overlList.size(); i++) {
                for (int j = 0; j < mDatas.size(); j++) {
                    if (overlList.get(i).getId().equals(mDatas.get(j).getIndex_id())) {
                        mDatas.get(j).setStstus("3");
                        if(!init){
                            mDatas.remove(j);
                        }
                    }
                }
            }
        }
        getoverlist();
        adapter = new DownListAdapter(this);
        liv_downlist_ing.setLayoutManager(new LinearLayoutManager(this));
        liv_downlist_ing.setAdapter(adapter);
        if (mDatas != null && mDatas.size() != 0) {
            updateUI();
        } else {
            ingList = DownloadUtils.getAllFileInfos();
            for (int i = 0; i < ingList.size(); i++) {
                for (int j = 0; j < overlList.size(); j++) {
                    if (overlList.get(j).getId().equals(ingList.get(i).getId())) {
                        // Stepping i back makes the element that shifted into slot i get checked
                        // next. Example: ingList [A, B] with A finished removes index 0, i becomes
                        // -1, and the loop increment brings it to 0, which is B.
                        ingList.remove(i);
                        i--;
                        break;
                    }
                }
            }
            if (ingList != null || ingList.size() != 0) {
                // Each remaining record is wrapped in a bean so both sources share the updateUI
                // path.
                mDatas = new ArrayList<>();
                for (FileInfo fileinfo : ingList) {
                    mDatas.add(new FileList.DataBean(fileinfo));
                }
                updateUI();
            }
        }

    }

    /**
     * Returns the current local time as a 14-digit yyyyMMddHHmmss string.
     */
    private String getdate() {
        SimpleDateFormat sd1 = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d1 = new Date(System.currentTimeMillis());
        String result1 = sd1.format(d1);
        return result1;
    }

    /**
     * The finished-list header is shown, and its adapter created, only when at least one finished
     * record exists.
     */
    private void getoverlist() {
        //获取已下载的列表

        if (overlList.size() == 0) {
            tv_downlist_success.setVisibility(View.GONE);
        } else {
            tv_downlist_success.setVisibility(View.VISIBLE);
            adapterover = new DownloadlistAdapter(this, overlList);
            liv_downlist_over.setAdapter(adapterover);
        }
    }

    private Account mAccount;
    private AccountManager mAccountManager;

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver was never registered, for example if
        // initData did not run, so the exception is swallowed.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the OtherMessage given at start, reload or delete, carrying the row
            // position.
            OtherMessage otherMessage = (OtherMessage) intent.getSerializableExtra("other_Message");
            switch (intent.getAction()) {
                case "ACTION_UPDATE":
                    // Progress value from the broadcast, 0 if the extra is absent.
                    int finished = intent.getIntExtra("finished", 0);
                    String id = intent.getStringExtra("id");
                    // 更新UI
                    FileInfo fileInfo1 = adapter.getFileInfoMap().get(id);
                    // Only ids already in the adapter's map, that is rows bound by updateUI, get
                    // updated.
                    if (fileInfo1 != null) {
                        fileInfo1.setFinished(finished);
                        updateUIbyPostion(fileInfo1, otherMessage.getPostion());

                    }
                    break;
                case "ACTION_FINISH":
                    FileInfo fileInfo2 = (FileInfo) intent.getSerializableExtra(
                            "fileInfo");
                    if (fileInfo2 != null) {
                        adapter.getFileInfoMap().put(fileInfo2.getId(), fileInfo2);
                        updateUIbyPostion(fileInfo2, otherMessage.getPostion());
                        ToastUtil.showToast(DownloadActivity.this, "文件下载完成");
                        // Rebuilding with init false takes the finished bean out of the pending
                        // list; the new adapter then needs its listener set again.
                        getinglist(false);
                        initListener();
                    }
                    break;
                case "ACTION_PAUSE":
                    FileInfo fileInfo3 = (FileInfo) intent.getSerializableExtra(
                            "fileInfo");
                    if (fileInfo3 != null) {
                        adapter.getFileInfoMap().put(fileInfo3.getId(), fileInfo3);
                        updateUIbyPostion(fileInfo3, otherMessage.getPostion());
                    }
                    break;
                case "ACTION_FAILE":
                    // Failure broadcasts are received but change nothing on screen.
                    break;
                case "ACTION_WAIT_DownLoad":
                    FileInfo fileInfo4 = (FileInfo) intent.getSerializableExtra(
                            "fileInfo");
                    if (fileInfo4 != null) {
                        adapter.getFileInfoMap().put(fileInfo4.getId(), fileInfo4);
                        updateUIbyPostion(fileInfo4, otherMessage.getPostion());
                    }
                    break;
            }
        }
    };

    // 绑定文件到列表
    private void updateUI() {
        // 文件信息
        for (FileList.DataBean fileInfo : mDatas) {
            // Looks up the saved record for each bean by id so a row can show progress already
            // made; when none exists, a placeholder with an empty URL, the bean's id and its
            // storage name is stored, so every row has a map entry.
            List<FileInfo> fileInfoList = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Id.eq(fileInfo.getIndex_id())).list();
            if (fileInfoList != null && fileInfoList.size() > 0) {
                FileInfo info = fileInfoList.get(0);
                // 初始化FileInfo的进度
                adapter.getFileInfoMap().put(info.getId(), info);
            } else {
                FileInfo info = new FileInfo();
                info.setUrl("");
                info.setId(fileInfo.getIndex_id());
                info.setFileName(fileInfo.getStorage_name());
                adapter.getFileInfoMap().put(info.getId(), info);
            }
        }

        // 添加到列表
        bindList(mDatas);
    }

    //绑定list
    public void bindList(List<FileList.DataBean> dataBeans) {
        // Replaces the adapter's whole data set and redraws all rows.
        adapter.setData(dataBeans);
        adapter.notifyDataSetChanged();
    }

    //通过postion获取到holder中的View进行更新
    public void updateUIbyPostion(FileInfo fileInfo, int postion) {
        // Converts an adapter position into a child index among the visible rows. Example: first
        // visible 3, last visible 8, position 5 gives child 2; position 9 gives lastIndex -1 and
        // is skipped. When the child view is missing, the row is refreshed through
        // notifyItemChanged instead.
        LinearLayoutManager layoutManager = (LinearLayoutManager) liv_downlist_ing.getLayoutManager();
        //获取可视的最后一个view
        int lastItemPosition = layoutManager.findLastVisibleItemPosition();
        //获取可视的第一个view
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();

        //得到要更新的item的view
        int visibleIndex = postion - firstItemPosition;
        int lastIndex = lastItemPosition - postion;
        if (visibleIndex >= 0 && lastIndex >= 0) {
            View view = liv_downlist_ing.getChildAt(visibleIndex);
            if(view!=null){
                DownListAdapter.Holder holder = (DownListAdapter.Holder) liv_downlist_ing.getChildViewHolder(view);
                if (holder == null) {
                    return;
                }
                if(fileInfo==null){
                    return;
                }
                adapter.bindProgress(holder, fileInfo);
            }else {
                adapter.notifyItemChanged(postion);
            }
        }
    }
}
