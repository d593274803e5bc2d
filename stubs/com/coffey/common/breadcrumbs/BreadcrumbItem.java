/*
 * Stand-in for the breadcrumbs library's BreadcrumbItem (not served): one place of the trail, with
 * its texts; the first one is shown.
 */
package com.coffey.common.breadcrumbs;

import java.util.List;

public class BreadcrumbItem {

    private final List<String> items;

    public BreadcrumbItem(List<String> items) {
        this.items = items;
    }

    public String getSelectedItem() {
        return items.isEmpty() ? "" : items.get(0);
    }
}
