/*
 * Shows WebDAV cloud-contact data in a RecyclerView using one of four row layouts: group rows
 * named after DavResource entries, user rows with a swipe-to-reveal delete button, user rows with
 * a selection checkbox, or a placeholder. The view type comes only from adapter-wide state
 * (whether list is empty, whether userEntityList is set, and isSelectable), so all rows in one
 * pass share a type. Clicks go to listeners registered through the setters. A delete is confirmed
 * in a MailDialog, runs ProtocolWebDAV.delfile on a worker thread, and reports back through
 * handler, which shows a toast and refreshes the rows on success.
 */
package com.net.eyou.contactdata.cloudcontact.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.view.maildialog.MailDialog;
import com.thegrizzlylabs.sardineandroid.DavResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.uitools.ToastUtil;

public class CloudContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they are
     * compared only against each other.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_USER_SELECTABLE = 2;
    private static final int TYPE_NULL = 3;
    Context context;
    LayoutInflater mInflater;
    /**
     * Adapter positions, stored as decimal strings such as "4", of user rows whose delete button
     * is swiped open; onBindViewHolder reads it to restore that state on recycled holders.
     */
    List<String> lists = new ArrayList<>();
    private List<DavResource> list;
    List<UserEntity> userEntityList;
    private boolean isSelectable;
    private boolean isImEnable;
    private AccountManager mAccountManager;
    private Account mAccount;
    /**
     * Outcome of the last delete: 1 after delfile returns, 0 after an IOException. It travels to
     * handler as the string under the "value" key.
     */
    private int success = 1;
    MailDialog.Builder builder;
    /**
     * Email addresses of contacts to show as checked in selectable rows; matched against
     * UserEntity.getEmail on each bind.
     */
    private List<String> mSelectContacts = new ArrayList<>();
    OnchbosClickListener callback;


    /**
     * With no user list, getItemViewType yields TYPE_GROUP for every row when list is non-empty,
     * and getItemCount follows list.
     */
    public CloudContactAdapter(Context context, List<DavResource> list) {
        this.context = context;
        this.list = list;


        mInflater = LayoutInflater.from(context);
        mAccountManager = AccountManager.getInstance(context);
        mAccount = mAccountManager.getDefaultAccount();


    }

    public CloudContactAdapter(Context context, List<DavResource> list, List<UserEntity> userEntityList) {
        this.context = context;
        this.list = list;
        this.userEntityList = userEntityList;

        mInflater = LayoutInflater.from(context);
        mAccountManager = AccountManager.getInstance(context);
        mAccount = mAccountManager.getDefaultAccount();
    }

    /**
     * Sets the mode and checkbox callback up front, so the first layout pass already uses
     * TYPE_USER_SELECTABLE when isSelectable is true.
     */
    public CloudContactAdapter(Context context, List<DavResource> list, List<UserEntity> userEntityList, boolean isSelectable, OnchbosClickListener callback) {
        this.context = context;
        this.list = list;
        this.userEntityList = userEntityList;
        this.isSelectable = isSelectable;
        this.callback = callback;

        mInflater = LayoutInflater.from(context);
        mAccountManager = AccountManager.getInstance(context);
        mAccount = mAccountManager.getDefaultAccount();
    }

    public void notifyData() {

        notifyDataSetChanged();

    }


    @Override
    public int getItemViewType(int position) {
        // Position is ignored, so the type is uniform. For example, three resources with
        // userEntityList null give three TYPE_GROUP rows; the same list with userEntityList set
        // and isSelectable false gives TYPE_USER rows.
        if (list == null || list.size() == 0) {
            return TYPE_NULL;
        } else if (userEntityList == null) {
            return TYPE_GROUP;
        } else {
            if (isSelectable) {
                return TYPE_USER_SELECTABLE;
            } else {
                return TYPE_USER;
            }
        }


    }

    @Override
    public int getItemCount() {
        // Once userEntityList is set, the row count and user data come from it. When it is null,
        // list must be non-null.
        if (userEntityList != null) {
            return userEntityList.size();
        }
        return list.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_GROUP) {
            view = mInflater.inflate(R.layout.adapter_group, parent, false);
            return new RecyclerViewViewHolder(view);
        } else if (viewType == TYPE_USER) {
            view = mInflater.inflate(R.layout.adapter_userbycloud, parent, false);
            return new RecyclerViewViewHolderUser(view);

        } else if (viewType == TYPE_USER_SELECTABLE) {
            view = mInflater.inflate(R.layout.adapter_user_select, parent, false);
            return new RecyclerViewViewHolderUserSe(view);

        } else {
            view = mInflater.inflate(R.layout.adapter_null, parent, false);
            return new RecyclerViewViewHoldernull(view);

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof RecyclerViewViewHolder) {
            // Tells the listener 0 for group rows and 1 for user rows. It fires on every bind, not
            // once per data change.
            if (mOnIsshowListener != null) {
                mOnIsshowListener.OnIsshowClick(0);
            }
            final RecyclerViewViewHolder recyclerViewViewHolder = (RecyclerViewViewHolder) holder;

            recyclerViewViewHolder.tv_group_name.setText(list.get(position).getName());

            // The click target is the first child of the row, so adapter_group must have a
            // LinearLayout root.
            final View linearLayout = ((LinearLayout) recyclerViewViewHolder.itemView).getChildAt(0);

            if (null != mOnItemClickListener) {
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it reflects where the row sits
                        // now rather than the position captured at bind.
                        final int layoutPosition = recyclerViewViewHolder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(recyclerViewViewHolder.itemView, layoutPosition, list, null);

                    }
                });
            }

        } else if (holder instanceof RecyclerViewViewHolderUser) {
            if (mOnIsshowListener != null) {
                mOnIsshowListener.OnIsshowClick(1);
            }
            final RecyclerViewViewHolderUser user = (RecyclerViewViewHolderUser) holder;
            final UserEntity userEntity = userEntityList.get(position);
            user.iv_user_write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnWriteClickListener != null) {

                        // The bound position is passed for both position arguments.
                        mOnWriteClickListener.OnWriteClick(user, position, position);
                    }
                }
            });


            if (null != mOnItemClickListener) {
                user.rel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int layoutPosition = user.getLayoutPosition();
                        mOnItemClickListener.onItemClick(user.itemView, layoutPosition, list, userEntity);

                    }
                });
            }
            // The chat icon is hidden in these rows whatever isImEnable holds.
            user.iv_user_chat.setVisibility(View.GONE);

            user.tv_user_name.setText(userEntity.getRn());
            user.tv_user_email.setText(userEntity.getEmail());
            user.av_user_avatar.setUserAvatarUrl(null, userEntity.getEmail(), null);

            // Holders are recycled, so each bind must set the swipe offset explicitly. Otherwise a
            // reused view could show another row's open delete button.
            if (lists.contains(position + "")) {
                user.itemView.scrollTo(user.tv_item_delete.getWidth(), 0);
            } else {
                user.itemView.scrollTo(0, 0);
            }
            // The main content is stretched to the screen width so that it fills the viewport. The
            // delete button then sits just past the right edge, inside the HorizontalScrollView.
            user.rel.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
            user.hvs.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release the row snaps open or closed by half the delete button's
                            // width. With a 200px button, scrollX 120 is at least 100, so the row
                            // opens and is recorded; scrollX 80 closes it and drops its entry.
                            int scrollX = user.hvs.getScrollX();
                            int scrollXDistance = user.tv_item_delete.getWidth();
                            if (scrollX >= scrollXDistance / 2) {
                                user.itemView.scrollTo(scrollXDistance, 0);
                                lists.add(position + "");
                            } else {
                                user.itemView.scrollTo(0, 0);
                                if (lists.contains(position + "")) {
                                    lists.remove(position + "");
                                }
                            }
                            break;
                    }
                    // Returning false lets the HorizontalScrollView keep its own scrolling
                    // behaviour.
                    return false;
                }
            });

            user.tv_item_delete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressing the delete button first scrolls the row closed. Returning false
                    // still lets the click listener below fire.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        user.itemView.scrollTo(0, 0);
                    }
                    return false;
                }
            });

            //删除按钮的点击事件
            user.tv_item_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The resource is taken from list at the same index as userEntity from
                    // userEntityList, so both lists must stay index-aligned for the right remote
                    // file to be removed.
                    final DavResource resource = list.get(position);

                    builder = new MailDialog.Builder(context);
                    builder.setTitle(R.string.ct_operate_notice);
                    // The delete tip is formatted with an empty argument, so no contact name
                    // appears in the message.
                    builder.setMessage(context.getString(R.string.contact_delete_tips, ""));
                    builder.setPositiveButton(
                            context.getString(R.string.ct_okay_action),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    //点击删除按钮时的方法执行

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Runs on a worker thread: the WebDAV delete is a
                                                // network call. The path comes from the resource
                                                // bound with this row.
                                                ProtocolWebDAV.getInstance().delfile(mAccount, ProtocolWebDAV
                                                        .getBaseUrl(mAccount) + resource.getPath());
                                                // Written on the worker thread before the message is
                                                // built; handler reads it back only through the
                                                // message bundle.
                                                success = 1;
                                                // Both lists shrink only after the remote delete
                                                // returns without IOException, so a failed delete
                                                // leaves local data untouched. They are changed on
                                                // the UI thread through handler, together with the
                                                // refresh.
                                                final Message msg = new Message();
                                                Bundle data = new Bundle();
                                                data.putString("value", success + "");
                                                msg.setData(data);
                                                // Posting to handler runs the removal and the
                                                // toast/refresh on the handler's thread.
                                                // handleMessage is called directly inside that
                                                // runnable, so the refresh sees the already
                                                // shortened lists.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        list.remove(resource);
                                                        userEntityList.remove(userEntity);
                                                        handler.handleMessage(msg);
                                                    }
                                                });
                                                user.itemView.scrollTo(0, 0);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                success = 0;

                                                // On failure the message is sent without touching
                                                // either list, so handler only shows the retry
                                                // toast.
                                                Message msg = new Message();
                                                Bundle data = new Bundle();
                                                data.putString("value", success + "");
                                                msg.setData(data);
                                                handler.sendMessage(msg);
                                                user.itemView.scrollTo(0, 0);
                                            }
                                        }
                                    }).start();
                                    // The dialog closes right away, without waiting for the
                                    // network call; the result arrives later as a toast.
                                    dialog.dismiss();
                                }
                            });
                    builder.setNeutralButton(
                            context.getString(R.string.ct_cancel_action),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling also closes the swiped row, so the delete button
                                    // does not stay exposed.
                                    dialog.dismiss();
                                    user.itemView.scrollTo(0, 0);
                                }
                            });
                    builder.create().show();

                }
            });


        } else if (holder instanceof RecyclerViewViewHolderUserSe) {
            if (mOnIsshowListener != null) {
                mOnIsshowListener.OnIsshowClick(1);
            }
            final RecyclerViewViewHolderUserSe userSe = (RecyclerViewViewHolderUserSe) holder;
            final UserEntity entity = userEntityList.get(position);

            // The checked state is rebuilt from mSelectContacts on every bind and overwrites
            // whatever flag the entity held. A null list leaves every row unchecked.
            if (mSelectContacts != null && mSelectContacts.contains(entity.getEmail())) {
                entity.setSelected(true);
            } else {
                entity.setSelected(false);
            }
            // The top section of the selectable layout is always hidden here.
            userSe.lin_top.setVisibility(View.GONE);
            userSe.cb_user_select.setChecked(entity.isSelected());

            // A click listener, not a checked-change listener, is used, so the callback runs only
            // on user taps and not when setChecked above restores state during bind.
            userSe.cb_user_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.OnchbosClick(userSe, position);
                    }
                }
            });
            // The tag stores the bound position on the checkbox so that code holding only the view
            // can recover which row it belongs to.
            userSe.cb_user_select.setTag(position);
            userSe.tv_user_name.setText(entity.getRn());
            userSe.tv_user_email.setText(entity.getEmail());
            userSe.av_user_avatar.setUserAvatarUrl(null, entity.getEmail(), null);

        } else {
            // Placeholder rows have nothing to bind; their layout is shown as inflated.
            final RecyclerViewViewHoldernull recyclerViewViewHolder = (RecyclerViewViewHoldernull) holder;
        }


    }

    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder {
        TextView tv_group_name;

        public RecyclerViewViewHolder(View view) {
            super(view);
            tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);

        }
    }

    public class RecyclerViewViewHolderUser extends RecyclerView.ViewHolder {
        TextView tv_catagory, tv_user_name, tv_user_email, tv_item_delete;
        AvatarCircleView av_user_avatar;
        ImageView iv_user_chat, iv_user_write;
        LinearLayout ll_hidden;
        HorizontalScrollView hvs;
        RelativeLayout rel;

        public RecyclerViewViewHolderUser(View view) {
            super(view);
            tv_catagory = (TextView) view.findViewById(R.id.tv_catagory);
            av_user_avatar = (AvatarCircleView) view.findViewById(R.id.av_user_avatar);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            tv_user_email = (TextView) view.findViewById(R.id.tv_user_email);
            iv_user_chat = (ImageView) view.findViewById(R.id.iv_user_chat);
            iv_user_write = (ImageView) view.findViewById(R.id.iv_user_write);
            ll_hidden = (LinearLayout) view.findViewById(R.id.ll_hidden);
            tv_item_delete = (TextView) view.findViewById(R.id.tv_item_delete);
            hvs = (HorizontalScrollView) view.findViewById(R.id.hvs);
            rel = (RelativeLayout) view.findViewById(R.id.rel);


        }
    }

    public class RecyclerViewViewHolderUserSe extends RecyclerView.ViewHolder {
        TextView tv_catagory, tv_user_name, tv_user_email;
        AvatarCircleView av_user_avatar;
        CheckBox cb_user_select;
        LinearLayout lin_top;

        public RecyclerViewViewHolderUserSe(View view) {
            super(view);
            cb_user_select = (CheckBox) view.findViewById(R.id.cb_user_select);
            tv_catagory = (TextView) view.findViewById(R.id.tv_catagory);
            av_user_avatar = (AvatarCircleView) view.findViewById(R.id.av_user_avatar);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            tv_user_email = (TextView) view.findViewById(R.id.tv_user_email);
            lin_top = (LinearLayout) view.findViewById(R.id.lin_top);


        }
    }

    public class RecyclerViewViewHoldernull extends RecyclerView.ViewHolder {
        TextView tv_tishi;


        public RecyclerViewViewHoldernull(View view) {
            super(view);
            tv_tishi = (TextView) view.findViewById(R.id.tv_tishi);
        }
    }

    /**
     * Created with the no-argument constructor, so it is tied to the Looper of the thread that
     * builds the adapter. "1" shows the success toast and refreshes all rows; "0" shows the
     * failure toast; any other value is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s = msg.getData().getString("value");
            if (s.equals("1")) {
                ToastUtil.showToast(context, context.getString(R.string.mc_contact_delete_success));
                notifyData();
            } else if (s.equals("0")) {
                ToastUtil.showToast(context, context.getString(R.string.mc_contact_delete_fail_try_again_later));
            }
        }
    };

    /**
     * Returns the first index whose sort letters, uppercased, start with the character whose code
     * equals section, or -1. For example, section 66 ('B') matches "bob". It scans indices 0 to
     * list.size()-1 of userEntityList, and each sortLetters value must be non-empty.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < list.size(); i++) {
            String sortStr = userEntityList.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Set before binding. onBindViewHolder attaches click handlers only when this is non-null at
     * bind time, so setting it later affects only rows bound afterwards.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Changes the view type of every user row. The new type applies once the data is refreshed,
     * for example through notifyData.
     */
    public void setSelectable(boolean isSelectable) {

        this.isSelectable = isSelectable;
    }

    public void setImEnable(boolean isImEnable) {

        this.isImEnable = isImEnable;
    }


    private OnWriteClickListener mOnWriteClickListener;

    /**
     * Read at click time rather than bind time, so a listener set after binding still receives
     * taps on the write icon.
     */
    public void setmOnWriteClickListener(OnWriteClickListener mOnWriteClickListener) {
        this.mOnWriteClickListener = mOnWriteClickListener;
    }

    public interface OnWriteClickListener {
        /**
         * onBindViewHolder passes the same bound position as both adapterPosition and position.
         */
        void OnWriteClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, int position);
    }


    /**
     * Receives the selectable row's holder and its bound position when its checkbox is tapped.
     */
    public interface OnchbosClickListener {
        void OnchbosClick(RecyclerView.ViewHolder viewHolder, int position);

    }


    private OnIsshowListener mOnIsshowListener;

    public void setOnIsshowListener(OnIsshowListener mOnIsshowListener) {
        this.mOnIsshowListener = mOnIsshowListener;
    }

    /**
     * Receives 0 when a group row is bound and 1 when either kind of user row is bound.
     */
    public interface OnIsshowListener {
        void OnIsshowClick(int i);
    }


    /**
     * Keeps the given list reference rather than a copy, so later edits by the caller show up at
     * the next bind.
     */
    public void setmSelectContacts(List<String> mSelectContacts) {
        this.mSelectContacts = mSelectContacts;
    }
}
