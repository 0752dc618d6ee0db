/*
 * Shows a list of poems scraped from a randomly chosen page of the remote site, where
 * pull-to-refresh replaces the list and load-more appends to it. onCreate runs initUI, initData
 * and initEvent in that order, because the data and listener steps use the views found first.
 * getData builds a Volley request whose response is parsed with Jsoup into GuShiWen objects that
 * go into mGuShiWenList, the list the adapter reads. It then notifies the adapter and ends the
 * gesture that started the request. Tapping a row opens SharePictureActivity for that poem, and
 * the request queue is stopped when the activity is destroyed.
 */
package com.ralmetor.gushiwen;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity
{
    private ListView listView;
    private RefreshLayout refreshLayout;
    private GuShiWenAdapter guShiWenAdapter;
    private TextView tvNoNet;
    private LinearLayout noNetLayout;
    private RequestQueue requestQueue;

    /**
     * Passed to the adapter, which reads from this same list; it is changed in place and then
     * notifyDataSetChanged is called, never replaced, so the adapter keeps seeing the current
     * items.
     */
    private List<GuShiWen> mGuShiWenList = new ArrayList<>();
    /**
     * Page address template; getData fills %d with a page number.
     */
    private static final String URL = "http://www.gushiwen.org/default_%d.aspx";
    /**
     * Upper bound for the random page number, so getData picks a page from 1 to 500 inclusive.
     */
    private static final int TOTAL_PAGE_NUM = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUI();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The queue is created lazily in getData, hence the null check before stopping its
        // dispatcher threads.
        if (requestQueue != null) requestQueue.stop();
    }

    private void initUI()
    {
        noNetLayout = findViewById(R.id.layout_no_net);
        tvNoNet = findViewById(R.id.layout_no_net_tv_content);
        listView = findViewById(R.id.listview);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    private void initData()
    {
        guShiWenAdapter = new GuShiWenAdapter(this, mGuShiWenList);
        listView.setAdapter(guShiWenAdapter);
        // Status text for the no-network layout while the first load runs.
        tvNoNet.setText("小鲸正在努力获取中......");
        // The first load counts as a refresh, so its callbacks end it with finishRefresh.
        getData(true);
    }

    private void initEvent()
    {
        refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(RefreshLayout refreshlayout)
            {
                // A pull-down refresh clears the current items before adding the new ones.
                getData(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Load-more passes false, so the new items are appended after the existing ones.
                getData(false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes mGuShiWenList directly, which matches the row order because the
                // adapter reads that list.
                SharePictureActivity.actionStart(MainActivity.this,mGuShiWenList.get(position));
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getData(final boolean isRefresh)
    {
        // Math.random() lies in [0,1), so multiplying by 500 and casting gives 0..499, and adding
        // 1 gives 1..500. For example, 0.4217 gives 210.85, which becomes 210 and then page 211.
        int pageNum = (int)(Math.random()*TOTAL_PAGE_NUM)+1;
        String currentUrl = String.format(URL, pageNum);
        // Created on first use and reused by every later call.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(currentUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Any successful response hides the status layout and shows the list.
                listView.setVisibility(View.VISIBLE);
                noNetLayout.setVisibility(View.GONE);
                Document document = Jsoup.parse(s);
                // Path: the first element with class main3, then its first element with class
                // left, then every div whose class attribute is exactly "sons". Each such div is
                // one poem.
                Element element = document.getElementsByClass("main3").get(0);
                Element leftDom = element.getElementsByClass("left").get(0);
                Elements sonsElements = leftDom.select("div[class=sons]");
                List<GuShiWen> guShiWenList = new ArrayList<GuShiWen>();
                // Takes the first ten poem blocks of the page.
                for (int i=0; i<10; i++)
                {
                    Element sonDom = sonsElements.get(i);
                    Elements aTags = sonDom.select("a");
                    // Within one block, the first three links give name, dynasty and author in
                    // that order. The content is the inner HTML of the first div whose class is
                    // exactly "contson", kept as HTML for the adapter to render.
                    String name = aTags.get(0).text();
                    String dynasty = aTags.get(1).text();
                    String author = aTags.get(2).text();
                    String content = sonDom.select("div[class=contson]").get(0).html();
                    GuShiWen guShiWen = new GuShiWen(name, dynasty, author, content);
                    guShiWenList.add(guShiWen);
                }
                if (isRefresh)
                {
                    mGuShiWenList.clear();
                }
                mGuShiWenList.addAll(guShiWenList);
                guShiWenAdapter.notifyDataSetChanged();

                // The gesture is ended only after the new items are in the list, using the finish
                // call that matches the kind of request.
                if (isRefresh)
                {
                    refreshLayout.finishRefresh();
                }
                else
                {
                    refreshLayout.finishLoadMore();  //加载完成
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // The error path first shows the list and only switches to the no-network message
                // when nothing has been loaded yet, so a failed refresh or load-more keeps earlier
                // items on screen.
                listView.setVisibility(View.VISIBLE);
                noNetLayout.setVisibility(View.GONE);
                if (isRefresh)
                {
                    // Passing false tells the refresh layout that the operation failed.
                    refreshLayout.finishRefresh(false);
                }
                else
                {
                    refreshLayout.finishLoadMore(false);
                }
                if (mGuShiWenList.size() == 0)
                {
                    listView.setVisibility(View.GONE);
                    noNetLayout.setVisibility(View.VISIBLE);
                    tvNoNet.setText("亲，你的网络不给力啊!");
                }
            }
        });
        requestQueue.add(stringRequest);
    }
}
