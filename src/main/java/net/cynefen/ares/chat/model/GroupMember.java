/*
 * Represents one member of a group with ids, avatars, contact and role data, and can travel
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order, and equals and hashCode both look only at email, so
 * collections treat members with the same email as one.
 */
package net.cynefen.ares.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMember implements Parcelable {

    private String uid;
    private String avatar;
    private String thumbnailAvatar;// 缩略头像地址
    private String email;
    private String name;
    private boolean isInvite;
    private boolean isAdmin;

    private String dep;// 部门
    private String title;// 群头衔
    private String checksum;

    public GroupMember() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite) {
        isInvite = invite;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDep() {
        return dep;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getThumbnailAvatar() {
        return thumbnailAvatar;
    }

    public void setThumbnailAvatar(String thumbnailAvatar) {
        this.thumbnailAvatar = thumbnailAvatar;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is uid, avatar, thumbnailAvatar, isAdmin, email, name, title, dep, checksum,
        // isInvite; the Parcel stores no field names, so reordering here without the same change
        // in the constructor shifts later values into the wrong fields.
        dest.writeString(uid);
        dest.writeString(avatar);
        dest.writeString(thumbnailAvatar);
        // Booleans go out as ints, 1 for true and 0 for false, because they are read back with
        // readInt.
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(dep);
        dest.writeString(checksum);
        dest.writeInt(isInvite ? 1 : 0);
    }

    /**
     * Android looks up this public static field to rebuild members from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    private GroupMember(Parcel in) {
        uid = in.readString();
        avatar = in.readString();
        thumbnailAvatar = in.readString();
        // Only the value 1 yields true; any other int read here, including 0, gives false.
        isAdmin = in.readInt() == 1;
        email = in.readString();
        name = in.readString();
        title = in.readString();
        dep = in.readString();
        checksum = in.readString();
        isInvite = in.readInt() == 1;
    }

    /**
     * Two members are equal only by email, so list and set lookups ignore uid, name and admin
     * state. Passing null or a non-member gives false; a null email matches only another null email.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupMember)) return false;
        GroupMember member = (GroupMember) o;
        return email == null ? member.email == null : email.equals(member.email);
    }

    @Override
    public int hashCode() {
        // Hashes the email alone so equal members always share a hash; an unset email hashes to 0,
        // and if equals ever compares more fields this must change with it.
        return email == null ? 0 : email.hashCode();
    }
}
