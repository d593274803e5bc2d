/*
 * Shows one row per recall recipient with avatar, name, address and a status text, and lets the
 * user start a recall from any row whose status is "撤回". Tapping that status calls recall_mail,
 * which sends the recall through MailRecallProtocol with the static Account.token and the mail's
 * uid. It then rewrites that row's status from the reply and calls notifyDataSetChanged, so
 * getView redraws the row through the matching status branch. The list is stored by reference, so
 * the status changes are made on the caller's MailRecall objects.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.framework.util.JSONUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.http.mailwithdraw.MailRecallProtocol;
import net.cynefen.ares.mail.model.MailRecall;
import net.cynefen.ares.mail.util.MessageDialog;
import net.cynefen.uitools.ToastUtil;

import okhttp3.Call;
import okhttp3.Response;

public class MailRecallAdapter extends BaseAdapter {
    /** 上下文 */
    private Context context;

    /**
     * Entries rendered by position; each entry's status must be non-null, because getView calls
     * equals on it.
     */
    private List<MailRecall> mapList;
    /**
     * These view fields hold only the views of the row built most recently; every getView call
     * overwrites them.
     */
    private TextView tv_mailrecall_itemname;
    private TextView tv_mailrecall_itemaddress;
    private TextView tv_mailrecall_itemstatus;
    private Map<String, String> mapResult;
    /**
     * Mail id sent with every recall request.
     */
    private String uid;
    private AvatarCircleView circle_img_head;
    private ImageView im_mailrecall_itemstatus;
    private LinearLayout lin_mailrecall;
    /** 账户管理器 */
    private AccountManager             mAccountManager;
    /**
     * Default account, read once in the constructor; its avatar is passed to every row's avatar
     * view.
     */
    private Account                    mAccount;
    public MailRecallAdapter(Context context,String uid,List<MailRecall> mapList ){
        this.context = context;
        this.uid = uid;
        this.mapList = mapList;
        mAccountManager =  AccountManager.getInstance(context);
        mAccount = mAccountManager.getDefaultAccount();
    }

    @Override public int getCount() {
        return mapList.size();
    }

    @Override public Object getItem(int position) {
        return mapList.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than the entries themselves.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so each row gets fresh
        // listeners and colours, and nothing carries over from another row.
        View inflate = View.inflate(context, R.layout.mail_recall_item, null);
        //初始化控件
        tv_mailrecall_itemname = (TextView) inflate.findViewById(R.id.tv_mailrecall_itemname);
        tv_mailrecall_itemaddress = (TextView) inflate.findViewById(R.id.tv_mailrecall_itemaddress);
        tv_mailrecall_itemstatus = (TextView) inflate.findViewById(R.id.tv_mailrecall_itemstatus);
        circle_img_head = (AvatarCircleView) inflate.findViewById(R.id.circle_img_head);
        im_mailrecall_itemstatus = (ImageView) inflate.findViewById(R.id.im_mailrecall_itemstatus);
        lin_mailrecall = (LinearLayout) inflate.findViewById(R.id.lin_mailrecall);
        circle_img_head.setUserAvatarUrl(mapList.get(position).getAddress(), mapList.get(position).getName(),
                mAccount.getAvatar());
        tv_mailrecall_itemname.setText(mapList.get(position).getName());
        tv_mailrecall_itemaddress.setText(mapList.get(position).getAddress());
        tv_mailrecall_itemstatus.setText(mapList.get(position).getStatus());
        // Exactly four status texts are handled; any other text keeps the layout's default colour,
        // icon visibility and lack of click handlers.
        if (mapList.get(position).getStatus().equals("撤回")) {
            im_mailrecall_itemstatus.setVisibility(View.GONE);
            tv_mailrecall_itemstatus.setTextColor(context.getResources().getColor(R.color.ac_base_blue));
            tv_mailrecall_itemstatus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is captured here, and recall_mail looks up the entry again by
                    // this same index when the reply arrives.
                    recall_mail(uid, mapList.get(position).getAddress(),position);
                }
            });
        } else if (mapList.get(position).getStatus().equals("撤回失败")) {
            im_mailrecall_itemstatus.setVisibility(View.VISIBLE);
            lin_mailrecall.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The click casts the context, so the adapter must be built with a
                    // FragmentActivity or this tap throws ClassCastException.
                    new MessageDialog.Builder((FragmentActivity) context).setTitle("提示")
                            .setMessage("1.仅能撤回发往本系统的邮件。\n2.邮件若被对方删除，将不予撤回。\n").setConfirm("确定")
                            .setCancel("取消").setListener(new MessageDialog.OnListener() {
                        @Override public void onConfirm(Dialog dialog) {

                        }

                        @Override public void onCancel(Dialog dialog) {

                        }
                    }).show();
                }
            });
            tv_mailrecall_itemstatus.setTextColor(context.getResources().getColor(R.color.ac_font_color_gray));
        }else if (mapList.get(position).getStatus().equals("不支持撤回")){
            im_mailrecall_itemstatus.setVisibility(View.VISIBLE);
            lin_mailrecall.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new MessageDialog.Builder((FragmentActivity) context).setTitle("提示")
                            .setMessage("1.仅能撤回发往本系统的邮件。\n2.邮件若被对方删除，将不予撤回。\n").setConfirm("确定")
                            .setCancel("取消").setListener(new MessageDialog.OnListener() {
                        @Override public void onConfirm(Dialog dialog) {

                        }

                        @Override public void onCancel(Dialog dialog) {

                        }
                    }).show();
                }
            });
            tv_mailrecall_itemstatus.setTextColor(context.getResources().getColor(R.color.ac_font_color_gray));
        }else if (mapList.get(position).getStatus().equals("撤回成功")){
            // Once the recall succeeds, the row shows no icon and has no click handler, so it
            // cannot be recalled again.
            im_mailrecall_itemstatus.setVisibility(View.GONE);
            tv_mailrecall_itemstatus.setTextColor(context.getResources().getColor(R.color.ac_font_color_gray));
        }
        return inflate;
    }

    /**
     * The uid parameter receives the adapter's own uid field. The position must still point at the
     * same entry when the reply arrives, or another row's status is changed.
     */
    private void recall_mail(String uid, final String address, final int position) {
        MailRecallProtocol.getInstance()
                .recallmail(Account.token, uid, address, new VmailCallBack<String>() {

                    @Override public String parseNetworkResponse(Response response, int id) throws Exception {
                        // The raw body is decoded as UTF-8 before it is handed to onResponse.
                        return new String(response.body().bytes(), "utf-8");
                    }

                    // On a network error only a toast appears; the row keeps "撤回", so the user can
                    // tap it again.
                    @Override public void onError(Call call, Exception e, int id) {
                        e.getStackTrace();
                        ToastUtil.showToast(context, "撤回失败");
                    }

                    // For example, the reply is parsed into a map from address to code; if that
                    // map holds "2" for this row's address, the status becomes "不支持撤回".
                    @Override public void onResponse(String response, int id) {
                        Log.e("response", response);
                        Map<String, String> map = JSONUtils.parseKeyAndValueToMap(response);
                        // The reply maps each address to a code: "1" means recalled and "2" means
                        // recall is not supported; any other value, such as "0", counts as a
                        // failure. If the address is absent from the reply, or the reply cannot be
                        // parsed, the row counts as a failure too.
                        if(map != null && "1".equals(map.get(mapList.get(position).getAddress()))) {
                            //已经撤回
                            mapList.get(position).setStatus("撤回成功");
                        }else if(map != null && "2".equals(map.get(mapList.get(position).getAddress()))) {
                            mapList.get(position).setStatus("不支持撤回");
                        }else {
                            mapList.get(position).setStatus("撤回失败");
                        }
                        // Without this call the list would keep showing the old status until
                        // something else caused it to redraw.
                        notifyDataSetChanged();
                    }
                });
    }
}
