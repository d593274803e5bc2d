/*
 * Stand-in for the sliding tutorial library's TransformItem (com.cleveroad.slidingtutorial): a
 * view of a page that moves while the pages slide. The app's pages give none.
 */
package com.cleveroad.slidingtutorial;

public class TransformItem {
}
