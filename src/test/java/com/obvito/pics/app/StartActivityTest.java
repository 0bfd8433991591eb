package com.obvito.pics.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.pics.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void firstStartShowsPolicyThenAgreeOpensMain() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View policy = activity.findViewById(com.obvito.lib.R.id.policy_layout);
        assertEquals(View.VISIBLE, policy.getVisibility());
        activity.findViewById(com.obvito.lib.R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
    }
}
