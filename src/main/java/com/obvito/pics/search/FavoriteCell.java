/*
 * Result cell for a favorites list that reports click and delete analytics events labeled with its
 * frame's table name.
 */
package com.obvito.pics.search;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;

public class FavoriteCell extends SearchResultCell {

    /**
     * The frame must be a FavoriteListFrame, or the cast throws ClassCastException; its table name
     * goes to the base cell lowercased.
     */
    public FavoriteCell(ESFrame frame) {
        super(frame, ((FavoriteListFrame)frame).tableName.toLowerCase(), 5);
    }

    @Override
    protected void onItemClicked() {
        ESEventAnalyses.event("FavListCellClick", "Label", ((FavoriteListFrame)getFrame()).tableName);
    }

    @Override
    protected void onItemDeleted(String key) {
        ESEventAnalyses.event("FavListCellDelete", "Label", ((FavoriteListFrame)getFrame()).tableName);
    }
}
