/*
 * Static slots holding a shared picture data source and list; isUnset is true while either is
 * null.
 */
package com.obvito.pics.imageslide;

import com.obvito.lib.data.ESDataSource;
import com.obvito.pics.data.PictureItem;

import java.util.List;

public class SlideDataHolder {

    public static ESDataSource<? extends PictureItem> dataSource;
    public static List<PictureItem> dataList;

    public static boolean isUnset() {
        return dataSource == null || dataList == null;
    }
}
