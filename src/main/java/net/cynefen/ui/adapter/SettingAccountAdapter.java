/*
 * Lists the accounts shown in settings, each with its email, avatar and a check mark on the
 * default account. The constructor loads the accounts and the default account's uuid from
 * AccountManager. setAccounts replaces the list and redraws, while setDefaultAccountUuid only
 * stores the uuid, so the mark moves on the next redraw.
 */
package net.cynefen.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.view.AvatarCircleView;

public class SettingAccountAdapter extends BaseAdapter {
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private List<Account> mAccounts;
    /**
     * Uuid compared with each row's account; the matching row shows selectedImg.
     */
    private String mDefaultAccountUuid;
    private AccountManager mAccountManager;
    private HoldView mHoldView;

    public SettingAccountAdapter(Activity mContext){
        this.mContext=mContext;
        this.mAccounts=new ArrayList<>();
        this.mLayoutInflater=LayoutInflater.from(mContext);
        mAccountManager=AccountManager.getInstance(mContext);
        // Replaces the empty list created just above with the manager's list of shown accounts.
        this.mAccounts= mAccountManager.getShowAccounts();
        // Requires a default account to exist, because getUuid is called on it directly.
        this.mDefaultAccountUuid=mAccountManager.getDefaultAccount().getUuid();
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * mHoldView is a field, but it is reassigned on every call before use, so each call works on
     * the holder of the view it returns.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            mHoldView=new HoldView();
            convertView=mLayoutInflater.inflate(R.layout.layout_item_setting_account,null);
            mHoldView.selectedImg=(ImageView)convertView.findViewById(R.id.img_setting_account_selected);
            mHoldView.headImg=(AvatarCircleView)convertView.findViewById(R.id.img_setting_account_head);
            mHoldView.nameTv=(TextView)convertView.findViewById(R.id.tv_setting_account_name);
            mHoldView.oaNameTv=(TextView)convertView.findViewById(R.id.tv_setting_account_oa_name);
            convertView.setTag(mHoldView);
        }else{
            mHoldView=(HoldView)convertView.getTag();
        }
        Account account=mAccounts.get(position);
        mHoldView.nameTv.setText(account.getEmail());
        // The second name line is hidden on every row, so the email alone serves as the name.
        mHoldView.oaNameTv.setVisibility(View.GONE);
        if(mDefaultAccountUuid.equals(account.getUuid())){
            mHoldView.selectedImg.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the image's space, so rows stay aligned whether or
            // not they are the default.
            mHoldView.selectedImg.setVisibility(View.INVISIBLE);
        }
        mHoldView.headImg.setUserAvatarUrl(account.getEmail(),account.getNickName(),account.getAvatar());
        return convertView;
    }


    class HoldView{
        ImageView selectedImg;
        AvatarCircleView headImg;
        TextView nameTv;
        TextView oaNameTv;
    }

    public List<Account> getAccounts(){
        return this.mAccounts;
    }

    public void setAccounts(List<Account> accounts){
        this.mAccounts=accounts;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so visible rows keep the old mark until the list
     * redraws.
     */
    public void setDefaultAccountUuid(String uuid){
        mDefaultAccountUuid=uuid;
    }
}
