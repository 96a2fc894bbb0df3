package com.jalvivex.vera.image;

/**
 * Where an image comes from, one of a file path, a URI or a resource id (-1 when none), and the
 * width it is shown at.
 */
public class ImageInfo {
    public String path;
    public String url;
    public int id = -1;
    public int width;
}
