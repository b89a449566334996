/*
 * Backs an Android list with rows loaded as JSON pages through one JsonManager; concrete
 * subclasses supply the key, the refresh and next-page URLs and the parsing callbacks. request or
 * requestMore starts a load, shows an Indicator, hides the load-more view and posts
 * JsonAdapterDataRequested. onDataReceived then hides the indicator, informs listeners, redraws
 * and posts JsonAdapterDataReceived. Item access reads the manager's list stored under getKey(),
 * so that key must name the JSON field holding the rows.
 */
package com.bralatix.json;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bralatix.util.BaseItem;
import com.bralatix.util.Indicator;
import com.bralatix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonAdapter extends ArrayAdapter<BaseItem> implements JsonManager.JsonManagerDelegate {

	public interface OnItemTouchListener
	{
		public void onItemTouch(View view, View v, JsonAdapter adapter, int position);
	}
	
	/**
	 * Told when a load actually starts, with more true for a next-page load, and again when its
	 * result arrives.
	 */
	public interface OnEventJson {
		public void onStartJson(JsonAdapter adapter, boolean more);
		public void onCompleteJson(JsonAdapter adapter, boolean success);
	}

	protected OnItemTouchListener _onItemTouchListener = null;
	
	private JsonManager _json = new JsonManager();
	private Indicator _indicator = null;
	private OnEventJson _onEventJson = null;
	private boolean _editMode = false;
	
	protected View _viewForMoreData = null;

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
	
	public void setViewForMoreData(View viewForMoreData)
	{
		setViewForMoreData(viewForMoreData, 0);
	}

	/**
	 * Clicking the view calls requestMore; a positive nIDScrollTop also wires the child with that
	 * id to onClickScrollTop, while 0 or a missing child leaves it unwired.
	 */
	public void setViewForMoreData(View viewForMoreData, int nIDScrollTop)
	{
		_viewForMoreData = viewForMoreData;
		if (_viewForMoreData != null)
		{
			_viewForMoreData.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestMore();
				}
			});
			if (nIDScrollTop > 0)
			{
				View v = _viewForMoreData.findViewById(nIDScrollTop);
				if (v != null)
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickScrollTop();
						}
					});
			}
		}
	}
	
	protected void onClickScrollTop() {
	}

	/**
	 * Replaces the stored lists but keeps the page number and the end-of-data flag.
	 */
	public void resetData() {
		_json.resetData();
	}

	/**
	 * Returns false with no side effects when urlForRefresh gives null or a load is already
	 * running; old rows stay visible until the result arrives, since the manager clears them only
	 * then.
	 */
	public boolean request() {
		boolean bRet = false;
		String url = urlForRefresh();
		if (url != null && _json.request(getContext(), "refresh", url, this)) {
			if (_onEventJson != null)
				_onEventJson.onStartJson(this, false);
			Map<String, String> userInfo = new HashMap<>();
			userInfo.put("key", getKey());
			NotificationCenter.instance().post(
					"JsonAdapterDataRequested", userInfo);
			_indicator = new Indicator(getContext());
			_indicator.show();
			if (_viewForMoreData != null)
				_viewForMoreData.setVisibility(View.GONE);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * The manager also refuses once end of data is reached, so tapping the load-more view then
	 * does nothing.
	 */
	public boolean requestMore() {
		boolean bRet = false;
		String url = urlForMore();
		if (url != null && _json.requestMore(getContext(), "more", url, this)) {
			if (_onEventJson != null)
				_onEventJson.onStartJson(this, true);
			Map<String, String> userInfo = new HashMap<>();
			userInfo.put("key", getKey());
			NotificationCenter.instance().post(
					"JsonAdapterDataRequested", userInfo);
			_indicator = new Indicator(getContext());
			_indicator.show();
			if (_viewForMoreData != null)
				_viewForMoreData.setVisibility(View.GONE);
			bRet = true;
		}
		return bRet;
	}

	public boolean endOfData() {
		return _json.endOfData();
	}

	/**
	 * Returns 0 when no sorted collection exists for the key, as the null lookup throws and is
	 * caught.
	 */
	public long getMinSequence() {
		long ret = 0;
		try {
			ret = _json.getCollection(getKey()).getMinSequence();
		} catch (Exception e) {
		}
		return ret;
	}
	
	public int getCurrentPage() {
		int ret = 1;
		try {
			ret = _json.getCurrentPage();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Reports 0 until the key has a list, so the adapter is empty before the first load.
	 */
	@Override
	public int getCount() {
		int ret = 0;
		try {
			ret = _json.getItems(getKey()).size();
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public BaseItem getItem(int position) {
		BaseItem ret = null;
		try {
			ret = _json.getItems(getKey()).get(position);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Gives -1 from indexOf when the item is absent, but 0 when the key has no list.
	 */
	@Override
	public int getPosition(BaseItem item) {
		int ret = 0;
		try {
			ret = _json.getItems(getKey()).indexOf(item);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Edits the manager's list directly and does not call notifyDataSetChanged; out-of-range
	 * positions are ignored.
	 */
	public void removeItem(int position)
	{
		try {
			_json.getItems(getKey()).remove(position);
		} catch (Exception e) {
		}
	}
	
	protected abstract String getKey();

	protected abstract String urlForRefresh();

	protected abstract String urlForMore();

	@Override
	public String getPath() {
		return "/";
	}

	protected void onProcessData(JsonManager jm) {
	}
	
	public void setOnEventJson(OnEventJson onEventJson)
	{
		_onEventJson = onEventJson;
	}

	/**
	 * onProcessData sees the merged data before listeners and the redraw; an empty or null error
	 * becomes a generic toast text, and the load-more view reappears only while more pages remain.
	 */
	@Override
	public void onDataReceived(boolean success, String strError) {
		_indicator.hide();
		_indicator = null;
		onProcessData(_json);
		if (_onEventJson != null)
			_onEventJson.onCompleteJson(this, success);
		notifyDataSetChanged();
		if (!success) {
			if (strError == null || strError.length() <= 0)
				strError = "Error";
			Toast.makeText(getContext(), strError, Toast.LENGTH_SHORT).show();
		}
		NotificationCenter center = NotificationCenter.instance();
		Map<String, String> userInfo = new HashMap<>();
		userInfo.put("result", "" + success);
		userInfo.put("key", getKey());
		center.post("JsonAdapterDataReceived", userInfo);
		if (_viewForMoreData != null)
			_viewForMoreData.setVisibility(endOfData() ? View.GONE : View.VISIBLE);
	}
	
	public void setEditMode(boolean editMode)
	{
		if (_editMode != editMode)
		{
			_editMode = editMode;
			notifyDataSetChanged();
		}
	}

	public boolean isEditing()
	{
		return _editMode;
	}

	public OnItemTouchListener getOnItemTouchListener() {
		return _onItemTouchListener;
	}

	public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
		this._onItemTouchListener = onItemTouchListener;
	}

}
