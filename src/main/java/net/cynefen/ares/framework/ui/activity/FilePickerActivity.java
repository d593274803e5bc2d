package net.cynefen.ares.framework.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;

/**
 * Hosts {@link FilePickerFragment} for a caller that waits for a result. The chosen paths come
 * back as a String[] extra under {@link FilePickerFragment#REQUEST_CODE_FILE_PICKER}.
 */
public class FilePickerActivity extends BaseActivity {

    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";
    /** Optional fixed toolbar title in the arguments; without it the toolbar shows the directory name. */
    public static final String BUNDLE_KEY_TITLE = "BUNDLE_KEY_TITLE";

    private FilePickerFragment mFilePickerFragment;
    private String mTitle;

    private final FragmentListener mFragmentListener = new FragmentListener() {

        @Override
        public void setTitle(String title, String text, String btnTitle) {
            // Sets the title text directly: setToolBarTitle(String) would also hide the right button.
            if (mTextViewTitle != null) {
                mTextViewTitle.setText(mTitle != null ? mTitle : title);
            }
            setSubTitle(text);
        }

        @Override
        public void setRightBtnTitle(boolean enabled, boolean isShow, String title) {
            setToolBarRightBtnText(title, isShow);
            setToolBarRightBtnEnable(enabled);
        }
    };

    /**
     * Opens the picker; the result goes to the fragment's onActivityResult with the request code.
     *
     * @param args the fragment's arguments: "filePickerParam" (FilePickerParam) and optionally
     *             {@link #BUNDLE_KEY_TITLE}
     */
    public static void actionPickFile(Fragment fragment, int requestCode, Bundle args) {
        Intent intent = new Intent(fragment.getActivity(), FilePickerActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_file_picker;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        Bundle args = getIntent().getBundleExtra(BUNDLE_KEY_ARGS);
        if (args != null) {
            mTitle = args.getString(BUNDLE_KEY_TITLE);
        }
        if (mTitle != null && mTextViewTitle != null) {
            mTextViewTitle.setText(mTitle);
        }
        mFilePickerFragment = new FilePickerFragment();
        mFilePickerFragment.setFragmentListener(mFragmentListener);
        mFilePickerFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_container, mFilePickerFragment)
                .commit();
    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textView_sure) {
            // action mode 1 is file management: the chosen entries are deleted instead of returned
            if (mFilePickerFragment.getProperties().action_Mode == 1) {
                mFilePickerFragment.showDeleteDialog();
            } else {
                mFilePickerFragment.sendFiles();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment goes up one directory, or finishes the activity at the root.
        if (mFilePickerFragment != null && mFilePickerFragment.onBackPressed()) {
            return;
        }
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }
}
