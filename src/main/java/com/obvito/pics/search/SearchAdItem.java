/*
 * Search item with a null key that carries an express ad for SearchAdCell.
 */
package com.obvito.pics.search;

import com.obvito.lib.ad.ESExpressAdItem;

public class SearchAdItem extends SearchItem {
    public ESExpressAdItem adItem;
    protected SearchAdItem() {
        super(null);
    }
}
