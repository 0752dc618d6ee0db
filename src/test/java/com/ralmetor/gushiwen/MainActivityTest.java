/*
 * Runs MainActivity against the SiteStandIn server from SiteTest and works it through touch drags:
 * the first load, a pull-down refresh that replaces the ten rows, and a pull-up at the list's end
 * that appends ten more. Rows are checked against the listing page named by the latest request, so
 * each check must follow the request it belongs to. Two more tests go offline, once before the
 * first load and once for a single load-more, and check the no-network message or the rows kept.
 */
package com.ralmetor.gushiwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SiteTest
{
    private MainActivity start()
    {
        // Starts from the package's launcher intent, as from the home screen; setup runs create,
        // start, resume and the first layout.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralmetor.gushiwen");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void scrollToEnd(ListView list) throws InterruptedException
    {
        // Jumps to the last row, then waits until the list cannot scroll further down, because
        // SmartRefreshLayout here allows a load-more only when a drag begins with the content at
        // its end.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> !list.canScrollVertically(1));
    }

    /** A pull-up at the end of the list, repeated while an earlier load still runs. */
    private static void loadMore(View refresh, ListView list) throws InterruptedException
    {
        scrollToEnd(list);
        int count = list.getCount();
        waitUntil(() -> {
            // An upward drag of 350 px. SmartRefreshLayout ignores it while an earlier refresh or
            // load-more is unfinished, so the drag is repeated until the row count grows.
            drag(refresh, 400, 50);
            return list.getCount() > count;
        });
    }

    @Test
    public void browsesRandomPoems() throws Exception
    {
        MainActivity activity = start();
        View noNet = activity.findViewById(R.id.layout_no_net);
        // The message shown before the first response arrives.
        assertEquals("小鲸正在努力获取中......", text(noNet, R.id.layout_no_net_tv_content));
        ListView list = activity.findViewById(R.id.listview);
        View refresh = activity.findViewById(R.id.refreshLayout);
        waitUntil(() -> list.getCount() == 10);
        assertEquals(View.GONE, noNet.getVisibility());
        assertRows(list, 0, lastPage());

        drag(refresh, 50, 400);
        // The refresh asks for a new listing page, so lastPage now names the second request.
        waitUntil(() -> site.requests.size() == 2);
        List<String[]> second = lastPage();
        // The request count rises before the response is delivered, so this waits until the first
        // row shows the new page.
        waitUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.item_tv_name).equals(second.get(0)[0]));
        assertEquals(10, list.getCount());
        assertRows(list, 0, second);

        loadMore(refresh, list);
        // Load-more appends: the ten kept rows plus the ten of the third request.
        assertEquals(20, list.getCount());
        assertRows(list, 0, second);
        assertRows(list, 10, lastPage());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsNoNetMessageWhenNothingLoaded() throws Exception
    {
        // Goes offline before the activity starts, so its first load fails.
        offline();
        MainActivity activity = start();
        View noNet = activity.findViewById(R.id.layout_no_net);
        waitUntil(() -> text(noNet, R.id.layout_no_net_tv_content).equals("亲，你的网络不给力啊!"));
        assertEquals(View.VISIBLE, noNet.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listview).getVisibility());
    }

    @Test
    public void failedLoadMoreKeepsRows() throws Exception
    {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.listview);
        View refresh = activity.findViewById(R.id.refreshLayout);
        waitUntil(() -> list.getCount() == 10);
        List<String[]> first = lastPage();
        offline();
        scrollToEnd(list);
        drag(refresh, 400, 50);
        // Gives the failing request time to end; the waitUntil with a true condition then runs the
        // main looper once to deliver the error.
        Thread.sleep(500);
        waitUntil(() -> true);
        assertEquals(10, list.getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The failure ended the load-more state, so the next pull-up appends to the rows kept.
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
        loadMore(refresh, list);
        // Only the first page and this load-more reached the server; the failed request never did.
        assertEquals(2, site.requests.size());
        assertRows(list, 0, first);
    }
}
