/*
 * Does the same JSON loading as JsonAdapter, but for an expandable list with a single group. It
 * has no event listener and no "more" footer view. request() and requestMore() hand a URL to a
 * private JsonManager, post "JsonAdapterDataRequested" and show an Indicator. onDataReceived hides
 * the indicator, runs onProcessData, redraws, toasts on failure and posts
 * "JsonAdapterDataReceived". The overloads that take a key read any list or collection the manager
 * parsed, so subclasses can fill children from several keys of one response.
 */
package com.evvevia.util.json;

import android.content.Context;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;

import com.evvevia.util.BaseItem;
import com.evvevia.util.Indicator;
import com.evvevia.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonGroupAdapter extends BaseExpandableListAdapter implements JsonManager.JsonManagerDelegate {
	
	public interface OnItemTouchListener {
		/**
		 * The third argument is typed as JsonAdapter even though this listener belongs to the
		 * group adapter.
		 */
		void onItemTouch(View item, View vw, JsonAdapter adapter, int position, int category);
	}

	protected OnItemTouchListener _onItemTouchListener = null;
	
	/**
	 * The base expandable adapter has no context of its own, so the constructor keeps it for the
	 * Indicator, the toast and the parser.
	 */
	private Context _context;
	private JsonManager _json = new JsonManager();

	Indicator _indicator = null;
	
	boolean _editMode = false;	
	
	abstract public String getKey(); 
	abstract public String urlForRefresh();
	abstract public String urlForMore();
	
	public JsonGroupAdapter(Context context) {
		_context = context;
	}	
	
	public Context getContext() {
		return _context;
	}
	
	public void setEditMode(boolean editMode) {
		if(_editMode != editMode) {
			_editMode = editMode;
			notifyDataSetChanged();
		}
	}

	public boolean isEditMode() {
		return _editMode;
	}	
	
	/**
	 * Returns false if urlForRefresh() is null or a load is already running. Unlike JsonAdapter,
	 * it informs no listener and hides no view.
	 */
	public boolean request() {
		
		boolean requested = false;
			
		String url = urlForRefresh();
		
		if(url != null && _json.request(getContext(), "refresh", url, this)) {						
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("key", getKey());
	        NotificationCenter.instance().post("JsonAdapterDataRequested", userInfo);
			_indicator = new Indicator(getContext());
			requested = true;
		}
		
		return requested;
	}	
	
	/**
	 * Also refused once the manager has marked the end of the data.
	 */
	public boolean requestMore() {
		
		boolean requested = false;
			
		String url = urlForMore();
		
		if(url != null && _json.requestMore(getContext(), "more", url, this)) {			
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("key", getKey());
	        NotificationCenter.instance().post("JsonAdapterDataRequested", userInfo);
			_indicator = new Indicator(getContext());
			requested = true;
		}
		
		return requested;
	}	
	
	/**
	 * Returns 0, and prints the stack trace, when no sorted collection exists under getKey().
	 */
	public long getMinSequence() {
		long minSequence = 0;
		
		try {
			minSequence = _json.getCollection(getKey()).getMinSequence();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return minSequence;
	}
	
	public int getCurrentPage() {
		int page = 1;
		
		try {
			page = _json.getCurrentPage();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return page;
	}		
	
	/**
	 * Named getItemCount because the expandable base class counts groups and children, not items.
	 * Returns 0 when nothing list-valued is stored under the key.
	 */
	public int getItemCount() {
		int count = 0;
		
		try {
			count = _json.getItems(getKey()).size();
		} catch (Exception e) {
		}
		
		return count;
	}
	
	public BaseItem getItem(int position) {
		BaseItem baseItem = null;
		
		try {
			baseItem = _json.getItems(getKey()).get(position);
		} catch (Exception e) {
		}
		
		return baseItem;
	}	

	public void removeItem(int position) {
		try {
			_json.getItems(getKey()).remove(position);
		} catch (Exception e) {
		}		
	}

	/**
	 * Same as the no-argument version, but for any key in the last parsed response.
	 */
	public long getMinSequence(String key) {

		long minSequence = 0;

		try {
			minSequence = _json.getCollection(key).getMinSequence();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return minSequence;
	}	
	
	public int getItemCount(String key) {

		int count = 0;

		try {
			count = _json.getItems(key).size();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Returns null for an unknown key, a non-list value or an out-of-range position.
	 */
	public BaseItem getItem(String key, int position) {
		BaseItem baseItem = null;

		try {
			baseItem = _json.getItems(key).get(position);
		} catch (Exception e) {
		}

		return baseItem;
	}

	/**
	 * Like removeItem(int), this changes the manager's list without redrawing.
	 */
	public void removeItem(String key, int position) {
		try {
			_json.getItems(key).remove(position);
		} catch (Exception e) {
		}
	}	
	
	public String getPath() {
		return "/";
	}

	protected void onProcessData(JsonManager json) {
		
	}

	/**
	 * Same sequence as JsonAdapter.onDataReceived, minus the listener call and the footer update.
	 */
	@Override
	public void onDataReceived(boolean result, String errorMessage) {
		
		_indicator.hide();
		_indicator = null;
		
		onProcessData(_json);
		
		notifyDataSetChanged();
		
		if(result == false)
			Toast.makeText(getContext(), (errorMessage == null || errorMessage.length() <= 0) ? "에러가 발생하였습니다.":errorMessage, Toast.LENGTH_SHORT).show();
		
		NotificationCenter center = NotificationCenter.instance();
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("result", "" + result);
		userInfo.put("key", getKey());
        center.post("JsonAdapterDataReceived", userInfo);		
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	/**
	 * The list always shows exactly one group; child counts and views are left to subclasses.
	 */
	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public OnItemTouchListener getOnItemTouchListener() {
		return _onItemTouchListener;
	}

	public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
		this._onItemTouchListener = onItemTouchListener;
	}
}
