/*
 * Stand-in for the breadcrumbs library's DefaultBreadcrumbsCallback (not served): told when the
 * user goes back to an earlier place of the trail (the places after it are already removed).
 */
package com.coffey.common.breadcrumbs;

public abstract class DefaultBreadcrumbsCallback {

    public abstract void onNavigateBack(BreadcrumbItem item, int position);

    public abstract void onNavigateNewLocation(BreadcrumbItem newItem, int changedPosition);
}
