/*
 * Lets the user pick the app language (follow system, English or Chinese) and apply it. initData
 * reads the stored choice into mCurrent and ticks the matching radio button. Each radio click
 * updates mSelected and tells the host listener whether the save button should be active. save
 * stores mSelected, applies the locale through Language.switchLanguage, and restarts MainActivity
 * as a fresh task so every screen is rebuilt in the new language.
 */
package net.cynefen.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.TimeShowHelper;
import net.cynefen.ui.activity.MainActivity;

public class LanguageSettingFragment extends BaseFragment {

    /**
     * These three radios are assigned by LanguageSettingFragment_ViewBinding, so they are null
     * until binding has run.
     */
    protected RadioButton mAutoRadio;
    protected RadioButton mEnglishRadio;
    protected RadioButton mChineseRadio;

    /**
     * mCurrent is the language stored in preferences when the screen opened; mSelected is the
     * radio picked now. The two are compared to decide whether there is anything to save.
     */
    private Language mCurrent = Language.AUTO;
    private Language mSelected = Language.AUTO;
    /**
     * This must be set through setFragmentListener before initData runs, because switchRadio calls
     * it with no null check.
     */
    private FragmentListener mFragmentListener;
    Unbinder unbinder;


    /**
     * Each constant's integer is the value stored through GlobalPreferences, so changing a number
     * breaks choices that were saved before.
     */
    public static enum Language {
        AUTO(0),
        ENGLISH(1),
        CHINESE(2);

        private int mValue;

        private Language(int value) {
            mValue = value;
        }

        private int getValue() {
            return mValue;
        }

        /**
         * Any unknown stored value falls back to AUTO. For example, parse(7) returns AUTO and that
         * radio is shown ticked.
         */
        public static Language parse(int value) {
            switch (value) {
                case 0:
                    return AUTO;
                case 1:
                    return ENGLISH;
                case 2:
                    return CHINESE;
                default:
                    return AUTO;
            }
        }

        // 切换应用语言
        public static void switchLanguage(Context context, Locale locale) {
            // Sets the locale on the Resources configuration and pushes it with
            // updateConfiguration, so later string lookups use the new language. It then
            // re-initialises the date formatting for that locale.
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, dm);
            // 按语言设置日期格式
            TimeShowHelper.init(locale);
            // This also changes the JVM default, so Locale-dependent formatting outside Resources
            // follows the chosen language.
            Locale.setDefault(locale);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_language;
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void setListener() {
        // Each radio only routes its constant to switchRadio, which keeps the tick state,
        // mSelected and the save button in step.
        mAutoRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRadio(Language.AUTO);
            }
        });
        mEnglishRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRadio(Language.ENGLISH);
            }
        });
        mChineseRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRadio(Language.CHINESE);
            }
        });
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initData() {
        // The stored language also becomes the baseline mCurrent, so on first display the
        // selection equals the baseline and save starts inactive.
        mCurrent = Language.parse(GlobalPreferences.getLanguage());
        switchRadio(mCurrent);
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * The choice is persisted first and then applied. The relaunch clears the current task, so
     * this fragment's activity does not survive the call.
     */
    public void save() {
        // Records a "language_save" analytics event before anything is changed.
        MobclickAgent.onEvent(getActivity(), "language_save");
        GlobalPreferences.setLanguage(mSelected.getValue());
        switch (mSelected) {
            case AUTO:
                // For AUTO, the string from getLanguageAuto is used as the language code of a new
                // Locale.
                Language.switchLanguage(getActivity(), new Locale(GlobalPreferences.getLanguageAuto()));
                // NEW_TASK together with CLEAR_TASK discards every existing activity in the task,
                // so no screen keeps resources inflated in the old language.
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case ENGLISH:
                Language.switchLanguage(getActivity(), Locale.ENGLISH);
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case CHINESE:
                Language.switchLanguage(getActivity(), Locale.CHINESE);
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            // This mirrors the AUTO branch.
            default:
                Language.switchLanguage(getActivity(), new Locale(GlobalPreferences.getLanguageAuto()));
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
    }

    /**
     * This is the single place that moves the tick and mSelected together. The default branch
     * treats anything else as AUTO.
     */
    private void switchRadio(Language language) {
        switch (language) {
            case AUTO:
                mAutoRadio.setChecked(true);
                mSelected = Language.AUTO;
                break;
            case ENGLISH:
                mEnglishRadio.setChecked(true);
                mSelected = Language.ENGLISH;
                break;
            case CHINESE:
                mChineseRadio.setChecked(true);
                mSelected = Language.CHINESE;
                break;
            default:
                mAutoRadio.setChecked(true);
                mSelected = Language.AUTO;
                break;
        }

        // The first flag is true only when the pick differs from the stored language. For example,
        // with ENGLISH stored, picking CHINESE passes true, and picking ENGLISH again passes
        // false.
        if (mSelected != mCurrent) {
            mFragmentListener.setRightBtnTitle(true, true, getString(R.string.image_save));
        } else {
            mFragmentListener.setRightBtnTitle(false, true, getString(R.string.image_save));
        }
    }



}
