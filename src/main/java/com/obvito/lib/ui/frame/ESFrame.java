/*
 * An ESPanel that can serve as the main content of an ESFrameActivity. Dismissing that main frame
 * finishes the whole activity; any other frame goes through the normal panel dismissal.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.activity.ESFrameActivity;

import java.util.ArrayList;

@Deprecated
public class ESFrame extends ESPanel {

    /**
     * Package-level links between parent and child frames; no method in this class reads or writes
     * them.
     */
    final ArrayList<ESFrame> childFrames = new ArrayList<ESFrame>();
    ESFrame parentFrame;

    public ESFrame(Context context) {
        this(new FrameLayout(context));
    }

    public ESFrame(Context context, int layoutId) {
        super(context, layoutId);
    }

    public ESFrame(ViewGroup viewGroup) {
        super(viewGroup);
    }

    public ESFrame(ViewGroup viewGroup, int layoutId) {
        super(viewGroup, layoutId);
    }

    @Override
    public void dismiss() {
        // The main-frame check applies only inside an ESFrameActivity. The return skips
        // super.dismiss once the activity is finishing.
        if (getActivity() instanceof ESFrameActivity) {
            if (this == ((ESFrameActivity) getActivity()).getMainFrame()) {
                getActivity().finish();
                return;
            }
        }
        super.dismiss();
    }

    /**
     * Return the Context this View is currently associated with.
     *
     * @return The Context set to this view.
     */
    @Override
    public Context getContext() {
        // Uses the root view's context, which is the context the frame was built with.
        return rootView.getContext();
    }

}
