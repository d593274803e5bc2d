/*
 * Turns a list of MailListItem records into RecyclerView rows for the current mail folder. The row
 * layout depends on the mode (NORMAL, EDIT, SEARCH) and on the folder type. In NORMAL mode,
 * position 0 is a header row holding the filter selector and the edit button, so every mail row
 * sits one position past its index in mMailInfos. A single trailing footer row is added while more
 * mail is loading or while a remote-search prompt is offered. Each mail row shows its flags,
 * sender or recipients, subject and preview, with keyword highlighting in search, and its click
 * and swipe actions call back into MailListFragment. EDIT-mode selection is kept in
 * mSelectedMails, and each change asks the fragment to refresh its edit bars.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.ui.guide.component.MailListHeadGuide;
import net.cynefen.ares.framework.util.DensityUtil;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.PopupWindowUtil;
import net.cynefen.ares.framework.util.TimeShowHelper;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * MailListFragment Adapter
 */
public class MailListAdapter extends RecyclerView.Adapter<MailListAdapter.ViewHolder> {
    /**
     * Row view types returned by getItemViewType. The header and the two footer types depend on
     * mode and position. The last three types depend only on the current folder, so every mail row
     * in one folder gets the same layout.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_FOOTER_SEARCH_REMOTE = 3;
    /**
     * Layout used for outbox and draft folders.
     */
    public static final int TYPE_ONE = 4;
    /**
     * Layout used when the folder path is exactly "Notice".
     */
    public static final int TYPE_TWO_DOTICE = 5;
    /**
     * Layout used for the trash folder.
     */
    public static final int TYPE_TWO_DELETE = 6;

    /**
     * Cast from the Context given to the constructor, so the adapter must be built with an
     * Activity or the constructor throws ClassCastException.
     */
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private MailManager mMailManager;
    private BaseContactManager mContactManager;
    /**
     * Backing rows for the mail items. setData may replace this with a new filtered list, so a
     * reference taken earlier may no longer be the one on screen.
     */
    public List<MailListItem> mMailInfos;
    /**
     * Mails chosen in EDIT mode, matched by id rather than by object identity. It is also used as
     * a one-mail carrier by the swipe "move" action.
     */
    private List<Mail> mSelectedMails;
    /**
     * Handed to MailDetailActivity so the detail screen can step to the mail before or after the
     * current one in this list.
     */
    private MailDetailActivity.MailViewIndicator mMailViewIndicator;
    private RecyclerView mRecyclerView;
    private MailListFragment mMailListFragment;
    private MailListHeadGuide mMailListHeadGuide;
    /**
     * Current mode. It drives the item count, the header offset in getRealPosition, the view
     * types, and what each click does.
     */
    private MailListFragment.Mode mMode = MailListFragment.Mode.NORMAL;

    /**
     * The most recently inflated header and footer views. The ViewHolder constructor compares item
     * views against these by identity to decide which child views to look up, so each field is
     * assigned before its holder is built.
     */
    private View mHeaderView;
    private View mFooterView;
    private View mFooterSearchRemoteView;
    private TextView mFooterSearchRemotetTextView;
    /**
     * Each of these flags can add one trailing row, as counted in getItemCount. Both being true
     * still adds only one row.
     */
    private boolean mIsLoadingMore = false;
    private boolean mShowSearchRemoteHint = false;

    /**
     * Filter popups, each built once on first need and then reused. They differ in how many
     * options they offer.
     */
    private PopupWindow optPopupWindow;
    private PopupWindow allPopupWindow;
    private PopupWindow allAndFlagPopupWindow;

    private ImageView optArrowImageView;

    private TextView optTextView;
    private TextView editTextView;

    private LinearLayout optAllLayout;
    private LinearLayout optUnreadLayout;
    private LinearLayout optFavLayout;

    private LinearLayout allLayout;

    private LinearLayout all2Layout;
    private LinearLayout flaggedLayout;

    /**
     * Popup sizes in dp, converted to px by DensityUtil. The width is shared, and the heights are
     * 140 for three options, 45 for one and 90 for two.
     */
    private int morePopwinWidthDp = 96;
    private int morePopwinHeightDp = 140;
    private int morePopwinHeightAll = 45;
    private int morePopwinHeightAllFlag = 90;
    /**
     * Tracks which way the header arrow points. Every rotateArrow call flips it and animates from
     * the old orientation to the new one.
     */
    private boolean isAccountMoreArrowUp = false;

    /**
     * Horizontal popup offset in px, recomputed in onCreateViewHolder as minus four fifths of the
     * popup width.
     */
    private int xOffSet;

    /**
     * Highlight colour, read once from application resources when the adapter is created.
     */
    private int mKeywordHighLightColor = MailChatApplication.getInstance().getResources().getColor(R.color.mc_mail_keyword_highlight);

