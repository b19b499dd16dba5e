package model;

import android.net.Uri;

/** A folder of the device's photos as the media store groups them: its bucket id, name, newest photo and count. */
public class GalleryAlbum {
    public final long id;
    public final String name;
    public final Uri cover;
    public int count;

    public GalleryAlbum(long id, String name, Uri cover) {
        this.id = id;
        this.name = name;
        this.cover = cover;
    }
}
