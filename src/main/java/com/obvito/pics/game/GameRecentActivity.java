/*
 * Lists the games played recently, read through GameUtil.getRecentApps, as a vertical list under a
 * caption. The activity sets the caption and attaches RecentGamesFrame. When that frame loads, it
 * reads the history, logs a count event and hands the list to an adapter whose rows are
 * GameRecentItemView. Tapping a row launches that mini game through Leto by its id.
 */
package com.obvito.pics.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.pics.util.RoundConnerImageView;
import com.ledong.lib.leto.Leto;
import com.leto.game.base.bean.GameModel;
import com.leto.game.base.util.GameUtil;

import java.util.List;

public class GameRecentActivity extends CaptionToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCaption(R.string.game_recent);
		attachFrame(new RecentGamesFrame(this));
	}

	public static class RecentGamesFrame extends ESFrame {

		/**
		 * Created with the frame but attached to the RecyclerView only when there is history to
		 * show.
		 */
		private ESRecyclerViewAdapter adapter = new ESRecyclerViewAdapter(){

			@Override
			protected GameRecentItemView createItemView(ViewGroup parent, int viewType) {
				return new GameRecentItemView(RecentGamesFrame.this.getContext());
			}
		};

		private final RecyclerView recyclerView;

		public RecentGamesFrame(Context context) {
			super(context, R.layout.game_recent_frame);
			this.recyclerView = (RecyclerView) findViewById(com.bstoneinfo.pics.R.id.recyclerView);
		}

		@Override
		protected void onLoad() {
			super.onLoad();
			List<GameModel> history = GameUtil.getRecentApps(getContext());
			// Null and empty history are handled alike: the event records 0 and the list is
			// hidden, so no adapter or layout manager is ever set.
			if(history == null || history.isEmpty()){
				ESEventAnalyses.event("GameCenter", "RecentCount", "0");
				recyclerView.setVisibility(View.GONE);
				return;
			}
			// Counts below 10 are sent as they are; larger ones are rounded down to a multiple of
			// ten with a plus, e.g. 27 gives 27 / 10 * 10 = 20, sent as "20+".
			ESEventAnalyses.event("GameCenter", "RecentCount", history.size() < 10 ? String.valueOf(history.size()) : (history.size() / 10 * 10 + "+"));
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			adapter.append(history, 0);
		}

	}

	public static class GameRecentItemView extends ESRecyclerItemView<GameModel> {

		private RoundConnerImageView iconView;
		private TextView titleView;
		private TextView subTitleView;
		/**
		 * Top margin that the row layout gives core_layout, read once in the constructor so
		 * recycled rows can be reset to it.
		 */
		private final int defaultTopMargin;

		public GameRecentItemView(Context context) {
			super(context, R.layout.game_recent_item);
			iconView = (RoundConnerImageView) findViewById(com.bstoneinfo.pics.R.id.iv_icon);
			titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
			subTitleView = (TextView) findViewById(R.id.tv_sub_title);
			defaultTopMargin = ((ViewGroup.MarginLayoutParams) findViewById(R.id.core_layout).getLayoutParams()).topMargin;
		}

		@Override
		protected void bind(int position, final GameModel item) {
			iconView.setImageRemote(item.getIcon());
			titleView.setText(item.getName());
			subTitleView.setText(item.getPublicity());
			// Rows are recycled, so both branches must write the margin: the first row gets 8dp at
			// the top and any other row gets the layout default back, otherwise a view last bound
			// at position 0 would keep 8dp further down the list.
			if(position == 0) {
				View topView = findViewById(R.id.core_layout);
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
				marginLayoutParams.topMargin = ESUtils.dip2px(8);
				topView.setLayoutParams(marginLayoutParams);
			} else {
				View topView = findViewById(R.id.core_layout);
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
				marginLayoutParams.topMargin = defaultTopMargin;
				topView.setLayoutParams(marginLayoutParams);
			}
			// The listener is replaced on every bind, so a tap always launches the item currently
			// bound; its numeric id is passed as a string.
			ESUtils.setOnClickListener(this, v -> {
				Leto.getInstance().jumpMiniGameWithAppId(getContext(), String.valueOf(item.getId()));
			});
		}
	}
}
