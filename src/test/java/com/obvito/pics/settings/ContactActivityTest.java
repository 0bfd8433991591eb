/*
 * Checks that the Settings screen's "Contact us" row starts ContactActivity, that the screen shows
 * the config's contact text under a "Contact us" caption, and that its back button finishes it.
 */
package com.obvito.pics.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Settings screen's contact cell opens the contact text from the config. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void contactCellShowsConfigText() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // clickRow climbs from the text to its nearest parent with a click listener, taps it and
        // returns the activity start that the tap recorded.
        Intent open = NewSettingsActivityTest.clickRow(settings, "Contact us");
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());

        // The screen is built from the captured intent, so it gets whatever extras the row put on
        // it.
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        assertEquals("Contact us", ((TextView) contact.findViewById(R.id.tv_caption)).getText().toString());
        String text = ((TextView) contact.findViewById(R.id.tv_contact)).getText().toString();
        assertEquals(ESConfig.getString("app.contact.setting"), text);
        // Equality alone would also pass if the config text were missing and the view were empty.
        assertTrue(text.length() > 0);
        contact.findViewById(R.id.back).performClick();
        assertTrue(contact.isFinishing());
    }
}
