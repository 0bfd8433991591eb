/*
 * Wraps the logout_button layout as a frame whose title TextView serves as both the label and the
 * click target.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;

public class LogoutButtonFrame extends ESFrame {
    public LogoutButtonFrame(Context context) {
        super(context, R.layout.logout_button);

    }

    public void setTitleResource(int resId) {
        TextView textView = (TextView) findViewById(R.id.button_logout_title);
        textView.setText(resId);
    }

    /**
     * The listener is attached to the title TextView, so only taps on that text trigger it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        TextView textView = (TextView) findViewById(R.id.button_logout_title);
        textView.setOnClickListener(l);
    }
}
