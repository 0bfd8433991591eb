/*
 * Renders a picture's tags as a flow of clickable chips; tapping one logs an event and opens a web
 * image list for that tag, carrying this holder's source tag. SlideTagList prepares the chip texts
 * once from a PictureItem.
 */
package com.obvito.pics.imageslide;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESFlowView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.WebImageListActivity;

import java.util.ArrayList;
import java.util.List;

public class SlideCellTagsViewHolder extends ESRecyclerView.ViewHolder<SlideCellTagsViewHolder.SlideTagList> {

    private final String sourceTag;
    private final ESFlowView tagsView;

    public SlideCellTagsViewHolder(@NonNull ViewGroup parent, String sourceTag) {
        super(parent, R.layout.photo_browse_cell_tags);
        this.sourceTag = sourceTag;
        tagsView = findViewById(R.id.tags_view);
    }

    private void onTagClick(String tag, View view) {
        ESEventAnalyses.event("SlidePage_ExtendedSearch", "Label", "Open");
        SubLevelActivityManager.getInstance().start();
        // The context must be an ESActivity or the cast throws; the tag is passed twice.
        WebImageListActivity.launch((ESActivity) getContext(), tag, tag, "slide-extend", 9, sourceTag);
    }

    @Override
    protected void bind(int position, SlideTagList item) {
        // Cleared first because recycled holders are bound again.
        tagsView.removeAllViews();
        for (String tag : item.tags) {
            View tagView = LayoutInflater.from(getContext()).inflate(R.layout.search_history_tag, null);
            TextView tv_tag = tagView.findViewById(R.id.tv_tag);
            tv_tag.setText(tag);
            tagsView.addView(tagView);
            ESUtils.setOnClickListener(tagView, view -> onTagClick(tag, view));
        }
    }

    public static class SlideTagList {
        private final List<String> tags = new ArrayList<>();

        /**
         * Keeps up to ten distinct, non-empty tags in their original order; with no tags it may
         * use the search word instead.
         */
        public SlideTagList(PictureItem data, boolean nullTagsAddSearchWords) {
            if (data.tags != null && data.tags.length() > 0) {
                for (int i = 0; i < data.tags.length(); i++) {
                    String tag = data.tags.optString(i);
                    // Empty and repeated tags are skipped without counting toward the limit.
                    if (!TextUtils.isEmpty(tag) && !tags.contains(tag)) {
                        tags.add(tag);
                        // Example: fifteen distinct tags keep only the first ten.
                        if (tags.size() >= 10)
                            break;
                    }
                }
            } else if (nullTagsAddSearchWords && !TextUtils.isEmpty(data.searchWord)) {
                // Reached only when the flag is set and tags are null or empty.
                tags.add(data.searchWord);
            }
        }
    }
}
