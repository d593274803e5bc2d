package net.cynefen.ares.framework.mail;

/**
 * What the main screen offers to the mail list and the mail manager.
 */
public interface MainActivityAbilityForMail {

    enum SelectAction {
        Select_All, UnSelect_All
    }

    /**
     * Opens the folder picker for moving the selected mails.
     */
    void selectFolder();

    /**
     * Restores the bars after the mail list leaves edit mode.
     */
    void updateViewForCancelMailListEdit();

    /**
     * Shows the edit bars; the action tells which select button to offer.
     */
    void updateViewForMailListEdit(SelectAction action);

    void showSendMailProgress();

    void hideSendMailProgress();

    void setSendMailProgress(int percent);
}
