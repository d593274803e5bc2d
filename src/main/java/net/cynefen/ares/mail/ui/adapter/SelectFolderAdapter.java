/*
 * Lists mail folders for SelectFolderActivity to choose from, showing only each folder's name.
 * setDatas flattens the given folders with MailHelper.getExpandedFolders, lets the activity filter
 * that list, then redraws the list.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.SelectFolderActivity;
import net.cynefen.ares.mail.util.MailHelper;

public class SelectFolderAdapter extends BaseAdapter {

    /**
     * Starts out empty, so getCount returns 0 until setDatas is called.
     */
    private List<MailFolder> folders = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private SelectFolderActivity selectFolderActivity;

    public SelectFolderAdapter(SelectFolderActivity selectFolderActivity) {
        this.selectFolderActivity = selectFolderActivity;
        layoutInflater = LayoutInflater.from(selectFolderActivity);
    }

    /**
     * The adapter keeps the very list object it hands to filterFolder and ignores any return
     * value. Filtering therefore only shows up if the activity changes that same list.
     */
    public void setDatas(List<MailFolder> folders) {
        // This clears the old list object before the field is pointed at the newly expanded list.
        this.folders.clear();
        //展开文件夹
        this.folders = MailHelper.getExpandedFolders(folders);
        //过滤文件夹
        selectFolderActivity.filterFolder(this.folders);

        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A new row view is inflated only when no recycled view is offered; a recycled row carries
        // its ViewHolder in its tag, which skips the findViewById lookup.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_select_folder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.folderNameTextView = (TextView) convertView.findViewById(R.id.folder_name_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MailFolder folder = folders.get(position);
        //设置文件夹名称
        viewHolder.folderNameTextView.setText(folder.getName());

        return convertView;
    }

    /**
     * One holder is created per inflated row view and stored as that view's tag, caching its name
     * TextView.
     */
    class ViewHolder {
        TextView folderNameTextView;
    }
}
