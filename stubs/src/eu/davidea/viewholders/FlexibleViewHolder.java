// Small working replacement for FlexibleAdapter 5 (eu.davidea; the served 5.1.0 is Java 21 and lacks this class): only the members this app calls.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/** Holder of the FlexibleAdapter: knows its adapter and can start a drag from a handle view. */
public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        mAdapter = adapter;
    }

    /** Touching the handle starts dragging this row, when handle drag is on. */
    protected void setDragHandleView(View view) {
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mAdapter.isHandleDragEnabled()) {
            ItemTouchHelper helper = mAdapter.getItemTouchHelper();
            if (helper != null) {
                helper.startDrag(this);
            }
        }
        return false;
    }

    /** Animators to run when this row scrolls into view; none by default. */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }
}
