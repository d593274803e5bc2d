/*
 * Shows the notification settings screen: four check boxes mirror flags in GlobalPreferences, a
 * row opens a ringtone picker, and a list shows each account's chat and mail notification state.
 * initData reads the stored flags into the views after the binding has filled the view fields.
 * onClick writes each change straight back to GlobalPreferences and keeps the sound, vibrate and
 * new-message boxes consistent with one another. The ringtone picker builds its choices in
 * getRingName, previews each pick with startPlaySelectRing and saves index and title only in the
 * dialog's button callback. Tapping an account row opens a per-account screen for result, and a
 * successful return redraws the list.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.DisplayFragmentEnum;

/**
 * 通知设置
 */
public class NotifySettingFragment extends BaseFragment {

    /**
     * Request code used when opening the per-account notification screen; onActivityResult matches
     * on it to refresh the list.
     */
    private static final int REQUESTCODE_ACCOUNT_NOTIFY_SET = 0;


    /**
     * Taken from the host activity in initData and used by the adapter to inflate rows, so rows
     * can only be built after initData has run.
     */
    private LayoutInflater mInflater;
    protected CheckBox mCheckBoxIsNewMsgNotify;
    protected CheckBox mCheckBoxIsShowNewMailNotify;
    protected CheckBox mCheckBoxIsSoundNotify;
    protected CheckBox mCheckBoxIsVibrateNotify;
    protected TextView mTextViewSelectNotifySound;
    protected ListView mListViewSettingAccountNotify;

    private AccountSettingNotifyAdapter mAdapter;

    /**
     * Accounts returned by AccountManager's getShowAccounts; the adapter takes its count, its rows
     * and its last-row position from this list.
     */
    private List<Account> mAccountList;
    Unbinder unbinder;

    /**
     * Index into ringList of the tone currently picked: 0 is the default entry, and any other
     * value i is the notification ringtone at cursor position i - 1. It is read from preferences
     * when the fragment is constructed, changed on every pick in the dialog, and written back only
     * when the button callback runs.
     */
    private int setlectRingWhich = GlobalPreferences.getSelectNotifyRingtone();

