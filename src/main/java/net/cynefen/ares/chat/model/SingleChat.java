/*
 * Holds one single-chat peer's email, name and avatar plus voice alert, notification bar alert and
 * pinned flags, and can be passed between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must agree on field order, and with no equals override two
 * instances compare by identity.
 */
package net.cynefen.ares.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SingleChat implements Parcelable {

    /**
     * isVoiceAlert：语音提醒
     * isNotificationBarAlert：通知栏提醒
     * isSticked：聊天置顶
     */

    private String email;
    private String name;
    private String avatar;
    private boolean isVoiceAlert;
    private boolean isNotificationBarAlert;
    private boolean isSticked;

    public SingleChat() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isVoiceAlert() {
        return isVoiceAlert;
    }

    public void setVoiceAlert(boolean voiceAlert) {
        this.isVoiceAlert = voiceAlert;
    }

    public boolean isNotificationBarAlert() {
        return isNotificationBarAlert;
    }

    public void setNotificationBarAlert(boolean notificationBarAlert) {
        this.isNotificationBarAlert = notificationBarAlert;
    }

    public boolean isSticked() {
        return isSticked;
    }

    public void setSticked(boolean sticked) {
        this.isSticked = sticked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the exact order writeToParcel writes: three strings, then three ints for the flags,
     * where only 1 means true.
     */
    private SingleChat(Parcel in) {
        email = in.readString();
        name = in.readString();
        avatar = in.readString();
        isVoiceAlert = in.readInt() == 1;
        isNotificationBarAlert = in.readInt() == 1;
        isSticked = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(avatar);
        // Flags are written as 1 or 0 in the order voice, notification bar, pinned; for a chat
        // that is only pinned the ints written are 0, 0, 1, and swapping two of these lines
        // without swapping the reads swaps the flags.
        dest.writeInt(isVoiceAlert ? 1 : 0);
        dest.writeInt(isNotificationBarAlert ? 1 : 0);
        dest.writeInt(isSticked ? 1 : 0);
    }

    public static final Parcelable.Creator<SingleChat> CREATOR = new Parcelable.Creator<SingleChat>() {
        public SingleChat createFromParcel(Parcel in) {
            return new SingleChat(in);
        }

        public SingleChat[] newArray(int size) {
            return new SingleChat[size];
        }
    };
}
