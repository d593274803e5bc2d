/*
 * Serializable holder for one chat attachment, with fields for ids, stored name, MD5 and checksum
 * strings, local path and remote URL, byte length, object-storage key, transfer state and message
 * type. It also holds image size, the audio read flag, format and length, and the content as a
 * File and as raw bytes. Accessors store and return values as given, with no checks or copying.
 * Because it is Serializable, ChatMessage.deepCopy copies all of these fields, the byte array
 * included.
 */
package net.cynefen.ares.chat.model;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;

public class ChatAttachmentMsg implements Serializable {
    /**
     * A numeric id kept beside the string attachmentId; nothing here links one to the other.
     */
    private int id;

    private String attachmentId;
    /**存储到db的附件名*/
    private String attachmentName;
    /**
     * Stored as given; no hash is computed or checked against the file here.
     */
    private String attachmentMd5;
    private String attachmentChecksum;
    private String attachmentLocalPath;//外部已可用路径
    private String attachmentRemoteUrl;//外部已可用路径
    /**
     * A long, so lengths above Integer.MAX_VALUE bytes fit; it is 0 until set.
     */
    private long attachmentLength;
    private String attachmentOSSObjectKey;
    /**
     * Both enums are null until set; no default state is chosen here.
     */
    private ChatAttachmentStateEnum attachmentState;
    private ChatMessageTypeEnum chatMessageTypeEnum;
    /**
     * Width and height are plain ints that stay 0 until set.
     */
    private int imageWidth;
    private int imageHeight;

    //音频消息
    private Boolean isMediaReaded;
    /**
     * Format and length are stored as given, with no unit or range checks.
     */
    private String mediaFormat;
    private int mediaSecond;


    /**
     * The File and the byte array are both serialized with the object; a large fileByteArray makes
     * serialization and toString costly.
     */
    private File file;
    private byte[] fileByteArray;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentMd5() {
        return attachmentMd5;
    }

    public void setAttachmentMd5(String attachmentMd5) {
        this.attachmentMd5 = attachmentMd5;
    }

    public String getAttachmentChecksum() {
        return attachmentChecksum;
    }

    public void setAttachmentChecksum(String attachmentChecksum) {
        this.attachmentChecksum = attachmentChecksum;
    }

    public String getAttachmentLocalPath() {
        return attachmentLocalPath;
    }

    public void setAttachmentLocalPath(String attachmentLocalPath) {
        this.attachmentLocalPath = attachmentLocalPath;
    }

    public long getAttachmentLength() {
        return attachmentLength;
    }

    public void setAttachmentLength(long attachmentLength) {
        this.attachmentLength = attachmentLength;
    }

    public ChatAttachmentStateEnum getAttachmentState() {
        return attachmentState;
    }

    public void setAttachmentState(ChatAttachmentStateEnum attachmentState) {
        this.attachmentState = attachmentState;
    }

    public ChatMessageTypeEnum getChatMessageTypeEnum() {
        return chatMessageTypeEnum;
    }

    public void setChatMessageTypeEnum(ChatMessageTypeEnum chatMessageTypeEnum) {
        this.chatMessageTypeEnum = chatMessageTypeEnum;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public byte[] getFileByteArray() {
        return fileByteArray;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getFileByteArray.
     */
    public void setFileByteArray(byte[] fileByteArray) {
        this.fileByteArray = fileByteArray;
    }

    public Boolean getMediaReaded() {
        return isMediaReaded;
    }

    /**
     * Accepts null, which puts the flag back in its unset state.
     */
    public void setMediaReaded(Boolean mediaReaded) {
        isMediaReaded = mediaReaded;
    }

    public String getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(String mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    public int getMediaSecond() {
        return mediaSecond;
    }

    public void setMediaSecond(int mediaSecond) {
        this.mediaSecond = mediaSecond;
    }

    public String getAttachmentRemoteUrl() {
        return attachmentRemoteUrl;
    }

    public void setAttachmentRemoteUrl(String attachmentRemoteUrl) {
        this.attachmentRemoteUrl = attachmentRemoteUrl;
    }

    public String getAttachmentOSSObjectKey() {
        return attachmentOSSObjectKey;
    }

    public void setAttachmentOSSObjectKey(String attachmentOSSObjectKey) {
        this.attachmentOSSObjectKey = attachmentOSSObjectKey;
    }

    @Override
    public String toString() {
        // Arrays.toString writes every element of fileByteArray, so the text grows with the
        // content. It prints null for a null array. The File prints as its path.
        return "ChatAttachmentMsg{" +
                "id=" + id +
                ", attachmentId='" + attachmentId + '\'' +
                ", attachmentName='" + attachmentName + '\'' +
                ", attachmentMd5='" + attachmentMd5 + '\'' +
                ", attachmentChecksum='" + attachmentChecksum + '\'' +
                ", attachmentLocalPath='" + attachmentLocalPath + '\'' +
                ", attachmentRemoteUrl='" + attachmentRemoteUrl + '\'' +
                ", attachmentLength=" + attachmentLength +
                ", attachmentOSSObjectKey='" + attachmentOSSObjectKey + '\'' +
                ", attachmentState=" + attachmentState +
                ", chatMessageTypeEnum=" + chatMessageTypeEnum +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", isMediaReaded=" + isMediaReaded +
                ", mediaFormat='" + mediaFormat + '\'' +
                ", mediaSecond=" + mediaSecond +
                ", file=" + file +
                ", fileByteArray=" + Arrays.toString(fileByteArray) +
                '}';
    }
}
