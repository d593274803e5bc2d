/*
 * Shows a full-width dialog anchored to the bottom of the screen that lays out menu items as grids
 * paged across a ViewPager, with dot indicators when there is more than one page. Construction
 * inflates the layout, and setBottomMenuInfo must then be called with the items to build one
 * GridView page per pageSize items and wire the pager. A tap reports the chosen item through the
 * listener and dismisses the dialog. mCurIndex is shared between the page-change listener, which
 * updates it, and the item click handler, which uses it to turn a grid position into an index in
 * the full list.
 */
package net.cynefen.ares.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.model.BottomMenuBean;
import net.cynefen.ares.framework.ui.adapter.GridViewMenuAdapter;
import net.cynefen.ares.framework.ui.adapter.ViewPagerAdapter;
import net.cynefen.ares.framework.view.DialogTitleView;

public class BottomGridviewMenuDialog extends Dialog implements View.OnClickListener {
	protected DialogTitleView mHeaderVw;
	private String content;
	private String title;
	private Context context;
	protected FrameLayout container;

	private List<View> mPagerList;
	private ViewPager mViewPager;
	private LayoutInflater mInflater;
	private LinearLayout mLinearLayoutDot;
	private int mPageCount;
	/**
	 * Number of items per grid page; both the page count and the click index mapping depend on it.
	 */
	private int pageSize = 10;
	/**
	 * Index of the page currently shown. Only the page-change listener set in setOvalLayout moves
	 * it, so it stays 0 when there is a single page.
	 */
	private int mCurIndex = 0;

	private GridViewMenuItemClickListener mGridViewMenuItemClickListener;

	public GridViewMenuItemClickListener getGridViewMenuItemClickListener() {
		return mGridViewMenuItemClickListener;
	}

	public void setGridViewMenuItemClickListener(GridViewMenuItemClickListener mGridViewMenuItemClickListener) {
		this.mGridViewMenuItemClickListener = mGridViewMenuItemClickListener;
	}

	/**
	 * Receives the item tapped in the grid; the dialog dismisses itself right after calling it.
	 */
	public interface GridViewMenuItemClickListener {
		void onGridViewMenuItemClickListener(BottomMenuBean bean);
	}

	private BottomGridviewMenuDialog(Context context, int defStyleRes) {
		super(context, defStyleRes);
		this.context = context;
		init(context);
	}

	private BottomGridviewMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		init(context);
	}

	public BottomGridviewMenuDialog(Context context) {
		this(context, R.style.dialog_bottom);
	}

	protected void init(Context context) {
		// With cancelable false, the base back handling does nothing, so onBackPressed closes the
		// dialog through dismiss instead.
		setCancelable(false);
		// Android requires window features to be requested before the content view is set, so this
		// call comes before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog_bottom_gridview_menu, null);
		mHeaderVw = (DialogTitleView) dialogView.findViewById(R.id.dialog_header);
		mViewPager = (ViewPager) dialogView.findViewById(R.id.viewpager);
		mLinearLayoutDot = (LinearLayout) dialogView.findViewById(R.id.linearLayout_dot);

		super.setContentView(dialogView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		Display d = window.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = window.getAttributes();
		// Widens the window to the full display width; together with bottom gravity, this makes
		// the dialog span the bottom edge.
		params.width = d.getWidth();
		window.setAttributes(params);
	}

	public void setBottomMenuInfo(String title, final List<BottomMenuBean> mDatas) {
		this.title = title;
		mInflater = LayoutInflater.from(context);

		// Rounds up so that a partial page still gets a grid: 23 items give ceil(2.3) = 3 pages,
		// with the last page holding 3 items. An empty list gives 0 pages.
		mPageCount = (int) Math.ceil(mDatas.size() * 1.0 / pageSize);

		mPagerList = new ArrayList<View>();
		for (int i = 0; i < mPageCount; i++) {
			GridView gridView = (GridView) mInflater.inflate(R.layout.layout_gridview, mViewPager, false);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// Each adapter receives the full list plus its page index and page size, which it uses
			// to pick its own slice.
			gridView.setAdapter(new GridViewMenuAdapter(context, mDatas, i, pageSize));
			mPagerList.add(gridView);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Converts the in-page position to a list index: position 2 on the third page
					// (mCurIndex 2) gives 2 + 2 * 10 = 22.
					int index = position + mCurIndex * pageSize;
					if (mGridViewMenuItemClickListener != null) {
						mGridViewMenuItemClickListener.onGridViewMenuItemClickListener(mDatas.get(index));
					}
					dismiss();
				}
			});
		}
		ViewPagerAdapter mAdapter = new ViewPagerAdapter(mPagerList);
		mViewPager.setAdapter(mAdapter);

		// Dots are built only when there are several pages; otherwise the indicator row is hidden.
		if (mPageCount > 1)
			setOvalLayout();
		else {
			mLinearLayoutDot.setVisibility(View.GONE);
		}

	}

	/**
	 * 设置小圆点
	 */
	public void setOvalLayout() {
		// Appends one dot per page and relies on mInflater and mPageCount from setBottomMenuInfo.
		// It must therefore run after that call and with at least one page, because child 0 is
		// then marked selected.
		for (int i = 0; i < mPageCount; i++) {
			mLinearLayoutDot.addView(mInflater.inflate(R.layout.buttom_gridview_menu_dot, null));
		}
		// 默认显示第一页
		mLinearLayoutDot.getChildAt(0).findViewById(R.id.v_dot)
				.setBackgroundResource(R.drawable.dot_selected);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Resets the previously selected dot before marking the new one, then records the
				// new page so later clicks map into the right slice.
				mLinearLayoutDot.getChildAt(mCurIndex).findViewById(R.id.v_dot)
						.setBackgroundResource(R.drawable.dot_normal);
				mLinearLayoutDot.getChildAt(position).findViewById(R.id.v_dot)
						.setBackgroundResource(R.drawable.dot_selected);
				mCurIndex = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getResources().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title hides the whole header; otherwise the text goes to the header view
		// rather than to the window title.
		if (title != null && title.length() > 0) {
			mHeaderVw.titleTv.setText(title);
			mHeaderVw.setVisibility(View.VISIBLE);
		} else {
			mHeaderVw.setVisibility(View.GONE);
		}
	}

	public void setSubTitle(int titleId) {
		setSubTitle(getContext().getResources().getString(titleId));
	}

	public void setSubTitle(CharSequence title) {
		// For null or empty text, only the subtitle view is hidden and the main title is left as
		// it is.
		if (title != null && title.length() > 0) {
			mHeaderVw.subTitleTv.setText(title);
			mHeaderVw.subTitleTv.setVisibility(View.VISIBLE);
		} else {
			mHeaderVw.subTitleTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The base call does not close a non-cancelable dialog, so dismiss closes it here; no
		// cancel listener runs on this path.
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// Closes the dialog for any view that registers it as its click listener.
		dismiss();
	}
}
