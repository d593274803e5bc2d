/*
 * Binds download rows for a list of FileList.DataBean items and pairs each item with a FileInfo
 * entry in fileInfoMap, keyed by the item's index id. The item's status string decides which of
 * the start, stop and reload buttons is shown. Each button click changes that status, swaps the
 * buttons, and passes the FileInfo id (plus url and file name for start) and the item's list index
 * to the IDownLoderListener. Clicks have no effect until setLoderListener is called, and the map
 * must hold an entry for an item before its buttons are clicked. Progress is drawn by the static
 * bindProgress from the FileInfo, so callers can refresh a row's bar without a full rebind.
 */
package net.cynefen.ecloud.ui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wenld.downloadutils.DownLoadStutasUtil;
import com.wenld.downloadutils.bean.FileInfo;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.ui.adapter.adapterRecy.AdvancedAdapter;
import net.cynefen.ecloud.utils.BytetoKbUtils;
import net.cynefen.ecloud.widgets.FlikerProgressBar;

    public class DownListAdapter extends AdvancedAdapter<DownListAdapter.Holder, FileList.DataBean> {

		Context mContext;
        /**
         * Receives the button actions; while it is null a click changes nothing, not even the
         * shown status.
         */
        IDownLoderListener loderListener;
        double rate;
        public  static boolean bool;

		public  static int type=1;
        /**
         * Keyed by DataBean index id and read both at bind time (for progress) and at click time
         * (for the download id, url and name), so replacing it through setFileInfoMap also affects
         * later clicks on rows already bound.
         */
        public Map<String, FileInfo> fileInfoMap = new HashMap<>();
	
		public DownListAdapter(Context context) {
		mContext = context;
		}

        public Map<String, FileInfo> getFileInfoMap() {
            return fileInfoMap;
        }

        public void setFileInfoMap(Map<String, FileInfo> fileInfoMap) {
            this.fileInfoMap = fileInfoMap;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        @Override
        public void onBindAdvanceViewHolder(final Holder viewHolder, final int position) {
		    final FileList.DataBean item = mData.get(position);
		// The title view's tag holds the index id of the item last bound to this holder. Text,
		// buttons and listeners are set only when the holder receives a different item, so a
		// repeated bind of the same item skips straight to the progress update below.
		if(!item.getIndex_id().equals(viewHolder.tv_item_pdfthree.getTag())) {
		    viewHolder.tv_item_pdfthree.setText(item.getStorage_name());
            // file_size is a byte count held as text; for example "2048" is parsed to 2048L and
            // then formatted by BytetoKbUtils.
            viewHolder.tv_memo_item_pdfthree.setText(BytetoKbUtils.getNetFileSizeDescription(Long.parseLong(item.getFile_size())));
            viewHolder.tv_item_pdfthree.setTag(item.getIndex_id());
            // Status "1" (new) and "4" (paused) show start, "2" shows stop, anything else shows
            // reload; the click handlers below keep the same mapping when they change the status.
            if (item.getStstus().equals("1") || item.getStstus().equals("4")){
                viewHolder.btnStart.setVisibility(View.VISIBLE);
                viewHolder.btnStop.setVisibility(View.GONE);
                viewHolder.btnReload.setVisibility(View.GONE);

                // Posted so the click runs after the row's listeners below are attached; it starts
                // the download for an item bound with status "1", not for one the user paused.
                if (item.getStstus().equals("1")) {
                    viewHolder.btnStart.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.btnStart.performClick();
                        }
                    });
                }

            } else if (item.getStstus().equals("2")){
                viewHolder.btnStart.setVisibility(View.GONE);
                viewHolder.btnStop.setVisibility(View.VISIBLE);
                viewHolder.btnReload.setVisibility(View.GONE);

            } else {
                viewHolder.btnStart.setVisibility(View.GONE);
                viewHolder.btnStop.setVisibility(View.GONE);
                viewHolder.btnReload.setVisibility(View.VISIBLE);
            }
            // The listeners capture this bind's item and holder and are replaced only when the
            // holder is bound to a different index id.
            viewHolder.btnStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
					if (loderListener != null){
                        // Marks the item as running, so its next full bind shows stop instead of
                        // start and does not perform the automatic click again.
                        item.setStstus("2");
                        viewHolder.btnStart.setVisibility(View.GONE);
                        viewHolder.btnStop.setVisibility(View.VISIBLE);
                        viewHolder.btnReload.setVisibility(View.GONE);
                        // The entry is looked up by the bound item and its current index in the
                        // list, so a shifted list still acts on the same item.
                        loderListener.start(fileInfoMap.get(item.getIndex_id()).getId()
                                ,fileInfoMap.get(item.getIndex_id()).getUrl(),
                                fileInfoMap.get(item.getIndex_id()).getFileName()
                                ,mData.indexOf(item));
                    }
                }
            });
            viewHolder.btnStop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (loderListener != null){
                        // Status "4" shows start on the next full bind without the automatic click
                        // that status "1" triggers.
                        item.setStstus("4");
                        viewHolder.btnStart.setVisibility(View.VISIBLE);
                        viewHolder.btnStop.setVisibility(View.GONE);
                        viewHolder.btnReload.setVisibility(View.GONE);
						loderListener.stop(fileInfoMap.get(item.getIndex_id()).getId(),mData.indexOf(item));

                    }

                }
            });
            viewHolder.btnReload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (loderListener != null){
                        // Reload moves the item to the same running status "2" as start, but the
                        // listener receives only the id and position, not the url or name.
                        item.setStstus("2");
                        viewHolder.btnStart.setVisibility(View.GONE);
                        viewHolder.btnStop.setVisibility(View.VISIBLE);
                        viewHolder.btnReload.setVisibility(View.GONE);
						loderListener.reload(fileInfoMap.get(item.getIndex_id()).getId(),mData.indexOf(item));
                    }
                }
            });
        }

    	// Progress is drawn on every bind, including rebinds of the same item; without a FileInfo
    	// entry the bar keeps whatever this holder last showed.
    	FileInfo fileInfo = fileInfoMap.get(item.getIndex_id());
    	if (fileInfo == null){
			return;
		}
        bindProgress(viewHolder, fileInfo);
    	
   	}

    /**
     * 更新下载列表中的下载进度
     *
     * @param holder
     * @param fileInfo
     */
    public static void bindProgress(Holder holder, FileInfo fileInfo) {

        // The percentage is set only when finished and length are both positive, so a zero length
        // is never divided by and a row with nothing downloaded keeps its previous value. For
        // example, finished 512 of length 2048 gives 512/2048*100 = 25.
        if (fileInfo.getFinished() != null && fileInfo.getFinished() > 0 && fileInfo.getLength() != null && fileInfo.getLength() > 0) {
            holder.flikerbar_item_pdfthree.setProgress((int)((double)fileInfo.getFinished()/fileInfo.getLength()*100));
        }
        // The bar's look follows the library's status code for this FileInfo; codes other than 1
        // to 4 leave the bar unchanged.
        switch (DownLoadStutasUtil.getDownLoadStatus(fileInfo)) {
            case 1: // not started
                holder.flikerbar_item_pdfthree.unBeginLoad();
                break;
            case 2: // downloading
                holder.flikerbar_item_pdfthree.processingLoad();
                break;
            case 3: // paused
                holder.flikerbar_item_pdfthree.pauseLoad();
                break;
            case 4: // finished
                holder.flikerbar_item_pdfthree.finishLoad();
                break;
            default:
                break;
        }
    }

    /**
     * Colors the whole string with one foreground color; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either end uncolored.
     */
    private SpannableString setColorSpan(String content, int color) {
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(colorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
    
        @Override
        public Holder onCreateAdvanceViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.disk_downlistingitem, parent, false);
            Holder holderThree = new Holder(v);
            return holderThree;
        }

        public void setLoderListener(IDownLoderListener loderListener) {
            this.loderListener = loderListener;
        }

        @Override
		public int getAdvanceViewType(int position) {
			// Every position uses the same row layout, so one holder type serves the whole list.
			return 0;
		}

	/**
	 * Looks up the row's views once per inflated row so that each bind reuses them instead of
	 * searching the layout again.
	 */
	public class Holder extends AdvancedAdapter.ViewHolder {
       
        public ImageView iv_item_pdfthree;
		public TextView tv_item_pdfthree;
        public TextView tv_memo_item_pdfthree;
        public FlikerProgressBar flikerbar_item_pdfthree;
        public ImageView btnStart;
        public ImageView btnStop;
		public ImageView btnReload;
        TextView tv_speed;
        public Holder(View itemView) {
            super(itemView);
            this.iv_item_pdfthree = (ImageView) itemView.findViewById(R.id.iv_item_pdfthree);
            this.tv_item_pdfthree = (TextView) itemView.findViewById(R.id.tv_item_pdfthree);
            this.tv_memo_item_pdfthree = (TextView) itemView.findViewById(R.id.tv_memo_item_pdfthree);
            this.flikerbar_item_pdfthree = (FlikerProgressBar) itemView.findViewById(R.id.flikerbar_item_pdfthree);
            this.btnStart = (ImageView) itemView.findViewById(R.id.btn_start);
            this.btnStop = (ImageView) itemView.findViewById(R.id.btn_stop);
			this.btnReload = (ImageView) itemView.findViewById(R.id.btn_reload);
			
           	this.tv_speed = (TextView) itemView.findViewById(R.id.tv_speed);
		}
    }
    
	/**
	 * Callbacks for the row buttons. The id is the FileInfo id, not the DataBean index id, and the
	 * position is the item's index in the adapter data at click time.
	 */
	public interface IDownLoderListener{

		void delete(String path,int position);
		void stop(String id,int position);
		void reload(String id,int position);
		void start(String id, String url,String fileName, int position);
	}
    
}
