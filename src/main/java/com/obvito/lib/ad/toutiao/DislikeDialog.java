/*
 * A dialog that lists an express ad's filter words by name and hands the chosen word to an
 * optional listener. The list given to the constructor is kept as is. It is read once in onCreate
 * to build the names and again on each click to look up the word by position, so it must not
 * change while the dialog is shown.
 */
package com.obvito.lib.ad.toutiao;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists an express ad's filter words; picking one reports it and closes the dialog.
 */
public class DislikeDialog extends TTDislikeDialogAbstract {

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }

    private final List<FilterWord> words;
    /**
     * When no listener is set, a click only dismisses the dialog.
     */
    private OnDislikeItemClick onDislikeItemClick;

    public DislikeDialog(Context context, List<FilterWord> words) {
        super(context);
        this.words = words;
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        this.onDislikeItemClick = onDislikeItemClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The names are built in the same order as the words, so one list position indexes both.
        List<String> names = new ArrayList<>();
        for (FilterWord word : words) {
            names.add(word.getName());
        }
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, so the listener never sees it
                // still showing.
                dismiss();
                if (onDislikeItemClick != null) {
                    onDislikeItemClick.onItemClick(words.get(position));
                }
            }
        });
        setContentView(listView);
    }
}
