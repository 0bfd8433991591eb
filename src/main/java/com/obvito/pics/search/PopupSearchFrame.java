/*
 * A full-screen search panel with a text box and live suggestions, up to two lines of recent
 * searches from SearchHistoryDb, a horizontal strip of popular searches from the server, and a
 * native ad when enabled. Typing shows or hides a SearchPromptPanel and the clear button. The
 * button, keyboard, history tag and suggestion paths all go through performSearch, which rejects
 * empty or locked words, opens SearchImageListActivity and reports the keyword; popular items open
 * WebImageListActivity. History tags are rebuilt on load, when records change or are cleared, and
 * on resume after a history tag started a search, which needsRefresh tracks.
 */
package com.obvito.pics.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.TextFormatUtils;
import core.app.common.ad.NativeAdFrame;
import core.app.common.util.KeywordReporter;
import core.app.common.util.ServerConfig;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.panel.ESSimpleListPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESFlowView;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.imagelist.SearchImageListActivity;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.util.ImageUtils;
import com.obvito.pics.util.KeywordFilter;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PopupSearchFrame extends ESFrame {

	private final RecyclerView popularRecyclerView;
	private final ViewGroup promptLayout;
	private final EditText searchEdit;
	private final TextView searchButton;
	private final View clearButton;
	/**
	 * Released in destroy; its listener set in onLoad rebuilds the history tags.
	 */
	private final SearchLog searchLog;
	private final ESFlowView tagsView;
	private final SearchHistoryDb historyDb;
	/**
	 * Non-null only while the box holds text; created on the first character and dismissed when
	 * the text is cleared.
	 */
	private SearchPromptPanel promptPanel;
	/**
	 * Set when a history tag starts a search, so the tags are rebuilt on return in onResume, where
	 * the record order may have changed.
	 */
	private boolean needsRefresh;
	private ESUrlJsonDataSource popularDataSource;

	public PopupSearchFrame(Context context) {
		super(context, R.layout.search_popup_frame);
		// Set up before any SearchPromptPanel is created, since updateQuery reads
		// SearchSuggestions.getInstance().
		SearchSuggestions.init();
		historyDb = new SearchHistoryDb();
		searchLog = new SearchLog("Search");

		tagsView = (ESFlowView) findViewById(R.id.tags_view);
		popularRecyclerView = (RecyclerView) findViewById(R.id.popular_search_recyclerview);
		promptLayout = (ViewGroup) findViewById(R.id.search_prompt_layout);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchButton = (TextView) findViewById(R.id.searchButton);
		clearButton = findViewById(R.id.clearButton);
		setOnClickListener(com.obvito.lib.R.id.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnClickListener(clearButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText(null);
				showKeyboard();
			}
		});
		setOnClickListener(searchButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ESEventAnalyses.event("Search", "From", "Button");
				performSearch(searchEdit.getEditableText().toString());
			}
		});
		// Returning performSearch's result means an empty or locked word leaves the keyboard
		// action unhandled.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ESEventAnalyses.event("Search", "From", "Keyboard");
					return performSearch(searchEdit.getEditableText()
							.toString());
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text dims the search button, hides the clear button and tears down the
				// suggestion panel so the history and popular sections show again.
				if(TextUtils.isEmpty(s)) {
					clearButton.setVisibility(View.GONE);
					searchButton.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
					if(promptPanel != null) {
						promptPanel.dismiss();
						promptPanel = null;
						promptLayout.setVisibility(View.GONE);
					}
				}else {
					clearButton.setVisibility(View.VISIBLE);
					searchButton.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color));
					// The panel is created once per non-empty stretch of typing and then only
					// given the new query on each change.
					if(promptPanel == null) {
						promptLayout.setVisibility(View.VISIBLE);
						promptPanel = new SearchPromptPanel(getContext());
						addChild(promptPanel, promptLayout);
					}
					promptPanel.updateQuery(s.toString());
				}
			}
		});
		int[] hintIds = new int[] {R.string.search_hint1, R.string.search_hint2, R.string.search_hint3};
		// Math.random() is below 1, so the index is 0, 1 or 2 and one of the three hints is picked
		// at random.
		searchEdit.setHint(hintIds[(int) (Math.random() * hintIds.length)]);
	}

	@Override
	public void destroy() {
		// The popular data source exists only after onLoad, so it is destroyed only if it was
		// created.
		searchLog.release();
		if (popularDataSource != null) {
			popularDataSource.destroy();
		}
		super.destroy();
	}

	@Override
	protected void onLoad() {
		super.onLoad();

		View adLayout = findViewById(R.id.ad_layout);
		// The ad width is the screen width minus 32dp, the same side inset the history tags use.
		if(ESAdObject.isAdEnable("native_main")) {
			NativeAdFrame adObject = new NativeAdFrame(getContext(), R.layout.profile_ad,
					"search");
			adObject.setAdWidth(getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(32));
			addChild(adObject, (ViewGroup) adLayout.findViewById(com.bstoneinfo.pics.R.id.ad_container));
		}else {
			adLayout.setVisibility(View.GONE);
		}

		// Logs how many records the Search table holds before the tags are built.
		ESEventAnalyses.event("SearchHistoryCount", "Label",String.valueOf(historyDb.getRecordCount("Search")));
		refreshHistoryTags();

		setOnClickListener(R.id.clear_history, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ESEventAnalyses.event("SearchHistoryCount", "Clear",String.valueOf(historyDb.getRecordCount("Search")));
				historyDb.clearHistory();
				refreshHistoryTags();
			}
		});
		// Record changes always rebuild the tags; a finished load is skipped while needsRefresh is
		// set, since onResume will rebuild them.
		searchLog.setListener(new SearchLog.Listener() {

			@Override
			public void onRecordsChanged(List<String> newLogs) {
				refreshHistoryTags();
			}

			@Override
			public void onRecordsLoaded(List<FolderLoader> tags) {
				if(!needsRefresh) {
					refreshHistoryTags();
				}
			}
		});
		searchEdit.requestFocus();

		loadPopularSearches();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first so only one rebuild happens per search started from a tag.
		if(needsRefresh) {
			needsRefresh = false;
			refreshHistoryTags();
		}
	}

	private void loadPopularSearches() {
		popularDataSource = new ESUrlJsonDataSource<SearchItem>("items") {

			@Override
			protected String getUrl() {
				// Builds the endpoint from the server's recommend.query base with a fixed path.
				return ServerConfig.getUrl("recommend.query") + "/search-day/0";
			}

			@Override
			protected PopupSearchFrame.SearchItem parseItem(JSONObject jsonItem) {
				SearchItem item = new SearchItem();
				item.word = jsonItem.optString("search_word");
				// Items without search_word fall back to caption as their shown word.
				if(TextUtils.isEmpty(item.word)) {
					item.word = jsonItem.optString("caption");
				}
				int popularity = jsonItem.optInt("pop_sum");
				JSONObject imageJson = jsonItem
						.optJSONObject("pic_infos");
				if (imageJson != null) {
					item.imageUrl = imageJson.optString("url");
					item.originUrl = imageJson.optString("origin_url");
				}
				return item;
			}

			@Override
			protected boolean isValidItem(JSONObject jsonItem) {
				return true;
			}

		};
		// Cache lifetime in minutes comes from config and defaults to 0; the connection timeout
		// below is 30000 ms.
		popularDataSource.setCacheMinutes(ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "Recommend"));
		popularDataSource.setConnectionTimeout(30000);
		popularDataSource.addListener(new ESDataSource.ESDataSourceListener<SearchItem>() {

			@Override
			public void onLoadSuccess(List<SearchItem> pageData, boolean hasMore) {
				// The shuffle gives a different order on each load, and the section only becomes
				// visible once data arrives, so on failure it stays hidden.
				Collections.shuffle(pageData);
				findViewById(R.id.popular_search_layout).setVisibility(View.VISIBLE);
				ESRecyclerViewAdapter adapter = new ESRecyclerViewAdapter(){

					@Override
					protected PopularSearchItemView onCreateItemView(ViewGroup parent, int viewType) {
						return new PopularSearchItemView(parent.getContext());
					}
				};
				LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
				popularRecyclerView.setLayoutManager(layoutManager);
				popularRecyclerView.setAdapter(adapter);
				adapter.append(pageData, 0);
			}

			@Override
			public void onLoadFailed(Exception e) {}

			@Override
			public void onBeginLoading() {}
		});
		popularDataSource.loadData();
	}

	private void refreshHistoryTags() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// A throwaway tag view used only to measure text with the tag's own font.
		TextView measureView = inflater.inflate(R.layout.search_history_tag, null).findViewById(R.id.tv_tag);
		tagsView.removeAllViews();
		int allWidth = getContext().getResources().getDisplayMetrics().widthPixels
				- ESUtils.dip2px(32);
		// At most the 20 newest records not marked deleted, newest first.
		Cursor cursor = historyDb
				.rawQuery("select * from Search where deleted=0 order by updateTime desc limit 20");
		cursor.moveToFirst();
		int line = 0;
		int xOffset = 0;
		while (!cursor.isAfterLast()) {
			FolderLoader item = new FolderLoader(cursor);
			float itemWidth = ImageUtils.measureTextWidth(measureView, item.name)
					+ ESUtils.dip2px(12);
			if (xOffset + itemWidth > allWidth) {
				xOffset = 0;
				if (++line == 2) {
					break;// 强制2行
				}
			}
			xOffset = (int) (xOffset + (itemWidth + ESUtils.dip2px(8)));

			View itemView = LayoutInflater.from(getContext()).inflate(R.layout.search_history_tag, null);
			((TextView) itemView.findViewById(R.id.tv_tag)).setText(item.name);
			setOnClickListener(itemView, v -> {
				ESEventAnalyses.event("Search", "From", "Histroy");
				// Marks the tags for a rebuild in onResume, after the search has updated the
				// history.
				needsRefresh = true;
				performSearch(item.name);
			});
			tagsView.addView(itemView);
			cursor.moveToNext();
		}
		cursor.close();

		// The whole history section is hidden when no tag was added.
		findViewById(R.id.history_layout).setVisibility(tagsView.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
	}

	public void showKeyboard() {
		searchEdit.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(searchEdit,
				InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Returns true only when a search was started. An empty or locked word starts nothing, and a
	 * locked word also shows a toast.
	 */
	private boolean performSearch(String searchWord) {
		if (TextUtils.isEmpty(searchWord)) {
			return false;
		}
		if (KeywordFilter.isLocked(searchWord, false)) {
			Toast.makeText(getContext(), R.string.search_lockkey,
					Toast.LENGTH_LONG).show();
			return false;
		}
		// If the result screen reports it finished through back, the box is cleared and the
		// keyboard reopened for a new search.
		SearchImageListActivity.start(getActivity(), searchWord, searchWord,
				"Search", ESServerConnection.getServerTime(), "search-input",
				3, new SearchImageListActivity.Callback() {

					@Override
					public void onFinish(boolean back) {
						if (back) {
							searchEdit.setText(null);
							showKeyboard();
						}
					}
				});
		KeywordReporter.instance.report("search", searchWord, searchWord, null);
		return true;
	}

	private static class SearchItem {
		String word;
		String imageUrl;
		String originUrl;
	}

	public class PopularSearchItemView extends ESRecyclerItemView<SearchItem> {

		private TextView titleView;
		private ESImageView iconView;

		public PopularSearchItemView(Context context) {
			super(context, R.layout.popupsearch_popular_item);
			titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_caption);
			iconView = (ESImageView) findViewById(R.id.imageView);
		}

		@Override
		protected void bindData(int position, final SearchItem item) {
			titleView.setText(item.word);
			ImageUtils.loadImage(iconView, item.imageUrl, item.originUrl);
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ESEventAnalyses.event("Search", "From", "Popular");

					Intent intent = new Intent(ESApplicationHelper.getContext(),
							WebImageListActivity.class);
					intent.putExtra("title", item.word);
					intent.putExtra("key", item.word);
					intent.putExtra("adSubPlacement", "search-day");
					intent.putExtra("reportPlacement", 2);
					intent.putExtra("fromSearch", true);
					// Result code 2 from the web list is handled like the back case of
					// performSearch: the box is cleared and the keyboard shown.
					PopupSearchFrame.this.getActivity().startActivityForResult(intent, new ESActivity.ActivityResultListener() {

						@Override
						public void onResult(int requestCode, int resultCode, Intent data) {
							if(resultCode == 2){
								searchEdit.setText(null);
								showKeyboard();
							}
						}
					});
					KeywordReporter.instance.report("popsrh", item.word, item.word, null);
				}
			});
		}
	}

	/**
	 * Shows up to 20 suggestions for the current query, with the query part marked in the second
	 * text color, and searches the one tapped.
	 */
	private class SearchPromptPanel extends ESSimpleListPanel<String> {

		private String query;
		private final String highlightPrefix;

		public SearchPromptPanel(Context context) {
			super(context, null, R.layout.search_prompt_item);

			// toHexString of an opaque ARGB color gives eight hex digits; the last six keep the
			// RGB part for the HTML font tag, e.g. ff336699 gives 336699.
			String hexColorCode = Integer.toHexString(getContext()
					.getResources()
					.getColor(com.obvito.lib.R.color.design_second_text));
			highlightPrefix = "<font color = '#"
					+ hexColorCode.substring(hexColorCode.length() - 6) + "'>";
		}

		public void updateQuery(String q) {
			query = q;
			// query is stored before the data is set, so the rows bound next highlight against the
			// new text; the data goes to the frame's current promptPanel.
			List<String> result = SearchSuggestions.getInstance().query(q, 20);
			promptPanel.setData(result);
		}

		@Override
		protected void onLoad() {
			super.onLoad();
			setItemClickListener(item -> {
				ESEventAnalyses.event("Search", "From", "Prompt");
				performSearch(item);
			});
		}

		@Override
		protected void bindItemView(View itemView, int position, String item) {
			// the query is typed text, so it is matched literally
			((TextView) itemView.findViewById(R.id.tv_name)).setText(Html
					.fromHtml(TextFormatUtils.highlight(item, query, highlightPrefix)));
		}
	}
}
