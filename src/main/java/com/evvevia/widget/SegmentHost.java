/*
 * An ActivityGroup that shows a row of image buttons at the top, a 1dp divider, and below it a
 * content area that holds embedded child activities. Each button has a tag and a list of intents,
 * built up by addImageButton. setSelect(tag, index) either starts the chosen intent as an embedded
 * child through the LocalActivityManager under that tag and shows only its window, or starts it as
 * an ordinary activity. It takes the first path when the intent's "isSelectable" extra is true.
 * Menu creation and item selection are passed by reflection to the current child. onCreate builds
 * the layout and the maps, so every other method must run after it.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvevia.util.PixelUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SegmentHost extends ActivityGroup implements
        View.OnClickListener {

    protected LinearLayout _mainFrameLayout;

    protected LocalActivityManager _activityManager;
    protected LinearLayout _segmentLayout;
    protected LinearLayout _contentViewLayout;

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the CookieSyncManager instance created in onCreate, which runs before onResume.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The current child can handle the menu by declaring a public
        // onCreateOptionsMenuCustom(Menu) that returns boolean. If it is missing, throws or
        // returns null, the exception is swallowed and the default menu handling runs.
        Activity activity = _activityManager.getCurrentActivity();

        if (activity != null) {

            try {
                Method m = activity.getClass().getMethod(
                        "onCreateOptionsMenuCustom", Menu.class);
                return (Boolean) m.invoke(activity, menu);
            } catch (Exception e) {
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same forwarding as for menu creation, through onOptionsItemSelectedCustom(MenuItem).
        Activity activity = _activityManager.getCurrentActivity();

        if (activity != null) {
            try {
                Method m = activity.getClass().getMethod(
                        "onOptionsItemSelectedCustom", MenuItem.class);
                return (Boolean) m.invoke(activity, item);
            } catch (Exception e) {
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These hooks for subclasses are read only once, inside onCreate, so changing what they return
     * later has no effect.
     */
    protected int getSegmentWidth() {
        return LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    protected int getSegmentHeight() {
        return LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    protected int getBackgroundColor() {
        return Color.WHITE;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before getInstance() is used in onResume and onPause.
        CookieSyncManager.createInstance(this);

        _activityManager = getLocalActivityManager();

        LinearLayout subFrameLayout = new LinearLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        subFrameLayout.setLayoutParams(layoutParams);
        subFrameLayout.setOrientation(LinearLayout.VERTICAL);
        _mainFrameLayout = subFrameLayout;

        _segmentLayout = new LinearLayout(this);
        _contentViewLayout = new LinearLayout(this);

        RelativeLayout.LayoutParams segmentParams = new RelativeLayout.LayoutParams(
                getSegmentWidth(), getSegmentHeight());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // Centres the button row in its white header, with a 10dp margin on each side.
        segmentParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

        int margin = PixelUtil.PixelFromDP(getApplicationContext(), 10);
        segmentParams.bottomMargin = margin;
        segmentParams.rightMargin = margin;
        segmentParams.topMargin = margin;
        segmentParams.leftMargin = margin;

        _segmentLayout.setLayoutParams(segmentParams);
        _contentViewLayout.setLayoutParams(contentParams);

        RelativeLayout segmentMainLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams mainlayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        segmentMainLayout.setLayoutParams(mainlayoutParams);
        segmentMainLayout.setBackgroundColor(getBackgroundColor());
        segmentMainLayout.addView(_segmentLayout);

        // A null from the hook keeps the button row without a background drawable.
        Drawable segmentBack = getSegmentBackground();
        if (segmentBack != null)
            _segmentLayout.setBackgroundDrawable(segmentBack);

        LinearLayout line = new LinearLayout(this);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, PixelUtil.PixelFromDP(this, 1));
        line.setBackgroundColor(0xFFE8E8E8);
        line.setLayoutParams(lineParams);

        subFrameLayout.addView(segmentMainLayout);
        subFrameLayout.addView(line);
        subFrameLayout.addView(_contentViewLayout);

        setContentView(_mainFrameLayout);

        // Created only here, so addImageButton, setSelect and the other tag methods throw if
        // called before onCreate.
        _buttons = new HashMap<String, SegmentHost._ButtonData>();
        _intents = new HashMap<String, ArrayList<Intent>>();
        _activeIntent = new HashMap<String, Integer>();

    }

    protected Drawable getSegmentBackground() {
        return null;
    }

    /**
     * Holds a tag's button and whether selecting it is allowed; new entries start enabled.
     */
    public class _ButtonData {
        public _ButtonData(ImageButton btn, boolean enable) {
            _isEnable = enable;
            _imgButton = btn;
        }

        ImageButton _imgButton;
        boolean _isEnable;
    }

    /**
     * All three maps are keyed by button tag. _intents holds the intents in the order they were
     * added, and _activeIntent holds the index last started for each tag.
     */
    private Map<String, _ButtonData> _buttons;
    private Map<String, ArrayList<Intent>> _intents;
    private Map<String, Integer> _activeIntent;

    /**
     * Each button gets weight 1, so the buttons share the row's width. Calling it again with a tag
     * that is already used adds another button and appends the intent at the next index; the map
     * then points to the newest button, while the older one still selects the same tag.
     */
    public void addImageButton(String tag, int src, boolean is_selectable,
                               Intent intent) {
        ImageButton btn = new ImageButton(this);
        btn.setTag(tag);
        btn.setImageResource(src);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setOnClickListener(this);
        btn.setScaleType(ImageView.ScaleType.FIT_XY);
        btn.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        _segmentLayout.addView(btn, layoutParam);

        _buttons.put(tag, new _ButtonData(btn, true));

        // The extra is written into the caller's Intent object. A null intent is still stored, so
        // selecting its index does nothing.
        if (intent != null)
            intent.putExtra("isSelectable", is_selectable);

        ArrayList<Intent> arrIntent = _intents.get(tag);

        if (arrIntent == null) {
            arrIntent = new ArrayList<Intent>();
            _intents.put(tag, arrIntent);
        }

        arrIntent.add(intent);
    }

    /**
     * The tag must have been added; an unknown tag gives null and the dereference throws.
     */
    protected View getButton(String tag) {
        return _buttons.get(tag)._imgButton;
    }

    /**
     * Shows the given view and sets every other child of the content area to GONE; a view that is
     * not yet a child is appended, filling the area.
     */
    protected void setContent(View view) {
        boolean is_found = false;
        for (int i = 0; i < _contentViewLayout.getChildCount(); ++i) {
            View v = _contentViewLayout.getChildAt(i);
            if (v == view) {
                v.setVisibility(View.VISIBLE);
                is_found = true;
            } else {
                v.setVisibility(View.GONE);
            }
        }

        if (!is_found) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            _contentViewLayout.addView(view, params);
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Unknown tags are ignored. A disabled tag makes setSelect return at once, both for clicks and
     * for nextTab.
     */
    public void setEnable(String tag, boolean enable) {
        _ButtonData data = _buttons.get(tag);
        if (data != null)
            data._isEnable = enable;
    }

    protected void setSelect(String tag) {
        setSelect(tag, 0);
    }

    /**
     * The Integer is unboxed, so this throws for a tag that has never started an intent.
     */
    public int getActiveTab(String tag) {
        return _activeIntent.get(tag);
    }

    /**
     * Cycles through the tag's intents. For example, with 3 intents and active index 2, the index
     * becomes 3, reaches the size and wraps to 0.
     */
    public void nextTab(String tag) {
        int index = getActiveTab(tag);
        ArrayList<Intent> arrIntent = _intents.get(tag);

        index++;
        if (index >= arrIntent.size())
            index = 0;

        setSelect(tag, index);
    }

    protected void setSelect(String tag, int index) {
        _ButtonData data = _buttons.get(tag);

        if (data == null || data._isEnable == false)
            return;

        View v = data._imgButton;

        Intent intent = null;
        boolean isSelectable = false;

        // An index out of range throws here; the catch leaves intent null, so nothing is selected
        // or started. The active index changes only when a non-null intent is found, including one
        // that then opens as a separate activity.
        try {
            ArrayList<Intent> arrIntent = _intents.get(tag);
            intent = arrIntent.get(index);
            if (intent != null) {
                _activeIntent.put(tag, index);
            }
        } catch (Exception exp) {
        }

        if (intent != null) {
            if (intent.getExtras() != null)
                isSelectable = intent.getExtras().getBoolean("isSelectable");

        }

        if (isSelectable) {
            if (intent == null)
                return;

            // Only embedded children change the selection: every button is cleared and then only
            // the tapped one is marked.
            for (_ButtonData button : _buttons.values()) {
                View btn = button._imgButton;
                if (btn != null)
                    btn.setSelected(false);
            }

            if (v != null)
                v.setSelected(true);

            // Another intent of the same tag replaces its child; the old child's view is dropped.
            Activity old = _activityManager.getActivity(tag);
            Window window = _activityManager.startActivity(tag, intent);
            View view = window.getDecorView();
            if (old != null && old.getWindow().getDecorView() != view)
                _contentViewLayout.removeView(old.getWindow().getDecorView());
            setContent(view);

            view.requestFocus();
        } else {
            // An intent without the "isSelectable" extra opens as a separate activity; button
            // states and the content area stay unchanged.
            if (intent != null)
                startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click selects index 0, so tapping a button always returns its tag to the first
        // intent, whatever nextTab chose.
        String tag = v.getTag().toString();
        setSelect(tag, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
