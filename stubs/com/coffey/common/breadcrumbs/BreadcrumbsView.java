/*
 * Stand-in for the breadcrumbs library's BreadcrumbsView (not served): a scrolling row of the
 * trail's places separated by ">". A click on an earlier place removes the places after it and
 * calls the callback's onNavigateBack with that place and its position.
 */
package com.coffey.common.breadcrumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbsView extends HorizontalScrollView {

    private final List<BreadcrumbItem> items = new ArrayList<>();
    private final LinearLayout row;
    private DefaultBreadcrumbsCallback callback;

    public BreadcrumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setCallback(DefaultBreadcrumbsCallback callback) {
        this.callback = callback;
    }

    public List<BreadcrumbItem> getItems() {
        return items;
    }

    public void addItem(BreadcrumbItem item) {
        items.add(item);
        show();
    }

    public void removeAllItem() {
        items.clear();
        show();
    }

    private void show() {
        row.removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView text = new TextView(getContext());
            text.setPadding(padding, padding, padding, padding);
            text.setText(i == 0 ? items.get(i).getSelectedItem() : "> " + items.get(i).getSelectedItem());
            if (i < items.size() - 1) {
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack(position);
                    }
                });
            }
            row.addView(text);
        }
    }

    private void navigateBack(int position) {
        BreadcrumbItem item = items.get(position);
        items.subList(position + 1, items.size()).clear();
        show();
        if (callback != null) {
            callback.onNavigateBack(item, position);
        }
    }
}
