/*
 * Adds widgets of MyAppWidgetProvider through Robolectric's AppWidgetManager shadow and reads the
 * text the provider puts in them. One test checks a famous line and its source against the page
 * the request named, and checks that a second update adds no extra timer or request-queue thread.
 * The other test checks the error text shown when the server cannot be reached.
 */
package com.ralmetor.gushiwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAppWidgetProviderTest.HostAppWidgetManager.class)
public class MyAppWidgetProviderTest extends SiteTest
{
    /** The host's missing part: Robolectric drops updateAppWidget(ComponentName, views). */
    @Implements(AppWidgetManager.class)
    public static class HostAppWidgetManager extends ShadowAppWidgetManager
    {
        @Implementation
        public void updateAppWidget(ComponentName provider, RemoteViews views)
        {
            // Sends the views to every widget id of that provider, so the shadow's widget views
            // show them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static View addWidget()
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget makes the widget and runs the provider's update; getViewFor gives the view
        // its RemoteViews are applied to.
        int id = shadowOf(manager).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
        return shadowOf(manager).getViewFor(id);
    }

    private static long alive(String threadClass)
    {
        // Counts live threads by the simple name of their class: java.util.Timer runs a
        // TimerThread, and each started Volley RequestQueue runs a CacheDispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals(threadClass)).count();
    }

    @Test
    public void showsFamousLineAndItsSource() throws Exception
    {
        // These are baselines, because threads left by earlier tests in the same JVM also count.
        long timers = alive("TimerThread"), queues = alive("CacheDispatcher");
        View widget = addWidget();
        waitUntil(() -> !text(widget, R.id.widget_tv_content).isEmpty());
        String uri = site.requests.get(0);
        // Takes the page number from the p parameter, so a URI ending Default.aspx?p=3&c=x gives 3
        // and the first line of page 3.
        String[] first = SiteStandIn.famous(Integer.parseInt(uri.replaceAll(".*p=(\\d+)&.*", "$1"))).get(0);
        assertEquals(first[0], text(widget, R.id.widget_tv_content));
        assertEquals(first[1], text(widget, R.id.widget_tv_title));
        // Another update replaces the timer and reuses the request queue.
        addWidget();
        // At most one timer above the baseline means the first update's timer ended when the
        // second update replaced it.
        waitUntil(() -> site.requests.size() == 2 && alive("TimerThread") <= timers + 1);
        assertTrue(alive("CacheDispatcher") <= queues + 1);
    }

    @Test
    public void showsErrorWhenSiteUnreachable() throws Exception
    {
        offline();
        View widget = addWidget();
        waitUntil(() -> !text(widget, R.id.widget_tv_content).isEmpty());
        assertEquals("获取出错，你的网络有问题！", text(widget, R.id.widget_tv_content));
        // On failure the source line shows @reader.
        assertEquals("@reader", text(widget, R.id.widget_tv_title));
    }
}
