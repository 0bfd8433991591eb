/*
 * Shows the pictures saved in one favorite folder, fetched page by page from the server, under a
 * caption that names the folder or its owner. The folder arrives as Gson JSON in the intent
 * written by launch, and onCreate wraps a FavoriteFolderPanel in an ESCaptionPanel, optionally
 * adding an owner header and a report menu. FavoriteFolderPanel keeps the paging cursor between
 * requests and reveals its ThumbUpView only after a non-empty load. ThumbUpView flips the folder's
 * thumb-up state locally first, announces it on the "FAVORITE_FOLDER_CHANGED" notification, and
 * flips back if the server call yields no result.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.pic.sync.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.connection.ESApiConnection;
import com.obvito.lib.connection.ESHttpConnection;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.User;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.imagelist.ImageListFrame;
import com.obvito.pics.profile.PortraitView;
import com.obvito.pics.profile.UserProfileActivity;
import com.obvito.pics.recommend.ReportHelper;

import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteImageListActivity extends ESPanelActivity {

    /**
     * Builds the header showing the folder owner's portrait, nickname and favorite counts; tapping
     * anywhere on it opens that owner's profile.
     */
    private View buildOwnerView(User owner) {
        getActivityContext();
        View view = LayoutInflater.from(this).inflate(R.layout.favorite_image_list_owner, null);

        TextView userName = view.findViewById(R.id.tv_user_name);
        TextView userInfo = view.findViewById(R.id.tv_user_info);

        PortraitView iv_portrait = view.findViewById(R.id.iv_portrait);
        iv_portrait.setPortrait(owner.getPortrait());

        userName.setText(owner.getNickName());
        // A negative favorite count hides the info line, keeping its space; otherwise "%1" and
        // "%2" are replaced literally, e.g. 12 pictures in 3 folders puts 12 and 3 into the
        // template.
        if (owner.getFavoritePicturesCount() < 0) {
            userInfo.setVisibility(View.INVISIBLE);
        } else {
            userInfo.setVisibility(View.VISIBLE);
            getActivityContext();
            String text = getString(R.string.profile_favorite_info)
                    .replace("%1", String.valueOf(owner.getFavoritePicturesCount()))
                    .replace("%2", String.valueOf(owner.getFoldersCount()));
            userInfo.setText(text);
        }
        ESUtils.setOnClickListener(view, v -> openOwnerProfile(owner, v));
        return view;
    }

    private void openOwnerProfile(User owner, View v) {
        getActivityContext();
        UserProfileActivity.openProfile(this, owner, "FolderImageOwner");
    }

    /**
     * Paged picture grid for one folder. nextCursor starts at 0 for the first page and is then
     * overwritten from each response.
     */
    private class FavoriteFolderPanel extends ImageListFrame {
        private final ThumbUpView thumbUpView;
        private long nextCursor = 0;

        public FavoriteFolderPanel(Context ctx, PictureData.FavoriteFolder folder) {
            super(ctx, true, 6, "FavoriteFolder");
            thumbUpView = new ThumbUpView(getContext(), folder);
            setDataSource(new ESUrlJsonDataSource<PictureItem>("data", "items") {
                @Override
                protected boolean isDataFinished(JSONObject data) {
                    // A missing "next_cursor" reads as 0 through optLong, so both a missing and a
                    // non-positive cursor end the paging.
                    return data.optLong("next_cursor") <= 0;
                }

                @Override
                protected String getUrl() {
                    // No URL is given here; createConnection builds the whole request, URL and
                    // JSON body, itself.
                    return null;
                }

                @Override
                protected ESHttpConnection createConnection() {
                    JSONObject req = new JSONObject();
                    try {
                        // "to_account_id" is sent only when the folder has an owner; folder_id and
                        // the current cursor are always included.
                        if (folder.owner != null) {
                            req.put("to_account_id", folder.owner.getAccountId());
                        }
                        req.put("folder_id", folder.folder_id);
                        req.put("cursor", nextCursor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String url = ServerRequest.defaultServerApi() + "/folder/favorite/query";
                    return new ESApiConnection(url, req, false);
                }

                @Override
                protected void handleResponse(JSONObject response, boolean success) {
                    super.handleResponse(response, success);
                    // Stores the cursor after the base handling so the next createConnection asks
                    // for the following page.
                    nextCursor = response.optLong("next_cursor");
                }

                @Override
                protected PictureItem parseItem(JSONObject json) {
                    PictureItem pictureItem = new PictureItem();
                    pictureItem.parseJson(json);
                    // An incomplete item yields null instead of a partially filled PictureItem.
                    if (pictureItem.isIncomplete()) {
                        return null;
                    }
                    return pictureItem;
                }
            });
        }

        @Override
        protected void onLoad() {
            super.onLoad();
            // The thumb-up bar stays hidden until onLoadSuccess sees pictures, so an empty folder
            // never shows it.
            thumbUpView.rootView.setVisibility(View.GONE);
            addChild(thumbUpView);
        }

        @Override
        public void onLoadSuccess(List<PictureItem> items, boolean dataEnd) {
            super.onLoadSuccess(items, dataEnd);
            // The empty tip is added only when this page brought nothing and the list already
            // holds no items; a short last page after earlier pages shows the thumb-up bar
            // instead.
            if (items.isEmpty() && recyclerFrame.getItemCount() <= 0) {
                addChild(new ESPanel(getContext(), R.layout.no_favorite_tip) {
                    @Override
                    protected void onLoad() {
                        super.onLoad();
                        ImageView iconView = (ImageView) findViewById(R.id.iv_icon);
                        TextView textView = (TextView) findViewById(R.id.textView);
                        iconView.setBackgroundResource(R.drawable.empty_icon_favorite);
                        textView.setText(R.string.no_favorite_tip);
                    }
                });
            } else {
                thumbUpView.rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Thumb-up button with a count badge for the folder. It edits the shared folder object in
     * place and stays in step with other screens through the "FAVORITE_FOLDER_CHANGED"
     * notification.
     */
    private class ThumbUpView extends ESPanel {
        private final PictureData.FavoriteFolder folder;
        private TextView badgeView;
        private AppCompatImageView thumbIcon;

        public ThumbUpView(Context ctx, PictureData.FavoriteFolder folder) {
            super(ctx, R.layout.favorite_imagelist_thumbup);
            rootView.setClickable(false);
            this.folder = folder;
            thumbIcon = (AppCompatImageView) findViewById(R.id.iv_thumb_up);
            badgeView = (TextView) findViewById(R.id.tv_badge);
        }

        /**
         * Counts under 1000 are shown as they are; larger ones are cut by integer division, e.g.
         * 999 gives "999" and 12345 gives "12K+".
         */
        private String formatThumbUpCount() {
            int count = folder.thumbup_sum;
            if (count < 1000) {
                return String.valueOf(count);
            } else {
                return (count / 1000) + "K+";
            }
        }

        private void onThumbUpResponse(PictureApi.ThumbupResult result) {
            // A null result means the server call failed, so toggling again restores the state
            // from before the click.
            if (result == null) {
                //戳赞失败了
                toggleThumbUp();//弹起来
            }
        }

        private void onFolderChanged(Observable observable, Object eventData) {
            PictureData.FavoriteFolder folder = (PictureData.FavoriteFolder) eventData;
            // Redraws only when assign reports that the incoming folder changed this one.
            if (this.folder.assign(folder)) {
                refreshThumbUpView();
            }
        }

        /**
         * The state is flipped before the request, so folder.is_thumbup already holds the new
         * wish: the event is logged only when turning the thumb up on, and the server is sent the
         * new state.
         */
        private void onThumbUpClick(View view) {
            toggleThumbUp();
            if (folder.is_thumbup) {
                ESEventAnalyses.event("FolderThumbUp", "from", "FolImageList");
            }
            PictureApi.thumbupFolder(folder.folder_id, folder.is_thumbup, result -> onThumbUpResponse(result));
        }

        /**
         * Optimistic flip: with is_thumbup false and a sum of 5, the sum becomes 6 and is_thumbup
         * becomes true. The broadcast then reaches this view's own observer, which redraws it.
         */
        private void toggleThumbUp() {
            boolean oldThumbUp = folder.is_thumbup;
            int oldValue = folder.thumbup_sum;
            int newValue = oldThumbUp ? (oldValue - 1) : (oldValue + 1);
            folder.thumbup_sum = newValue;
            folder.thumbup_sum = newValue;
            folder.is_thumbup = !oldThumbUp;
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("FAVORITE_FOLDER_CHANGED", folder);
        }

        private void refreshThumbUpView() {
            Context ctx = getContext();
            Resources res = ctx.getResources();
            int color = res.getColor(folder.is_thumbup ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_second_text);
            thumbIcon.setColorFilter(color);
            // The badge is shown only for sums above zero, but its text is set in every case.
            badgeView.setVisibility(folder.thumbup_sum > 0 ? View.VISIBLE : View.GONE);
            badgeView.setText(formatThumbUpCount());
        }

        @Override
        protected void onLoad() {
            super.onLoad();
            refreshThumbUpView();
            // The observer is registered on load, so changes made elsewhere to a folder with
            // matching data update this view.
            addObserver("FAVORITE_FOLDER_CHANGED", (observable, eventData) -> onFolderChanged(observable, eventData));
            setOnClickListener(R.id.thumb_up_button, this::onThumbUpClick);
        }
    }


    /**
     * The source string only goes to the two analytics events; it is not put into the intent.
     */
    public static void launch(Context ctx, PictureData.FavoriteFolder folderInfo, boolean showUserEntry, String source) {
        Intent it = new Intent(ctx, FavoriteImageListActivity.class);
        it.putExtra("EXTRA_FOLDER_INFO", new Gson().toJson(folderInfo));
        it.putExtra("EXTRA_SHOW_USER_ENTRY", showUserEntry);
        ctx.startActivity(it);
        ESEventAnalyses.event("OthersFolderImagesShow", "from", source);
        ESEventAnalyses.event("OthersFolderImagesShow_" + source);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PictureData.FavoriteFolder folderInfo;
        try {
            // If parsing throws, onCreate returns before any main panel is set.
            folderInfo = new Gson().fromJson(getIntent().getStringExtra("EXTRA_FOLDER_INFO"), new TypeToken<PictureData.FavoriteFolder>() {
            }.getType());
        } catch (Exception e) {
            return;
        }
        FavoriteFolderPanel folderPanel = new FavoriteFolderPanel(this, folderInfo);
        ESCaptionPanel panel = new ESCaptionPanel(folderPanel);
        panel.setCaptionOverhead(true);
        // With an empty folder_id the default caption is filled with the owner's nickname, or an
        // empty string when there is no owner; otherwise the folder name fills "%s".
        if (TextUtils.isEmpty(folderInfo.folder_id)) {
            String caption = getString(R.string.favorite_image_list_caption_default);
            caption = caption.replace("%s", folderInfo.owner != null ? folderInfo.owner.getNickName() : "");
            panel.setCaption(caption);
        } else {
            String caption = getString(R.string.favorite_image_list_caption).replace("%s", folderInfo.name);
            panel.setCaption(caption);
        }
        setMainPanel(panel);

        // The swipe offset starts at the caption bar height and grows by 80dp when the owner
        // header is added, so it matches what sits above the list.
        int overhead = ESCaptionPanel.getCaptionBarHeight();
        boolean showUserEntry = getIntent().getBooleanExtra("EXTRA_SHOW_USER_ENTRY", false);
        if (showUserEntry && folderInfo.owner != null) {
            //添加个人信息
            View ownerView = buildOwnerView(folderInfo.owner);
            panel.addExtendView(ownerView);
            overhead += ESUtils.dip2px(80);
        }
        folderPanel.setSwipeOffset(overhead);


        // The menu resource depends on showUserEntry. Both report actions consume the click even
        // when there is no owner to report; other items return false.
        panel.addToolbarMenuButton(showUserEntry ? R.menu.fav_folder : R.menu.user_fav_folder, new ESCaptionPanel.ToolbarMenuListener() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_report_folder:
                        if (folderInfo.owner != null) {
                            ReportHelper.reportFolder(FavoriteImageListActivity.this, folderInfo.owner.getAccountId(), folderInfo.folder_id, null);
                        }
                        return true;
                    case R.id.action_report_user:
                        if (folderInfo.owner != null) {
                            ReportHelper.reportUser(FavoriteImageListActivity.this, folderInfo.owner.getAccountId(), null);
                        }
                        return true;
                }
                return false;
            }
        });
    }
}