    /**
     * getRingName runs as an argument before the dialog opens, which refills ringList, so the
     * button callback below looks up the same entries the user saw.
     */
    private void showSelectNotifySoundDailog() {
        DialogHelper.getSingleChoiceListDialogs(getActivity(), setlectRingWhich, getRingName(), getActivity().getString(R.string.tone),
                getActivity().getString(R.string.dialog_cancel), getActivity().getString(R.string.sure), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Picking only previews the tone; the choice is kept in the field but not
                        // saved until the button callback runs.
                        setlectRingWhich = which;
                        startPlaySelectRing(setlectRingWhich);
                        // Returning true lets the picked item become the checked one in the list.
                        return true;
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        GlobalPreferences.setSelectNotifyRingtone(setlectRingWhich);
                        // The default entry is saved with an empty name, which
                        // updateSelectNotifySoundName turns back into the default label; any other
                        // index saves a ringtone title, e.g. index 3 saves the title from cursor
                        // row 2.
                        GlobalPreferences.setSelectNotifyRingtoneName(setlectRingWhich == 0 ? "" : ringList.get(setlectRingWhich));
                        updateSelectNotifySoundName();
                    }
                });
    }

    /**
     * Entry 0 is the default label and entries 1..n are notification ringtone titles in cursor
     * order; rebuilt on every call to getRingName.
     */
    List<String> ringList;

    /**
     * Reads the notification ringtones through a RingtoneManager cursor, taking column 1, the
     * manager's title column. It returns the default label followed by those titles as an array
     * for the dialog. With no notification tones installed the cursor is empty and the array holds
     * just the default entry.
     */
    private CharSequence[] getRingName() {
        ringList = new ArrayList<>();
        ringList.add(mContext.getString(R.string.setting_is_select_notify_sound_default));
        RingtoneManager manager = new RingtoneManager(mContext);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();
        if (cursor.moveToFirst()) {
            do {
                ringList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        CharSequence[] charSequences = new CharSequence[ringList.size()];
        for (int i = 0; i < ringList.size(); i++) {
            charSequences[i] = ringList.get(i);
        }
        return charSequences;
    }

    /**
     * Plays a short preview of the tone at a dialog index; any exception is printed and swallowed,
     * so a failed preview still leaves the dialog open and the choice kept.
     */
    private void startPlaySelectRing(int position) {
        try {
            if (position != 0) {
                RingtoneManager manager = new RingtoneManager(getActivity());
                manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                // getRingtone reads the ringtone by cursor position, so the cursor has to be
                // loaded first even though its return value is unused here.
                manager.getCursor();
                // Dialog indexes are shifted by one because entry 0 is the default label, e.g.
                // dialog index 1 plays cursor row 0.
                Ringtone ringtone = manager.getRingtone(position - 1);
                ringtone.play();
            }
            if (position == 0) {
                // The default entry plays a sound from this app's own resources, addressed by
                // package name and a fixed numeric resource id.
                String uri = "android.resource://" + mContext.getPackageName() + "/2131689473";
                Uri uri2 = Uri.parse(uri);
                if (uri2 == null) {
                    RingtoneManager manager = new RingtoneManager(mContext);
                    manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    manager.getCursor();
                    uri2 = manager.getRingtoneUri(0);
                }
                Ringtone r = RingtoneManager.getRingtone(getActivity(), uri2);
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the saved ringtone title, or the default label when no title has been saved.
     */
    private void updateSelectNotifySoundName() {
        mTextViewSelectNotifySound.setText(StringUtils.isEmpty(GlobalPreferences.getSelectNotifyRingtoneName()) ?
                getString(R.string.setting_is_select_notify_sound_default) : GlobalPreferences.getSelectNotifyRingtoneName());
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_setting;
    }

    @Override
    public void initView(View view) {
        // The sound row is the only view wired here; the check boxes get their click handling from
        // the view binding.
        view.findViewById(R.id.layout_setting_select_notify_sound).setOnClickListener(this);
    }

    @Override
    public void initData() {
        mInflater = getActivity().getLayoutInflater();

        mAccountList = AccountManager.getInstance(getActivity()).getShowAccounts();

        mCheckBoxIsNewMsgNotify.setChecked(GlobalPreferences.isChatNotify());

        mCheckBoxIsShowNewMailNotify.setChecked(GlobalPreferences.isMailNotify());
        mCheckBoxIsSoundNotify.setChecked(GlobalPreferences.isNotifySound());
        mCheckBoxIsVibrateNotify.setChecked(GlobalPreferences.isNotifyVibrate());

        updateSelectNotifySoundName();

        mAdapter = new AccountSettingNotifyAdapter();
        mListViewSettingAccountNotify.setAdapter(mAdapter);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Turning new-message notifications off also clears and disables sound and vibrate, in
            // both the views and preferences; turning it on only re-enables them and leaves them
            // unchecked.
            case R.id.cb_is_new_msg_notify:
                GlobalPreferences.setChatNotify(mCheckBoxIsNewMsgNotify.isChecked());
                if (mCheckBoxIsNewMsgNotify.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "global_open_chat_notify");
                    mCheckBoxIsSoundNotify.setEnabled(true);
                    mCheckBoxIsVibrateNotify.setEnabled(true);
                } else {
                    MobclickAgent.onEvent(getActivity(), "global_close_chat_notify");
                    mCheckBoxIsSoundNotify.setChecked(false);
                    mCheckBoxIsVibrateNotify.setChecked(false);
                    mCheckBoxIsSoundNotify.setEnabled(false);
                    mCheckBoxIsVibrateNotify.setEnabled(false);
                    GlobalPreferences.setNotifySound(false);
                    GlobalPreferences.setNotifyVibrate(false);
                }
                break;
            case R.id.cb_is_show_mail_notify:
                // Mail notification is independent of the chat boxes; the new state is stored and
                // an analytics event is sent for on or off.
                GlobalPreferences.setMailNotify(mCheckBoxIsShowNewMailNotify.isChecked());
                if (mCheckBoxIsShowNewMailNotify.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "global_open_mail_notify");
                } else {
                    MobclickAgent.onEvent(getActivity(), "global_close_mail_notify");
                }
                break;
            // Sound and vibrate together drive the new-message flag: it stays on while either is
            // checked and goes off once both are cleared, e.g. with vibrate off, unchecking sound
            // turns new-message notifications off.
            case R.id.cb_is_new_notify_sound:
                GlobalPreferences.setNotifySound(mCheckBoxIsSoundNotify.isChecked());
                if (mCheckBoxIsSoundNotify.isChecked() || mCheckBoxIsVibrateNotify.isChecked()) {
                    mCheckBoxIsNewMsgNotify.setChecked(true);
                    GlobalPreferences.setChatNotify(true);
                } else {
                    mCheckBoxIsNewMsgNotify.setChecked(false);
                    GlobalPreferences.setChatNotify(false);
                }
                break;
            case R.id.cb_is_new_notify_vibrate:
                // Same rule as the sound box, applied after storing the vibrate flag.
                GlobalPreferences.setNotifyVibrate(mCheckBoxIsVibrateNotify.isChecked());
                if (mCheckBoxIsSoundNotify.isChecked() || mCheckBoxIsVibrateNotify.isChecked()) {
                    mCheckBoxIsNewMsgNotify.setChecked(true);
                    GlobalPreferences.setChatNotify(true);
                } else {
                    mCheckBoxIsNewMsgNotify.setChecked(false);
                    GlobalPreferences.setChatNotify(false);
                }
                break;
            case R.id.layout_setting_select_notify_sound:
                showSelectNotifySoundDailog();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the per-account screen redraws the rows, so the labels
        // re-read the flags of the accounts held in mAccountList.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_ACCOUNT_NOTIFY_SET) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Feeds one row per account in mAccountList; getItem and getItemId return placeholders, so
     * rows are built and bound in getView only.
     */
    class AccountSettingNotifyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAccountList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Rows are inflated once and then recycled, with the holder stored as the view's tag
            // so later calls skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_item_account_setting_notify, null);
                holder.emailTv = convertView.findViewById(R.id.tv_email);
                holder.accountNotifyShowTv = convertView.findViewById(R.id.tv_account_notify_show);
                holder.lineView = convertView.findViewById(R.id.account_notify_setting_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Account account = mAccountList.get(i);

            holder.emailTv.setText(account.getEmail());

            // The label is picked from the account's two flags: both on, chat only, mail only, or
            // neither.
            if (account.isChatNotify() && account.isMailNotify()) {
                holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail_message));
            } else if (account.isChatNotify() && !account.isMailNotify()) {
                holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_message));
            } else if (!account.isChatNotify() && account.isMailNotify()) {
                holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail));
            } else {
                holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_close));
            }

            // The divider line is hidden on the last row only; a recycled row needs it set back to
            // visible each time.
            if (i == mAccountList.size() - 1) {
                holder.lineView.setVisibility(View.GONE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind so that a recycled row opens the account it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The per-account screen receives the account by UUID and is started for
                    // result with REQUESTCODE_ACCOUNT_NOTIFY_SET.
                    bundle.putString(NotifyAccountSettingFragment.EXTRA_ACCOUNT_UUID, account.getUuid());
                    DispalyFragmentActivity.showSimpleBackForResult(NotifySettingFragment.this, REQUESTCODE_ACCOUNT_NOTIFY_SET,
                            DisplayFragmentEnum.SETTING_ACCOUNT_NOTIFY, bundle);
                }
            });
            return convertView;

        }

        /**
         * Caches a row's child views between binds.
         */
        class ViewHolder {
            TextView emailTv;
            TextView accountNotifyShowTv;
            View lineView;
        }
    }

}
