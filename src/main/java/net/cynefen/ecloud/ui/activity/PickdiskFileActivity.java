/*
 * Lets the user browse a cloud-disk folder page by page, tick files, and return the choice to the
 * calling activity, either as downloaded local file paths or as share-link text. initData reads
 * the folder id and flag from the intent, loads page 1 through getFolderList, and sets up
 * pull-to-refresh and load-more on scroll. Selected ids, sizes and names are kept in three lists
 * reached through static getInstance accessors and cleared through static clean, and subfolder
 * screens opened from here use the same accessors. On save, the summed size picks the route: above
 * 5 MiB addshera builds share links, otherwise downloadProgress fetches one file or a zip and
 * createFileWithByte writes it and returns its path.
 */
package net.cynefen.ecloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.util.JSONUtils;
import net.cynefen.ecloud.Instance.DisfilekList;
import net.cynefen.ecloud.Instance.DisfilekNameList;
import net.cynefen.ecloud.Instance.DisfilekSizeList;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.http.DiscProtocol;
import net.cynefen.ecloud.http.HttpUrls;
import net.cynefen.ecloud.http.ProgressResponseBody;
import net.cynefen.ecloud.ui.adapter.OnItemClickListener;
import net.cynefen.ecloud.ui.adapter.PickFileRecyclerViewAdapter;
import net.cynefen.ecloud.utils.LoadingAlertDialog;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PickdiskFileActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout lin_diskfile_background;
    private TextView tv_diskfile_warn;
    private RecyclerView disk_pickfile_recyclerView;
    /**
     * First page of entries from getFolderList and the adapter's backing list; its select flags
     * are set from the shared id list so ticks survive reloads.
     */
    private List<FileList.DataBean> list;
    private PickFileRecyclerViewAdapter adapter;
    private AccountManager mAccountManager;
    private Account mAccount;
    private SwipeRefreshLayout pickfile_swipeLayout;
    /**
     * Guards load-more: set when a next-page load starts, reset when that page arrives or on
     * pull-to-refresh, so repeated idle events at the bottom do not start overlapping loads.
     */
    private boolean isRefresh = false;
    /**
     * Last page number requested; it is incremented before being compared with allpage and reset
     * to 1 on refresh.
     */
    private int page = 1;
    private Handler handler = new Handler();
    private LinearLayoutManager linearLayoutManager;
    private ImageView tv_pickdiskfile_back;
    private TextView tv_pickdiskfile_save;
    /**
     * total_page from the first-page response, kept as a string and parsed at each scroll-end
     * check, so it must be set by getFolderList before paging can run.
     */
    private String allpage;
    /**
     * Comma-joined ids for a batch download, rebuilt on each press of save.
     */
    StringBuffer downloadid;
    /**
     * Share text for the whole batch; starts with a header line and receives every file's block
     * once all share replies are in.
     */
    StringBuffer sharetext;
    List disfilekList;
    Map<String, String> maps;
    private List<FileList.DataBean> lists;
    private String diskToken;
    private LoadingAlertDialog dialog;
    /**
     * Folder whose entries are listed; initData replaces the default with the indexid extra, which
     * is null when the extra is absent.
     */
    private String indexid = "0";
    String downloadfilename = "";
    /**
     * Result key for a String[] of local file paths after a download.
     */
    public static final String REQUEST_CODE_DISKFILE_PICKER = "diskfile_chooses";
    /**
     * Result key for the share-link text built by addshera.
     */
    public static final String REQUEST_CODE_DISKFILE_PICKER_PATH = "diskfile_chooses_path";
    List<Long> diskfilesizelist;
    List<String> diskfilenamelist;

    //存放文件大小
    Long disksize = 0l;
    /**
     * True for the top-level screen, which shows save and clears the selection on back; false for
     * subfolder screens opened from an item click.
     */
    Boolean flag = true;
    /**
     * Set when writing a downloaded file fails; createFileWithByte reads it to choose between an
     * error toast and returning a result.
     */
    private Boolean isCatch = false;


    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.disk_pickfile;
    }


    /**
     * Binds the views and routes clicks on back and save to onClick.
     */
    @Override
    public void initView() {
        lin_diskfile_background = (LinearLayout) findViewById(R.id.lin_pickdiskfile_background);
        tv_diskfile_warn = (TextView) findViewById(R.id.tv_pickdiskfile_warn);
        tv_pickdiskfile_back = (ImageView) findViewById(R.id.tv_pickdiskfile_back);
        tv_pickdiskfile_back.setOnClickListener(this);
        tv_pickdiskfile_save = (TextView) findViewById(R.id.tv_pickdiskfile_save);
        tv_pickdiskfile_save.setOnClickListener(this);
        disk_pickfile_recyclerView = (RecyclerView) findViewById(R.id.disk_pickfile_recyclerView);
        pickfile_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.pickfile_swipeLayout);
    }

    /**
     * Sets up the list, reads the intent extras, attaches the shared selection lists, loads page 1
     * and wires refresh and paging; diskToken read here is used by every request in this activity.
     */
    @Override
    public void initData() {
        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getDefaultAccount();
        lin_diskfile_background.setVisibility(View.GONE);
        linearLayoutManager = new LinearLayoutManager(this);
        disk_pickfile_recyclerView.setLayoutManager(linearLayoutManager);
        downloadid = new StringBuffer();
        sharetext = new StringBuffer("[链接分享]\r\n");
        Intent intent = getIntent();
        indexid = intent.getStringExtra("indexid");
        flag = intent.getBooleanExtra("flag",true);

        // Only the top-level screen can save; subfolder screens just add to the shared selection.
        if (flag){
            tv_pickdiskfile_save.setVisibility(View.VISIBLE);
        }else {
            tv_pickdiskfile_save.setVisibility(View.GONE);
        }


        disfilekList = DisfilekList.getInstance();//存放文件index——id的集合
        diskfilesizelist = DisfilekSizeList.getInstance();//存放文件大小的集合
        diskfilenamelist = DisfilekNameList.getInstance();//存放文件名字的集合

        diskToken = mAccount.getdiskToken("disktoken");
        getFolderList(diskToken);
        pickfile_swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1000 ms delay the spinner stops and page 1 is reloaded; getFolderList
                // builds a fresh adapter, so earlier appended pages are dropped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pickfile_swipeLayout.setRefreshing(false);
                        isRefresh = false;
                        page = 1;
                        getFolderList(diskToken);
                    }
                }, 1000);
            }
        });

        disk_pickfile_recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Triggers only when scrolling stops with the last adapter item visible and no
                // load running; with 20 items, lastVisibleItem 19 gives 19 + 1 == 20 and starts a
                // load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + 1) == adapter.getItemCount() && !isRefresh) {
                    isRefresh = true;
                    page = page + 1;
                    // With allpage "3", page 3 becomes 4 and shows no-more; page 1 becomes 2 and
                    // loads. In the no-more branch isRefresh stays true, so no further load starts
                    // until a refresh.
                    if (Integer.parseInt(allpage) < page) {
                        adapter.noMoreStatus(PickFileRecyclerViewAdapter.NO_LOAD_MORE);
                    } else {
                        adapter.changeMoreStatus(PickFileRecyclerViewAdapter.LOADING_MORE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Loads the next page of the same folder after a 1000 ms delay,
                                // with page passed as a string.
                                lists = new ArrayList<>();
                                DiscProtocol.getInstance().getFilelist(diskToken, indexid, page + "",
                                        new VmailCallBack<JSONObject>() {

                                            //第二个参数i,代表callback id，用来区分不同的回调，默认是0
                                            @Override
                                            public JSONObject parseNetworkResponse(Response response, int i) throws Exception {
                                                return JSON.parseObject(new String(response.body().bytes(), "utf-8"));
                                            }

                                            @Override
                                            public void onError(Call call, Exception e, int i) {

                                            }

                                            @Override
                                            public void onResponse(JSONObject response, int i) {
                                                // The data array is parsed into entries and appended
                                                // to the adapter, then the footer goes back to
                                                // pull-up state and isRefresh is cleared; onError
                                                // resets nothing, so isRefresh stays true until a
                                                // refresh.
                                                String json = response.get("data").toString();
                                                Gson gson = new Gson();
                                                lists = gson.fromJson(json, new TypeToken<List<FileList.DataBean>>() {
                                                }.getType());
                                                adapter.AddFooterItem(lists);
                                                adapter.changeMoreStatus(PickFileRecyclerViewAdapter.PULLUP_LOAD_MORE);
                                                isRefresh = false;
                                            }


                                        });
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recorded on every scroll so onScrollStateChanged can test whether the end of the
                // list is visible.
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });


    }

    @Override
    public void setListener() {

    }


    /**
     * Handles the two header controls registered in initView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pickdiskfile_back:
                // Only the top-level screen clears the selection on back; a subfolder's back keeps
                // it so the parent screen still shows and saves those ticks.
                finish();
                if (flag){
                    DisfilekSizeList.clean();
                    DisfilekList.clean();
                    DisfilekNameList.clean();
                }
                break;
            case R.id.tv_pickdiskfile_save:
                try {
                    // Nothing ticked means the size list is empty, so only a prompt is shown.
                    if (diskfilesizelist == null || diskfilesizelist.size() == 0) {
                        ToastUtil.showToast(this, "请选择文件");
                    } else {
                        // each press of save sums and lists its own choice
                        disksize = 0l;
                        downloadid = new StringBuffer();
                        for (int i = 0; i < diskfilesizelist.size(); i++) {
                            disksize = disksize + diskfilesizelist.get(i);
                        }
                        // 5 * 1024 * 1024 is 5242880 bytes; files of 3000000 and 2500000 sum to
                        // 5500000 and get share links, while one 4000000-byte file is downloaded.
                        if (disksize > (5 * 1024 * 1024)) {
                            addshera(disfilekList, diskfilenamelist);
                        } else {

                            // Several ids are sent joined with commas, for example "a,b,", and
                            // saved under a zip name with a 14-digit timestamp; a single file uses
                            // its own id and storage name.
                            if (disfilekList.size() > 1) {
                                StringBuffer str = new StringBuffer("");
                                for (int i = 0; i < disfilekList.size(); i++) {
                                    str.append(disfilekList.get(i)).append(",");
                                    downloadid.append(disfilekList.get(i)).append(",");

                                }
                                str.toString().substring(0, str.toString().length() - 1);
                                downloadfilename = " [批量下载] " + getdate() + ".zip";
                                downloadProgress(downloadid.toString(), downloadfilename);
                            } else {
                                downloadProgress((String) disfilekList.get(0), diskfilenamelist.get(0));
                            }
                        }

                    }
                } catch (IOException e) {
                    // An IOException from downloadProgress is only printed; the selection is left
                    // as it was.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Local time as yyyyMMddHHmmss; two batch downloads in the same second get the same name, and
     * the later write replaces the earlier file.
     */
    private String getdate() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");//小写的mm表示的是分钟
        Date dt = new Date(time);
        String sDateTime = format.format(dt);//得到精确到秒的时间字符串
        return sDateTime;
    }

    /**
     * Requests a share for each selected id with fixed arguments and collects one text block per
     * file, using the name at the same position in the name list.
     */
    public void addshera(List disfilekList, List disfileknameList) {
        // One slot per file, indexed by its position; a slot still null means that reply has not
        // arrived.
        final StringBuffer[] texts = new StringBuffer[disfilekList.size()];
        for (int i = 0; i < disfilekList.size(); i++) {
            // Copies the loop index so the callback writes into its own file's slot.
            final int finalJ = i;
            DiscProtocol.getInstance().postaddshare(diskToken, disfilekList.get(i) + "", "", "1", "0", new VmailCallBack<JSONObject>() {
                @Override
                public JSONObject parseNetworkResponse(Response response, int i) throws Exception {
                    return JSON.parseObject(new String(response.body().bytes(), "utf-8"));
                }

                @Override
                public void onError(Call call, Exception e, int i) {
                    // A failed share only shows a toast; its slot stays null, so the batch text is
                    // never returned or the selection cleared.
                    ToastUtil.showToast(PickdiskFileActivity.this, R.string.file_fail);
                }

                @Override
                public void onResponse(JSONObject response, int i) {
                    // The reply's data map supplies short_url, appended to the disk base URL, and
                    // access_code for this file's block.
                    maps = JSONUtils.parseKeyAndValueToMap(response.get("data").toString());
                    texts[finalJ] = new StringBuffer().append("文件名称：").append(disfileknameList.get(finalJ)).append("\r\n").append("下载链接：").append(HttpUrls.getDiskUrl() + maps.get("short_url")).append("\r\n").append("提取码：").append(maps.get("access_code") + "").append("\r\n");
                    Log.i("1", "1 :" + sharetext);
                    // Replies can arrive in any order, so each file's text waits in its place and
                    // the result is sent back, in the order of the files, once every reply is in.
                    if (!Arrays.asList(texts).contains(null)) {
                        // With two files whose second reply comes first, slot 1 fills and the null
                        // in slot 0 makes it wait; when slot 0 fills, both blocks are appended in
                        // file order, the selection is cleared and the text returned.
                        for (StringBuffer text : texts) {
                            sharetext.append(text);
                        }
                        DisfilekSizeList.clean();
                        DisfilekList.clean();
                        DisfilekNameList.clean();
                        Intent intent = new Intent();
                        intent.putExtra(REQUEST_CODE_DISKFILE_PICKER_PATH, sharetext.toString());
                        setResult(RESULT_OK, intent);
                        finish();

                    }

                }

            });

        }


    }


    /**
     * Requests the latest share record for indexid and parses the reply's data into a key/value
     * map.
     */
    private void getlastshera(String indexid) {
        DiscProtocol.getInstance().getlastshare(diskToken, indexid, new VmailCallBack<JSONObject>() {

            //第二个参数i,代表callback id，用来区分不同的回调，默认是0
            @Override
            public JSONObject parseNetworkResponse(Response response, int i) throws Exception {
                return JSON.parseObject(new String(response.body().bytes(), "utf-8"));
            }

            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(JSONObject response, int i) {
                JSONUtils.parseKeyAndValueToMap(response.get("data").toString());

            }
        });

    }

    /**
     * Shows a loading dialog, then fetches the file or zip through the shared OkHttpUtils client;
     * the body is written by createFileWithByte on the OkHttp worker thread.
     */
    private void downloadProgress(String id, final String disfilekname) throws IOException {
        dialog = new LoadingAlertDialog(this);
        dialog.show("正在添加");
        // Endpoint 13 on the disk base URL, with "?is_cdn=0" after the id and an Authorization
        // header of the form oauth oauth_token="token".
        Request request = new Request.Builder().url(HttpUrls.getRequestUrl(13, id + "?is_cdn=0", HttpUrls.getDiskUrl()))
                .header("Authorization", "oauth" + " " + "oauth_token=\"" + diskToken + "\"")
                .build();
        ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                Log.d("log", "下载进度：" + bytesRead * 100 / contentLength + "%");

            }
        };
        new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {//添加一个拦截器，使ResponseBody==》ProgressResponseBody
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();

        // The request is queued on the OkHttpUtils client, so callbacks run off the UI thread.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread, so the toast is posted to the UI thread.
                Log.e("下载文件失败", "{" + e.getMessage() + "}");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(PickdiskFileActivity.this, "文件下载失败");
                    }
                });
                // A failed download clears the whole selection and closes the dialog, so the user
                // must pick again.
                DisfilekSizeList.clean();
                DisfilekList.clean();
                DisfilekNameList.clean();
                dialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx reply goes through onFailure with its status code, so it gets the
                // same toast and cleanup.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                //在子线程中，直接处理获得的ResponseBody
                byte[] data = response.body().bytes();

                // The whole body is read into memory before writing, so memory use grows with the
                // file, up to the 5 MiB threshold used by save.
                createFileWithByte(data, disfilekname);

            }
        });

    }

    /**
     * 将byte数据写入文件
     *
     * @param data
     * @param fileName
     */
    private void createFileWithByte(byte[] data, String fileName) {
        /**
         * 创建File对象，其中包含文件所在的目录以及文件的命名
         */

        File dir = new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/disk/doenload");
        // Creates the download folder and any missing parents; the file is then named inside it.
        dir.mkdirs();
        File file = new File(dir, fileName);
        // 创建FileOutputStream对象
        FileOutputStream outputStream = null;
        // 创建BufferedOutputStream对象
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // 文件必须位于下载目录之内
            String dirPath = dir.getCanonicalPath();
            // Canonical paths resolve any "..": a name of "../a.txt" lands one level above the
            // folder, fails the prefix test and is rejected, which the catch below records in
            // isCatch.
            if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
                throw new IOException("文件名无效: " + fileName);
            }
            // 如果文件存在则删除
            if (file.exists()) {
                // An existing file with that name is replaced, not renamed.
                file.delete();
            }
            // 在文件系统中根据路径创建一个新的空文件
            file.createNewFile();
            // 获取FileOutputStream对象
            outputStream = new FileOutputStream(file);
            // 获取BufferedOutputStream对象
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            // 往文件所在的缓冲输出流中写byte数据
            bufferedOutputStream.write(data);
            // 刷出缓冲输出流，该步很关键，要是不执行flush()方法，那么文件的内容是空的。
            bufferedOutputStream.flush();
        } catch (Exception e) {
            // 打印异常信息
            e.printStackTrace();
            Log.e("下载写入文件失败", "{" + e.getMessage() + "}");
            // Marks the failure so the code after finally shows an error instead of returning a
            // path.
            isCatch = true;
        } finally {
            // 关闭创建的流对象
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the write succeeded: the selection is cleared and the loading
            // dialog closed.
            DisfilekSizeList.clean();
            DisfilekList.clean();
            DisfilekNameList.clean();
            dialog.dismiss();
        }

        // The toast is posted to the UI thread because this method runs on the OkHttp worker
        // thread.
        if (isCatch) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(PickdiskFileActivity.this, "写入文件错误");
                }
            });
        } else {
            // The path is rebuilt from the same folder expression as dir and returned as a
            // one-element array, then the activity finishes.
            final String[] paths = {Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/disk/doenload" + "/" + fileName};
            Intent intent = new Intent();
            intent.putExtra(REQUEST_CODE_DISKFILE_PICKER, paths);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Always requests page "1" of indexid and rebuilds the adapter, so both first load and refresh
     * start from the top.
     */
    private void getFolderList(final String diskToken) {
        DiscProtocol.getInstance().getFilelist(diskToken, indexid, "1", new VmailCallBack<JSONObject>() {

            //第二个参数i,代表callback id，用来区分不同的回调，默认是0
            @Override
            public JSONObject parseNetworkResponse(Response response, int i) throws Exception {
                return JSON.parseObject(new String(response.body().bytes(), "utf-8"));
            }

            @Override
            public void onError(Call call, Exception e, int i) {

            }

            @Override
            public void onResponse(JSONObject response, int i) {
                // Stored for the load-more check in initData.
                allpage = response.get("total_page").toString();
                String json = response.get("data").toString();
                Gson gson = new Gson();
                list = gson.fromJson(json, new TypeToken<List<FileList.DataBean>>() {
                }.getType());

                // An empty folder shows the placeholder and leaves any existing adapter in place.
                if (list.size() == 0) {
                    lin_diskfile_background.setVisibility(View.VISIBLE);
                    tv_diskfile_warn.setText("还没有文件哦");
                } else {
                    lin_diskfile_background.setVisibility(View.GONE);
                    adapter = new PickFileRecyclerViewAdapter(PickdiskFileActivity.this, list);
                    disk_pickfile_recyclerView.setAdapter(adapter);

                    // Marks each entry whose index id is in the shared id list, so ticks made
                    // earlier, including on other screens, appear on this page.
                    for (int k = 0; k < disfilekList.size(); k++) {
                        for (int j = 0; j < list.size(); j++) {
                            if (disfilekList.get(k).equals(list.get(j).getIndex_id())) {
                                list.get(j).setSelect(true);
                            }
                        }
                    }

                    adapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position, List<FileList.DataBean> list) {
                            // Storage type "1" opens another instance of this screen for that
                            // folder with flag false: no save button and no clearing on back.
                            if (list.get(position).getStorage_type().equals("1")) {
                                Intent intent = new Intent(PickdiskFileActivity.this, PickdiskFileActivity.class);
                                intent.putExtra("indexid", list.get(position).getIndex_id());
                                intent.putExtra("flag", false);
                                startActivity(intent);

                            } else {
                                // Tapping toggles a file: the id, size and name are added, or
                                // removed by value; List.remove(Object) drops the first equal
                                // element, and Long.valueOf makes the size call use that overload
                                // rather than remove by index.
                                if (list.get(position).isSelect()) {
                                    list.get(position).setSelect(false);
                                    disfilekList.remove(list.get(position).getIndex_id());//点击第几个item就把它在集合的id删除
                                    diskfilesizelist.remove(Long.valueOf(list.get(position).getFile_size()));//点击item把大小删除
                                    diskfilenamelist.remove(list.get(position).getStorage_name());//点击item把名字删除
                                } else {
                                    list.get(position).setSelect(true);
                                    disfilekList.add(list.get(position).getIndex_id());//存放文件index—id
                                    diskfilesizelist.add(Long.valueOf(list.get(position).getFile_size()));//存放文件大小
                                    downloadfilename = list.get(position).getStorage_name();//存放文件名
                                    diskfilenamelist.add(list.get(position).getStorage_name());//存放文件名
                                }

                                // Redraws the whole list so the changed tick state shows.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });


                }
            }

        });
    }
}
