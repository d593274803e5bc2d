/*
 * A media-store picture identified by its file path, with a flag for sending the original file.
 * Equality and hashing use the path alone, so hash sets and list lookups treat copies as one
 * photo.
 */
package net.cynefen.photopicker.entity;

import java.io.Serializable;

/**
 * One picture of the media store. Two photos are the same when their paths are, so a selection
 * keeps a photo once however often its entry is copied.
 */
public class Photo implements Serializable {

    private String path;
    private boolean fullImage;

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * True when the original file is to be sent rather than a scaled copy.
     */
    public boolean isFullImage() {
        return fullImage;
    }

    public void setFullImage(boolean fullImage) {
        this.fullImage = fullImage;
    }

    @Override
    public boolean equals(Object o) {
        // The path must be non-null for equals and hashCode to work; a null argument fails the
        // instanceof test.
        return o instanceof Photo && path.equals(((Photo) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
