/*
 * Drives SearchActivity by typing into its box and pressing Enter, then checks the list against
 * SiteStandIn.search for the same query. The tests cover a pull-down that repeats the last query,
 * a query with no match, an empty query, a failed search and the clear icon. Every test starts
 * from the @Before setup, which builds the activity and keeps its box, list and no-network layout
 * in fields.
 */
package com.ralmetor.gushiwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends SiteTest
{
    private SearchActivity activity;
    private EditText box;
    private ListView list;
    private View noNet;

    @Before
    public void start() throws InterruptedException
    {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        box = activity.findViewById(R.id.search_edittext);
        list = activity.findViewById(R.id.listview);
        noNet = activity.findViewById(R.id.layout_no_net);
        // A condition that is already true just runs the main looper once, so work posted during
        // setup is done.
        waitUntil(() -> true);
    }

    /** Types the query into the box, which has the focus as when tapped, and presses Enter. */
    private void search(String query)
    {
        box.setText(query);
        shadowOf(activity).setCurrentFocus(box);
        // Sends both key down and key up, as a real Enter press does.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private String toast()
    {
        // The text of the latest toast; ShadowToast keeps it until reset.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void searchesPoems() throws Exception
    {
        assertEquals("想搜什么，小鲸帮你搞定", text(noNet, R.id.layout_no_net_tv_content));
        List<String[]> expected = SiteStandIn.search("明月");
        // Requires at least three matches, so the count check means something and row 1 exists for
        // tapRow.
        assertTrue(expected.size() > 2);
        search("明月");
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(expected.size(), list.getCount());
        assertRows(list, 0, expected);
        assertEquals(View.GONE, noNet.getVisibility());

        // A pull-down repeats the last search, so the second URI equals the first and the row
        // count stays the same.
        drag(activity.findViewById(R.id.refreshLayout), 50, 400);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, site.requests.size());
        assertEquals(site.requests.get(0), site.requests.get(1));
        assertEquals(expected.size(), list.getCount());
        // Tapping row 1 must open the share screen with that poem.
        tapRow(activity, 1, expected.get(1));

        activity.findViewById(R.id.app_btn_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queryWithNoMatchLeavesEmptyList() throws Exception
    {
        search("明月");
        // The first search's rows must arrive before the second query, so the empty result is seen
        // replacing them.
        waitUntil(() -> list.getCount() > 0);
        search("咖啡");
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // No match gives an empty but visible list, not the no-network message.
        assertEquals(0, list.getCount());
        // Request 1 is the second search; the query goes in the value parameter, percent-encoded
        // as UTF-8.
        assertTrue(site.requests.get(1).endsWith("value=%E5%92%96%E5%95%A1"));
    }

    @Test
    public void emptyQueryShowsToastAndSendsNothing()
    {
        search("");
        assertEquals("搜索内容不能为空！", toast());
        // Cleared so that the next assertion sees a new toast, not the one from Enter.
        ShadowToast.reset();
        // A pull-down with the box still empty is blocked the same way.
        drag(activity.findViewById(R.id.refreshLayout), 50, 400);
        assertEquals("搜索内容不能为空！", toast());
        // getData, which every request goes through, would have shown the searching message.
        assertEquals("想搜什么，小鲸帮你搞定", text(noNet, R.id.layout_no_net_tv_content));
    }

    @Test
    public void failedSearchShowsNoNetMessage() throws Exception
    {
        offline();
        search("明月");
        waitUntil(() -> text(noNet, R.id.layout_no_net_tv_content).equals("亲，你的网络不给力啊!"));
        assertEquals(View.VISIBLE, noNet.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void clearIconSwapsWithSearchIconAndEmptiesBox()
    {
        View searchIcon = activity.findViewById(R.id.search_show_icon);
        View clear = activity.findViewById(R.id.search_show_clear);
        assertEquals(View.GONE, clear.getVisibility());
        box.setText("李");
        // Any text swaps the search icon for the clear icon.
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(View.GONE, searchIcon.getVisibility());
        clear.performClick();
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(View.VISIBLE, searchIcon.getVisibility());
    }
}
