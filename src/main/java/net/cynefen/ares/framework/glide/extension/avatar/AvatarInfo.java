/*
 * Holds an avatar's URL, or object key, and name as one Glide model. equals and hashCode are
 * null-safe and cover both fields, so two instances with the same URL but different names count as
 * different models.
 */
package net.cynefen.ares.framework.glide.extension.avatar;

/**
 * Glide model for a user's avatar: the image URL and the user's name. Loaded by
 * {@link AvatarInfoModelLoader}, registered in GlideSettingModule.
 */
public class AvatarInfo {

    private final String mUrl;
    private final String mName;

    public AvatarInfo(String url, String name) {
        mUrl = url;
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvatarInfo)) {
            return false;
        }
        AvatarInfo other = (AvatarInfo) o;
        return (mUrl == null ? other.mUrl == null : mUrl.equals(other.mUrl))
                && (mName == null ? other.mName == null : mName.equals(other.mName));
    }

    @Override
    public int hashCode() {
        // Both fields null gives 0; otherwise it combines them as 31 times the URL hash plus the
        // name hash.
        int result = mUrl != null ? mUrl.hashCode() : 0;
        return 31 * result + (mName != null ? mName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AvatarInfo{url=" + mUrl + ", name=" + mName + "}";
    }
}
