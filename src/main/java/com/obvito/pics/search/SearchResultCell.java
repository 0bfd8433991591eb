/*
 * Renders one SearchItem as a title plus up to three square thumbnails and handles its taps.
 * Tapping the cell or the card opens SearchImageListActivity for the word. The delete button
 * removes the row from the owning SearchListFrame's adapter and soft-deletes it in
 * SearchHistoryDb. Subclasses can react through onItemDeleted and onItemClicked, which do nothing
 * by default.
 */
package com.obvito.pics.search;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvito.lib.R;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.util.RoundConnerImageView;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.imagelist.SearchImageListActivity;

public abstract class SearchResultCell extends ESCell<SearchItem> {

    private final TextView titleView;
    private final LinearLayout cardLayout;

    protected void onItemDeleted(String searchWord){}
    protected void onItemClicked(){}

    public SearchResultCell(ESFrame frame, String entrySource, int recommendCategory) {
        super(frame, com.bstoneinfo.pics.R.layout.search_cell);
        titleView = (TextView) getRootView().findViewById(R.id.tv_title);
        cardLayout = (LinearLayout) getRootView().findViewById(com.bstoneinfo.pics.R.id.card_layout);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchItem item = getItemData();
                // The word and the key each fall back to the other when empty, so an item that has
                // only a key still starts a search.
                String searchWord = ESUtils.ifEmpty(item.searchWord, item.searchKey);
                String searchKey = ESUtils.ifEmpty(item.searchKey, item.searchWord);
                // The cast means this cell has to be hosted by a SearchListFrame, whose table name
                // is passed on to the search.
                SearchListFrame frame = (SearchListFrame) getFrame();
                SearchImageListActivity.startSearch(getActivity(),
                        searchWord, searchKey, frame.tableName,
                        item.updateTime,
                        entrySource, recommendCategory, "", null);
                onItemClicked();
            }
        };
        getFrame().setOnClickListener(getRootView(), onClickListener);
        getFrame().setOnClickListener(cardLayout, onClickListener);

        this.setOnClickListener(com.bstoneinfo.pics.R.id.iv_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchListFrame searchListFrame = (SearchListFrame) getFrame();
                // Removes the row at this cell's current position in section 0; a null result
                // skips the database update and the onItemDeleted hook.
                SearchItem item = searchListFrame.adapter.remove(0, position);
                if (item != null) {
                    SearchHistoryDb searchHistoryDb = new SearchHistoryDb();
                    searchHistoryDb.markWordDeleted(searchListFrame.tableName, item.searchWord);
                    onItemDeleted(item.searchWord);
                }
            }
        });
    }

    @Override
    public void loadContent(SearchItem item) {
        super.loadContent(item);
        titleView.setText(item.searchWord);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // For example, a 1080 px screen at 3 px per dp gives 1080 - 108 = 972, so each thumbnail
        // is a 324 px square.
        int width = displayMetrics.widthPixels - ESUtils.dip2px(36);
        width /= 3;
        for (int i = 0; i < 3; i++) {
            if (i >= item.thumbs.size()) {
                break;
            }
            SearchItem.ThumbImage thumbImage = item.thumbs.get(i);
            ESImageView roundConnerImageView = new RoundConnerImageView(getContext());
            roundConnerImageView.setImageRemote(thumbImage.url);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
            layoutParams.rightMargin = ESUtils.dip2px(2);
            cardLayout.addView(roundConnerImageView, layoutParams);
        }
    }

    @Override
    public void clean() {
        // loadContent adds new image views on every call, so removing them here keeps a reused
        // cell from stacking old thumbnails.
        cardLayout.removeAllViews();
        super.clean();
    }
}
