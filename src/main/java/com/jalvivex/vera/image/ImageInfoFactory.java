package com.jalvivex.vera.image;

/**
 * Reads an image source of the image viewer: a resource id in digits, a file path from "/", else a
 * URI (content:, file:, android.resource:).
 */
public final class ImageInfoFactory {
    private ImageInfoFactory() {}

    /** The source's ImageInfo, shown at width; null for a null source. */
    public static ImageInfo create(String source, int width) {
        if (source == null) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.width = width;
        String value = source.trim();
        if (value.matches("\\d+")) {
            info.id = Integer.parseInt(value);
        } else if (value.startsWith("/")) {
            info.path = value;
        } else {
            info.url = value;
        }
        return info;
    }
}
