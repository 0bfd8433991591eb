/*
 * Provides a bottom bar with a move button and a delete button, inflated from a layout resource.
 * Clicks on either button are forwarded to two hooks that subclasses can override. The bar starts
 * disabled, and callers switch both buttons together with setButtonsEnabled, which also recolors
 * the icons and labels so the bar looks active or greyed out.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;

public class BottomButtonFrame extends ESFrame {
    private RelativeLayout moveLayout;
    private AppCompatImageView moveIcon;
    private TextView moveText;

    private RelativeLayout deleteLayout;
    private AppCompatImageView deleteIcon;
    private TextView deleteText;

    public BottomButtonFrame(Context context) {
        super(context, R.layout.bottom_button_frame);
        moveLayout = (RelativeLayout) findViewById(R.id.rl_move);
        // The listener sits on the whole layout rather than on the icon or text, so a tap anywhere
        // in the button area calls onMoveClick.
        moveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoveClick();
            }
        });

        deleteLayout = (RelativeLayout) findViewById(R.id.rl_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClick();
            }
        });

        moveIcon = (AppCompatImageView) findViewById(R.id.iv_move);
        moveText = (TextView) findViewById(R.id.tv_move);
        deleteIcon = (AppCompatImageView) findViewById(R.id.iv_delete);
        deleteText = (TextView) findViewById(R.id.tv_delete);

        // Both buttons start disabled. A disabled view does not perform clicks, so the hooks stay
        // silent until setButtonsEnabled(true) is called.
        setButtonsEnabled(false);
    }

    /**
     * Enabled state and color always change together for both buttons. True applies
     * design_second_text to the icons and labels, and false applies design_third_text. The SRC_IN
     * tint replaces each icon drawable's color while keeping its shape.
     */
    public void setButtonsEnabled(boolean isEnabled) {
        moveLayout.setEnabled(isEnabled);
        deleteLayout.setEnabled(isEnabled);
        if (isEnabled) {
            moveIcon.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_second_text), PorterDuff.Mode.SRC_IN);
            deleteIcon.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_second_text), PorterDuff.Mode.SRC_IN);
            moveText.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.design_second_text));
            deleteText.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.design_second_text));
        } else {
            moveIcon.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_third_text), PorterDuff.Mode.SRC_IN);
            deleteIcon.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_third_text), PorterDuff.Mode.SRC_IN);
            moveText.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.design_third_text));
            deleteText.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.design_third_text));
        }
    }

    /**
     * These hooks are empty by default; subclasses override them to act on the move and delete
     * taps.
     */
    protected void onMoveClick() {

    }

    protected void onDeleteClick() {

    }
}
