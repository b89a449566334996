/*
 * A ListView whose rows come from JSON data, loaded through a JsonAdapter subclass that asks a
 * delegate for the request URL, the array key, the page parameter, preprocessing and each row's
 * view. The code-based constructor sets the delegate before init, so its header view is added. The
 * XML constructors run init with no delegate, so they add no header. The adapter reads the
 * delegate each time it needs it, so setDelegate must be called before request() on a view
 * inflated from XML. An optional footer layout and a scroll-top id are passed to the adapter.
 */
package com.evvevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvevia.util.BaseItem;
import com.evvevia.util.json.JsonAdapter;

import org.json.JSONObject;

/**
 * ListView에서 서버로부터 만들어진 데이터 (JSON Array)를 핸들링 해주는 엔진
 */
public class SmartListView extends ListView
{
    /**
     * Made once, in init; every public data method goes through it.
     */
    private SmartListAdapter _adapter = null;
    private int _viewForMoreDataId = 0;
    private int _scrollTopId = 0;
    private SmartListViewDelegate _delegate = null;

    public interface SmartListViewDelegate
    {
        /**
         * urlForMore appends "&param=page", so this URL should already contain a query string.
         */
        String getURL();

        String getKeyForArray();

        String getPageParamName();

        void onPreProcessData(JSONObject json);

        View getView(View current_view, JSONObject json_object);

        View getHeaderView();
    }

    /**
     * The delegate is set before init so that createAdapter can ask it for a header view.
     */
    public SmartListView(Context context, int viewForMoreDataId, int scrollTopId, SmartListViewDelegate delegate)
    {
        super(context);
        _viewForMoreDataId = viewForMoreDataId;
        _scrollTopId = scrollTopId;
        setDelegate(delegate);
        init(null);
    }

    /**
     * No delegate exists yet at this point, so this path never adds a header.
     */
    public SmartListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public SmartListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs)
    {
        // Layout and id references read with a null namespace. 0 means no footer or no scroll-top
        // button.
        if (attrs != null)
        {
            // 더보기
            _viewForMoreDataId = attrs.getAttributeResourceValue(null, "id_moredata", 0);

            // Scroll Top 버튼
            _scrollTopId = attrs.getAttributeResourceValue(null, "id_scrolltop", 0);
        }

        createAdapter();
    }

    private void createAdapter()
    {
        View header_view = null;
        View view_4_moredata = null;

        // 헤더
        if (_delegate != null)
            header_view = _delegate.getHeaderView();

        if (header_view != null)
        {
            // The header is added with isSelectable false, so it cannot be clicked as a list row.
            addHeaderView(header_view, null, false);
        }

        // 더보기 버튼
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A footer is inflated only for a positive layout id; otherwise the adapter gets a null
        // footer view.
        if (_viewForMoreDataId > 0)
        {
            view_4_moredata = vi.inflate(_viewForMoreDataId, null);
        }

        if (view_4_moredata != null)
        {
            addFooterView(view_4_moredata);
        }

        _adapter = new SmartListAdapter(getContext(), 0, view_4_moredata, _scrollTopId);

        setAdapter(_adapter);
    }

    /**
     * 서버에 Request 하여 View를 구성한다.
     */
    public void request()
    {
        _adapter.request();
    }

    /**
     * 각종 delegate 사용을 위한 설정 메서드
     * 
     * @see SmartListViewDelegate
     */
    public void setDelegate(SmartListViewDelegate delegate)
    {
        _delegate = delegate;
    }

    /**
     * The index counts adapter items; with a header, the matching list position is one higher.
     */
    public JSONObject getJsonObject(int index)
    {
        return _adapter.getJsonObject(index);
    }

    /**
     * ListView 생성용 아답터 정의를 위한 클래스. 구현을 위해서 JsonAdapter를 상속한다.
     */
    class SmartListAdapter extends JsonAdapter
    {
        public SmartListAdapter(Context context, int textViewResourceId, View viewForMoreData, int scrollTopId)
        {
            super(context, textViewResourceId, viewForMoreData, scrollTopId);
        }

        @Override
        public Object getItem(String key, JSONObject jsonObject)
        {
            return new SmartListItem(jsonObject);
        }

        @Override
        public void onPreProcessData(JSONObject jsonData)
        {
            // Like the URL and key methods below, this dereferences the delegate and throws if
            // none has been set.
            _delegate.onPreProcessData(jsonData);
        }

        @Override
        public boolean shouldSort(String key)
        {
            return false;
        }

        @Override
        protected String urlForRefresh()
        {
            return _delegate.getURL();
        }

        @Override
        protected String urlForMore()
        {
            // With getURL() returning "list?cat=1", page parameter "page" and current page 2, this
            // gives "list?cat=1&page=3".
            return _delegate.getURL() + "&" + _delegate.getPageParamName() + "=" + (getCurrentPage() + 1);
        }

        @Override
        protected String getKey()
        {
            return _delegate.getKeyForArray();
        }

        @Override
        protected void onClickScrollTop()
        {
            // After 300 ms, a zero-distance smoothScrollBy stops any scroll still running, so
            // setSelection(0) ends exactly at the top.
            smoothScrollToPosition(0);
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    smoothScrollBy(0, 0);
                    setSelection(0);
                }
            }, 300);
        }

        @Override
        public View getView(int position, View convert_view, ViewGroup parent)
        {
            // The cast holds for items built by the getItem(String, JSONObject) factory above,
            // which always returns a SmartListItem.
            SmartListItem item = (SmartListItem) getItem(position);
            return _delegate.getView(convert_view, item.getJsonObject());
        }

        public JSONObject getJsonObject(int index)
        {
            SmartListItem item = (SmartListItem) getItem(index);
            return item.getJsonObject();
        }
    }

    class SmartListItem extends BaseItem
    {
        private static final long serialVersionUID = -7587089671550840530L;

        SmartListItem(JSONObject jsonObject)
        {
            setJsonObject(jsonObject);
        }

    }
}
