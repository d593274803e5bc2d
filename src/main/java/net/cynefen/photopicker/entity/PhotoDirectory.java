/*
 * A named media-store folder with a mutable photo list that callers fill through getPhotos. The
 * cover is whichever photo was added first, or null while the list is empty.
 */
package net.cynefen.photopicker.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder (bucket) of the media store with its photos, newest first; its cover is the first.
 */
public class PhotoDirectory implements Serializable {

    private final String id;
    private final String name;
    private final List<Photo> photos = new ArrayList<>();

    public PhotoDirectory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public String getCoverPath() {
        return photos.isEmpty() ? null : photos.get(0).getPath();
    }
}
