/*
 * Holds one picture folder: its id, name, parent, privacy, update time and delete mark, plus an
 * image count and a picture list that the methods here only append to. Fields come from a database
 * cursor row (readCursor, or readCursorWithPictures, which can also take the row's picture), from
 * server JSON (parseJson), or from fillPictures for the default folder. The name and parent
 * getters return "" instead of null.
 */
package com.obvito.pics.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocalFolder {
    private String folderName;
    private String folderId;
    private String parentFolderId;
    private int imageCount;
    public final List<PictureItem> pictures;
    private boolean isPrivate;
    private long updateTime;
    private boolean deleteMark;

    public LocalFolder() {
        isPrivate = false;
        deleteMark = false;
        pictures = new ArrayList<PictureItem>();
    }

    public String getFolderName() {
        return ESUtils.ifNull(folderName, "");
    }

    /**
     * Unlike the name and parent getters, this returns null until readCursor or parseJson sets it.
     */
    public String getFolderId() {
        return folderId;
    }

    public String getParentFolderId() {
        return ESUtils.ifNull(parentFolderId, "");
    }

    public int getImageCount() {
        return imageCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Appends to the existing list rather than replacing it, and always names the folder with the
     * localized default name.
     */
    public void fillPictures(int imageCount, List<PictureItem> pictures) {
        this.imageCount = imageCount;
        this.pictures.addAll(pictures);
        this.folderName = ESApplicationHelper.getContext().getString(R.string.folder_default_name);
    }

    public void readCursor(Cursor cursor) {
        folderId = cursor.getString(cursor.getColumnIndex("folderID"));
        folderName = cursor.getString(cursor.getColumnIndex("folderName"));
        // Any non-zero integer counts as private.
        isPrivate = cursor.getInt(cursor.getColumnIndex("folderPrivate")) != 0;
        parentFolderId = cursor.getString(cursor.getColumnIndex("parentFolderID"));
        updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
    }

    /**
     * Each call reads one cursor row and reassigns the folder fields. Calling it for each row with
     * addRowPicture set adds one picture per row to pictures.
     */
    public void readCursorWithPictures(Cursor cursor, boolean readImageCount, boolean addRowPicture) {
        readCursor(cursor);
        // 如果只有一张图片，但是该图片没有属性信息，也不登记
        if (readImageCount) {
            // When readImageCount is false, imageCount keeps its previous value.
            imageCount = cursor.getInt(cursor.getColumnIndex("imageCount"));
            if (imageCount == 1 && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("attrs")))) {
                imageCount = 0;
            }
        }
        // The cursor row carries one picture, which is added only when addRowPicture is set and the
        // count is positive. A lone image without attrs was zeroed above and is skipped.
        if (addRowPicture && imageCount > 0) {
            PictureItem item = new PictureItem();
            item.readCursor(cursor);
            pictures.add(item);
        }
    }

    public void parseJson(JSONObject json) {
        // A null json leaves every field as it was; otherwise missing keys give "", false or 0
        // rather than keeping the old values.
        if (json == null) {
            return;
        }
        folderId = json.optString("folder_id");
        folderName = json.optString("name");
        isPrivate = json.optBoolean("is_private");
        parentFolderId = json.optString("parent_id");
        updateTime = json.optLong("update_time");
        deleteMark = json.optBoolean("delete_mark");
    }

    public boolean isDeleteMark() {
        return deleteMark;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
