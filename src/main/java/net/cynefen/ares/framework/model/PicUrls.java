package net.cynefen.ares.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat image handed to the image browser: where it is stored locally and on OSS, and what
 * identifies it.
 */
public class PicUrls implements Parcelable {

    private String imgUUID;
    private String accountUUID;
    private String imgMd5;
    private String checksum;
    private String localPath;
    private boolean showOriginalImag;
    private String ossObjectKey;
    private long imgSize;

    protected PicUrls(Parcel in) {
        imgUUID = in.readString();
        accountUUID = in.readString();
        imgMd5 = in.readString();
        checksum = in.readString();
        localPath = in.readString();
        showOriginalImag = in.readByte() != 0;
        ossObjectKey = in.readString();
        imgSize = in.readLong();
    }

    public static final Creator<PicUrls> CREATOR = new Creator<PicUrls>() {
        @Override
        public PicUrls createFromParcel(Parcel in) {
            return new PicUrls(in);
        }

        @Override
        public PicUrls[] newArray(int size) {
            return new PicUrls[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgUUID);
        dest.writeString(accountUUID);
        dest.writeString(imgMd5);
        dest.writeString(checksum);
        dest.writeString(localPath);
        dest.writeByte((byte) (showOriginalImag ? 1 : 0));
        dest.writeString(ossObjectKey);
        dest.writeLong(imgSize);
    }

    public String getImgUUID() {
        return imgUUID;
    }

    public void setImgUUID(String imgUUID) {
        this.imgUUID = imgUUID;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setShowOriginalImag(boolean showOriginalImag) {
        this.showOriginalImag = showOriginalImag;
    }

    public String getOssObjectKey() {
        return ossObjectKey;
    }

    public void setOssObjectKey(String ossObjectKey) {
        this.ossObjectKey = ossObjectKey;
    }

    public long getImgSize() {
        return imgSize;
    }

    public void setImgSize(long imgSize) {
        this.imgSize = imgSize;
    }
}
