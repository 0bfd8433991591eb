/*
 * Drives the comment screens through Robolectric against the server CommentApi talks to, as a user
 * signed in before each test. It posts, replies, sub-replies, thumbs up and deletes, checking each
 * step in the adapter's CommentData rows and, where queried, on the server. The helpers read those
 * rows and force a layout so row views exist. compose plays the editor by hand: it builds a
 * CommentEditActivity from the host's pending start-for-result intent, then feeds that activity's
 * result back to the host. Each test uses its own keyword.
 */
package com.obvito.pics.comment;

import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.view.ESRecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    /**
     * The first test expects this keyword's list to start empty, so no other test in this class
     * posts under it.
     */
    private static final String KEYWORD = "秋天的枫叶";

    /** Signs in the way the sign-in panels end: ESAccountManager.signin with the WeChat user. */
    @Before
    public void signIn() throws Exception {
        ESAccountManager am = ESAccountManager.sharedInstance;
        // The account manager is a shared instance, so a session left from an earlier test is
        // reused. Sign-in completes asynchronously, hence the wait.
        if (!am.isSignin()) {
            am.signin(ESAccountManager.ESSubAccount.Weixin, new JSONObject().put("openid", "wx-commenter"),
                    new JSONObject().put("nickname", "评论者"), null);
            waitFor(am::isSignin);
        }
        assertTrue(am.isSignin());
    }

    static List<CommentData> rows(RecyclerView list) {
        // These are the adapter's item objects, not views, so they include rows that have not been
        // laid out yet.
        return ((ESRecyclerView.Adapter<CommentData>) list.getAdapter()).getItems();
    }

    static <T> T row(RecyclerView list, Class<T> type) {
        // Returns the first row of the given subtype in adapter order, or null when there is none.
        // Tests use null to mean that kind of row is absent.
        for (CommentData row : rows(list)) {
            if (type.isInstance(row)) {
                return type.cast(row);
            }
        }
        return null;
    }

    static View rowView(RecyclerView list, Object item) {
        // Measures and lays out the list at 480 by 2000 pixels so view holders get bound. An item
        // that is not in the rows (indexOf gives -1), or one whose holder is not bound, yields no
        // holder, and .itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(rows(list).indexOf(item)).itemView;
    }

    /** Writes text into the editor the host started for a result, sends it, and hands the result back. */
    static void compose(Activity host, String text) throws Exception {
        ShadowActivity shadowHost = shadowOf(host);
        // Reads, without removing it, the host's next start-for-result request. The caller must
        // have just triggered the editor.
        Intent request = shadowHost.peekNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(CommentEditActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
        editor.findViewById(R.id.send).performClick();
        // Sending goes to the server, and the editor finishes only afterwards, so its result is
        // read after this wait.
        waitFor(editor::isFinishing);
        assertTrue(editor.isFinishing());
        // Delivers the editor's result code and intent to the host. The main looper is then idled
        // so the host's handling, such as inserting the new row, runs before the caller asserts.
        shadowHost.receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static CommunityActivity open(String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("EXTRA_KEYWORD", keyword).putExtra("EXTRA_TEXT_COMMENT_COUNT", 0).putExtra("EXTRA_PIC_COMMENT_COUNT", 0);
        return Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
    }

    /** The keyword's comments: empty at first, then post one, reply to it, and delete it again. */
    @Test
    public void postReplyAndDeleteKeywordComment() throws Exception {
        CommunityActivity activity = open(KEYWORD);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // With no comments under the keyword, an EmptyItem placeholder row appears once loading
        // ends.
        waitFor(() -> row(list, CommentData.EmptyItem.class) != null);
        assertTrue(row(list, CommentData.EmptyItem.class) != null);

        // Post: the bar under the list opens the editor; the new comment tops the "all" section.
        TextView writeBar = (TextView) ((ViewGroup) list.getParent()).getChildAt(1);
        writeBar.performClick();
        compose(activity, "红得真好看");
        CommentData.MainItem posted = row(list, CommentData.MainItem.class);
        assertEquals("红得真好看", posted.content);
        // A non-empty comment_id shows the row holds the id the server assigned, not just the
        // local text.
        assertFalse(posted.comment_id.isEmpty());
        assertEquals(null, row(list, CommentData.EmptyItem.class));

        // Reply: a tap on the comment opens the reply editor; the reply shows under the comment.
        rowView(list, posted).performClick();
        compose(activity, "同感");
        assertEquals("同感", posted.hot_response.get(0).content);
        assertTrue(posted.hot_response.get(0).response_id.startsWith("rs"));
        // rowView lays out again, so the rebound row is expected to show the reply text.
        TextView replyText = rowView(list, posted).findViewById(R.id.tv_response_content);
        assertEquals("同感", replyText.getText().toString());

        // The server keeps both.
        CommentData.TopicCommentResult[] server = new CommentData.TopicCommentResult[1];
        CommentApi.getInstance().queryComments(KEYWORD, CommentData.GROUP_KEYWORD, 0, r -> server[0] = r);
        waitFor(() -> server[0] != null);
        assertEquals(1, server[0].total_sum);
        assertEquals(1, server[0].items.get(0).response_sum);

        // Delete: the long-press menu of one's own comment offers Delete; the list is empty again.
        rowView(list, posted).performLongClick();
        // Idling lets the long-press menu be shown before its delete view is looked up on the
        // activity.
        ShadowLooper.idleMainLooper();
        View delete = activity.findViewById(R.id.tv_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitFor(() -> row(list, CommentData.MainItem.class) == null);
        assertEquals(null, row(list, CommentData.MainItem.class));
        assertTrue(row(list, CommentData.EmptyItem.class) != null);
        // Cleared so the wait below sees the second query's answer, not the first.
        server[0] = null;
        CommentApi.getInstance().queryComments(KEYWORD, CommentData.GROUP_KEYWORD, 0, r -> server[0] = r);
        waitFor(() -> server[0] != null);
        assertEquals(0, server[0].total_sum);
    }

    /**
     * A comment's detail (opened from its replies in the list): reply to a reply, then delete that
     * sub-reply. Only the sub-reply goes, and the list's comment gets the detail's reply count back.
     */
    @Test
    public void detailSubReplyAndDeleteItKeepsTheReplyAbove() throws Exception {
        String keyword = "雪山日出";
        CommentData.MainItem[] comment = new CommentData.MainItem[1];
        CommentData.ResponseItem[] reply = new CommentData.ResponseItem[1];
        // Seeds a comment and one reply directly through CommentApi. Each is awaited in turn
        // because the reply needs the comment's id.
        CommentApi.getInstance().sendComment(keyword, CommentData.GROUP_KEYWORD, "壮观", null, r -> comment[0] = r);
        waitFor(() -> comment[0] != null);
        CommentApi.getInstance().sendResponse(comment[0].comment_id, "想去", CommentData.GROUP_KEYWORD, r -> reply[0] = r);
        waitFor(() -> reply[0] != null);

        CommunityActivity activity = open(keyword);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> row(list, CommentData.MainItem.class) != null);
        CommentData.MainItem main = row(list, CommentData.MainItem.class);
        // Tapping the replies area starts the detail screen for a result. The test builds it from
        // that request so the result can be passed back later.
        rowView(list, main).findViewById(R.id.hot_response_layout).performClick();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class, request).setup().get();
        RecyclerView responses = find(detail.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> row(responses, CommentData.ResponseItem.class) != null);
        // The first ResponseItem in the detail rows is the reply seeded above.
        CommentData.ResponseItem parent = row(responses, CommentData.ResponseItem.class);
        assertEquals("想去", parent.content);

        rowView(responses, parent).performClick();
        compose(detail, "我也想去");
        // The sub-reply is expected at position 2 of the detail rows. It carries its parent's
        // response_id and is told apart by isSubReponse.
        CommentData.ResponseItem sub = (CommentData.ResponseItem) rows(responses).get(2);
        assertEquals("我也想去", sub.content);
        assertEquals(parent.response_id, sub.response_id);
        assertTrue(sub.isSubReponse());

        rowView(responses, sub).performLongClick();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.tv_delete).performClick();
        // contains compares the same object, so the wait ends only when this exact row leaves the
        // list.
        waitFor(() -> !rows(responses).contains(sub));
        assertFalse(rows(responses).contains(sub));
        assertTrue(rows(responses).contains(parent));

        detail.finish();
        // Passes the finished detail's result back to the list. That result updates the list
        // comment's response_sum to 1, the reply that remains.
        shadowOf(activity).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(1, main.response_sum);
    }

    /**
     * Failed requests: a send the server refuses (blank text) keeps the editor open with a toast,
     * and a thumb-up on a comment deleted meanwhile is taken back.
     */
    @Test
    public void failedSendKeepsEditorAndFailedThumbUpIsTakenBack() throws Exception {
        String keyword = "海边日落";
        CommentData.MainItem[] comment = new CommentData.MainItem[1];
        CommentApi.getInstance().sendComment(keyword, CommentData.GROUP_KEYWORD, "很美", null, r -> comment[0] = r);
        waitFor(() -> comment[0] != null);
        CommunityActivity activity = open(keyword);
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> row(list, CommentData.MainItem.class) != null);
        CommentData.MainItem main = row(list, CommentData.MainItem.class);

        Boolean[] deleted = new Boolean[1];
        // The comment is deleted on the server while the screen still shows it, so the later
        // thumb-up request targets a comment that no longer exists.
        CommentApi.getInstance().deleteComment(CommentData.GROUP_KEYWORD, main.comment_id, r -> deleted[0] = r);
        waitFor(() -> deleted[0] != null);
        rowView(list, main).findViewById(R.id.thumb_layout).performClick();
        // The thumb-up shows at once on click. When the request fails, is_thumbup is reverted and
        // thumbup_sum goes back to 0.
        assertTrue(main.is_thumbup);
        waitFor(() -> !main.is_thumbup);
        assertFalse(main.is_thumbup);
        assertEquals(0, main.thumbup_sum);

        ((TextView) ((ViewGroup) list.getParent()).getChildAt(1)).performClick();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(CommentEditActivity.class, request).setup().get();
        ((EditText) editor.findViewById(R.id.editText)).setText("   ");
        editor.findViewById(R.id.send).performClick();
        String fail = editor.getString(R.string.comment_send_fail);
        // The failure arrives asynchronously, so the test polls the latest toast's text. The
        // editor must not finish.
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
