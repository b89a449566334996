/*
 * Binds a list view to JSON pages fetched by a JsonManager and shows the items that the manager
 * stores under the subclass's getKey(). request() loads the first page and requestMore() appends
 * the next one, either directly or by a click on the optional "more" footer view. Each start
 * notifies the OnEventJson listener, posts "JsonAdapterDataRequested" and shows an Indicator. When
 * the manager calls back onDataReceived, the adapter hides the indicator, runs the onProcessData
 * hook, refreshes the list, reports failures and posts "JsonAdapterDataReceived". Subclasses
 * supply the three URL/key methods plus shouldSort, getItem and onPreProcessData from the delegate
 * interface.
 */
package com.evvevia.util.json;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evvevia.util.BaseItem;
import com.evvevia.util.Indicator;
import com.evvevia.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonAdapter extends ArrayAdapter<BaseItem> implements JsonManager.JsonManagerDelegate {
	
	public interface OnItemTouchListener {
		void onItemTouch(View item, View vw, JsonAdapter adapter, int position);
	}

	/**
	 * Only stored and returned here; subclasses reach it through this protected field or the
	 * getter and decide when to fire it.
	 */
	protected OnItemTouchListener _onItemTouchListener = null;

	public JsonAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public JsonAdapter(Context context, int textViewResourceId, View viewForMoreData) {
		super(context, textViewResourceId);
		
		setViewForMoreData(viewForMoreData);
	}

	public JsonAdapter(Context context, int textViewResourceId, View viewForMoreData, int scrollTopId) {
		super(context, textViewResourceId);
		
		setViewForMoreData(viewForMoreData, scrollTopId);
	}
	
	/**
	 * One manager per adapter; it keeps every key found in the responses, but this adapter's list
	 * methods read only the entry under getKey().
	 */
	private JsonManager _json = new JsonManager();

	private Indicator _indicator = null;
	
	private OnEventJson _onEventJson = null;
	
	private boolean _editMode = false;
	
	protected View _viewForMoreData = null;
	
	public void setViewForMoreData(View viewForMoreData) {
		setViewForMoreData(viewForMoreData, 0);
	}
	
	/**
	 * A click anywhere on the view calls requestMore(). When scrollTopId is positive and names a
	 * child of the view, that child gets its own listener, which calls onClickScrollTop(); that
	 * method does nothing unless a subclass overrides it.
	 */
	public void setViewForMoreData(View viewForMoreData, int scrollTopId) {
		_viewForMoreData = viewForMoreData;
		
		if(_viewForMoreData != null) {
			_viewForMoreData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestMore();							
				}
			});
			
			if(scrollTopId > 0) {
				View btnScrollTop = _viewForMoreData.findViewById(scrollTopId);
				
				if(btnScrollTop != null) {
					btnScrollTop.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickScrollTop();
						}
					});
				}
			}
		}
	}
	
	protected void onClickScrollTop() {
		
	}
	
	abstract protected String getKey(); 
	abstract protected String urlForRefresh();
	abstract protected String urlForMore();	
	
	public static interface OnEventJson {
		void onStartJson(JsonAdapter adapter, boolean more);
		void onCompleteJson(JsonAdapter adapter, boolean result);
	}
	
	public void resetData() {
		_json.resetData();
	}
	
	/**
	 * Returns false without side effects when urlForRefresh() is null or the manager is already
	 * loading. On success the listener hears more=false, and the footer stays hidden until
	 * onDataReceived decides whether more data remains.
	 */
	public boolean request() {

		boolean requested = false;
			
		String url = urlForRefresh();
		
		if(url != null && _json.request(getContext(), "refresh", url, this)) {
			
			if(_onEventJson != null)
				_onEventJson.onStartJson(this, false);
			
			
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("key", getKey());
	        NotificationCenter.instance().post("JsonAdapterDataRequested", userInfo);

			
			_indicator = new Indicator(getContext());
			
			if(_viewForMoreData != null)
				_viewForMoreData.setVisibility(View.GONE);
			
			requested = true;
		}
		
		return requested;
	}	
	
	/**
	 * Same sequence as request(), but the manager also refuses once it has marked the end of the
	 * data. In that case nothing is posted and no indicator appears.
	 */
	public boolean requestMore() {
		
		boolean requested = false;
			
		String url = urlForMore();
		
		if(url != null && _json.requestMore(getContext(), "more", url, this)) {
			
			if(_onEventJson != null)
				_onEventJson.onStartJson(this, true);
			
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("key", getKey());
	        NotificationCenter.instance().post("JsonAdapterDataRequested", userInfo);
			
			_indicator = new Indicator(getContext());

			if(_viewForMoreData != null)
				_viewForMoreData.setVisibility(View.GONE);
			
			requested = true;
		}
		
		return requested;
	}
	
	public boolean endOfData() {
		return _json.endOfData();
	}	
	
	/**
	 * Returns 0 when no sorted collection exists under getKey(). The null collection's exception
	 * is swallowed.
	 */
	public long getMinSequence() {
		long minSequence = 0;
		
		try {
			minSequence = _json.getCollection(getKey()).getMinSequence();
		} catch (Exception e) {
		}
		
		return minSequence;
	}
	
	/**
	 * Falls back to 1, the manager's starting page, if the read throws.
	 */
	public int getCurrentPage() {
		int page = 1;
		
		try {
			page = _json.getCurrentPage();
		} catch (Exception e) {
		}		
		
		return page;
	}		
	
	/**
	 * Returns 0 before the first response, and also when the value under getKey() is not a list.
	 */
	@Override
	public int getCount() {
		int count = 0;
		
		try {
			count = _json.getItems(getKey()).size();
		} catch (Exception e) {
		}
		
		return count;
	}
	
	@Override
	public BaseItem getItem(int position) {
		BaseItem baseItem = null;
		
		try {
			baseItem = _json.getItems(getKey()).get(position);
		} catch (Exception e) {
		}
		
		return baseItem;
	}
	
	/**
	 * Returns -1 when the item is not in the list (indexOf), but 0 when there is no list at all.
	 */
	@Override
	public int getPosition(BaseItem item) {
		int position = 0;
		
		try {
			position = _json.getItems(getKey()).indexOf(item);
		} catch (Exception e) {
		}
		
		return position;
	}	

	/**
	 * Removes the item from the manager's own list, so the change lasts until the next refresh. It
	 * does not call notifyDataSetChanged(), so the caller must.
	 */
	public void removeItem(int position) {
		try {
			_json.getItems(getKey()).remove(position);
		} catch (Exception e) {
		}		
	}

	public String getPath() {
		return "/";
	}

	/**
	 * Runs after every response, successful or not, before the listener and the list refresh. It
	 * receives the whole manager so a subclass can read keys other than getKey().
	 */
	protected void onProcessData(JsonManager json) {
		
	}

	public void setOnEventJson(OnEventJson onEventJson) {
		_onEventJson = onEventJson;
	}
	
	/**
	 * Order matters: the subclass hook and the listener run before notifyDataSetChanged(). A
	 * failure shows the server message, or a fixed fallback text when that message is null or
	 * empty. The footer is shown again only while endOfData() is false.
	 */
	@Override
	public void onDataReceived(boolean result, String errorMessage) {
		
		_indicator.hide();
		_indicator = null;
		
		onProcessData(_json);
		
		if(_onEventJson != null)
			_onEventJson.onCompleteJson(this, result);
		
		notifyDataSetChanged();
				
		if(result == false)
			Toast.makeText(getContext(), (errorMessage == null || errorMessage.length() <= 0) ? "에러가 발생하였습니다.":errorMessage, Toast.LENGTH_SHORT).show();
		
		NotificationCenter center = NotificationCenter.instance();
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("result", "" + result);
		userInfo.put("key", getKey());
        center.post("JsonAdapterDataReceived", userInfo);		
        
		if(_viewForMoreData != null)
			_viewForMoreData.setVisibility(endOfData() ? View.GONE:View.VISIBLE);        
	}

	/**
	 * Redraws only on an actual change, so repeated calls with the same value cost nothing.
	 */
	public void setEditMode(boolean editMode) {
		if(_editMode != editMode) {
			_editMode = editMode;
			notifyDataSetChanged();
		}
	}

	public boolean isEditing() {
		return _editMode;
	}

	public OnItemTouchListener getOnItemTouchListener() {
		return _onItemTouchListener;
	}

	public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
		this._onItemTouchListener = onItemTouchListener;
	}

}
