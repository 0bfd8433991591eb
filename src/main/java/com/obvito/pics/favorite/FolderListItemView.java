/*
 * Displays one folder row with a cover, its title, an image count subtitle and a check mark for
 * the selected folder. Each bind sets every field again, so recycled rows show no stale state.
 * Clicks go to onItemClick, which does nothing here and is there for subclasses to override.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.pics.core.model.FavoriteImage;

import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.util.ImageUtils;
import com.bstoneinfo.pics.R;

import java.util.List;

public class FolderListItemView extends ESRecyclerItemView<FolderListItemView.FolderItem> {
    private ESImageView iconView;
    private AppCompatImageView doneView;
    private TextView titleView, subTitleView;

    public FolderListItemView(Context context) {
        super(context, com.bstoneinfo.pics.R.layout.folder_choose_item);
        iconView = (ESImageView) findViewById(R.id.iv_icon);
        doneView = (AppCompatImageView) findViewById(com.bstoneinfo.pics.R.id.iv_done);
        titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
        subTitleView = (TextView) findViewById(com.bstoneinfo.pics.R.id.tv_sub_title);
    }

    @Override
    protected void bind(int position, final FolderItem item) {
        FavoriteImage image = item.cover;
        // A folder with no cover clears the icon, so a recycled row does not keep an earlier
        // image.
        if (image != null) {
            ImageUtils.loadImage(iconView, image);
        } else {
            iconView.setImageBitmap(null);
        }
        // The image count fills the argument of the folder_item_subtitle format string.
        subTitleView.setText(getContext().getString(com.bstoneinfo.pics.R.string.folder_item_subtitle, item.imageCount));
        doneView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        titleView.setText(item.title);
        Resources resources = getResources();
        // Selection controls both the check mark and the title color: the main color when
        // selected, the primary text color otherwise.
        titleView.setTextColor(item.selected ? resources.getColor(com.obvito.lib.R.color.design_main_color) : resources.getColor(com.obvito.lib.R.color.design_primary_text));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind sets a new listener, so a click always reports the item that is bound
                // now.
                onItemClick(item);
            }
        });
    }

    protected void onItemClick(final FolderItem item) {

    }

    /**
     * Holds a folder's row data; only the first picture is kept as its cover.
     */
    public static class FolderItem {
        String folderId;
        String title;
        int imageCount;
        FavoriteImage cover;
        boolean selected;

        FolderItem(String folderId, String title, int imageCount, List<FavoriteImage> images, boolean selected) {
            this.folderId = folderId;
            this.title = title;
            this.imageCount = imageCount;
            // The images list must not be null; an empty list gives no cover.
            this.cover = images.size() > 0 ? images.get(0) : null;
            this.selected = selected;
        }
    }
}
