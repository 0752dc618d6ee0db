/*
 * Base class of the activity and widget tests. Each test gets a fresh SiteStandIn on a free port
 * with the JVM's HTTP proxy pointed at it, and offline moves the proxy to a closed port. The
 * helpers drive the UI, wait for Volley's replies by running the main looper, and compare rows and
 * the share screen against the poems SiteStandIn returns.
 */
package com.ralmetor.gushiwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.SiteStandIn;

/** Runs the site stand-in and points the JVM's proxy at it, so the app's own URLs reach it. */
public abstract class SiteTest
{
    /**
     * New for each test; its requests list is what lastPage and the tests read.
     */
    protected SiteStandIn site;

    @Before
    public void startSite() throws IOException
    {
        site = new SiteStandIn();
        // Set for each test, because each server gets a new port and offline changes the port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
    }

    @After
    public void stopSite()
    {
        site.stop();
    }

    /** The poems of the listing page asked for last. */
    protected List<String[]> lastPage()
    {
        // The last URI must be a listing page: one ending default_2.aspx gives listing(2). For any
        // other URI, replaceAll leaves the URI whole and parseInt throws NumberFormatException.
        String uri = site.requests.get(site.requests.size() - 1);
        return SiteStandIn.listing(Integer.parseInt(uri.replaceAll(".*default_(\\d+)\\.aspx", "$1")));
    }

    /** Points the proxy at a closed port: no network. */
    protected static void offline() throws IOException
    {
        // Binds a free port and then closes it, so connections to that port are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        socket.close();
    }

    /** Runs the main looper, where Volley delivers, until the condition holds or ten seconds pass. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Runs every task queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            // The condition is checked at least once, and the test fails only after a false check
            // past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Lets network threads make progress between checks.
            Thread.sleep(20);
        }
    }

    protected static void drag(View view, float fromY, float toY)
    {
        // Sends down, move and up 50 ms apart at x 100. The single move goes straight to toY, so
        // the whole drag length is seen at the up event.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    protected static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void assertRows(ListView list, int from, List<String[]> poems)
    {
        // Checks only poems.size() rows, starting at index from; later rows are not looked at.
        for (int i = 0; i < poems.size(); i++)
        {
            // A null convertView makes the adapter build a fresh row.
            View row = list.getAdapter().getView(from + i, null, list);
            assertPoem(poems.get(i), row, R.id.item_tv_name, R.id.item_tv_author, R.id.item_tv_content);
        }
    }

    private static void assertPoem(String[] poem, View view, int name, int author, int content)
    {
        assertEquals(poem[0], text(view, name));
        // The author row is dynasty·author. The content is rendered HTML, so only its start is
        // compared with the poem's first line.
        assertEquals(poem[1] + "·" + poem[2], text(view, author));
        assertTrue(text(view, content).startsWith(poem[3]));
    }

    /** Taps the row and checks that the screen it starts shows the poem. */
    protected static SharePictureActivity tapRow(Activity activity, int position, String[] poem)
    {
        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Robolectric records the started intent, so the share activity is built from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        SharePictureActivity share = Robolectric.buildActivity(SharePictureActivity.class, started).setup().get();
        assertPoem(poem, share.findViewById(R.id.share_card), R.id.share_tv_name, R.id.share_tv_author, R.id.share_tv_content);
        return share;
    }
}
