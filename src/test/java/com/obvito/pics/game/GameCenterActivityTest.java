/*
 * Finds the game centre's list by walking the view tree and waits for the server's games to fill
 * it. It then checks titles at given positions and follows the recent row to its screen. Rows only
 * get view holders after the list is measured and laid out, so each row lookup forces a layout
 * first.
 */
package com.obvito.pics.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.TestPicsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {

    /**
     * Depth-first search that returns the first RecyclerView met, the root itself included; it
     * returns null when the tree holds none.
     */
    static RecyclerView findList(View root) {
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        // A fixed 480 by 2000 pixel layout gives the list room to bind view holders; without a
        // layout pass findViewHolderForAdapterPosition returns null and reading itemView would
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The centre lists the server's games under the "Recent games" row; a game starts in the
     * mini-game SDK, and the recent row opens the recent games, which the SDK has none of here.
     */
    @Test
    public void listsServerGamesAndOpensRecentGames() throws Exception {
        GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        RecyclerView list = findList(activity.getWindow().getDecorView());
        TestPicsApp.waitFor(() -> list.getAdapter().getItemCount() >= 4);
        // Exactly four rows: the recent row at position 0 plus the server's games. Waiting for at
        // least four and then asserting equality also catches extra rows.
        assertEquals(4, list.getAdapter().getItemCount());
        View first = row(list, 1);
        assertEquals("Cat Puzzle", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Slide the tiles back into a cat", ((TextView) first.findViewById(R.id.tv_sub_title)).getText().toString());
        assertEquals("Star Runner", ((TextView) row(list, 2).findViewById(R.id.tv_title)).getText().toString());
        // Starting a game is exercised here, but no started activity is checked for it.
        first.performClick();

        row(list, 0).performClick();
        Intent recent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameRecentActivity.class.getName(), recent.getComponent().getClassName());
        GameRecentActivity recentActivity = Robolectric.buildActivity(GameRecentActivity.class, recent).setup().get();
        assertEquals(View.GONE, recentActivity.findViewById(R.id.recyclerView).getVisibility());
    }
}
