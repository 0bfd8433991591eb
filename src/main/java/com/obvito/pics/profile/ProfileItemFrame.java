/*
 * Wraps the profile_item layout as one profile row with an icon, a title and a numeric badge, each
 * set by finding its view by id on every call.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;

public class ProfileItemFrame extends ESFrame {
    public ProfileItemFrame(Context context) {
        super(context, R.layout.profile_item);
    }

    /**
     * A count above zero shows the badge with the number as text, for example 1 shows "1"; zero or
     * a negative count hides the badge layout with GONE, so it takes no space.
     */
    public void setBadgeCount(int count) {
        View badgeLayout = findViewById(R.id.badge_laypat);
        if (count > 0) {
            badgeLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tv_badge);
            tv.setText(String.valueOf(count));
        } else {
            badgeLayout.setVisibility(View.GONE);
        }
    }

    public void setIconResource(int resId) {
        ImageView iv = (ImageView) findViewById(R.id.profile_item_icon);
        iv.setImageResource(resId);
    }

    public void setTitleResource(int resId) {
        TextView tv = (TextView) findViewById(R.id.profile_item_text);
        tv.setText(resId);
    }
}
