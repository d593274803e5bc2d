/*
 * Hosts one fragment page, chosen by a DisplayFragmentEnum value carried in the intent. The static
 * helpers put the page value and an argument bundle into an intent. initData reads them back, sets
 * the toolbar title and optional right button from the enum, creates the page class by reflection,
 * and gives it the arguments. Pages that report titles also get the shared FragmentListener before
 * the page is committed. The toolbar's confirm button calls the page's own save or send method,
 * and back presses reach the page before the activity.
 */
package net.cynefen.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;
import net.cynefen.ui.fragment.FeedbackFragment;
import net.cynefen.ui.fragment.LanguageSettingFragment;
import net.cynefen.ui.fragment.MailSignSettingFragment;
import net.cynefen.ui.fragment.WebViewFragment;

/**
 * Shows one page of DisplayFragmentEnum under a toolbar with a back button: the page's fragment
 * gets the caller's arguments, its title and right button go to the toolbar, the right button to
 * the page, and back presses to the page first.
 */
public class DispalyFragmentActivity extends BaseActivity {

    /**
     * These extra keys are shared by intent() and initData, and both must use the same key for the
     * page to be found.
     */
    private static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";
    private static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";

    /**
     * The page shown; it stays null until initData has run, which onBackPressed checks.
     */
    private BaseFragment mFragment;

    /**
     * Pages call this while shown to change the toolbar; it writes into the base activity's title,
     * subtitle and right-button views.
     */
    private final FragmentListener mFragmentListener = new FragmentListener() {

        @Override
        public void setTitle(String title, String text, String btnTitle) {
            // Sets the title text directly: setToolBarTitle(String) would also hide the right button.
            if (mTextViewTitle != null) {
                mTextViewTitle.setText(title);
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
     * A null bundle reaches the fragment as null arguments.
     */
    public static void showSimpleBack(Context context, DisplayFragmentEnum page) {
        showSimpleBack(context, page, null);
    }

    /**
     * Opens the page; from a Context that is not an Activity it starts a new task.
     */
    public static void showSimpleBack(Context context, DisplayFragmentEnum page, Bundle args) {
        Intent intent = intent(context, page, args);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, and throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the page; its result goes to the fragment's onActivityResult with the request code.
     */
    public static void showSimpleBackForResult(Fragment fragment, int requestCode,
                                               DisplayFragmentEnum page, Bundle args) {
        // The fragment's activity is the intent's context, so the fragment must be attached when
        // this is called.
        fragment.startActivityForResult(intent(fragment.getActivity(), page, args), requestCode);
    }

    public static Intent intent(Context context, DisplayFragmentEnum page, Bundle args) {
        Intent intent = new Intent(context, DispalyFragmentActivity.class);
        // Only the enum's int value travels in the intent; initData maps it back with
        // getPageByValue.
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        return intent;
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
        // An intent without the page extra passes -1 to getPageByValue.
        DisplayFragmentEnum page = DisplayFragmentEnum.getPageByValue(
                getIntent().getIntExtra(BUNDLE_KEY_PAGE, -1));
        setToolBarTitle(getString(page.getTitle()));
        // -1 in the enum marks a page without right-button text, so no text is set here.
        if (page.getRightSubmitBtnText() != -1) {
            setToolBarRightBtnText(getString(page.getRightSubmitBtnText()), true);
        }
        try {
            // newInstance needs a no-argument constructor that this activity can reach. Any
            // failure is rethrown as an IllegalStateException naming the page, so the activity
            // fails to start.
            mFragment = (BaseFragment) page.getClz().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot show " + page, e);
        }
        mFragment.setArguments(getIntent().getBundleExtra(BUNDLE_KEY_ARGS));
        // The listener is handed on before the fragment's views are made, as they use it.
        if (mFragment instanceof FilePickerFragment) {
            ((FilePickerFragment) mFragment).setFragmentListener(mFragmentListener);
        } else if (mFragment instanceof WebViewFragment) {
            ((WebViewFragment) mFragment).setFragmentListener(mFragmentListener);
        } else if (mFragment instanceof LanguageSettingFragment) {
            ((LanguageSettingFragment) mFragment).setFragmentListener(mFragmentListener);
        }
        // replace rather than add, so the container holds only this page.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_container, mFragment)
                .commit();
    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar's confirm view is handled here; other clicks routed to this method are
        // ignored.
        if (v.getId() != R.id.textView_sure) {
            return;
        }
        // Each page type has its own confirm action, and a page that matches none of these ignores
        // the button.
        if (mFragment instanceof MailSignSettingFragment) {
            ((MailSignSettingFragment) mFragment).saveMailSign();
        } else if (mFragment instanceof FeedbackFragment) {
            ((FeedbackFragment) mFragment).submitFeedBack();
        } else if (mFragment instanceof LanguageSettingFragment) {
            ((LanguageSettingFragment) mFragment).save();
        } else if (mFragment instanceof FilePickerFragment) {
            FilePickerFragment filePicker = (FilePickerFragment) mFragment;
            // action mode 1 is file management: the chosen entries are deleted instead of returned
            if (filePicker.getProperties().action_Mode == 1) {
                filePicker.showDeleteDialog();
            } else {
                filePicker.sendFiles();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The page goes back itself (the file picker up one directory) or finishes the activity.
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }
        // Once the activity is finishing, the default back handling is not run again.
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }
}
