package com.dalvinor.momentslibrary.utils.photo;

import java.io.Serializable;
import java.util.List;

/**
 * One MediaStore bucket as PhotoAlbumLoader groups it. The "recent" album has an empty bucketId.
 */
public class PhotoAlbum implements Serializable {
    public String bucketId;
    public String bucketName;
    public int count = 0;
    public List<PhotoItem> images;
}
