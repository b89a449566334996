/*
 * A ListView that loads JSON pages through JsonAdapter and passes each item's JSONObject to a
 * delegate, which builds the row view. The delegate supplies the base URL, the page parameter
 * name, the array key, an optional header view and a hook for each response. The adapter builds
 * next-page URLs from its current page. createAdapter runs inside construction, so only the
 * four-argument constructor, which sets the delegate first, can add a header. request hands
 * loading to the adapter.
 */
package com.bralatix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bralatix.json.JsonAdapter;
import com.bralatix.util.BaseItem;

import org.json.JSONObject;

public class SmartListView extends ListView {
	
	private SmartListAdapter _adapter = null;
	private int				 _viewForMoreDataId = 0;
	private int				 _scrollTopId = 0;
	private SmartListViewDelegate _delegate = null;

	public SmartListView(Context context, int viewForMoreDataId, int scrollTopId, SmartListViewDelegate delegate) {
		super(context);

		_viewForMoreDataId = viewForMoreDataId;
		_scrollTopId = scrollTopId;
		
		// The delegate must be set before init, because createAdapter asks it for the header view.
		setDelegate(delegate);
		init(null);
	}
	
	public SmartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public SmartListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		if(attrs != null){
			// Layout and id references are read without a namespace. A missing id gives 0, which
			// means no footer and no scroll-top view.
			_viewForMoreDataId = attrs.getAttributeResourceValue(null, "id_moredata", 0);
			_scrollTopId = attrs.getAttributeResourceValue(null, "id_scrolltop", 0);
		}
		
		// With the XML constructors, _delegate is still null at this point, so no header is added.
		// setDelegate must be called before the adapter uses the delegate methods, because they
		// are called without null checks.
		createAdapter();
	}
	
	private void createAdapter(){
		View headerView = null;
		if(_delegate != null){
			headerView = _delegate.getHeaderView();
		}
		
		if(headerView != null){
			addHeaderView(headerView, null, false);
		}
		
		View viewForMoreData = null;
		
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A footer is inflated only for a positive layout id. It has no parent, so the ListView
		// supplies its layout params.
		if(_viewForMoreDataId > 0){			
			viewForMoreData = vi.inflate(_viewForMoreDataId, null);
		}

		if(viewForMoreData != null){
			addFooterView(viewForMoreData);
		}
		
		// The footer view and the scroll-top id are passed to JsonAdapter. The resource id 0 means
		// no row layout is inflated here, because the delegate builds every row.
		_adapter = new SmartListAdapter(getContext(), 0, viewForMoreData, _scrollTopId);
		setAdapter(_adapter);
	}

	public void request(){
		_adapter.request();
	}
	
	public void setDelegate(SmartListViewDelegate delegate){
		_delegate = delegate;
	}

	public JSONObject getJsonObject(int index){
		return _adapter.getJsonObject(index);
	}
	
	
	class SmartListAdapter extends JsonAdapter{

		public SmartListAdapter(Context context, int textViewResourceId, View viewForMoreData, int scrollTopId) {
			super(context, textViewResourceId, viewForMoreData, scrollTopId);
		}

		@Override
		public Object getItem(String key, JSONObject obj) {
			return new SmartListItem(obj);
		}

		@Override
		public void onPreProcessData(JSONObject json) {
			_delegate.onPreProcessData(json);
		}
		
		@Override
		public boolean shouldSort(String key) {
			// Items keep the order they have in the response, whatever the key.
			return false;
		}
		
		@Override
		protected String urlForRefresh() {
			return _delegate.getURL();
		}

		@Override
		protected String urlForMore() {
			// The base URL must already hold a query string because "&" is appended. For
			// "list?a=1", page name "page" and current page 2, the result is "list?a=1&page=3".
			return _delegate.getURL() + "&" + _delegate.getPageParamName() + "=" + (getCurrentPage() + 1);
		}

		@Override
		protected String getKey() {
			return _delegate.getKeyForArray();
		}

		@Override
		protected void onClickScrollTop() {
			// The smooth scroll can stop short on long lists. After 300 ms, smoothScrollBy(0, 0)
			// halts any motion still running and setSelection(0) jumps exactly to the top.
			smoothScrollToPosition(0);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					smoothScrollBy(0, 0);
					setSelection(0);
				}
			}, 300);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Items are cast to SmartListItem, the type that the getItem(key, obj) override
			// creates.
			SmartListItem item = (SmartListItem)getItem(position);
			
			return _delegate.getView(convertView, item.getJsonObject());
		}

		public JSONObject getJsonObject(int index){
			SmartListItem item = (SmartListItem)getItem(index);
			return item.getJsonObject();
		}
	}
	
	class SmartListItem extends BaseItem{
		/**
		 * The item is a BaseItem with a fixed serialVersionUID. Its only content is the JSONObject
		 * given to the constructor.
		 */
		private static final long serialVersionUID = -7587089671550840530L;
		
		SmartListItem(JSONObject obj){
			setJsonObject(obj);
		}
	}
	
	public interface SmartListViewDelegate{
		public String getURL();

		public String getPageParamName();
		
		public void   onPreProcessData(JSONObject json);
		
		public String getKeyForArray();

		public View   getHeaderView();
		
		public View   getView(View view, JSONObject json);
	}
	
}
