/*
 * RecyclerView adapter over a list of MailListItem, each holding a mail and its sender contact.
 * setData swaps the list, and onBindViewHolder fills each row. On a tap, the row stores the mail
 * as MailManager's current mail, registers mMailViewIndicator with MailDetailActivity and starts
 * it. The indicator reads mItems only when the detail screen asks, so previous and next follow
 * whatever list the adapter holds at that moment.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.util.TimeShowHelper;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailBean;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ares.mail.ui.bean.MailListItem;

/**
 * Mails exchanged with one contact (ContactMailsFragment): sender, date, subject and preview per
 * row; a tap opens the mail, and the detail screen can step through this list.
 */
public class ContactMailAdapter extends RecyclerView.Adapter<ContactMailAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts empty and is never set to null, so getItemCount and indexOf work before setData.
     */
    private List<MailListItem> mItems = new ArrayList<MailListItem>();

    /**
     * Previous and next mail for the detail screen, taken from the rows shown here.
     */
    private MailDetailActivity.MailViewIndicator mMailViewIndicator = new MailDetailActivity.MailViewIndicator() {
        @Override
        public Mail getPreMail(Mail curMail) {
            // Example: with three rows and the current mail at index 1, the previous mail is row
            // 0's. At index 0, or when the mail is not in the list (-1), null means there is none.
            int index = indexOf(curMail);
            return index > 0 ? mItems.get(index - 1).mMail : null;
        }

        @Override
        public Mail getNextMail(Mail curMail) {
            int index = indexOf(curMail);
            // With three rows, index 1 gives row 2, while index 2 (the last row) and -1 both give
            // null.
            return index >= 0 && index < mItems.size() - 1 ? mItems.get(index + 1).mMail : null;
        }
    };

    public ContactMailAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setData(List<MailListItem> items) {
        // A null list becomes an empty one; any other list reference is stored as given, so later
        // changes to it show up here.
        mItems = items != null ? items : new ArrayList<MailListItem>();
    }

    /**
     * Rows are matched by getId() rather than by object identity, so a different Mail object for
     * the same mail is found; the first match wins, and a null mail gives -1.
     */
    private int indexOf(Mail mail) {
        if (mail == null) {
            return -1;
        }
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mMail.getId() == mail.getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_contact_mail, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Mail mail = mItems.get(position).mMail;
        BaseContact from = mItems.get(position).mFromContact;

        // An unread mail gets the unread marker and a bold sender. Both are set back on every
        // bind, because holders are reused for other rows.
        holder.mUnread.setVisibility(mail.isUnread() ? View.VISIBLE : View.GONE);
        holder.mSender.getPaint().setFakeBoldText(mail.isUnread());
        // A missing sender contact shows a placeholder text instead of a name.
        holder.mSender.setText(from != null ? from.getDisplayName() : mContext.getString(R.string.mc_error_mail_without_sender));
        holder.mAttachment.setVisibility(mail.getAttachmentCount() > 0 ? View.VISIBLE : View.GONE);
        holder.mDate.setText(TimeShowHelper.getTimeShowString(mail.getDate()));
        holder.mSubject.setText(MailBean.parseSubject(mail.getSubject()));
        holder.mPreview.setText(mail.getPreview());

        // A new listener is created on each bind and captures this row's mail, so a reused holder
        // never opens the mail it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen reads the mail from MailManager and finds its folder itself.
                MailManager.getInstance(mContext).setCurrentMail(mail);
                // The indicator is set before the activity starts, so the detail screen can step
                // through these rows.
                MailDetailActivity.setMailViewIndicator(mMailViewIndicator);
                MailDetailActivity.actionMailDetail(mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mUnread;
        TextView mSender;
        ImageView mAttachment;
        TextView mDate;
        TextView mSubject;
        TextView mPreview;

        ViewHolder(View itemView) {
            super(itemView);
            mUnread = (ImageView) itemView.findViewById(R.id.contact_mail_unread_iv);
            mSender = (TextView) itemView.findViewById(R.id.contact_mail_sender_tv);
            mAttachment = (ImageView) itemView.findViewById(R.id.contact_mail_att_iv);
            mDate = (TextView) itemView.findViewById(R.id.contact_mail_date_tv);
            mSubject = (TextView) itemView.findViewById(R.id.contact_mail_subject_tv);
            mPreview = (TextView) itemView.findViewById(R.id.contact_mail_preview_tv);
        }
    }
}
