/*
 * Starts MainActivity through HomeTestSupport and switches to the Categories tab by clicking the
 * touchable whose label reads Categories. It then checks the left category list, the keyword cards
 * on the right, and what a card opens. The left list must hold seven entries, with nature third.
 * Selecting nature must leave exactly the captions mountain and ocean on the right. Clicking the
 * first card must start WebImageListActivity with sub-placement categories_2, and the server must
 * record a recommend event that names the keyword.
 */
package app.category;

import static com.obvito.pics.recommend.HomeTestSupport.captions;
import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.recommend.HomeTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The Category tab from MainActivity: categories on the left, the server's keyword cards on the right. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFrameTest {
    @Test
    public void categoryShowsItsKeywordCardsAndACardOpensTheKeywordList() throws Exception {
        MainActivity activity = HomeTestSupport.startMain();
        View tabs = activity.findViewById(R.id.category_left).getRootView();
        // Every touchable in the window is checked; one without a TextView is skipped, since find
        // then gives null.
        for (View tab : tabs.getTouchables()) {
            TextView label = find(tab, TextView.class);
            if (label != null && label.getText().toString().equals("Categories")) tab.performClick();
        }
        ShadowLooper.idleMainLooper();
        RecyclerView left = find(activity.findViewById(R.id.category_left), RecyclerView.class);
        // At least three rows must be laid out before the child at index 2 can be read.
        waitFor(() -> left.getChildCount() > 2);
        assertEquals(7, left.getAdapter().getItemCount());
        assertEquals("nature", ((TextView) left.getChildAt(2).findViewById(R.id.tv_caption)).getText().toString());

        // "Hot" is selected first and shows the most popular keywords; "nature" shows its own.
        waitFor(() -> find(activity.findViewById(R.id.category_right), RecyclerView.class) != null
                && find(activity.findViewById(R.id.category_right), RecyclerView.class).getChildCount() > 0);
        // Index 2 is the nature row checked above; the click goes to its rlv_selected view.
        left.getChildAt(2).findViewById(R.id.rlv_selected).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView right = find(activity.findViewById(R.id.category_right), RecyclerView.class);
        // The wait is for exactly two captions, so the Hot cards must have been replaced rather
        // than added to.
        waitFor(() -> captions(right).size() == 2);
        assertTrue(captions(right).containsAll(java.util.Arrays.asList("mountain", "ocean")));

        // A card opens the keyword's image list and tells the server about the search.
        right.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WebImageListActivity.class.getName(), next.getComponent().getClassName());
        // The keyword is read from the intent, so the event check holds for whichever card comes
        // first.
        String word = next.getStringExtra("key");
        assertEquals("categories_2", next.getStringExtra("adSubPlacement"));
        // The keyword is matched with its JSON quotes, so a longer word that merely contains it
        // does not count.
        waitFor(() -> TestPicsApp.server.getRecommendEvents().stream().anyMatch(e -> e.toString().contains("\"" + word + "\"")));
    }
}
