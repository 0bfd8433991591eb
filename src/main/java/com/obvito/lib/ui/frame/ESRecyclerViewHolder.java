/*
 * Gives rows helpers that find child views by id or by tag once and cache the result per holder,
 * so repeated binds of a recycled holder skip the view search. The typed getters and setBackground
 * and setText all go through getView(int), and click wiring goes through
 * ESUtils.setOnClickListener.
 */
package com.obvito.lib.ui.frame;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvito.lib.utils.ESUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.HashMap;

@Deprecated
public class ESRecyclerViewHolder extends FlexibleViewHolder {
    /**
     * Keyed by view id; a stored null cannot be told apart from a missing entry.
     */
    private final SparseArray<View> viewCache = new SparseArray<>();
    private final HashMap<String, View> tagViewCache = new HashMap<>();

    public ESRecyclerViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public Button getButton(int id) {
        return (Button) getView(id);
    }

    public EditText getEditText(int id) {
        return (EditText) getView(id);
    }

    public ImageButton getImageButton(int id) {
        return (ImageButton) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public ProgressBar getProgressBar(int id) {
        return (ProgressBar) getView(id);
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    /**
     * A miss is searched and stored; a null result is stored too, but it reads as a miss, so that
     * id is searched again on the next call. The cast is unchecked, so a wrong target type fails
     * where the caller uses the result.
     */
    public <T extends View> T getView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            viewCache.put(id, view);
        }
        return (T) view;
    }

    /**
     * True only after getView(int) has found a view for that id on this holder.
     */
    public boolean isViewInited(int viewId) {
        return viewCache.get(viewId) != null;
    }

    /**
     * Returns this so calls can be chained; the view must exist, since its result is used
     * directly.
     */
    public ESRecyclerViewHolder setBackground(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public void setClickListener(View.OnClickListener listener) {
        ESUtils.setOnClickListener(itemView, listener);
    }

    public ESRecyclerViewHolder setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public void setClickListener(int viewId, View.OnClickListener listener) {
        ESUtils.setOnClickListener(getView(viewId), listener);
    }

    public void setClickListener(View view, View.OnClickListener listener) {
        ESUtils.setOnClickListener(view, listener);
    }

    /**
     * Works like getView(int) but is keyed by tag; a tag that is not found is looked up again on
     * every call.
     */
    public <T extends View> T getView(String viewTag) {
        View view = tagViewCache.get(viewTag);
        if (view == null) {
            view = itemView.findViewWithTag(viewTag);
            tagViewCache.put(viewTag, view);
        }
        return (T) view;
    }
}
