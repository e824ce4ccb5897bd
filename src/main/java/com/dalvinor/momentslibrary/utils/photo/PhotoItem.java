package com.dalvinor.momentslibrary.utils.photo;

import java.io.Serializable;

/**
 * One image of an album. thumbnailPath is null when MediaStore holds no thumbnail for it; selected
 * is the picker's mark.
 */
public class PhotoItem implements Serializable {
    public String imageId;
    public String imagePath;
    public String thumbnailPath;
    public boolean selected = false;
}
