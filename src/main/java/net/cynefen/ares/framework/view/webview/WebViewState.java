/*
 * Names three web view load states: STOP, LOADING and ERROR.
 */
package net.cynefen.ares.framework.view.webview;

public enum WebViewState
{
    STOP, LOADING, ERROR
}
