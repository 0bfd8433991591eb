/*
 * Builds the game list in a recycler. onLoad appends the optional recent-games row first, then
 * asks GameListLoader for the games. The loader may answer at once from its cached list or later
 * when its request finishes. onGameListLoaded appends each game below the recent row. destroy
 * unregisters the listener so that a late answer is not delivered to this frame. Both row types
 * inflate the same item layout; the recent row hides its icon and subtitle.
 */
package com.obvito.pics.game;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.util.RoundConnerImageView;

import java.util.List;

/**
 * The game centre: an optional "Recent games" row that opens GameRecentActivity, then the games of
 * GameListLoader. A tap on a game starts it in the mini-game SDK.
 */
public class GameCenterFrame extends ESFrame {
    /**
     * Marker type with no data; its class alone selects RecentEntryHolder in the adapter.
     */
    private static class RecentEntry {
    }

    private final boolean showRecentEntry;
    private final ESRecyclerView.Adapter<Object> adapter = new ESRecyclerView.Adapter<>();
    /**
     * Held in a field so that removeListener receives the same object that was passed to load.
     */
    private final GameListLoader.Listener listListener = this::onGameListLoaded;

    public GameCenterFrame(Context context, boolean showRecentEntry) {
        super(new RecyclerView(context));
        this.showRecentEntry = showRecentEntry;

        RecyclerView recyclerView = getRootView();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.addViewHolderCreator(RecentEntry.class, RecentEntryHolder::new);
        adapter.addViewHolderCreator(GameListLoader.GameItem.class, GameItemHolder::new);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        if (showRecentEntry) {
            // Appended before the load call so the recent row stays first even when the loader
            // answers synchronously from its cache.
            adapter.append(new RecentEntry());
        }
        GameListLoader.load(listListener);
    }

    @Override
    protected void destroy() {
        GameListLoader.removeListener(listListener);
        super.destroy();
    }

    private void onGameListLoaded(List<GameListLoader.GameItem> games) {
        if (isDestroy()) {
            return;
        }
        // A failed load leaves only the recent row, if any; nothing here retries.
        if (games == null) {
            return;
        }
        for (GameListLoader.GameItem game : games) {
            adapter.append(game);
        }
        adapter.notifyDataSetChanged();
    }

    private static class RecentEntryHolder extends ESRecyclerView.ViewHolder<RecentEntry> {
        RecentEntryHolder(ViewGroup parent) {
            super(parent, R.layout.game_recent_item);
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.game_recent);
            findViewById(R.id.iv_icon).setVisibility(android.view.View.GONE);
            findViewById(R.id.tv_sub_title).setVisibility(android.view.View.GONE);
        }

        @Override
        protected void bind(int position, RecentEntry item) {
            // The listener is set in bind, where a context is at hand; the row has no data to
            // show.
            ESUtils.setOnClickListener(itemView, v -> getContext().startActivity(new Intent(getContext(), GameRecentActivity.class)));
        }
    }

    private static class GameItemHolder extends ESRecyclerView.ViewHolder<GameListLoader.GameItem> {
        private final RoundConnerImageView iconView;
        private final TextView titleView;
        private final TextView subTitleView;

        GameItemHolder(ViewGroup parent) {
            super(parent, R.layout.game_recent_item);
            iconView = findViewById(R.id.iv_icon);
            titleView = findViewById(R.id.tv_title);
            subTitleView = findViewById(R.id.tv_sub_title);
        }

        @Override
        protected void bind(int position, GameListLoader.GameItem item) {
            iconView.setImageRemote(item.icon);
            titleView.setText(item.name);
            subTitleView.setText(item.publicity);
            // startGame sets up the SDK first if this process has not done so yet.
            ESUtils.setOnClickListener(itemView, v -> GameCenterManager.instance.startGame(getContext(), item.id));
        }
    }
}
