/*
 * Drives a bar that lets the user follow one album and give it a thumb up or thumb down. The
 * constructor looks up the views and colors and reads the stored thumb state. onLoad tints the
 * buttons from that state and from followStore, then wires the click handlers. Each thumb click
 * updates thumbState, retints, and calls submitThumbVote, which saves the vote locally and posts a
 * positive/negative flag pair to the server from a task run through ESThread.defaultSubThread.
 * Follow clicks add or remove the album in followStore, keyed by title.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.pic.sync.RecommendUpdater;
import app.pic.sync.ServerRequest;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESThread;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.profile.SignInPromptPanel;
import com.obvito.pics.search.SearchHistory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follow and thumb up/down bar for one album, shown with its searchKey and items.
 */
public class ImageListBottomBar extends ESFrame {

    /**
     * Follow records keyed by title; read and changed in onLoad and its click handler, and
     * released in destroy.
     */
    private final SearchHistory followStore = new SearchHistory("Follow");
    private final List<PictureItem> items;
    private final String title;
    private final String searchKey;
    private final com.obvito.pics.search.ThumbDbHelper thumbRecorder;
    private final AppCompatImageView favoriteIcon;
    private final AppCompatImageView thumbUpIcon;
    private final AppCompatImageView thumbDownIcon;
    private final TextView favoriteText;
    private final TextView thumbUpText;
    private final TextView thumbDownText;
    private final int thumbUpColor;
    private final int thumbDownColor;
    private final int favoriteColor;
    private final int secondaryTextColor;
    /**
     * Above 0 means thumbed up, below 0 thumbed down, 0 neither. Read by searchKey in the
     * constructor but saved under title and searchKey.
     */
    private int thumbState;


    public ImageListBottomBar(Context context, String title, String searchKey, List<PictureItem> items) {
        super(context, R.layout.webimagelist_bottombar);
        this.title = title;
        this.searchKey = searchKey;
        this.items = items;
        this.favoriteIcon = (AppCompatImageView) findViewById(R.id.iv_favorite);
        this.thumbUpIcon = (AppCompatImageView) findViewById(R.id.iv_thumb_up);
        this.thumbDownIcon = (AppCompatImageView) findViewById(R.id.iv_thumb_down);
        this.favoriteText = (TextView) findViewById(R.id.tv_favorite);
        this.thumbUpText = (TextView) findViewById(R.id.tv_thumb_up);
        this.thumbDownText = (TextView) findViewById(R.id.tv_thumb_down);
        // The three active colors all come from design_main_color; secondaryTextColor is the
        // inactive tint that applyTint uses for both icon and text.
        this.thumbUpColor = context.getResources().getColor(com.obvito.lib.R.color.design_main_color);
        this.thumbDownColor = context.getResources().getColor(com.obvito.lib.R.color.design_main_color);
        this.favoriteColor = context.getResources().getColor(com.obvito.lib.R.color.design_main_color);
        this.secondaryTextColor = context.getResources().getColor(com.obvito.lib.R.color.design_second_text);

        this.thumbRecorder = new com.obvito.pics.search.ThumbDbHelper();
        // Read here, before onLoad runs, so the first refreshThumbStates shows the saved vote.
        thumbState = thumbRecorder.getThumbState(searchKey);
    }

