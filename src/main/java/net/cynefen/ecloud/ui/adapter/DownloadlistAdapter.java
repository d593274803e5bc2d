/*
 * Lists FileInfo records through a BaseAdapter, showing each one's file name, overtime text and
 * finished byte count formatted as a size. Rows are read straight from the list passed to the
 * constructor, so changes to that list appear after the host calls notifyDataSetChanged.
 */
package net.cynefen.ecloud.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wenld.downloadutils.bean.FileInfo;

import java.util.List;

import net.cynefen.ecloud.R;
import net.cynefen.ecloud.utils.BytetoKbUtils;

public class DownloadlistAdapter extends BaseAdapter {
    List<FileInfo> list;
    Context context;

    public DownloadlistAdapter(Context context, List<FileInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView= View.inflate(context, R.layout.disk_downlistitem,null);
        TextView tv_diskdownlistitem_name=(TextView)convertView.findViewById(R.id.tv_diskdownlistitem_name);
        TextView tv_diskdownlistitem_time=(TextView)convertView.findViewById(R.id.tv_diskdownlistitem_time);
        TextView tv_diskdownlistitem_size=(TextView)convertView.findViewById( R.id.tv_diskdownlistitem_size);
        tv_diskdownlistitem_name.setText(list.get(position).getFileName());
        tv_diskdownlistitem_time.setText(list.get(position).getOvertime());
        // getFinished() is turned into text and parsed back to a long; for example 1536 becomes
        // "1536" and then 1536L, which BytetoKbUtils formats as a size.
        tv_diskdownlistitem_size.setText(BytetoKbUtils.getNetFileSizeDescription(Long.parseLong(list.get(position).getFinished()+"")));
        return convertView;
    }
}
