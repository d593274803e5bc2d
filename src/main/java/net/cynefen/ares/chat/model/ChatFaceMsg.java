/*
 * Pairs an int index with a byte array; accessors keep the array reference as given.
 */
package net.cynefen.ares.chat.model;

import java.util.Arrays;

public class ChatFaceMsg {
    private int index;
    private byte[] faceByteArray;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getFaceByteArray() {
        return faceByteArray;
    }

    public void setFaceByteArray(byte[] faceByteArray) {
        this.faceByteArray = faceByteArray;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each byte, or null when no array is set, so the text grows with
        // the array.
        return "ChatFaceMsg{" +
                "index=" + index +
                ", faceByteArray=" + Arrays.toString(faceByteArray) +
                '}';
    }
}
