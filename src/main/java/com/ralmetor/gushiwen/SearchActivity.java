/*
 * Searches the remote site for the typed text and lists the poems it returns, reusing
 * GuShiWenAdapter and the same page structure MainActivity parses. A search starts either from
 * pull-to-refresh or from the Enter key in the search field. Both paths check that the text is not
 * empty and then call getData(true), which URL-encodes the text, sends a Volley request and fills
 * mGuShiWenList from the Jsoup-parsed result. While a search runs, the list is hidden behind a
 * status message, which the response swaps back for the list and the error path replaces with a
 * no-network message. Typing swaps the search icon for a clear button, and load-more is turned
 * off.
 */
package com.ralmetor.gushiwen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity
{
    private RefreshLayout mRefreshLayout;
    private ImageView ivSearchShowIco,ivBtnBack,ivSearchClear;
    private EditText editSearch;
    private TextView tvNoNet;
    private LinearLayout noNetLayout;
    private ListView listView;
    /**
     * Backing list read by the adapter; it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<GuShiWen> mGuShiWenList = new ArrayList<>();
    private GuShiWenAdapter guShiWenAdapter;
    private RequestQueue requestQueue;

    /**
     * The encoded search text is appended directly after this prefix.
     */
    private static final String URL = "http://so.gushiwen.org/search.aspx?value=";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initUI();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    private void initUI()
    {
        noNetLayout = findViewById(R.id.layout_no_net);
        tvNoNet = findViewById(R.id.layout_no_net_tv_content);
        listView = findViewById(R.id.listview);
        // The adapter is attached in initUI, before any search can run, so getData only has to
        // change mGuShiWenList and notify.
        guShiWenAdapter = new GuShiWenAdapter(this, mGuShiWenList);
        listView.setAdapter(guShiWenAdapter);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        ivBtnBack = findViewById(R.id.app_btn_left);
        ivSearchShowIco = findViewById(R.id.search_show_icon);
        ivSearchClear = findViewById(R.id.search_show_clear);
        editSearch = findViewById(R.id.search_edittext);
    }

    private void initData()
    {
        // Prompt text placed in the status layout before any search has run.
        tvNoNet.setText("想搜什么，小鲸帮你搞定");
    }

    private void initEvent()
    {
//        1EditText 字符监控，控制删除按钮的显示和隐藏；
        editSearch.addTextChangedListener(new MyTextWatcher());
//        2监听软键盘回车键，隐藏软键盘并开始搜索；
        editSearch.setOnKeyListener(new EditOnKeyListener());
        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires MyTextWatcher, which hides this button and shows the
                // search icon again.
                editSearch.setText("");
            }
        });

        ivBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout)
            {
                // Same empty check as the Enter-key path. An empty query ends the refresh as
                // failed so the refresh indicator does not stay open.
                String content = editSearch.getText().toString();
                if (content != null && !"".equals(content)) {
                    getData(true);
                }
                else {
                    showToast(SearchActivity.this, "搜索内容不能为空！");
                    mRefreshLayout.finishRefresh(false);
                }
            }
        });
        mRefreshLayout.setEnableLoadMore(false);   //禁止加载更多
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position maps straight into mGuShiWenList because the adapter reads that same
                // list.
                SharePictureActivity.actionStart(SearchActivity.this,mGuShiWenList.get(position));
            }
        });
    }

    private void getData(final boolean isRefresh)
    {
        // The list is hidden and the status text shown before the request goes out, so old results
        // are not on screen while a search runs.
        listView.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);
        tvNoNet.setText("小鲸正在努力搜索中......");
        String searchContent = editSearch.getText().toString();
        String currentURL;
        try  //使用utf-8形式编码汉字：
        {
            // URLEncoder turns spaces into "+" and other unsafe characters into %XX escapes of
            // their bytes, for example "a b" becomes "a+b".
            currentURL = URL + URLEncoder.encode(searchContent,"utf-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        LogHelper.e("ATU",currentURL);
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest  = new StringRequest(currentURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                listView.setVisibility(View.VISIBLE);
                noNetLayout.setVisibility(View.GONE);

                Document document = Jsoup.parse(s);
                // Same path as the home list: the first main3, then the first left inside it, then
                // each div whose class is exactly "sons".
                Element element = document.getElementsByClass("main3").get(0);
                Element leftDom = element.getElementsByClass("left").get(0);
                Elements sonsElements = leftDom.select("div[class=sons]");
                List<GuShiWen> guShiWenList = new ArrayList<GuShiWen>();
                // Unlike the home list, every result block is taken, so a page with no blocks
                // leaves an empty list after the clear below.
                for (int i=0; i<sonsElements.size(); i++)
                {
                    Element sonDom = sonsElements.get(i);
                    Elements aTags = sonDom.select("a");
                    String name = aTags.get(0).text();
                    String dynasty = aTags.get(1).text();
                    String author = aTags.get(2).text();
                    String content = sonDom.select("div[class=contson]").get(0).html();
                    GuShiWen guShiWen = new GuShiWen(name, dynasty, author, content);
                    guShiWenList.add(guShiWen);
                }
                // A refresh replaces the previous results instead of adding to them.
                if (isRefresh)
                {
                    mGuShiWenList.clear();
                }
                mGuShiWenList.addAll(guShiWenList);

                guShiWenAdapter.notifyDataSetChanged();
                if (isRefresh)
                {
                    mRefreshLayout.finishRefresh();
                }
                else
                {
                    mRefreshLayout.finishLoadMore();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Ends whichever gesture started the request as failed, then hides the list
                // whatever it holds and shows the no-network message.
                if (isRefresh)
                {
                    mRefreshLayout.finishRefresh(false);
                }
                else
                {
                    mRefreshLayout.finishLoadMore(false);
                }
                listView.setVisibility(View.GONE);
                noNetLayout.setVisibility(View.VISIBLE);
                tvNoNet.setText("亲，你的网络不给力啊!");
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a toast around a custom TextView so its text size, colours and padding can be set.
     * The toast is centred on screen and shifted 100 pixels down.
     */
    private void showToast(Context context, String toastString)
    {
        TextView showText = new TextView(context);
        showText.setText(toastString);
        showText.setTextSize(20);
        showText.setTextColor(Color.WHITE);
        showText.setBackgroundColor(Color.DKGRAY);
        showText.setPadding(30, 10, 30, 10);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 100);
        toast.setView(showText);
        toast.show();
    }

    /**
     * Only onTextChanged acts: non-empty text shows the clear button in place of the search icon,
     * and empty text restores the icon.
     */
    private class MyTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s.length() > 0) {
                ivSearchClear.setVisibility(View.VISIBLE);
                ivSearchShowIco.setVisibility(View.GONE);
            }
            else {
                ivSearchClear.setVisibility(View.GONE);
                ivSearchShowIco.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    }

    /**
     * Reacts only to the down event of the Enter key, so the matching up event does not start a
     * second search.
     */
    private class EditOnKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The token of the focused view's window identifies which window's soft keyboard
                // to hide.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String content = editSearch.getText().toString();
                if (content != null && !"".equals(content)) {
                    getData(true);
                }
                else {
                    showToast(SearchActivity.this, "搜索内容不能为空！");
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still applies its
            // own handling to it.
            return false;
        }
    }
}
