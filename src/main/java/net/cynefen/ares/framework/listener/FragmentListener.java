/*
 * A concrete class whose methods for titles, the right button, voice play mode and bar visibility
 * all have empty bodies. Calling one does nothing unless a subclass overrides it.
 */
package net.cynefen.ares.framework.listener;

public class FragmentListener {
    public void setTitle(String title, String text, String btnTitle) {
    }

    public void setTitle(String title, String leftTitle, String rightTitle, boolean isBottom) {
    }

    public void setRightBtnTitle(boolean isSubTitle, boolean isClickable, String title) {
    }

    public void setVoicePlayModle(boolean isPrivateModel) {
    }

    public void showOrHideToolbarAndBottombar(boolean isFullScreen) {
    }

}
