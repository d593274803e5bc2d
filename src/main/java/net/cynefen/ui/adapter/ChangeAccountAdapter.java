/*
 * Lists accounts in a switch-account list, showing each one's avatar, nickname and email, and
 * marks the row whose email equals the stored email with a dot. getView builds rows from mAccounts
 * and Email, and notifyData replaces both, along with the context, before redrawing.
 */
package net.cynefen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.view.AvatarCircleView;

public class ChangeAccountAdapter extends BaseAdapter {
    Context context;
    /**
     * Email of the account to mark as current. It is compared with each row's account email using
     * equals, so a null here marks no row.
     */
    String Email;
    List<Account> mAccounts;


    /**
     * The list is held by reference, and getCount and getView read it directly on every call.
     */
    public ChangeAccountAdapter(Context context, List<Account> mAccounts, String email) {
        this.context = context;
        this.mAccounts = mAccounts;
        this.Email = email;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    /**
     * Recycles convertView through the ViewHolder stored as its tag, so findViewById runs only
     * when a row is first inflated. The account at position is then bound to that holder's views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        if (convertView == null) {//缓存
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.layout_change_accountitem, null);
            vh.tv_account_name = convertView.findViewById(R.id.tv_changeaccount_name);
            vh.tv_account_alias= convertView.findViewById(R.id.tv_changeaccount_address);
            vh.im_account_selected =convertView.findViewById(R.id.im_changeaccount_selected);
            vh.tv_changeaccount_photo =convertView.findViewById(R.id.tv_changeaccount_photo);
            vh.im_changeaccount_selecteddot =convertView.findViewById(R.id.im_changeaccount_selecteddot);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.tv_changeaccount_photo.setUserAvatarUrl(mAccounts.get(position).getEmail(),mAccounts.get(position).getNickName(),mAccounts.get(position).getAvatar());
        vh.tv_account_name.setText(mAccounts.get(position).getNickName());
        vh.tv_account_alias.setText(mAccounts.get(position).getEmail());
        // Only the dot view marks the current account; im_account_selected is set to GONE in both
        // branches.
        if (mAccounts.get(position).getEmail().equals(Email)){
            vh.im_account_selected.setVisibility(View.GONE);
            vh.im_changeaccount_selecteddot.setVisibility(View.VISIBLE);
        }else {
            vh.im_account_selected.setVisibility(View.GONE);
            vh.im_changeaccount_selecteddot.setVisibility(View.GONE);
        }
        return convertView;
    }
    /**
     * Replaces all three inputs together, then calls notifyDataSetChanged so the list queries
     * getCount and getView again with the new data.
     */
    public void notifyData(Context context,List<Account> mAccounts,String email){
        this.context = context;
        this.mAccounts = mAccounts;
        this.Email = email;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView  tv_account_name,tv_account_alias;
        ImageView im_account_selected;
        ImageView im_changeaccount_selecteddot;
        AvatarCircleView tv_changeaccount_photo;
    }
}
