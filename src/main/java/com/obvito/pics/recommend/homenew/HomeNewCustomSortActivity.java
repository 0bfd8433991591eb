/*
 * Shows the category tabs in a vertical list whose rows can be dragged into a new order, and each
 * move is saved by HomeNewCustomSortAdapter. startForResult opens the page from an ESActivity and
 * runs a callback when it returns. onCreate binds the views, then initViews builds the adapter
 * before loadData fills it.
 */
package com.obvito.pics.recommend.homenew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;

import java.util.ArrayList;
import java.util.List;

public class HomeNewCustomSortActivity extends Activity {

    private RecyclerView recyclerView;
    private TextView titleView;
    private HomeNewCustomSortAdapter adapter;
    /**
     * Starts empty so the adapter can be built in initViews; loadData then replaces it with the
     * loaded categories.
     */
    private List<HomeTabItem> items = new ArrayList<>();
    private ImageView backButton;

    private void loadData() {
        titleView.setText(R.string.home_sort_title);
        items = HomeTabConfig.loadCategories();
        adapter.updateDataSet(items);
    }

    private void initViews() {
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        adapter = new HomeNewCustomSortAdapter(items);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Rows can be dragged by a long press or by the handle view that HomeNewSortViewHolder
        // registers.
        adapter.setLongPressDragEnabled(true);
        adapter.setHandleDragEnabled(true);
        backButton.setOnClickListener((view) -> {
            finish();
        });
    }

    public static void startForResult(ESActivity activity, Runnable r) {
        Intent i = new Intent(ESApplicationHelper.getContext(), HomeNewCustomSortActivity.class);
        // The result callback ignores requestCode, resultCode and data, so r runs whenever the
        // sort page returns, including after the back button's finish().
        activity.startActivityForResult(i, (requestCode, resultCode, data) -> {
            if (r != null) {
                r.run();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_new_sort);
        recyclerView = findViewById(R.id.recyclerView);
        titleView = findViewById(R.id.tv_caption);
        backButton = findViewById(R.id.back);
        ESEventAnalyses.event("HomeTabSort", "Action", "Open");
        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
