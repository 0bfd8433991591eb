/*
 * Draws one folder row in a recycler list: its cover thumbnail, title, item-count subtitle and,
 * when selected, a check icon with the title in the highlight color. FolderItem carries the data
 * for a row. bind copies it onto the views and installs a click listener that passes the bound
 * item to onFolderClick, which a subclass must override.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.data.PictureItem;

import java.util.List;

import ads.ui.ImageLoader;

public class FolderItemView extends ESRecyclerItemView<FolderItemView.FolderItem> {

    private ESImageView thumbView;
    private AppCompatImageView doneIcon;
    private TextView titleView;
    private TextView subTitleView;

    /**
     * Plain data for a row; selected and folderId are changed or read directly by the frame that
     * owns the list.
     */
    public static class FolderItem {
        PictureItem cover;
        int itemCount;
        String title;
        boolean selected;
        String folderId;

        FolderItem(String folderId, String title, int itemCount, List<PictureItem> pictures, boolean selected) {
            this.folderId = folderId;
            this.title = title;
            this.itemCount = itemCount;
            // The first picture becomes the cover, or null when the list is empty; pictures itself
            // must not be null.
            this.cover = pictures.size() > 0 ? pictures.get(0) : null;
            this.selected = selected;
        }
    }

    public FolderItemView(Context context) {
        super(context, R.layout.folder_choose_item);
        thumbView = (ESImageView) findViewById(R.id.iv_icon);
        doneIcon = (AppCompatImageView) findViewById(R.id.iv_done);
        titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
        subTitleView = (TextView) findViewById(R.id.tv_sub_title);
    }

    @Override
    protected void bind(int position, FolderItem item) {
        if (item.cover != null) {
            new ImageLoader(thumbView, item.cover).load();
        } else {
            // Rows are recycled, so without clearing, a folder with no cover would keep the
            // previous folder's thumbnail.
            thumbView.setImageBitmap(null);
        }
        subTitleView.setText(getContext().getString(R.string.folder_item_subtitle, item.itemCount));
        doneIcon.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        titleView.setText(item.title);
        // The highlight color and the check icon depend on the same flag, so both switch together
        // when the selection changes and rows are rebound.
        titleView.setTextColor(item.selected ? getResources().getColor(com.obvito.lib.R.color.design_main_color) : getResources().getColor(com.obvito.lib.R.color.design_primary_text));
        // The listener is replaced on each bind, so a click reports the item currently bound to
        // this row rather than one from an earlier position.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFolderClick(item);
            }
        });
    }

    // Subclasses handle the click; the base implementation is never meant to run.
    protected void onFolderClick(FolderItem folder) {
        throw null;
    }
}
