/*
 * Lets the user pick a destination folder for the default account and returns it to the caller.
 * The caller starts the screen for a result with the id of the folder the mail comes from. The
 * screen loads the account's folders, removes those whose path is "Notice", and lists the rest.
 * Tapping a row returns that folder's id under EXTRA_KEY_SELECTED_FOLDER with RESULT_OK.
 * filterFolder removes the origin folder and excluded folder types by using one of two static type
 * sets, chosen by the origin id, and it toggles the empty-list placeholder.
 */
package net.cynefen.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.adapter.SelectFolderAdapter;
import net.cynefen.uitools.ToastUtil;

public class SelectFolderActivity extends BaseSwipeBackActivity {
    /**
     * Intent extra key for the origin folder id, which is read as a long in onCreate.
     */
    public static final String EXTRA_ARG_KEY_ORIGIN_FOLDER = "origin_folder";
    /**
     * Result extra key; the selected folder's id is stored under it as a long.
     */
    public static final String EXTRA_KEY_SELECTED_FOLDER = "selected_folder";

    private Toolbar toolbar;
    private ListView folderListView;
    private RelativeLayout noFolderRl;

    private long originFolderId;
    private SelectFolderAdapter folderAdapter;

    private AccountManager accountManager;
    private MailManager mailManager;
    private MailAccount mailAccount;

    /**
     * The larger exclusion set (sent, spam, inbox, draft, outbox, trash), used by filterFolder
     * when the origin id is 1 or 3.
     */
    private static Set<MailFolder.Type> sExcludeFolderType = new HashSet<>();
    /**
     * The smaller exclusion set, used for every other origin id; unlike the larger set, it still
     * lets sent and inbox folders through.
     */
    private static Set<MailFolder.Type> sExcludeFolderTypeOther;

    static {
        sExcludeFolderType.add(MailFolder.Type.SENT);
        sExcludeFolderType.add(MailFolder.Type.SPAM);
        sExcludeFolderType.add(MailFolder.Type.INBOX);
        sExcludeFolderType.add(MailFolder.Type.DRAFT);
        sExcludeFolderType.add(MailFolder.Type.OUTBOX);
        sExcludeFolderType.add(MailFolder.Type.TRASH);

        sExcludeFolderTypeOther = new HashSet<>();
        sExcludeFolderTypeOther.add(MailFolder.Type.SPAM);
        sExcludeFolderTypeOther.add(MailFolder.Type.DRAFT);
        sExcludeFolderTypeOther.add(MailFolder.Type.OUTBOX);
        sExcludeFolderTypeOther.add(MailFolder.Type.TRASH);
    }


    public static void actionSelectFolder(Activity activity, int requestCode, long originFolderId) {
        Intent intent = new Intent(activity, SelectFolderActivity.class);
        intent.putExtra(EXTRA_ARG_KEY_ORIGIN_FOLDER, originFolderId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_folder);
        setSwipeBack();

        // Falls back to -1 when the caller did not pass an origin id.
        originFolderId = getIntent().getLongExtra(EXTRA_ARG_KEY_ORIGIN_FOLDER, -1L);

        toolbar =  findViewById(R.id.toolbar);
        folderListView = findViewById(R.id.folder_lv);
        noFolderRl = findViewById(R.id.no_folder_rl);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        folderAdapter = new SelectFolderAdapter(this);
        folderListView.setAdapter(folderAdapter);

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's folder id is returned as the result and the screen closes; the
                // caller reads it with EXTRA_KEY_SELECTED_FOLDER.
                MailFolder mailFolder = (MailFolder) folderAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_KEY_SELECTED_FOLDER, mailFolder.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        accountManager = AccountManager.getInstance(this);
        mailManager = MailManager.getInstance(this);
        // The mail account is resolved before loadFolder, which needs it for the request.
        mailAccount = mailManager.getAccount(accountManager.getDefaultAccount());

        loadFolder();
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

    //过滤掉不需要的文件夹
    public void filterFolder(List<MailFolder> folders) {
        // The origin id chooses the exclusion set. With origin 1, an INBOX folder with id 2 is
        // removed; with origin 5, the same folder is kept. The origin folder itself is removed in
        // both branches.
        if (originFolderId == 1L || originFolderId == 3L) {
            for (int i = 0; i < folders.size(); i++) {
                MailFolder folder = folders.get(i);
                if (folder.getId() == originFolderId || sExcludeFolderType.contains(folder.getType())) {
                    // After removing an element, i is stepped back so the element that shifted
                    // into slot i is checked next. For example, with [A excluded, B], A is
                    // removed, i goes back to 0, and B is then examined.
                    folders.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < folders.size(); i++) {
                MailFolder folder = folders.get(i);
                if (folder.getId() == originFolderId || sExcludeFolderTypeOther.contains(folder.getType())) {
                    folders.remove(i);
                    i--;
                }
            }
        }

        // The list is filtered in place; when nothing is left, the list view is hidden and the
        // placeholder layout is shown instead.
        if (folders.size() == 0) {
            folderListView.setVisibility(View.GONE);
            noFolderRl.setVisibility(View.VISIBLE);
        } else {
            folderListView.setVisibility(View.VISIBLE);
            noFolderRl.setVisibility(View.GONE);
        }
    }


    private void loadFolder() {
        // Only onSuccess and onFailure act; update and refresh callbacks are ignored here.
        mailManager.loadFolders(mailAccount, false, new MailUpdateCallback<List<MailFolder>>() {
            @Override
            public void onUpdate(final int count) {

            }

            @Override
            public void onRefresh(List<MailFolder> data) {

            }

            @Override
            public void onSuccess(final List<MailFolder> data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes folders whose path is exactly "Notice", comparing
                        // case-sensitively. It edits the list passed to onSuccess on the UI thread
                        // before handing it to the adapter.
                        Iterator<MailFolder> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            MailFolder folder = iterator.next();
                            if (folder.getPath().equals("Notice")) {
                                iterator.remove();
                            }
                        }
                        folderAdapter.setDatas(data);
                    }
                });
            }

            @Override
            public void onFailure(final String code, final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the server's reason is shown as a toast, and the adapter
                        // keeps whatever list it already had.
                        ToastUtil.showToast(SelectFolderActivity.this, reason);
                    }
                });
            }
        });
    }


}
