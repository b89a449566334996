/*
 * Builds a compound button by inflating the icon_button layout into itself and exposing the image
 * and text views inside it. When built from XML, it reads the icon_src and text attributes without
 * a namespace. text takes a string resource when one is given and otherwise uses the literal
 * attribute value.
 */
package com.velbevan.mcalendarglb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevan.mcalendarglb.R;

public class IconButton extends LinearLayout {
  TextView _textView;
  ImageView _iconView;

  public IconButton(Context context) {
    super(context);
    init(null);
  }

  public IconButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    layoutInflater.inflate(R.layout.icon_button, this);
    _iconView = (ImageView) findViewById(R.id.iconView);
    _textView = (TextView) findViewById(R.id.textView);
    
    if (null != attrs) {
      int iconID = attrs.getAttributeResourceValue(null, "icon_src", 0);
      // A value of 0 means the attribute is missing or not a resource reference, so the image from
      // the layout stays.
      if (iconID > 0) {
        _iconView.setImageResource(iconID);
      }
      int textID = attrs.getAttributeResourceValue(null, "text", 0);
      if (textID > 0) {
        _textView.setText(textID);
      } else {
        _textView.setText(attrs.getAttributeValue(null, "text"));
      }
    }
  }

  public void setIcon(int resID) {
    _iconView.setImageResource(resID);
  }
  public void setText(String text) {
    _textView.setText(text);
  }
}
