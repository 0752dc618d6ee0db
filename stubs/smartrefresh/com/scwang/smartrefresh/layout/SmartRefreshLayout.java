// Stand-in for SmartRefreshLayout 1.x, which no registry serves: only the members the app calls.
// It draws no header or footer; it reads the drag over its content view and calls the listeners.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout
{
    private static final int TRIGGER_DP = 60;

    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean enableLoadMore = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private boolean atTop;
    private boolean atEnd;

    public SmartRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        View content = getChildAt(0);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            downY = event.getY();
            atTop = !content.canScrollVertically(-1);
            atEnd = !content.canScrollVertically(1);
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && !loadingMore)
        {
            float dy = event.getY() - downY;
            float trigger = TRIGGER_DP * getResources().getDisplayMetrics().density;
            if (atTop && dy >= trigger && onRefreshListener != null)
            {
                refreshing = true;
                onRefreshListener.onRefresh(this);
            }
            else if (atEnd && -dy >= trigger && enableLoadMore && onLoadMoreListener != null)
            {
                loadingMore = true;
                onLoadMoreListener.onLoadMore(this);
            }
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener)
    {
        onRefreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener)
    {
        onLoadMoreListener = listener;
    }

    @Override
    public void setEnableLoadMore(boolean enabled)
    {
        enableLoadMore = enabled;
    }

    @Override
    public void finishRefresh()
    {
        // Clears the state at once, whereas the library ends a refresh only after a short delay
        // that lets its header close.
        refreshing = false;
    }

    @Override
    public void finishRefresh(boolean success)
    {
        refreshing = false;
    }

    @Override
    public void finishLoadMore()
    {
        loadingMore = false;
    }

    @Override
    public void finishLoadMore(boolean success)
    {
        loadingMore = false;
    }
}
