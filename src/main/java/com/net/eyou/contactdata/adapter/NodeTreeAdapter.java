/*
 * Shows a tree of Node objects in a ListView by keeping only the visible nodes, in display order,
 * in a flat LinkedList. The constructor takes over the ListView's item clicks. Each click is
 * reported to OnItemClick and then toggles that node, either inserting its direct children right
 * after it or removing every row of its open subtree. getView indents each row by the node's level
 * and picks an arrow icon from its expand state.
 */
package com.net.eyou.contactdata.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.model.Node;

import java.util.LinkedList;
import java.util.List;

public class NodeTreeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Visible rows only, where a node's shown descendants sit directly after it; the index-based
     * removals in expandOrCollapse and collapse depend on that.
     */
    private LinkedList<Node> nodeLinkedList;
    private LayoutInflater inflater;
    /**
     * Left padding per tree level, in pixels.
     */
    private int retract;
    private OnItemClick onItemClick;

    public NodeTreeAdapter(Context context, ListView listView, LinkedList<Node> nodeLinkedList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.nodeLinkedList = nodeLinkedList;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(onItemClick!=null){
                    // Reported before toggling, with the row position as text.
                    onItemClick.OnItemClickLinstener(String.valueOf(position));
                }
                expandOrCollapse(position);
            }


        });
        float density = context.getResources().getDisplayMetrics().density;
        // 10 dp rounded to pixels; at density 2.0 this is 20, so a level 3 node gets 60 pixels of
        // left padding.
        retract = (int) (density * 10 + 0.5f);
    }

    private void expandOrCollapse(int position) {
        Node n = nodeLinkedList.get(position);
        if (n != null) {
            // Leaves have no rows to add or remove.
            if (n.isLeaf()) {
                return;
            } else {
                boolean isExpand = n.isExpand();
                if (isExpand) {
                    List<Node> temp = n.get_childrenList();
                    int size = temp.size();
                    for (int i = 0; i < size; i++) {
                        Node m = temp.get(i);
                        // Open grandchildren go first, so that when this child is removed at
                        // position + 1, the row after it is the next sibling.
                        if (m.isExpand()) {
                            collapse(m, position + 1);

                        }
                        // Each removal shifts the next child up into position + 1.
                        nodeLinkedList.remove(position + 1);
                    }
                } else {
                    // Only direct children are inserted.
                    nodeLinkedList.addAll(position + 1, n.get_childrenList());
                }
                // The flag flips after the list changes, and notifyDataSetChanged redraws the rows
                // and their arrows.
                n.setIsExpand(!isExpand);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Closes n and removes its rows, which start right after n's own row at position; for a node
     * whose children are a (open, with two children) and b, it removes a's two rows, then a, then
     * b.
     */
    private void collapse(Node n, int position) {
        n.setIsExpand(false);
        List<Node> temp = n.get_childrenList();
        int size = temp.size();
        for (int i = 0; i < size; i++) {
            Node m = temp.get(i);
            if (m.isExpand()) {
                collapse(m, position + 1);
            }
            nodeLinkedList.remove(position + 1);
        }
    }



    public void setOnItemClick (OnItemClick onItemClick){
        this.onItemClick = onItemClick;
    }

    public interface OnItemClick {
            void OnItemClickLinstener(String position);
    }


    @Override
    public int getCount() {
        return nodeLinkedList.size();
    }

    @Override
    public Object getItem(int position) {
        return nodeLinkedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when nodes are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A row is inflated only when no view is recycled; its views are cached in the tag for
            // reuse.
            convertView = inflater.inflate(R.layout.tree_listview_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
            holder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Node current = (Node) getItem(position);
        holder.label.setText(current.get_label());
        // On each draw the icon is stored on the node itself, based on its expand state.
        if (current.isExpand()) {
            current.set_icon(R.drawable.icon_chat_arrow_down);
        } else {
            current.set_icon(R.drawable.icon_chat_arrow);
        }
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setImageResource(current.get_icon());
        // The indent grows with the level; the other sides get a fixed 5 pixels.
        convertView.setPadding(current.get_level() * retract, 5, 5, 5);
        return convertView;
    }

    static class ViewHolder {
        public ImageView imageView;
        public TextView label;

    }

}
