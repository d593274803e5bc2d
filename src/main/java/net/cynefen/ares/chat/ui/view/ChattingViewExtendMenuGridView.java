/*
 * Builds the chat extended-menu grid from three parallel resource arrays of ids, names and
 * drawables, and forwards each tapped item's bean to a listener. The constructor inflates the
 * layout, finds the grid, fills the adapter and then attaches the click handler, and that order is
 * required because filling needs the grid. When log sending is off, the last array entry is
 * dropped.
 */
package net.cynefen.ares.chat.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatViewExpandBean;
import net.cynefen.ares.chat.ui.adapter.ChattingViewExtendMenuAdapter;

public class ChattingViewExtendMenuGridView extends RelativeLayout {

    public static final String ITEM_TAKE_PICTURE = "1";
    public static final String ITEM_PICTURE = "2";
    public static final String ITEM_FILE = "3";
    public static final String ITEM_LOG = "4";

    /**
     * 是否显示发送送手机日志
     */
    protected boolean isShowLogItem = false;
    protected View view;
    protected List<ChatViewExpandBean> mAppBeanList;
    private GridView mExtendMenu;
    private ChattingViewExtendMenuAdapter adapter;
    private Context mContext;
    private ChattingViewExtendMenuItemClickListener mChattingViewExtendMenuItemClickListener;

    /**
     * isShowPhoneLog decides whether the last resource entry is kept; the listener may be null, in
     * which case taps do nothing until one is set.
     */
    public ChattingViewExtendMenuGridView(Context context, boolean isShowPhoneLog,
                                          ChattingViewExtendMenuItemClickListener chattingViewExtendMenuItemClickListener) {
        super(context, null);
        view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_keyboard_apps, this);
        this.mContext = context;
        this.isShowLogItem = isShowPhoneLog;
        this.mChattingViewExtendMenuItemClickListener = chattingViewExtendMenuItemClickListener;
        // Must run before initData, which sets the adapter on the grid found here.
        initView();
        initData();
        setListener();
    }

    private void setListener() {
        mExtendMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                if (mChattingViewExtendMenuItemClickListener != null) {
                    // The listener field is read at tap time, so a listener set later through the
                    // setter takes effect; the bean comes from the adapter by the tapped position.
                    mChattingViewExtendMenuItemClickListener.onExtendMenuItemClick(((ChatViewExpandBean) adapter.getItem(position)), view, position, id);
                }
            }
        });
    }

    private void initData() {
        mAppBeanList = new ArrayList<ChatViewExpandBean>();
        String[] items_ids = mContext.getResources().getStringArray(R.array.expend_menu_item_ids);
        String[] items_names = mContext.getResources().getStringArray(R.array.expend_menu_item_strings);
        TypedArray items_pics = mContext.getResources().obtainTypedArray(R.array.expend_menu_item_drawables);
        // The ids array sets the count, so the names and drawables arrays must be at least as
        // long; a drawable entry that is not a resource gives id 0.
        for (int i = 0; i < items_ids.length; i++) {
            mAppBeanList.add(new ChatViewExpandBean(items_ids[i], items_pics.getResourceId(i, 0), items_names[i]));
        }

        // the log item is the last entry
        if (!isShowLogItem && mAppBeanList.size() > 0) {
            // For example, four resource entries with log sending off give three grid items; an
            // empty list is left as it is.
            mAppBeanList.remove(mAppBeanList.size() - 1);
        }


        adapter = new ChattingViewExtendMenuAdapter(getContext(), mAppBeanList);
        mExtendMenu.setAdapter(adapter);
    }

    protected void initView() {
        mExtendMenu = (GridView) view.findViewById(R.id.gv_apps);
    }


    public ChattingViewExtendMenuItemClickListener getChattingViewExtendMenuItemClickListener() {
        return mChattingViewExtendMenuItemClickListener;
    }

    /**
     * Replaces the listener used for later taps; null stops click forwarding.
     */
    public void setChattingViewExtendMenuItemClickListener(ChattingViewExtendMenuItemClickListener listennr) {
        this.mChattingViewExtendMenuItemClickListener = listennr;
    }

    public interface ChattingViewExtendMenuItemClickListener {
        void onExtendMenuItemClick(ChatViewExpandBean chatViewExpandBean, View itemView, int position, long id);
    }
}
