/*
 * Refreshes the home-screen widget once a minute with a content line and a title scraped from a
 * random page of the remote site. onUpdate replaces any running Timer with a new one whose
 * MyTimerTask sends a Volley request on each run. The response is parsed with Jsoup, and the two
 * strings are pushed through RemoteViews to every widget of this provider via AppWidgetManager.
 * The Timer and the request queue are static, so they are shared across onUpdate calls in the same
 * process.
 */
package com.ralmetor.gushiwen;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MyAppWidgetProvider extends AppWidgetProvider
{
    private static final String URL = "http://so.gushiwen.org/mingju/Default.aspx?p=%d&c=&t=";
    /**
     * Static so that a later onUpdate can cancel the Timer started by an earlier one.
     */
    private static Timer timer;
    /**
     * Created lazily from the first task's context and reused by every later run.
     */
    private static RequestQueue requestQueue;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first run comes after 1 ms, then every 60*1000 = 60000 ms, which is one minute. Each
        // onUpdate replaces the Timer of the one before.
        timer.scheduleAtFixedRate(new MyTimerTask(context,appWidgetManager), 1, 60*1000);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private class MyTimerTask extends TimerTask
    {
        AppWidgetManager appWidgetManager;
        ComponentName thisWidget;
        RemoteViews remoteViews;
        private Context context;

        public MyTimerTask(Context context,AppWidgetManager appWidgetManager) {
            this.appWidgetManager = appWidgetManager;
            // One RemoteViews is built per task and reused on every run, so each update sets both
            // text views before sending.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);  //获取控件对象
            // Targets the provider as a whole rather than single widget ids, so every placed
            // widget of this provider gets the same views.
            thisWidget = new ComponentName(context, MyAppWidgetProvider.class);  //获取窗口小部件
            this.context = context;
        }

        @Override
        public void run()
        {
            // Math.random()*190 lies in [0,190), so the cast gives 0..189 and adding 1 gives pages
            // 1..190. For example, 0.5 gives 95 and then page 96.
            int pageNum = (int)(Math.random()*190)+1;
            String currentUrl = String.format(URL, pageNum);
            LogHelper.e("ATU","桌面小部件请求的URL:"+currentUrl);
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            StringRequest stringRequest  = new StringRequest(currentUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String s)
                {
                    Document document = Jsoup.parse(s);
                    // Takes the first div whose class is exactly "sons" and, inside it, the first
                    // div with class exactly "cont". That div's first link supplies the content
                    // and its second link supplies the title.
                    Elements sonsElements = document.select("div[class=sons]");
                    Element sonDom = sonsElements.get(0);
                    Element conDom = sonDom.select("div[class=cont]").get(0);
                    Elements aTags = conDom.select("a");
                    String content = aTags.get(0).text();
                    String title = aTags.get(1).text();
                    updateUI(content,title);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    // On failure the widget is still updated, showing an error text with a fixed
                    // title.
                    updateUI("获取出错，你的网络有问题！","@reader");
                }
            });
            requestQueue.add(stringRequest);

        }

        /**
         * Sets both text fields, then pushes the views to every widget of this provider.
         */
        private void updateUI(String content,String title)
        {
            remoteViews.setTextViewText(R.id.widget_tv_content,content);
            remoteViews.setTextViewText(R.id.widget_tv_title,title);
            // 完成了对组件的操作，最后还需要将更改了的组件更新第提交上去
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        }
    }
}