    /**
     * rv is kept so setIsLoadingMore can scroll to the footer row. The selection list starts
     * empty.
     */
    public MailListAdapter(Context context, List<MailListItem> mailInfos, MailListFragment mailListFragment, RecyclerView rv) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = (Activity) context;
        mMailManager = MailManager.getInstance(mContext);
        this.mMailInfos = mailInfos;
        mContactManager = BaseContactManager.getInstance();
        mSelectedMails = new CopyOnWriteArrayList<Mail>();
        mMailListFragment = mailListFragment;
        mRecyclerView = rv;
        // Both indicator methods scan mMailInfos linearly for the mail with the same id. They read
        // the list at call time, so after setData they follow the filtered list.
        mMailViewIndicator = new MailDetailActivity.MailViewIndicator() {
            @Override
            public Mail getPreMail(Mail mail) {
                // An empty or null list means there are no neighbours.
                if (mMailInfos == null || mMailInfos.size() == 0) {
                    return null;
                }
                for (int i = 0; i < mMailInfos.size(); i++) {
                    if (mMailInfos.get(i).mMail.getId() == mail.getId()) {
                        // For ids [5, 8, 9], asking for the mail before 8 returns mail 5, while
                        // asking for the mail before 5 returns null. A mail not in the list also
                        // gives null.
                        if (i == 0) {
                            return null;
                        } else {
                            return mMailInfos.get(i - 1).mMail;
                        }
                    }
                }
                return null;
            }

            @Override
            public Mail getNextMail(Mail mail) {
                if (mMailInfos == null || mMailInfos.size() == 0) {
                    return null;
                }
                for (int i = 0; i < mMailInfos.size(); i++) {
                    if (mMailInfos.get(i).mMail.getId() == mail.getId()) {
                        // For ids [5, 8, 9], asking for the mail after 8 returns mail 9, and
                        // asking for the mail after 9 returns null because it is the last index.
                        if (i >= mMailInfos.size() - 1) {
                            return null;
                        } else {
                            return mMailInfos.get(i + 1).mMail;
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Sets the flag first, so getItemCount already includes the footer row and the scroll target
     * getItemCount() - 1 is that footer. This method does not notify the adapter of the change
     * itself.
     */
    public void setIsLoadingMore(boolean isLoadingMore) {
        mIsLoadingMore = isLoadingMore;
        if (mIsLoadingMore) {
            mRecyclerView.scrollToPosition(getItemCount() - 1);
        }
    }

    public boolean isLoadingMore() {
        return mIsLoadingMore;
    }

    /**
     * Resets the footer label before changing the flag, so a prompt shown again starts enabled
     * with its default text.
     */
    public void setShowSearchRemoteHint(boolean show) {
        initShowSearchRemoteHint();
        mShowSearchRemoteHint = show;
    }

    public boolean getShowSearchRemoteHint() {
        return mShowSearchRemoteHint;
    }

    /**
     * Undoes the disabled "searching" state that the footer click sets. The change is posted to
     * the view's queue so it runs on the UI thread, and it does nothing if the footer has never
     * been inflated.
     */
    public void initShowSearchRemoteHint() {
        if (mFooterSearchRemotetTextView != null) {
            mFooterSearchRemotetTextView.post(new Runnable() {
                @Override
                public void run() {
                    mFooterSearchRemotetTextView.setEnabled(true);
                    mFooterSearchRemotetTextView.setText(R.string.mc_mail_goon_search_in_server);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Fetched on every call, and its type is read for mail rows, so a current folder must be
        // set while the list is shown.
        MailFolder mailFolder = mMailManager.getCurrentFolder();
        if (position == 0 && mMode == MailListFragment.Mode.NORMAL) {
            // header
            return TYPE_HEADER;
        } else if ((mMode == MailListFragment.Mode.NORMAL && position == mMailInfos.size() + 1 && mIsLoadingMore) ||
                (mMode == MailListFragment.Mode.EDIT && position == mMailInfos.size() && mIsLoadingMore) ||
                (mMode == MailListFragment.Mode.SEARCH && position == mMailInfos.size() && mIsLoadingMore)) {
            // Footer loading
            return TYPE_FOOTER;
        } else if (mMode == MailListFragment.Mode.SEARCH && position == mMailInfos.size() && mShowSearchRemoteHint) {
            // Search remote hint
            return TYPE_FOOTER_SEARCH_REMOTE;
        } else if (mailFolder.getType() == MailFolder.Type.OUTBOX || mailFolder.getType() == MailFolder.Type.DRAFT) {
            return TYPE_ONE;
        } else if ("Notice".equals(mailFolder.getPath())){
            return TYPE_TWO_DOTICE;
        } else if (mailFolder.getType() == MailFolder.Type.TRASH){
            return TYPE_TWO_DELETE;
        } else {
            return TYPE_NORMAL;
        }

    }

    /**
     * Maps a holder to its index in mMailInfos by subtracting the header row in NORMAL mode. For
     * example, layout position 3 in NORMAL gives index 2, and in SEARCH gives 3.
     */
    public int getRealPosition(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition();
        if (mMode == MailListFragment.Mode.EDIT || mMode == MailListFragment.Mode.SEARCH) {
            return position;
        } else {
            return position - 1;
        }
    }

    /**
     * A full rebind is needed because a mode change alters the item count, the position offset and
     * the view types all at once.
     */
    public void switchMode(MailListFragment.Mode mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Turns the arrow 0 to 180 degrees or 180 to 360 degrees about its centre over 200 ms.
     * setFillAfter keeps the end angle after the animation finishes. A popup open calls this once
     * and its dismiss listener calls it again, so the arrow ends where it started.
     */
    private void rotateArrow() {
        RotateAnimation ra = null;
        if (isAccountMoreArrowUp) {
            isAccountMoreArrowUp = false;
            ra = new RotateAnimation(180, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            isAccountMoreArrowUp = true;
            ra = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ra.setDuration(200);
        ra.setFillAfter(true);
        optArrowImageView.startAnimation(ra);
    }

    /**
     * Builds the three-option filter popup only once. The last constructor argument makes the
     * window focusable.
     */
    private void initOptPopupWindow() {
        if (optPopupWindow == null) {
            View contentView = mLayoutInflater.inflate(R.layout.popupwindow_mail_list_option, null);
            // 设置宽和高
            int width = DensityUtil.dip2px(mContext, morePopwinWidthDp);
            int height = DensityUtil.dip2px(mContext, morePopwinHeightDp);
            optPopupWindow = new PopupWindow(contentView, width, height, true);
            optPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            optPopupWindow.setContentView(contentView);

            optAllLayout = (LinearLayout) contentView.findViewById(R.id.mail_list_popwin_all);
            optUnreadLayout = (LinearLayout) contentView.findViewById(R.id.mail_list_popwin_unread);
            optFavLayout = (LinearLayout) contentView.findViewById(R.id.mail_list_popwin_fav);

            // Each option applies its filter through the fragment, closes the popup and records an
            // analytics event.
            optAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.ALL);
                    optPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_all");
                }
            });
            optUnreadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.UNREAD);
                    optPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_unread");
                }
            });
            optFavLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.FLAGGED);
                    optPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_fav");
                }
            });
            // Rotates the arrow back however the popup closes, whether by an option or by an
            // outside touch.
            optPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rotateArrow();
                }
            });
        }
    }



    /**
     * Builds the single-option popup with only the "all" filter, 45 dp tall, once.
     */
    private void initAllPopupWindow(){
        if (allPopupWindow == null) {
            View allArrow = mLayoutInflater.inflate(R.layout.popupwindow_mail_list_all, null);
            // 设置宽和高
            int width = DensityUtil.dip2px(mContext, morePopwinWidthDp);
            int height = DensityUtil.dip2px(mContext, morePopwinHeightAll);
            allPopupWindow = new PopupWindow(allArrow, width, height, true);
            allPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            allPopupWindow.setContentView(allArrow);

            allLayout = (LinearLayout) allArrow.findViewById(R.id.mail_list_popwin_list_all);

            allLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.ALL);
                    allPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_all");
                }
            });


            allPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rotateArrow();
                }
            });
        }
    }

    /**
     * Builds the two-option popup with the "all" and "flagged" filters, 90 dp tall, once.
     */
    private void initAllAndFlagPopupWindow(){
        if (allAndFlagPopupWindow == null) {
            View allAndFlagArrow = mLayoutInflater.inflate(R.layout.popupwindow_mail_list_all_flag, null);
            // 设置宽和高
            int width = DensityUtil.dip2px(mContext, morePopwinWidthDp);
            int height = DensityUtil.dip2px(mContext, morePopwinHeightAllFlag);
            allAndFlagPopupWindow = new PopupWindow(allAndFlagArrow, width, height, true);
            allAndFlagPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            allAndFlagPopupWindow.setContentView(allAndFlagArrow);

            all2Layout = (LinearLayout) allAndFlagArrow.findViewById(R.id.mail_list_popwin_all_flag_all);
            flaggedLayout = (LinearLayout) allAndFlagArrow.findViewById(R.id.mail_list_popwin_all_flag_flag);

            // Same click pattern as the other popups: set the filter, dismiss, then log the event.
            all2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.ALL);
                    allAndFlagPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_all");
                }
            });
            //设置linear的点击事件
            flaggedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMailListFragment.setFilter(MailListFragment.Filter.FLAGGED);
                    allAndFlagPopupWindow.dismiss();
                    MobclickAgent.onEvent(mContext, "mail_list_filter_fav");
                }
            });

            allAndFlagPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rotateArrow();
                }
            });
        }
    }


    /**
     * 显示筛选弹出窗
     */
    public void showToRecipientMorePopupWindow() {
        // Anchored below the header arrow, 10 px down. Both optPopupWindow and optArrowImageView
        // are set while the header row is created, so this needs the header to exist first.
        optPopupWindow.showAsDropDown(optArrowImageView, xOffSet, 10);
    }



    /**
     * Inflates the layout for the given type. For the header it also wires its buttons and builds
     * two of the popups. The footer views are stored in fields before their holder is created so
     * the ViewHolder constructor can recognise them. xOffSet works out to minus 76.8 dp here (96 ×
     * 4 / 5), converted to px, which shifts the popup left of the arrow.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 收件箱筛选栏筛选出来的箭头与左边距离
        xOffSet = -DensityUtil.dip2px(mContext, morePopwinWidthDp * 1.0f / 5 * 4);
        if (viewType == TYPE_HEADER) {
            mHeaderView = mLayoutInflater.inflate(R.layout.header_mail_list, parent, false);
            optArrowImageView = (ImageView) mHeaderView.findViewById(R.id.opt_arrow);
            optTextView = (TextView) mHeaderView.findViewById(R.id.opt_tv);
            editTextView = (TextView) mHeaderView.findViewById(R.id.edit_tv);

            // Tapping the filter label turns the arrow and picks a popup by folder id. Two fixed
            // ids get the single-option popup, and any other folder gets the three-option one.
            optTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_open_filter");
                    rotateArrow();
                    if ("2".equals(String.valueOf(mMailManager.getCurrentFolder().getId())) || "4".equals(String.valueOf(mMailManager.getCurrentFolder().getId()))) {
                        showMailAllPopWindow();
                    }else {
                        showToRecipientMorePopupWindow();
                    }
                }
            });
            // Switches to EDIT mode only when the network is active; otherwise it shows a
            // network-error toast.
            editTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_edit");
                    if (NetUtil.isActive(mContext)) {
                        mMailListFragment.setMode(MailListFragment.Mode.EDIT);
                    } else {
                        ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                    }
                }
            });
            // A newly inflated header arrow is unrotated, so the orientation flag is reset to
            // match it.
            isAccountMoreArrowUp = false;
            initOptPopupWindow();
            initAllPopupWindow();
            return new ViewHolder(mHeaderView);
        }   else if (viewType == TYPE_FOOTER) {
            // Footer rows need no child lookups; the identity check in ViewHolder skips them.
            mFooterView = mLayoutInflater.inflate(R.layout.footer_mail_list, parent, false);
            return new ViewHolder(mFooterView);
        } else if (viewType == TYPE_FOOTER_SEARCH_REMOTE) {
            mFooterSearchRemoteView = mLayoutInflater.inflate(R.layout.footer_mail_search_remote, parent, false);
            // Kept so initShowSearchRemoteHint can reset this label later without going through a
            // holder.
            mFooterSearchRemotetTextView = (TextView)mFooterSearchRemoteView.findViewById(R.id.searchremote_tv);
            return new ViewHolder(mFooterSearchRemoteView);
        } else if (viewType == TYPE_ONE) {
            // Mail row layouts are inflated with the parent's context. Their child views are
            // looked up in ViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list_one, parent,false);
            return new ViewHolder(view);
        } else if (viewType == TYPE_TWO_DOTICE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list_two, parent,false);
            return new ViewHolder(view);
        } else if (viewType == TYPE_TWO_DELETE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list_two_delete, parent,false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list, parent,false);
            return new ViewHolder(view);
        }

    }

    private void showMailAllFlagPopWindow(){
        // allAndFlagPopupWindow must have been built by initAllAndFlagPopupWindow before this is
        // called, or it is still null.
        allAndFlagPopupWindow.showAsDropDown(optArrowImageView, xOffSet, 10);
    }

    private void showMailAllPopWindow() {
        // Uses the popup built while the header row was created.
        allPopupWindow.showAsDropDown(optArrowImageView, xOffSet, 10);
    }


    /**
     * Dispatches on getItemViewType for the bound position. The header branch writes the current
     * filter name into optTextView, which is the label of the most recently inflated header.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            switch (mMailListFragment.getFilter()) {
                case UNREAD:
                    optTextView.setText(R.string.mc_mail_list_filter_unread);
                    break;
                case FLAGGED:
                    optTextView.setText(R.string.mc_mail_list_filter_flagged);
                    break;
                default:
                    optTextView.setText(R.string.mc_mail_list_filter_all);
                    break;
            }
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            // The loading footer is static and has nothing to bind.
            return;
        } else if (getItemViewType(position) == TYPE_FOOTER_SEARCH_REMOTE) {
            // On tap, the label changes to "searching" and the view is disabled so repeat taps do
            // nothing until initShowSearchRemoteHint re-enables it. Then the fragment is asked to
            // search remotely.
            holder.mSearchRemoteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.mSearchRemoteTextView.setText(R.string.mc_mail_searching_in_server);
                    holder.mSearchRemoteTextView.setEnabled(false);
                    mMailListFragment.searchRemote();
                }
            });
        } else {
            // The index comes from the holder's layout position rather than the position argument,
            // with the header offset removed in NORMAL mode.
            final int realPosition = getRealPosition(holder);
            MailListItem item = mMailInfos.get(realPosition);
            final Mail mail = item.mMail;
            // Only the first From address is used. A null or empty list leaves ma null, which
            // later selects the no-avatar branch.
            List<MailAddress> mailAddressList = mail.getFrom();
            final MailAddress ma;
            if (mailAddressList != null && mailAddressList.size() > 0) {
                ma = mailAddressList.get(0);
            } else {
                ma = null;
            }
            final BaseContact baseContact = item.mFromContact;
            // Avatars appear only when the preference is on. Outbox, sent and draft folders show
            // the first recipient, and every other folder shows the sender.
            if (GlobalPreferences.isMailListAvatar()) {
                holder.mAvatarLayout.setVisibility(View.VISIBLE);
                if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX || mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT || mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT) {
                    final BaseContact firstRecipient = item.mFirstRecipient;
                    if (firstRecipient != null) {
                        //发件箱展示收件人
                        holder.mMailAvatar.setUserAvatarUrl(firstRecipient.getEmail(), firstRecipient.getDisplayName(), firstRecipient.getAvatarUrl_S());
                    } else {
                        holder.mMailAvatar.setUserAvatarUrl(null, null, null);
                    }
                    // In NORMAL or SEARCH mode the avatar opens the recipient's contact page,
                    // after the fragment is told to skip its auto refresh. If firstRecipient is
                    // null, the exception is caught and nothing more happens. In EDIT mode the
                    // avatar toggles selection like a row tap.
                    holder.mMailAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
                                try {
                                    mMailListFragment.setSkipAutoRefresh(true);
                                    mContactManager.actionContactInfoPage(mContext, firstRecipient.getEmail());
                                } catch (Exception e) {

                                }

                            } else if (mMode == MailListFragment.Mode.EDIT) {
                                toggleSelectedMail(mail);
                            }
                        }
                    });
                } else {
                    //其他文件夹展示发件人
                    if (ma != null && baseContact != null) {
                        // The email and avatar come from the resolved contact. The display name
                        // prefers the name in the From header and falls back to the contact's
                        // name.
                        holder.mMailAvatar.setUserAvatarUrl(baseContact.getEmail(), ma.getName() != null ? ma.getName() : baseContact.getDisplayName(), baseContact.getAvatarUrl_S());
                    } else {
                        holder.mMailAvatar.setUserAvatarUrl(null, null, null);
                    }
                    holder.mMailAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
                                try {
                                    mMailListFragment.setSkipAutoRefresh(true);
                                    // Opens the contact page for the first From address. An empty
                                    // or null From list throws, and that exception is caught
                                    // silently.
                                    mContactManager.actionContactInfoPage(mContext, mail.getFrom().get(0).getAddress());
                                } catch (Exception e) {
                                }
                            } else if (mMode == MailListFragment.Mode.EDIT) {
                                toggleSelectedMail(mail);
                            }
                        }
                    });

                }
            } else {
                // With avatars off, the whole avatar area is collapsed.
                holder.mAvatarLayout.setVisibility(View.GONE);
            }

            // Read-count views are always hidden in this adapter.
            holder.mMailReadCount.setVisibility(View.GONE);
            holder.mMailBackupReadCount.setVisibility(View.GONE);

            holder.mMailUnread.setVisibility(mail.isUnread() ? View.VISIBLE : View.GONE);
            // The sender is drawn in fake bold while the mail is unread. It is set on every bind
            // so recycled rows do not keep a stale style.
            holder.mMailSender.getPaint().setFakeBoldText(mail.isUnread());
            // In outbox, sent and draft folders the sender column shows the precomputed recipient
            // text. Keywords are highlighted there only in SEARCH mode.
            if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX || mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT || mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT) {
                if (mMode == MailListFragment.Mode.SEARCH) {
                    holder.mMailSender.setText(highLightKeyword(item.mRecipientInfos, mMailListFragment.getmSearchKeyword()));
                } else {
                    holder.mMailSender.setText(item.mRecipientInfos);
                }
            } else {
                if (mMode == MailListFragment.Mode.SEARCH) {
                    // Without a resolved contact, a fixed "no sender" string is shown, and it is
                    // never highlighted.
                    holder.mMailSender.setText(baseContact != null ? highLightKeyword(baseContact.getDisplayName(), mMailListFragment.getmSearchKeyword()) : mContext.getString(R.string.mc_error_mail_without_sender));
                } else {
                    holder.mMailSender.setText(baseContact != null ? baseContact.getDisplayName() : mContext.getString(R.string.mc_error_mail_without_sender));
                }
            }
            holder.mMailLocal.setVisibility(mail.isLocal() ? View.VISIBLE : View.GONE);
            holder.mMailForwarded.setVisibility(mail.isForwarded() ? View.VISIBLE : View.GONE);
            holder.mMailAnswered.setVisibility(mail.isAnswered() ? View.VISIBLE : View.GONE);
            holder.mMailAtt.setVisibility(mail.getAttachmentCount() > 0 ? View.VISIBLE : View.GONE);
            // TimeShowHelper formats the mail date for display.
            holder.mMailDate.setText(TimeShowHelper.getTimeShowString(mail.getDate()));
            if (mMode == MailListFragment.Mode.SEARCH) {
                // The subject is passed through MailBean.parseSubject before it is shown or
                // highlighted.
                holder.mMailSubject.setText(highLightKeyword(MailBean.parseSubject(mail.getSubject()), mMailListFragment.getmSearchKeyword()));
            } else {
                holder.mMailSubject.setText(MailBean.parseSubject(mail.getSubject()));
            }
            holder.mMailFlag.setVisibility(mail.isFlagged() ? View.VISIBLE : View.GONE);

            // There are three preview cases. SEARCH shows the highlighted preview. An outbox mail
            // whose send progress is -1 shows the failure icon and a hint taken from its stored
            // exception text. Every other mail shows the plain preview.
            if (mMode == MailListFragment.Mode.SEARCH) {
                holder.mMailSendFailed.setVisibility(View.GONE);
                holder.mMailPreview.setText(highLightKeyword(mail.getPreview(), mMailListFragment.getmSearchKeyword()));
                holder.mMailSendFailedDetail.setVisibility(View.GONE);
            } else if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX && mMailManager.getSendMailProgress(mail.getId()) == -1) {
                holder.mMailSendFailed.setVisibility(View.VISIBLE);
                holder.mMailPreview.setText(getSendFailedHint(mail.getException()));
                holder.mMailSendFailedDetail.setVisibility(View.GONE);
                holder.mMailSendFailedDetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupWindowUtil.showTip(v, mail.getException());
                            }
                        }
                );
            } else {
                holder.mMailSendFailed.setVisibility(View.GONE);
                holder.mMailPreview.setText(mail.getPreview());
                holder.mMailSendFailedDetail.setVisibility(View.GONE);
            }

            // The checkbox appears only in EDIT mode. Its state is set both ways because recycled
            // holders may still carry a previous row's check.
            if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
                holder.mCheckBoxWrapperLayout.setVisibility(View.GONE);
            } else if (mMode == MailListFragment.Mode.EDIT) {
                holder.mCheckBoxWrapperLayout.setVisibility(View.VISIBLE);
                if (ifSelectedMail(mail)) {
                    holder.mCheckBox.setChecked(true);
                } else {
                    holder.mCheckBox.setChecked(false);
                }
            }
            // The mode is read at click time, not bind time. In NORMAL or SEARCH mode a tap makes
            // this the current mail in MailManager, then opens drafts and outbox mails in the
            // composer and everything else in the detail screen. In EDIT mode a tap toggles
            // selection.
            View.OnClickListener mailItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
                        mMailManager.setCurrentMail(mail);
                        mMailListFragment.setSkipAutoRefresh(true);
                        MailFolder.Type folderType = mMailManager.getCurrentFolder().getType();
                        if (folderType == MailFolder.Type.DRAFT || folderType == MailFolder.Type.OUTBOX) {
                            MailComposeActivity.actionStart(mContext, mail);
                        } else {
                            MailDetailActivity.actionMailDetail(mContext);
                            // The indicator is set on MailDetailActivity right after launching it,
                            // so the detail screen can move to the previous or next mail in this
                            // list.
                            MailDetailActivity.setMailViewIndicator(mMailViewIndicator);
                            MobclickAgent.onEvent(mContext, "mail_list_jump_mail_detail");
                        }
                    } else if (mMode == MailListFragment.Mode.EDIT) {
                        toggleSelectedMail(mail);
                    }
                }
            };
            // A long press in NORMAL mode enters EDIT mode and consumes the event. In any other
            // mode it returns false so the event is not consumed.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mMode == MailListFragment.Mode.NORMAL) {
                        mMailListFragment.setMode(MailListFragment.Mode.EDIT);
                        return true;
                    }
                    return false;
                }
            };

            // The checkbox shares the row's click listener, so tapping it goes through
            // toggleSelectedMail. The rebind that follows then sets its checked state.
            holder.mCheckBox.setOnClickListener(mailItemClickListener);
            // Recycled rows may have been left swiped open, so each bind starts closed.
            holder.mSwipeRightLayout.close();
            holder.mSwipeRightLayout.setOnClickListener(mailItemClickListener);
            holder.mSwipeRightLayout.setOnLongClickListener(longClickListener);
            // Swiping works only in NORMAL mode. Dragging right, which opens the right-hand menu,
            // is off in draft, outbox, trash and sent folders. Dragging left is always allowed.
            holder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
                @Override
                public boolean canSwipe() {
                    return mMode == MailListFragment.Mode.NORMAL;
                }

                @Override
                public boolean canDragToRight() {
                    MailFolder folder = mMailManager.getCurrentFolder();
                    // 草稿箱、发件箱、已删除、已发送文件夹不开启右滑菜单
                    return folder.getType() != MailFolder.Type.DRAFT && folder.getType() != MailFolder.Type.OUTBOX && folder.getType() != MailFolder.Type.TRASH && folder.getType() != MailFolder.Type.SENT;
                }

                @Override
                public boolean canDragToLeft() {
                    return true;
                }
            });
            // A long left drag does the same as tapping the left menu: it withdraws the mail in
            // the sent folder and toggles its read state elsewhere. It does nothing but show a
            // toast when offline.
            holder.mSwipeRightLayout.setmSwipeLeftMenuAction(new SwipeRightLayout.SwipeLeftMenuAction() {
                @Override
                public void longDragAction() {
                    if (NetUtil.isActive(mContext)) {
                        if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT) {
                            List<Mail> mails = new ArrayList<>();
                            mails.add(mail);
                            mMailListFragment.Withdrawmail(mails);
                        } else {
                            List<Mail> list = new ArrayList<Mail>();
                            list.add(mail);
                            if (mail.isUnread()) {
                                mMailListFragment.setMailUnreadFlag(list, MailListFragment.MarkReadAction.MARK_READ);
                            } else {
                                mMailListFragment.setMailUnreadFlag(list, MailListFragment.MarkReadAction.MARK_UNREAD);
                            }
                        }
                    } else {
                        ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                    }
                }
            });
            // 左滑菜单按钮显示 撤回/设为已读/设为未读
            if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT) {
                // The label matches the action the left menu will take for this mail in this
                // folder.
                holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_withdraw);
            } else if (mail.isUnread()) {
                holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_readed);
            } else {
                holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_unread);
            }

            // A tap runs the same action chosen at bind time, but the folder and read state are
            // read again at click time.
            holder.mSwipeLeftMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtil.isActive(mContext)) {
                        if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT) {
                            MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_item_withdraw");
                            if (NetUtil.isActive(mContext)) {
                                List<Mail> mails = new ArrayList<>();
                                mails.add(mail);
                                mMailListFragment.Withdrawmail(mails);
                            } else {
                                ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                            }
                        } else {
                            List<Mail> list = new ArrayList<Mail>();
                            list.add(mail);
                            if (mail.isUnread()) {
                                mMailListFragment.setMailUnreadFlag(list, MailListFragment.MarkReadAction.MARK_READ);
                            } else {
                                mMailListFragment.setMailUnreadFlag(list, MailListFragment.MarkReadAction.MARK_UNREAD);
                            }
                        }
                    } else {
                        ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                    }
                }
            });
            // The withdraw button on the right-hand menu is shown only in the sent folder.
            if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT) {
                holder.mSwipeRightMenuLayout_4.setVisibility( View.VISIBLE);
            } else {
                holder.mSwipeRightMenuLayout_4.setVisibility(View.GONE);
            }
            // findViewById returns null when a layout lacks the id. Not every row layout has every
            // menu button, so each listener is attached only when its view exists.
            if (holder.mSwipeRightMenuLayout_4 != null) {
                holder.mSwipeRightMenuLayout_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetUtil.isActive(mContext)) {
                            MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_item_withdraw");
                            List<Mail> mails = new ArrayList<>();
                            mails.add(mail);
                            mMailListFragment.Withdrawmail(mails);
                        } else {
                            ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                        }
                    }
                });
            }

            // The move goes through the shared selection list: this mail is appended to
            // mSelectedMails and the fragment's moveSelectedMails is called.
            if (holder.mSwipeRightMenuLayout_1 != null) {
                holder.mSwipeRightMenuLayout_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_item_move");
                        if (NetUtil.isActive(mContext)) {
                            mSelectedMails.add(mail);
                            mMailListFragment.moveSelectedMails();
                        } else {
                            ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                        }
                    }
                });
            }

            // The flag action toggles the mail's current flag and requires network. One listener
            // instance is shared by the second right-hand menu button.
            View.OnClickListener favMenuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_item_fav");
                    List<Mail> list = new ArrayList<Mail>();
                    list.add(mail);
                    if (NetUtil.isActive(mContext)) {
                        if (mail.isFlagged()) {
                            mMailListFragment.setMailFavFlag(list, MailListFragment.MarkFlaggedAction.MARK_UNFLAGGED);
                        } else {
                            mMailListFragment.setMailFavFlag(list, MailListFragment.MarkFlaggedAction.MARK_FLAGGED);
                        }
                    } else {
                        ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                    }
                }
            };
            // The label shows the opposite of the current flag state: "cancel" for a flagged mail,
            // "set" otherwise.
            if (holder.mSwipeRightMenuTextview_2 != null) {
                if (mail.isFlagged()) {
                    holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_cancel_flaged);
                } else {
                    holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_set_flaged);
                }
            }
            if (holder.mSwipeRightMenuLayout_2 != null) {
                holder.mSwipeRightMenuLayout_2.setOnClickListener(favMenuClickListener);
            }
            // Deletes just this mail through the fragment, and only when the network is active.
            if (holder.mSwipeRightMenuLayout_3 != null) {
                holder.mSwipeRightMenuLayout_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(MailChatApplication.getInstance(), "mail_list_item_delete");
                        if (NetUtil.isActive(mContext)) {
                            List<Mail> list = new ArrayList<Mail>();
                            list.add(mail);
                            mMailListFragment.deleteMails(list);
                        } else {
                            ToastUtil.toast(R.string.loading_view_network_error_click_to_refresh);
                        }
                    }
                });
            }
            // Position 1 is the first mail row in NORMAL mode. The guide is built only while the
            // stored guide version is below 2. It is posted to the avatar view so it runs on a
            // later pass of the UI thread queue rather than during the bind.
            if (position == 1 && GlobalPreferences.getFunctionGuideVersion() < 2) {
                holder.mMailAvatar.post(new Runnable() {
                    @Override
                    public void run() {
                        createGuideView();
                    }
                });
            }
        }
    }

    /**
     * 创建用户引导显示
     */
    public void createGuideView() {
        // Built once and anchored to the avatar view id. Repeat calls reuse it until
        // dismissGuideView clears the field.
        if (mMailListHeadGuide == null) {
            mMailListHeadGuide = new MailListHeadGuide();
            mMailListHeadGuide.createGuideView(R.id.image_mail_item_avatar);
        }
    }

    /**
     * 显示用户引导显示
     */
    public void showGuideView() {
        // Shows nothing if the guide has not been created yet or the stored guide version has
        // reached 2.
        if (mMailListHeadGuide != null && GlobalPreferences.getFunctionGuideVersion() < 2) {
            mMailListHeadGuide.show(mContext);
        }
    }

    /**
     * 隐藏用户引导显示
     */
    public void dismissGuideView() {
        // Clearing the field lets a later createGuideView build a fresh guide.
        if (mMailListHeadGuide != null) {
            mMailListHeadGuide.dismiss();
            mMailListHeadGuide = null;
        }
    }


    /**
     * This count must agree with getItemViewType. With 10 mails it is 12 in NORMAL mode while
     * loading, 11 in SEARCH mode with the remote prompt, and 10 in EDIT mode.
     */
    @Override
    public int getItemCount() {
        int itemCount = mMailInfos.size();
        if (mMode == MailListFragment.Mode.NORMAL) {
            itemCount += 1;
        }
        if (mIsLoadingMore || mShowSearchRemoteHint) {
            itemCount += 1;
        }
        return itemCount;
    }

    /**
     * Counts over the list as currently shown, so under the flagged filter only flagged unread
     * mails are counted.
     */
    public int getCurrentUnreadMailCount() {
        int mailCount = 0;
        for (MailListItem mailInfo : mMailInfos) {
            Mail mail = mailInfo.mMail;
            if (mail.isUnread()) {
                mailCount += 1;
            }
        }
        return mailCount;
    }

    /**
     * Returns a new list each call, built from the displayed items in display order.
     */
    public List<Mail> getUnreadMails() {
        List<Mail> mails = new ArrayList<Mail>();
        for (MailListItem mailInfo : mMailInfos) {
            Mail mail = mailInfo.mMail;
            if (mail.isUnread()) {
                mails.add(mail);
            }
        }
        return mails;
    }

    /**
     * Stores the items after applying the fragment's current filter. UNREAD and FLAGGED build new
     * lists, while ALL keeps the caller's list object itself. The adapter is not notified here;
     * only the fragment's switchContentOrHint is called at the end.
     */
    public void setData(List<MailListItem> mailInfos) {
        switch (mMailListFragment.getFilter()) {
            case UNREAD:
                mMailInfos = new ArrayList<MailListItem>();
                for (MailListItem mailInfo : mailInfos) {
                    Mail mail = mailInfo.mMail;
                    if (mail.isUnread()) {
                        mMailInfos.add(mailInfo);
                    }
                }
                break;
            case FLAGGED:
                mMailInfos = new ArrayList<MailListItem>();
                for (MailListItem mailInfo : mailInfos) {
                    Mail mail = mailInfo.mMail;
                    if (mail.isFlagged()) {
                        mMailInfos.add(mailInfo);
                        // Logs the first recipient's display name for each mail checked under the
                        // flagged filter, or "null" when there is none.
                        Log.i("mailInfo.mMail------",String.valueOf(mailInfo.mFirstRecipient != null ? mailInfo.mFirstRecipient.getDisplayName() : null));
                        continue;
                    }
                    Log.i("mailInfo.mMail",String.valueOf(mailInfo.mFirstRecipient != null ? mailInfo.mFirstRecipient.getDisplayName() : null));
                }
                break;
            default:
                mMailInfos = mailInfos;
                break;
        }

        mMailListFragment.switchContentOrHint();
    }

    /**
     * Returns the live selection list rather than a copy, so callers that change it change the
     * selection itself.
     */
    public List<Mail> getSelectedMails() {
        return mSelectedMails;
    }

    /**
     * Selection is keyed by mail id, so a different Mail object with the same id counts as
     * selected.
     */
    private void toggleSelectedMail(Mail mail) {
        if (ifSelectedMail(mail)) {
            unselectedMail(mail);
        } else {
            selectMail(mail);
        }
    }

    /**
     * A linear scan comparing ids with ==.
     */
    private boolean ifSelectedMail(Mail mail) {
        for (Mail selctedMail : mSelectedMails) {
            if (selctedMail.getId() == mail.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are not checked here; toggleSelectedMail calls this only for unselected mails.
     * The top bar is told everything is selected once the count reaches the number of displayed
     * mails, for example the third selection out of 3.
     */
    private void selectMail(Mail mail) {
        mSelectedMails.add(mail);
        notifyDataSetChanged();

        if (mSelectedMails.size() >= mMailInfos.size()) {
            mMailListFragment.updateEditTopBar(true);
        } else {
            mMailListFragment.updateEditTopBar(false);
        }

        mMailListFragment.updateEditBottomBar();
    }

    /**
     * Removes every entry with this id. After a removal, i is stepped back so the element that
     * shifted into slot i is checked too. For ids [7, 7, 9], unselecting 7 removes both copies and
     * leaves [9].
     */
    private void unselectedMail(Mail mail) {
        for (int i = 0; i < mSelectedMails.size(); ++i) {
            if (mSelectedMails.get(i).getId() == mail.getId()) {
                mSelectedMails.remove(i);
                --i;
            }
        }
        notifyDataSetChanged();

        // After any unselect, not everything can still be selected, so the top bar is always told
        // false.
        mMailListFragment.updateEditTopBar(false);
        mMailListFragment.updateEditBottomBar();
    }

    /**
     * Replaces the selection with every mail currently displayed, which respects the active
     * filter.
     */
    public void selectAll() {
        mSelectedMails.clear();
        mSelectedMails.addAll(getMails());
        notifyDataSetChanged();
        mMailListFragment.updateEditTopBar(true);
        mMailListFragment.updateEditBottomBar();
    }

    public void unSelectAll() {
        mSelectedMails.clear();
        notifyDataSetChanged();
        mMailListFragment.updateEditTopBar(false);
        mMailListFragment.updateEditBottomBar();
    }

    /**
     * A fresh list of the displayed mails in display order.
     */
    private List<Mail> getMails() {
        List<Mail> mails = new ArrayList<Mail>();
        for (MailListItem mailInfo : mMailInfos) {
            mails.add(mailInfo.mMail);
        }

        return mails;
    }


    /**
     * Highlights every case-insensitive, literal occurrence of keyword in src. Pattern.quote makes
     * characters such as "." or "*" match themselves. For "Hello hello" with keyword "HEL", the
     * spans cover [0,3) and [6,9). Empty or null src gives an empty result, and keyword must be
     * non-null.
     */
    private SpannableString highLightKeyword(String src, String keyword) {
        if (StringUtils.isEmpty(src)) {
            return new SpannableString("");
        }
        Pattern pattern = Pattern.compile(Pattern.quote(keyword.toLowerCase()));
        SpannableString spannable = new SpannableString(src);
        Matcher matcher = pattern.matcher(src.toLowerCase());
        while (matcher.find()) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mKeywordHighLightColor);
            spannable.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Maps two known substrings of the stored exception text to specific messages. Anything else,
     * including null or empty text, gets the generic failure message.
     */
    private String getSendFailedHint(String exceptionStr) {
        if (exceptionStr == null || exceptionStr.length() == 0) {
            return mContext.getString(R.string.mc_mail_outbox_send_failed);

        } else {
            if (exceptionStr.contains("The email account does not exist")) {
                return mContext.getString(R.string.mc_error_send_mail_account_not_exist);
            } else if (exceptionStr.contains("EAI_NODATA")) {
                return mContext.getString(R.string.mc_error_send_mail_connect);
            } else {
                return mContext.getString(R.string.mc_mail_outbox_send_failed);
            }
        }
    }


    /**
     * One row's data. The contacts and recipient text are resolved before the item reaches the
     * adapter, so binding does no lookups.
     */
    public static class MailListItem {
        public Mail mMail;

        /**
         * The resolved sender. When null, the row shows the "no sender" text and no avatar.
         */
        public BaseContact mFromContact;

        /**
         * Shown in the sender column for outbox, sent and draft folders.
         */
        public String mRecipientInfos;

        /**
         * Used for the avatar and its click in outbox, sent and draft folders, and may be null.
         */
        public BaseContact mFirstRecipient;
    }

    /**
     * Inner class so the constructor can compare against the adapter's header and footer fields.
     * Header and loading-footer holders leave every field null, and the remote-search footer sets
     * only mSearchRemoteTextView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mMailItem;
        public AvatarCircleView mMailAvatar;
        public LinearLayout mMailReadCountLinear;
        public TextView mMailReadCount;
        public TextView mMailBackupReadCount;
        public ImageView mMailUnread;
        public TextView mMailSender;
        public ImageView mMailLocal;
        public ImageView mMailForwarded;
        public ImageView mMailAnswered;
        public ImageView mMailAtt;
        public TextView mMailDate;
        public TextView mMailSubject;
        public ImageView mMailFlag;
        public ImageView mMailSendFailed;
        public TextView mMailPreview;
        public TextView mMailSendFailedDetail;
        public CheckBox mCheckBox;
        public RelativeLayout mCheckBoxWrapperLayout;
        public RelativeLayout mAvatarLayout;
        public LinearLayout mMailContentLayout;
        public SwipeRightLayout mSwipeRightLayout;
        public RelativeLayout mSwipeLeftMenuLayout;
        public TextView mSwipeLeftMenuTextView;
        public RelativeLayout mSwipeRightMenuLayout_1;
        public RelativeLayout mSwipeRightMenuLayout_2;
        public RelativeLayout mSwipeRightMenuLayout_3;
        public RelativeLayout mSwipeRightMenuLayout_4;
        public TextView mSwipeRightMenuTextview_2;
        private TextView mSearchRemoteTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            // Identity comparison against the views just inflated in onCreateViewHolder decides
            // which lookups apply.
            if (itemView != mHeaderView && itemView != mFooterView) {
                if (itemView == mFooterSearchRemoteView) {
                    mSearchRemoteTextView = (TextView)itemView.findViewById(R.id.searchremote_tv);
                } else {
                    mMailItem = (LinearLayout) itemView.findViewById(R.id.card_mail_item);
                    mMailAvatar = (AvatarCircleView) itemView.findViewById(R.id.image_mail_item_avatar);
                    mMailReadCountLinear = (LinearLayout) itemView.findViewById(R.id.linear_mail_item_read_count);
                    mMailReadCount = (TextView) itemView.findViewById(R.id.text_mail_item_read_count);
                    mMailBackupReadCount = (TextView) itemView.findViewById(R.id.text_mail_item_backup_read_count);
                    mMailUnread = (ImageView) itemView.findViewById(R.id.image_mail_item_unread);
                    mMailSender = (TextView) itemView.findViewById(R.id.text_mail_item_sender);
                    mMailLocal = (ImageView) itemView.findViewById(R.id.image_mail_item_local);
                    mMailForwarded = (ImageView) itemView.findViewById(R.id.image_mail_item_forwarded);
                    mMailAnswered = (ImageView) itemView.findViewById(R.id.image_mail_item_answered);
                    mMailAtt = (ImageView) itemView.findViewById(R.id.image_mail_item_att);
                    mMailDate = (TextView) itemView.findViewById(R.id.text_mail_item_date);
                    mMailSubject = (TextView) itemView.findViewById(R.id.text_mail_item_subject);
                    mMailFlag = (ImageView) itemView.findViewById(R.id.image_mail_item_flag);
                    mMailSendFailed = (ImageView) itemView.findViewById(R.id.image_mail_item_send_failed);
                    mMailPreview = (TextView) itemView.findViewById(R.id.text_mail_item_preview);
                    mMailSendFailedDetail = (TextView) itemView.findViewById(R.id.text_mail_item_send_failed_detail);
                    mCheckBox = (CheckBox) itemView.findViewById(R.id.mail_list_checkbox);
                    mCheckBoxWrapperLayout = (RelativeLayout) itemView.findViewById(R.id.mail_list_checkbox_wrapper);
                    mAvatarLayout = (RelativeLayout) itemView.findViewById(R.id.relative_mail_item_avatar);
                    mMailContentLayout = (LinearLayout) itemView.findViewById(R.id.mail_content_ll);
                    mSwipeRightLayout = (SwipeRightLayout) itemView.findViewById(R.id.swipe_wrapper);
                    mSwipeLeftMenuLayout = (RelativeLayout) itemView.findViewById(R.id.swipe_left_menu_ll);
                    mSwipeLeftMenuTextView = (TextView) itemView.findViewById(R.id.swipe_left_menu_tv);
                    // Any of these may be null when the row layout lacks the id, which is why
                    // onBindViewHolder checks each one before use.
                    try {
                        mSwipeRightMenuLayout_1 = (RelativeLayout) itemView.findViewById(R.id.swipe_right_menu_1_rl);
                        mSwipeRightMenuLayout_2 = (RelativeLayout) itemView.findViewById(R.id.swipe_right_menu_2_rl);
                        mSwipeRightMenuLayout_3 = (RelativeLayout) itemView.findViewById(R.id.swipe_right_menu_3_rl);
                        mSwipeRightMenuLayout_4 = (RelativeLayout) itemView.findViewById(R.id.swipe_right_menu_4_rl);

                        mSwipeRightMenuTextview_2 = (TextView) itemView.findViewById(R.id.swipe_right_menu_2_tv);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
