/*
 * Carries a group and its members between screens as a Parcel. writeToParcel flattens every field
 * in a fixed order, and CREATOR calls the private Parcel constructor, which reads them back in the
 * same order. Server values and local conversation settings sit side by side in one object, with
 * an int id kept apart from the String gid. Members are nested GroupMember parcelables written as
 * a typed list. A Group made with the public constructor has null strings and list, zero numbers
 * and all three local flags false.
 */
package net.cynefen.ares.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A group chat: its server fields (gid, name, avatar, creator, creation time, rename count, state,
 * notice) with its members, and the local settings of its conversation. Passed between screens as
 * a Parcel.
 */
public class Group implements Parcelable {

    private int id;
    private String gid;
    private String name;
    private String avatar;
    private long createtime;
    private String creator;
    private int rename;
    private int state;
    /**
     * The list is stored by reference. setMembers keeps the caller's list and getMembers returns
     * that same object, so changes made through either are seen by both.
     */
    private List<GroupMember> members;
    private String noticeContent;
    private String noticeEmail;
    private long noticeTime;
    private boolean isNotificationBarAlert;
    private boolean isVoiceAlert;
    private boolean isSticked;

    public Group() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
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

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getRename() {
        return rename;
    }

    public void setRename(int rename) {
        this.rename = rename;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public String getNoticeEmail() {
        return noticeEmail;
    }

    public void setNoticeEmail(String noticeEmail) {
        this.noticeEmail = noticeEmail;
    }

    public long getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(long noticeTime) {
        this.noticeTime = noticeTime;
    }

    public boolean isNotificationBarAlert() {
        return isNotificationBarAlert;
    }

    public void setNotificationBarAlert(boolean notificationBarAlert) {
        isNotificationBarAlert = notificationBarAlert;
    }

    public boolean isVoiceAlert() {
        return isVoiceAlert;
    }

    public void setVoiceAlert(boolean voiceAlert) {
        isVoiceAlert = voiceAlert;
    }

    public boolean isSticked() {
        return isSticked;
    }

    public void setSticked(boolean sticked) {
        isSticked = sticked;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads the fields back in this order.
        dest.writeInt(id);
        dest.writeString(gid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeLong(createtime);
        dest.writeString(creator);
        dest.writeInt(rename);
        dest.writeInt(state);
        // writeTypedList accepts a null list, and createTypedArrayList then returns null, so a
        // Group with no members set round-trips with members still null. Each element is written
        // through GroupMember's own writeToParcel.
        dest.writeTypedList(members);
        dest.writeString(noticeContent);
        dest.writeString(noticeEmail);
        dest.writeLong(noticeTime);
        // Booleans are written as ints, 1 for true and 0 for false, to match the constructor's ==
        // 1 test. For example, isSticked true writes 1 and reads back as true.
        dest.writeInt(isNotificationBarAlert ? 1 : 0);
        dest.writeInt(isVoiceAlert ? 1 : 0);
        dest.writeInt(isSticked ? 1 : 0);
    }

    /**
     * The Parcel framework looks up this public static CREATOR field to rebuild Groups. newArray
     * returns a typed array of the requested size whose slots are all null.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Reads must mirror writeToParcel exactly in order and type. A new field has to be added at
     * the same position in both, or every later field shifts and is read as the wrong value.
     */
    private Group(Parcel in) {
        id = in.readInt();
        gid = in.readString();
        name = in.readString();
        avatar = in.readString();
        createtime = in.readLong();
        creator = in.readString();
        rename = in.readInt();
        state = in.readInt();
        // Builds a fresh ArrayList through GroupMember.CREATOR, so the rebuilt Group never shares
        // its list with the one that was written.
        members = in.createTypedArrayList(GroupMember.CREATOR);
        noticeContent = in.readString();
        noticeEmail = in.readString();
        noticeTime = in.readLong();
        // Any int other than 1 reads as false.
        isNotificationBarAlert = in.readInt() == 1;
        isVoiceAlert = in.readInt() == 1;
        isSticked = in.readInt() == 1;
    }
}
