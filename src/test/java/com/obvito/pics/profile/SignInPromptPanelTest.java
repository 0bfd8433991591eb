/*
 * Drives SignInPromptPanel.showOnRoot on the main screen and records each callback result in
 * order. Dismissing an "ALBUM"-tagged prompt with "no" yields false. Asking again with that tag
 * yields false at once and shows nothing. An untagged prompt still shows, and once signed in the
 * result is true without any prompt.
 */
package com.obvito.pics.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.pics.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The sign-in prompt's rules: "don't remind" silences a tagged prompt; signed in, no prompt shows at all. */
@RunWith(RobolectricTestRunner.class)
public class SignInPromptPanelTest {

    @Test
    public void noRemindSilencesTheTagAndSignedInSkipsThePrompt() throws Exception {
        MainActivity main = TestAccounts.openProfileTab();
        List<Boolean> results = new ArrayList<>();
        // results::add keeps every outcome, so the list's string records the whole sequence.
        SignInPromptPanel.showOnRoot(main, "AlbumFollow", "ALBUM", null, results::add);
        ShadowLooper.idleMainLooper();
        // This prompt shows no close icon.
        assertEquals(View.GONE, main.findViewById(com.obvito.lib.R.id.iv_close).getVisibility());
        main.findViewById(R.id.tv_no).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[false]", results.toString());
        // Tapping "no" removes the panel from the screen.
        assertNull(main.findViewById(R.id.tv_no));

        SignInPromptPanel.showOnRoot(main, "AlbumFollow", "ALBUM", null, results::add);
        // The callback ran before any looper idling, so the silenced prompt answers at once.
        assertEquals("[false, false]", results.toString());
        assertNull("silenced", main.findViewById(R.id.login_weixin));
        SignInPromptPanel.showOnRoot(main, "FolderList-Create", null, null, results::add);
        ShadowLooper.idleMainLooper();
        assertNotNull("untagged prompts still show", main.findViewById(R.id.login_weixin));

        TestAccounts.signIn("j29-kim", "Kim");
        SignInPromptPanel.showOnRoot(main, "AlbumFollow", "ALBUM", null, results::add);
        // Signed in, the callback answers true at once.
        assertEquals("[false, false, true]", results.toString());
    }
}