    /**
     * oldState is the value before the click, and the field thumbState already holds the new one.
     * The vote is stored locally with the server time before any network work starts.
     */
    private void submitThumbVote(final int oldState) {
        thumbRecorder.saveThumbState(title, searchKey, thumbState, items, ESServerConnection.getServerTime());
        // Copied into a final local so the task sends the state from this click, even if another
        // click changes thumbState before the task runs.
        final int newState = thumbState;
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                boolean positive = false;
                boolean negative = false;
                // Turns the transition into flags: 1 to -1 sends negative 1; -1 to 1 and 0 to 1
                // send positive 1; 0 to -1 sends negative 1. Withdrawing a vote (1 to 0 or -1 to
                // 0) sends both flags as 0.
                if (oldState > 0) {
                    // 已经赞过，改为点踩
                    if (newState < 0) {
                        negative = true;
                    }
                } else if (oldState < 0) {
                    // 已经踩过，改为点赞
                    if (newState > 0) {
                        positive = true;
                    }
                } else {
                    // 第一次赞或踩
                    if (newState > 0) {
                        positive = true;
                    } else if (newState < 0) {
                        negative = true;
                    }
                }
                // A JSONException from put is swallowed, so the request goes out with whatever
                // fields were added before it.
                JSONObject post = ServerRequest.createParams();
                try {
                    post.put("search_word", searchKey);
                    post.put("positive", positive ? 1 : 0);
                    post.put("negative", negative ? 1 : 0);
                } catch (JSONException ignored) {
                }
                ESEventAnalyses.event("ThumbUpload", "Connection", "Request");
                // The URL is the "recommend.update" server API plus a fixed path. Both callbacks
                // only log analytics events; nothing is retried and the locally saved state stays
                // as it is either way.
                new ESServerConnection(ServerRequest.getServerApi("recommend.update") + "/v1/recommend/picture/thumb/update", ESConnection.HttpMethod.POST, post, new ESJsonConnection.JsonConnectionListener() {
                    @Override
                    public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception e) {
                        ESEventAnalyses.event("ThumbUpload", "Result", "Fail");
                        ESEventAnalyses.event("ThumbUpload", "FailReason", String.valueOf(e));
                        e.getMessage();
                    }

                    @Override
                    public void onConnectionSuccess(JSONObject responseData) {
                        ESEventAnalyses.event("ThumbUpload", "Result", "Succ");
                    }
                }).start();
            }
        });
    }

    /**
     * Enabled uses activeColor, disabled uses secondaryTextColor, always on the icon and the text
     * together.
     */
    private void applyTint(ImageView icon, TextView text, boolean enabled, int activeColor) {
        if (enabled) {
            icon.setColorFilter(activeColor);
            text.setTextColor(activeColor);
        } else {
            icon.setColorFilter(secondaryTextColor);
            text.setTextColor(secondaryTextColor);
        }
    }

    private void setFavoriteActive(boolean active) {
        applyTint(this.favoriteIcon, this.favoriteText, active, this.favoriteColor);
    }

    /**
     * thumbState is one int, so at most one of the two buttons is tinted; at 0 neither is.
     */
    private void refreshThumbStates() {
        applyTint(this.thumbUpIcon, this.thumbUpText, this.thumbState > 0, this.thumbUpColor);
        applyTint(this.thumbDownIcon, this.thumbDownText, this.thumbState < 0, this.thumbDownColor);
    }

    @Override
    protected void destroy() {
        followStore.release();
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        refreshThumbStates();
        // The initial favorite tint comes from whether title is already in followStore.
        setFavoriteActive(followStore.containsRecord(title));
        setOnClickListener(R.id.favorite, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // followed is the new state, the inverse of current membership, and the button is
                // retinted before the store changes.
                boolean followed = !followStore.containsRecord(title);
                setFavoriteActive(followed);

                if (followed) {
                    // Following stores title, searchKey, items and server time, then sends a
                    // "follow" recommendation update, shows the sign-in prompt and logs an event.
                    // Unfollowing only removes the record and logs; no server update is sent.
                    followStore.addRecord(title, searchKey, items, ESServerConnection.getServerTime());
                    RecommendUpdater.instance.sendSearchUpdate("follow", title, searchKey, null);
                    SignInPromptPanel.showOnRoot(getActivity(), "AlbumFollow", "ALBUM", null, null);
                    ESEventAnalyses.event("FavAlumb", "Label", "Fav");
                } else {
                    followStore.removeRecord(title);
                    ESEventAnalyses.event("FavAlumb", "Label", "UnFav");
                }
            }
        });
        setOnClickListener(R.id.thumb_up, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Thumb up toggles: 1 goes to 0, and 0 or -1 goes to 1. oldState is captured
                // before the assignment because submitThumbVote compares it with the new value.
                if (thumbState > 0) {
                    // 已经赞过
                    int oldState = thumbState;
                    thumbState = 0;
                    refreshThumbStates();
                    submitThumbVote(oldState);
                } else {
                    int oldState = thumbState;
                    thumbState = 1;
                    refreshThumbStates();
                    submitThumbVote(oldState);
                }
            }
        });
        setOnClickListener(R.id.thumb_down, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of thumb up: -1 goes to 0, and 0 or 1 goes to -1.
                if (thumbState < 0) {
                    // 已经踩过
                    int oldState = thumbState;
                    thumbState = 0;
                    refreshThumbStates();
                    submitThumbVote(oldState);
                } else {
                    int oldState = thumbState;
                    thumbState = -1;
                    refreshThumbStates();
                    submitThumbVote(oldState);
                }
            }
        });
    }


}
