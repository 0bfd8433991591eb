package ads.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search's word filter with the config's lists (search.filterwords: lockKey 赌博, containsKey 枪,
 * whiteWords 水枪). true means the text is blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class WordFilterTest {
    @Test
    public void configWordListsDecideWhatIsBlocked() {
        assertTrue(WordFilter.isRestrictedText(""));
        assertFalse(WordFilter.isRestrictedText("cat"));
        // A lock word blocks only the whole text, once punctuation, brackets, letters and digits are gone.
        assertTrue(WordFilter.isRestrictedText("赌博"));
        assertTrue(WordFilter.isRestrictedText("[赌博]2"));
        assertFalse(WordFilter.isRestrictedText("赌博机"));
        // A limit word blocks anywhere in the text, unless it stands inside a white word.
        assertTrue(WordFilter.isRestrictedText("玩具枪"));
        assertFalse(WordFilter.isRestrictedText("水枪"));
        assertTrue(WordFilter.isRestrictedText("水枪和枪"));
    }
}
