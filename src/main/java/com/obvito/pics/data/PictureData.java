/*
 * Groups the inner data classes for server responses about users, favorite folders, picture briefs
 * and search-word related folders. The paged lists carry next_cursor next to their items. These
 * are non-static inner classes, so creating one with new needs an enclosing PictureData instance.
 * Every list initialized here is final and starts empty.
 */
package com.obvito.pics.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureData {

    public class UserList {
        public final List<User> users = new ArrayList<User>();
        public long next_cursor;
    }

    public class FavoriteFolderList {
        public final List<FavoriteFolder> folders = new ArrayList<FavoriteFolder>();
        public long next_cursor;
    }

    public class FavoriteFolder {
        public String folder_id;
        public User owner;
        public String name;
        public boolean is_thumbup;
        public int thumbup_sum;
        public int total_pictures;
        public List<ImageInfo> preview_images;

        /**
         * Copies only when the folder_ids match, and two nulls count as equal. folder_id and owner
         * are kept, and preview_images is shared with the source, not copied.
         */
        public boolean assign(FavoriteFolder folder) {
            if (!TextUtils.equals(folder_id, folder.folder_id)) {
                return false;
            }

            name = folder.name;
            is_thumbup = folder.is_thumbup;
            thumbup_sum = folder.thumbup_sum;
            total_pictures = folder.total_pictures;
            preview_images = folder.preview_images;
            return true;
        }
    }

    public class PictureBrief {
        public String pic_key;
        /**
         * Both sub-objects are created with the brief, so they are never null.
         */
        public final PictureBriefUser user_data = new PictureBriefUser();
        public final PictureBriefFolder folder_data = new PictureBriefFolder();
    }

    public class PictureBriefUser {
        public List<String> preview_portraits;
        public int total_users;
    }

    public class PictureBriefFolder {
        public List<ImageInfo> preview_images;
        public int total_folders;
    }

    public class PicturesBriefList {
        public final List<PictureBrief> pictures = new ArrayList<PictureBrief>();
    }

    public class SearchwordRelatedFolders {
        public final List<FavoriteFolder> folders = new ArrayList<FavoriteFolder>();
        public String search_word;
        public int total_folders;
        public long next_cursor;
    }

    public class SearchwordRelatedFoldersBrief {
        public final List<ImageInfo> preview_images = new ArrayList<ImageInfo>();
        public String search_word;
        public int total_folders;
    }

}
