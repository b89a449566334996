/*
 * A search bar: a white single-line text field with a search button and an optional voice button
 * at its right, all built in code inside a grey frame and set up from plain XML attributes. A
 * search starts from the keyboard's search action, the search button or fireSearch(), and all
 * three go through invokeSearch. invokeSearch first calls a public method on the hosting Context,
 * named by the onSearch attribute. If that call throws, it tries the registered listener, and with
 * no listener it posts a notification. The voice button starts a speech-recognition activity,
 * whose result comes back to the hosting Activity, not to this view.
 */
package com.evvevia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevia.util.NotificationCenter;
import com.evvevia.util.PixelUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SearchView  extends RelativeLayout{

	/**
	 * Sent with the speech intent; the hosting Activity must check for it in its own
	 * onActivityResult, because no code here reads the recognition result.
	 */
	public static final int SEARCH_VOICE_RECOGNITION_REQUEST_CODE = 0x1234;

	/**
	 * Called only when the reflective call to the onSearch method throws, and it then takes the
	 * place of the notification.
	 */
	public interface OnSearchListener
	{
		void OnSearch(Object sender, String searchQuery);
	}

    EditText _editText;
    ImageView _imageView;
	ImageView _imageSpeakView;
    OnSearchListener _onSearchListener = null;
	/**
	 * When false, invokeSearch drops empty text and the search button focuses the field instead;
	 * SetEnableEmptyText changes both at once.
	 */
	boolean _enableEmptyText = false;
	SpeechRecognizer _speechRecognizer = null;
	/**
	 * Sent as the recognizer prompt; setting it to null makes the voice button use a fixed
	 * fallback prompt instead.
	 */
	String _speakPlaceholder = "キーワードを言ってください";

	public SearchView(Context context) {
		super(context);
		init(context, null);
	}

	public SearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public void setSpeakPlaceholder(String placeholder)
	{
		_speakPlaceholder = placeholder;
	}

	public void setEditTextBackgroundColor(int color)
	{
		_editText.setBackgroundColor(color);
	}
	public void setEditTextColor(int color)
	{
		_editText.setTextColor(color);
	}
	public void SetEnableEmptyText(boolean enable)
	{
		_enableEmptyText = enable;
	}

	private void init(Context context, AttributeSet attrs)
	{
		_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());

		RelativeLayout frame = new RelativeLayout(context);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Raw pixels, not dp; a frame_padding attribute is also applied without conversion.
		int padding = 3;

		_editText = new EditText(context);
		_imageView = new ImageView(context);
		_imageSpeakView = new ImageView(context);

		_editText.setId(0x6687);
		_imageView.setId(0x6688);
		_imageSpeakView.setId(0x6689);

		_editText.setTextSize(15);
		_editText.setTextScaleX(1.0f);
		_imageView.setAdjustViewBounds(true);
		_imageSpeakView.setAdjustViewBounds(true);

		_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		_imageSpeakView.setScaleType(ImageView.ScaleType.FIT_XY);

		_editText.setSingleLine();
		_editText.setBackgroundColor(Color.WHITE);
		_editText.setPadding(10, 0, 10, 0);

        RelativeLayout editFrame = new RelativeLayout(getContext());
        LinearLayout btnFrame = new LinearLayout(getContext());
        // The id lets the edit frame's LEFT_OF rule refer to the button frame, so the text field
        // fills the width the buttons leave over.
        btnFrame.setId(0x6690);

		RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        LinearLayout editBack = new LinearLayout(getContext());
        editBack.setBackgroundColor(Color.WHITE);

        editFrame.addView(_editText, editParams);

		RelativeLayout.LayoutParams editFrameParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        editFrameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        editFrameParams.addRule(RelativeLayout.LEFT_OF, btnFrame.getId());
        editFrameParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btnParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		int button_image = android.R.drawable.ic_menu_search;
		int button_speak_image = android.R.drawable.ic_btn_speak_now;
		int button_width = LayoutParams.WRAP_CONTENT;
		int button_height = LayoutParams.WRAP_CONTENT;
		String on_search = "";
        int frame_bg_color = 0xFFAAAAAA;
		String place_holder = "";

		int button_margin = 0;

		// Each read uses a null namespace, so the attributes are written in the XML without a
		// prefix.
		if (attrs != null)
		{
			button_image = attrs.getAttributeResourceValue(null, "button_image", android.R.drawable.ic_menu_search);
			button_width = attrs.getAttributeIntValue(null, "button_width", LayoutParams.WRAP_CONTENT);
			button_height = attrs.getAttributeIntValue(null, "button_height", LayoutParams.WRAP_CONTENT);
			button_margin = attrs.getAttributeIntValue(null, "button_margin", 0);

			// Only positive sizes are treated as dp and converted, for example button_width="40"
			// becomes PixelUtil.PixelFromDP(context, 40); WRAP_CONTENT and FILL_PARENT are
			// negative and pass through unchanged.
			if(button_height > 0)
				button_height = PixelUtil.PixelFromDP(getContext(), button_height);
			if(button_width > 0)
				button_width = PixelUtil.PixelFromDP(getContext(), button_width);

			// The default here is 0, so a view inflated from XML has no voice button unless
			// button_speak_image is given, while one built in code keeps the stock microphone
			// icon.
			button_speak_image = attrs.getAttributeResourceValue(null, "button_speak_image", 0);
			on_search = attrs.getAttributeValue(null, "onSearch");
			padding = attrs.getAttributeIntValue(null, "frame_padding", 3);
			frame_bg_color = attrs.getAttributeIntValue(null, "frame_color", 0xFFAAAAAA);

			try
			{
				place_holder = attrs.getAttributeValue(null, "place_holder");
				// A reference such as "@string/search_hint" loses the '@' and splits into type
				// "string" and name "search_hint" for getIdentifier. If place_holder is absent,
				// getAttributeValue returns null and startsWith throws; the outer catch takes
				// that, and the hint is then set to null.
				if(place_holder.startsWith("@"))
				{
					try {
						String id_name = place_holder.substring(1);
						String[] kv = id_name.split(Pattern.quote("/"));
						Resources res = context.getResources();
						int resid = res.getIdentifier(kv[1], kv[0], context.getPackageName());

						place_holder = res.getString(resid);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		_editText.setHint(place_holder);

		frame.setBackgroundColor(frame_bg_color);
		frame.setPadding(padding, padding, 0, padding);

        btnFrame.setBackgroundColor(frame_bg_color);
        btnFrame.setPadding(0, 0, 0, 0);
        btnFrame.setGravity(Gravity.CENTER);

		// A final copy so the anonymous listeners below can capture the method name.
		final String on_search_method = on_search;

		if(button_image > 0)
            _imageView.setImageResource(button_image);
		if(button_speak_image > 0)
			_imageSpeakView.setImageResource(button_speak_image);

		_editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Only the search action starts a search, but true is returned for every action, so the
		// field consumes all editor actions.
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
				    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
					invokeSearch(on_search_method, _editText.getText().toString());
				}
				return true;
			}
		});

        _imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Empty text with empty searches off brings up the keyboard rather than running a
                // search that invokeSearch would drop anyway.
                if (_editText.getText().toString().length() == 0 && !_enableEmptyText)
                {
                    _editText.requestFocus();
                    imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
					invokeSearch(on_search_method, _editText.getText().toString());
                }
			}
		});

		_imageSpeakView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The context is cast to Activity; if it is not an Activity, or no recognizer can
				// be started, the exception is only printed and nothing else happens.
				try
				{
					Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP");
					if(_speakPlaceholder == null)
						i.putExtra(RecognizerIntent.EXTRA_PROMPT, "검색어를 말하세요.");
					else
						i.putExtra(RecognizerIntent.EXTRA_PROMPT, _speakPlaceholder);

					((Activity)getContext()).startActivityForResult(i, SEARCH_VOICE_RECOGNITION_REQUEST_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// With a voice button, both buttons share the size given by button_width and
		// button_height.
		if(button_speak_image > 0)
		{
			LinearLayout.LayoutParams btnSpeakParams = new LinearLayout.LayoutParams(button_width, button_height);
			btnSpeakParams.rightMargin = PixelUtil.PixelFromDP(getContext(), 10);
			// setMargins overwrites the 10dp right margin set just before, so a non-zero
			// button_margin also sets the gap between the two buttons.
			if(button_margin != 0)
				btnSpeakParams.setMargins(button_margin, button_margin, button_margin, button_margin);

			btnFrame.addView(_imageSpeakView, btnSpeakParams);

			LinearLayout.LayoutParams btnSearchParams = new LinearLayout.LayoutParams(button_width, button_height);
			if(button_margin != 0)
				btnSearchParams.setMargins(button_margin, button_margin, button_margin, button_margin);

			btnFrame.addView(_imageView, btnSearchParams);
		}
		else
		{
			// Without a voice button, the search button always wraps its content, and
			// button_width, button_height and button_margin are ignored.
			LinearLayout.LayoutParams btnSearchParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			btnFrame.addView(_imageView, btnSearchParams);
		}

        frame.addView(editFrame, editFrameParams);
        frame.addView(btnFrame, btnParams);
		addView(frame, frameParams);
	}

	private void invokeSearch(String methodName, String text)
	{
		// The empty check is repeated here because the keyboard action calls this method directly,
		// without the button's check.
		if(text.length() == 0 && !_enableEmptyText)
			return;

		try
		{
			// The method must be public, take (Object, String) and sit on the Context's class. A
			// null method name or a missing method throws, and so does any exception from inside
			// the invoked method, so each of these falls through to the fallbacks below.
			Method m = getContext().getClass().getMethod(methodName, Object.class, String.class);
			m.invoke(getContext(), _editText, text);
		}
		catch (Exception e)
		{
			if(_onSearchListener != null)
				_onSearchListener.OnSearch(_editText, text);
			else
			{
                // The notification carries the field's current text under "text" and the EditText
                // under "object", posted as "SearchNotification".
                Map<String, Object> userInfo = new HashMap<String, Object>();
                userInfo.put("text", _editText.getText().toString());
                userInfo.put("object", _editText);
                NotificationCenter.instance().post("SearchNotification", userInfo);
			}
		}
	}

	public void SetOnSearchListener(OnSearchListener l)
	{
		_onSearchListener = l;
	}

	public void setText(CharSequence text)
	{
		_editText.setText(text);
	}

	/**
	 * Clicks the search button after 100 ms, so the empty-text rule and the keyboard hiding apply
	 * just as for a tap. new Handler() binds to the calling thread's Looper, so this must be
	 * called from a thread that has one, such as the UI thread.
	 */
	public void fireSearch()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_imageView.performClick();
			}
		}, 100);

	}
}
