/*
 * RecyclerView adapter over a flat list of MailFolder. setData replaces the list and redraws all
 * rows, while updateFolderUnreadCount changes one folder in place and redraws only its row.
 * getTotalUnreadCount sums the counts. Each bound row reads MailManager's current folder to mark
 * itself, and a tap calls MailManager.onSwitch with the current account.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

/**
 * Folder list of the mail drawer: one row per folder of the flattened tree, indented by depth, with
 * its unread count. The row of the current folder is marked. A tap switches MailManager to the
 * folder, which tells every MailListener (FolderListFragment and the mail list among them).
 */
public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final MailManager mMailManager;
    /**
     * The list is held as given and is not copied; it may be null until setData is called, which
     * getItemCount allows.
     */
    private List<MailFolder> mData;

    public FolderListAdapter(Context context, List<MailFolder> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMailManager = MailManager.getInstance(context);
        mData = data;
    }

    /**
     * Replaces the shown folders with the given (already flattened) list.
     */
    public void setData(List<MailFolder> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Sets the unread count of the folder with the given id and redraws its row.
     */
    public void updateFolderUnreadCount(long folderId, int unreadCount) {
        // Linear search by id: only the first matching folder changes, and an id that is not shown
        // is ignored. The count is written into the MailFolder object itself, so the caller's list
        // sees it too.
        for (int i = 0; i < mData.size(); i++) {
            MailFolder folder = mData.get(i);
            if (folder.getId() == folderId) {
                folder.setUnreadCount(unreadCount);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Sum of the unread counts of all shown folders.
     */
    public int getTotalUnreadCount() {
        int total = 0;
        for (MailFolder folder : mData) {
            // Folders of every depth are added alike; for example, Inbox with 3 unread and its
            // subfolder with 2 give 5.
            total += folder.getUnreadCount();
        }
        return total;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_mail_folder_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MailFolder folder = mData.get(position);

        holder.nameTextView.setText(folder.getName());
        int unreadCount = folder.getUnreadCount();
        // A count of zero or less hides the badge. Visibility is set on every bind because holders
        // are reused, so a stale count never shows.
        if (unreadCount > 0) {
            holder.unreadTextView.setText(String.valueOf(unreadCount));
            holder.unreadTextView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadTextView.setVisibility(View.GONE);
        }

        // Subfolders are shifted right by one indent per level.
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.mailui_folder_item_padding);
        int indent = mContext.getResources().getDimensionPixelSize(R.dimen.mailui_folder_item_indent);
        // Example: with a padding of 16px and an indent of 24px, a depth-2 folder starts at 16 +
        // 24 * 2 = 64px. Only the left padding changes; the other three are read back from the
        // view.
        holder.itemView.setPadding(padding + indent * folder.getDepth(), holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());

        // The selected state is worked out only at bind time, so after a switch the mark moves
        // only when rows are bound again.
        holder.itemView.setSelected(isCurrentFolder(folder));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailAccount account = mMailManager.getCurrentAccount();
                // With no current account, the tap does nothing.
                if (account != null) {
                    mMailManager.onSwitch(account, folder);
                }
            }
        });
    }

    /**
     * Folders are reloaded as new objects, so the current folder is matched by path.
     */
    private boolean isCurrentFolder(MailFolder folder) {
        MailFolder current = mMailManager.getCurrentFolder();
        // A null current folder or a null path matches nothing.
        return current != null && current.getPath() != null && current.getPath().equals(folder.getPath());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView unreadTextView;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.folder_list_item_name);
            unreadTextView = (TextView) itemView.findViewById(R.id.folder_list_item_unread);
        }
    }
}
