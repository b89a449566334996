/*
 * Builds a passcode screen in code: a message, a numeric password field, and OK and Cancel
 * buttons. show picks a mode and resets the entry. onClick routes each entry either to a check
 * against the stored passcode or to the two-step new-passcode flow. dismiss hides the view and
 * then calls the dismiss listener. _messageResId remembers the current message so onLocaleChanged
 * can redraw it in another language. The passcode is a string setting under security_password, and
 * the lockout time is stored under security_error_time.
 */
package com.velbevan.mcalendarglb.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevan.mcalendarglb.R;
import com.velbevan.mcalendarglb.data.SettingUtil;
import com.velbevan.mcalendarglb.localization.ILocaleChanger;
import com.velbevan.mcalendarglb.localization.ResTable;
import com.evvevia.util.NotificationCenter;
import com.evvevia.util.PixelUtil;

/**
 * Full-screen passcode lock. show(false) asks for the stored passcode and finishes the activity
 * after MAX_ERROR wrong ones; show(true) asks for a new passcode twice and stores it.
 */
public class SecurityLayout extends LinearLayout implements ILocaleChanger, View.OnClickListener {
	public static interface OnDismissListener {
		void onDismiss();
	}
	
	public static final int MAX_ERROR = 5;
	
	OnDismissListener _dismissListener;
	TextView _textMessage;
	EditText _editPassword;
	Button _btnOk;
	Button _btnCancel;
	
	/**
	 * _modeSetting picks what OK does. _newPassword holds the first entry of a new passcode until
	 * a second entry matches it, and is null before that.
	 */
	boolean _modeSetting = false;
	int _messageResId = R.string.security_enter;
	/**
	 * Counts wrong entries toward MAX_ERROR. It is reset only by a right passcode or when the
	 * limit is reached.
	 */
	int _errorCount = 0;
	String _newPassword = null;
	
	public SecurityLayout(Context context) {
		super(context);
		init();
	}
	
	public SecurityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		Context ctx = getContext();
		int margin = PixelUtil.PixelFromDP(ctx, 10);
		
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFFFFFFF);
		// Clickable, so touches never reach the screens underneath.
		setClickable(true);
		
		_textMessage = new TextView(ctx);
		_textMessage.setTextColor(0xFF000000);
		_textMessage.setGravity(Gravity.CENTER);
		addView(_textMessage);
		
		_editPassword = new EditText(ctx);
		// Numeric keyboard with masked digits. The entry is still read as a String, so leading
		// zeros count.
		_editPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		_editPassword.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(PixelUtil.PixelFromDP(ctx, 200), LayoutParams.WRAP_CONTENT);
		params.topMargin = params.bottomMargin = margin;
		addView(_editPassword, params);
		
		LinearLayout buttons = new LinearLayout(ctx);
		_btnOk = new Button(ctx);
		_btnCancel = new Button(ctx);
		_btnOk.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
		buttons.addView(_btnOk);
		buttons.addView(_btnCancel);
		addView(buttons);
		
		// Sets every text from the current locale before the view is first shown.
		onLocaleChanged(this);
	}
	
	public void setDismissListener(OnDismissListener listener) {
		_dismissListener = listener;
	}
	
	/**
	 * The wrong-passcode count is kept across shows, so leaving and resuming does not reset it.
	 */
	public void show(boolean modeSetting) {
		_modeSetting = modeSetting;
		_newPassword = null;
		_editPassword.setText("");
		// Cancel shows only in setting mode, so the unlock prompt offers no way past it.
		_btnCancel.setVisibility(modeSetting ? View.VISIBLE : View.GONE);
		setMessage(modeSetting ? R.string.security_new : R.string.security_enter);
		setVisibility(View.VISIBLE);
		_editPassword.requestFocus();
	}
	
	public void hide() {
		_editPassword.setText("");
		setVisibility(View.GONE);
	}
	
	/**
	 * Gives an empty string when no passcode was stored. onClick drops empty entries, so nothing
	 * entered can match that empty value.
	 */
	public String getCurrentPassword() {
		return SettingUtil.getString(getContext(), "security_password", "");
	}
	
	public boolean getModeSetting() {
		return _modeSetting;
	}
	
	@Override
	public void onLocaleChanged(ILocaleChanger instance) {
		ResTable rt = ResTable.instance();
		// Uses _messageResId rather than a fixed string, so a message such as security_wrong
		// survives a language change.
		_textMessage.setText(rt.getLocalizedString(_messageResId));
		_editPassword.setHint(rt.getLocalizedString(R.string.security_hint));
		_btnOk.setText(rt.getLocalizedString(R.string.security_ok));
		_btnCancel.setText(rt.getLocalizedString(R.string.security_cancel));
	}
	
	@Override
	public void onClick(View v) {
		if (v == _btnCancel) {
			// Nothing is stored; the reload puts the setting row back to the stored state.
			NotificationCenter.instance().post("NotificationReloadSetting", null);
			dismiss();
			return;
		}
		
		// The field is cleared before the entry is handled, so each OK starts fresh. An empty
		// entry is ignored: it counts neither as wrong nor as the first new passcode.
		String password = _editPassword.getText().toString();
		_editPassword.setText("");
		if (password.length() == 0)
			return;
		
		if (!_modeSetting) {
			checkPassword(password);
		} else if (_newPassword == null) {
			_newPassword = password;
			setMessage(R.string.security_confirm);
		} else if (_newPassword.equals(password)) {
			SettingUtil.setString(getContext(), "security_password", password);
			// send runs the observers now, so the calendar is saved with the new key right away.
			NotificationCenter.instance().send("NotificationPasswordChange", password);
			NotificationCenter.instance().post("NotificationReloadSetting", null);
			dismiss();
		} else {
			// A mismatch discards the first entry, so the next OK starts over as a new first
			// passcode.
			_newPassword = null;
			setMessage(R.string.security_mismatch);
		}
	}
	
	/**
	 * After MAX_ERROR wrong passcodes the time is stored for MainActivity's lockout and the
	 * activity is closed.
	 */
	private void checkPassword(String password) {
		if (password.equals(getCurrentPassword())) {
			_errorCount = 0;
			dismiss();
		} else if (++_errorCount >= MAX_ERROR) {
			_errorCount = 0;
			SettingUtil.setLong(getContext(), "security_error_time", System.currentTimeMillis());
			// Finishing needs an Activity context. With any other context only the time is stored,
			// and the lock stays shown.
			if (getContext() instanceof Activity)
				((Activity)getContext()).finish();
		} else {
			setMessage(R.string.security_wrong);
		}
	}
	
	private void setMessage(int resId) {
		// Stored before the text is set, so onLocaleChanged can redraw the same message later.
		_messageResId = resId;
		_textMessage.setText(ResTable.instance().getLocalizedString(resId));
	}
	
	private void dismiss() {
		// hide runs before the listener, so the listener already sees the view gone.
		hide();
		if (_dismissListener != null)
			_dismissListener.onDismiss();
	}
}
