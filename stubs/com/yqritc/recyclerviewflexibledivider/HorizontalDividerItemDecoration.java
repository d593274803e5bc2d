/*
 * Stand-in for recyclerview-flexibledivider's HorizontalDividerItemDecoration (not served): the
 * support library's DividerItemDecoration draws the theme's list divider below each row.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A divider follows every row, the last too; the library's default leaves out the last.
 */
public class HorizontalDividerItemDecoration extends DividerItemDecoration {

    private HorizontalDividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(context);
        }
    }
}
