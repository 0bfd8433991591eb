/*
 * Plain holder for an image's key, search word and nested attributes (title, URLs, pixel sizes,
 * file paths), which PictureItem(ImageInfo) copies field by field.
 */
package com.obvito.pics.data;

public class ImageInfo {
    public String key;
    public ImageAttrs attrs;
    public String search_word;

    public class ImageAttrs {
        public String title;
        public String thumb_url;
        public String from_url;
        public String url;
        public int width;
        public int height;
        public int thumb_width;
        public int thumb_height;
        public String low_file;
        public String medium_file;
    }
}
