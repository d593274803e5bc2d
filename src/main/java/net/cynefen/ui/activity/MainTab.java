/*
 * Lists the main screen's tabs, each tied to a tab layout, the fragment class shown for it and a
 * one-character tag. charTagToTab maps a tag back to its tab, and getTitle gives the tab's
 * localized name.
 */
package net.cynefen.ui.activity;

import com.net.eyou.contactdata.ui.fragment.ContactsListFragment;

import net.cynefen.R;
import net.cynefen.ares.chat.ui.fragment.ConversationListFragment;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.ecloud.ui.fragment.HomeFragment;
import net.cynefen.ui.fragment.SettingFragment;

public enum MainTab {

    MESSAGE(R.layout.layout_message, ConversationListFragment.class, MainTab.MessageTAG),
    MAIL(R.layout.layout_mail, MailListFragment.class, MainTab.MailTAG),
    CONTACT(R.layout.layout_contact, ContactsListFragment.class, MainTab.ContactTAG),
    DISK(R.layout.layout_disk, HomeFragment.class, MainTab.DiskTAG),
    SETTING(R.layout.layout_setting, SettingFragment.class, MainTab.SettingTAG);

    /**
     * Linear search over all tabs that returns null for an unknown tag: 'a' gives MAIL and 'x'
     * gives null.
     */
    public static MainTab charTagToTab(char tag) {
        for (MainTab tab : values()) {
            if (tab.getTag() == tag) return tab;
        }
        return null;
    }

    private Class<?> clz;
    private int resLayout;
    private char tag;

    /**
     * Tags must stay distinct, because charTagToTab returns the first match.
     */
    public final static char MessageTAG = 'm';
    public final static char MailTAG = 'a';
    public final static char ContactTAG = 'c';
    public final static char DiskTAG = 'd';
    public final static char SettingTAG = 's';

    MainTab(int resLayout, Class<?> clz, char tag) {
        this.resLayout = resLayout;
        this.clz = clz;
        this.tag = tag;
    }

    public Class<?> getClz() {
        return clz;
    }

    /**
     * These setters change the enum constant itself, so the new value is seen everywhere that tab
     * is used for the rest of the process.
     */
    public void setClz(Class<?> clz) {
        this.clz = clz;
    }

    public int getResLayout() {
        return resLayout;
    }

    public void setResLayout(int resLayout) {
        this.resLayout = resLayout;
    }

    /**
     * Looks the title up in the application's resources on each call, so it follows the current
     * locale; the empty default is never returned, since every constant has a case.
     */
    public String getTitle() {
        String title = "";
        switch (this) {
            case MESSAGE:
                title = MailChatApplication.getInstance().getString(R.string.main_tab_name_message);
                break;
            case MAIL:
                title = MailChatApplication.getInstance().getString(R.string.main_tab_name_mail);
                break;
            case CONTACT:
                title = MailChatApplication.getInstance().getString(R.string.main_tab_name_contact);
                break;
            case DISK:
                title = MailChatApplication.getInstance().getString(R.string.main_tab_name_disk);
                break;
            case SETTING:
                title = MailChatApplication.getInstance().getString(R.string.main_tab_name_setting);
                break;
        }
        return title;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }
}
