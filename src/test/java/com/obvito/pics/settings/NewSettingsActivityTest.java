package com.obvito.pics.settings;

import static com.obvito.pics.TestPicsApp.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvito.lib.app.ESVersionManager;
import com.obvito.pics.search.FollowAlbumListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Profile tab's settings entry (NewSettingsActivity) shows BadgeManager's menu; its
 * "other settings" row opens SettingsActivity with its cells.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {

    /** Clicks the row that holds the text, as a tap on it would: the nearest clickable parent. */
    public static Intent clickRow(Activity activity, String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("row " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        v.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void profileMenuOpensListsAndSettingsCells() {
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Ads are on (nothing paid), so the rewards row offers to remove them; rate is on in the config.
        for (String row : new String[]{"Remove ads", "Share this app", "Rate this app", "Following"}) {
            assertNotNull(row, findText(menu.getWindow().getDecorView(), row));
        }
        Intent recent = clickRow(menu, "Recent");
        assertEquals(FollowAlbumListActivity.class.getName(), recent.getComponent().getClassName());
        assertEquals("Recent", recent.getStringExtra("TableName"));

        // The caption and the last row both read "Settings": the row is the clickable one.
        Intent settings = clickRow(menu, "Settings");
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        assertNotNull(findText(root, "User Agreement"));
        assertNotNull(findText(root, "Privacy Policy"));
        // No upgrade configured: the version and the channel's first letter (channel "debug").
        assertNotNull(findText(root, ESVersionManager.getAppVersionName() + " D"));
        assertNull("signed out: no sign-out cell", findText(root, "Sign out"));
        assertEquals(FeedbackActivity.class.getName(), clickRow(screen, "Feedback").getComponent().getClassName());
        assertNotNull("the config has a contact text", findText(root, "Contact us"));
    }

    /** The menu panel, wrapped in a caption panel, fills the caption panel's content area. */
    @Test
    public void wrappedMenuPanelFillsTheContentArea() {
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        com.obvito.pics.TestPicsApp.laidOut(menu.getWindow().getDecorView());
        View panel = findText(menu.getWindow().getDecorView(), "Recent");
        while (((View) panel.getParent()).getId() != com.obvito.lib.appbase.R.id.content_layout) {
            panel = (View) panel.getParent();
        }
        View content = (View) panel.getParent();
        assertEquals(1080, panel.getWidth());
        assertEquals(content.getHeight(), panel.getHeight());
    }
}
