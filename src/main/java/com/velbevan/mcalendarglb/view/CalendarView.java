/*
 * Shows a calendar that pages one month at a time. An XGallery holds 720 positions, and its
 * adapter builds one CalendarTileView per position, with position 360 meaning the current month.
 * The tiles share two things: dateWithIndex, which turns a position, column and row into a date,
 * and an XCalendarTileViewDelegate that answers layout questions and routes taps back here. The
 * selected date lives in selectedDay and is pushed to the centred tile; tap handlers clear every
 * child tile, reselect, then notify the outer delegate. Month changes reach the outer delegate
 * through two callbacks that both check _position.
 */
package com.velbevan.mcalendarglb.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.velbevan.mcalendarglb.data.CalendarDay;
import com.velbevan.mcalendarglb.data.DayUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarView extends LinearLayout implements XGallery.XGalleryDelegate, AdapterView.OnItemSelectedListener {
  public static interface CalendarViewDelegate {
    void onScroll(int monthIndex);
    void onItmeSelected(int monthIndex);
    void onDoubleTabDay(CalendarView cal, CalendarDay day);
    void onTabDay(CalendarView cal, CalendarDay day);
  }
  public CalendarViewDelegate delegate;
  
  /**
   * Read by the adapter for each tile it builds, so newly created months show the same highlight.
   */
  public Calendar selectedDay;
  public Calendar currentMonth;

  public static final int MAX_MONTH_PAST = 360;
  public static final int MAX_MONTH_FUTURE = 360;

  private XGallery _gallery;

  public CalendarView(Context context) {
    super(context);
    init(context);
  }

  public CalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  
  private void init(Context ctx) {
    _gallery = new XGallery(ctx);
    _gallery.delegate = this;
    _gallery.setAdapter(new CalAdapter(ctx));
    _gallery.setUnselectedAlpha(1.0f);
    _gallery.setSpacing(0);
    _gallery.setFadingEdgeLength(0);
    _gallery.setSoundEffectsEnabled(false);
    _gallery.setOnItemSelectedListener(this);
    
    addView(_gallery);
    
    // Selecting today during construction both sets the highlight and puts the gallery on the
    // current month.
    goNow(false);
  }

  public void reload() {
    _gallery.invalidate();
    ((CalAdapter)_gallery.getAdapter()).notifyDataSetChanged();
  }
  
  public XGallery getGallery() {
    return _gallery;
  }
  
  public void setSelectedDay(Calendar day) {
    selectedDay = day;
    
    // Only the centred tile is updated here; other tiles receive the value when the adapter builds
    // them.
    CalendarTileView v = (CalendarTileView) _gallery.getSelectedView();
    if (null != v) {
      v.setSelectedDay(day);
    }
  }

  public void goNow(boolean animate) {
    Calendar now = new GregorianCalendar();
    DayUtil.nomalize(now);
    setSelectedDay(now);
    
    // Position MAX_MONTH_PAST gives a month offset of zero in dateWithIndex, i.e. the current
    // month.
    _gallery.setSelection(MAX_MONTH_PAST, animate);
  }
  
  public void goPrevMonth(boolean animate) {
    // Stops at position 0, while goNextMonth stops at the last adapter position, 719.
    int p = _gallery.getSelectedItemPosition()-1;
    if (p >= 0) {
      if (animate) {
        _gallery.setSelection(p, true);
      } else {
        _gallery.setSelection(p, false);
      }
    }
  }

  public void goNextMonth(boolean animate) {
    int p = _gallery.getSelectedItemPosition()+1;
    if (p < 2 * MAX_MONTH_PAST) {
      if (animate) {
        _gallery.setSelection(p, true);
      } else {
        _gallery.setSelection(p, false);
      }
    }
  }

  public class CalAdapter extends BaseAdapter {
    Context _context;

    public CalAdapter(Context c) {
      _context = c;
    }

    @Override
    public int getCount() {
      return 2 * MAX_MONTH_PAST;
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A fresh tile with its own delegate is built for each request, and its tag holds the
      // position.
      CalendarTileView v = new CalendarTileView(_context, position);
      v.delegate = new XCalendarTileViewDelegate();

      v.setTag(position);
      
      v.setSelectedDay(selectedDay);
      // Row 1, column 0 always lies inside the month: its day number is 9 minus the weekday of the
      // 1st, which for weekdays 1 to 7 gives 2 to 8.
      v.currentDate = dateWithIndex(position, 0, 1, null);

      return v;
    }
  }

  public class XCalendarTileViewDelegate extends CalendarTileView.CalendarTileViewDelegate {
    @Override
    public int numberOfColumn(CalendarTileView tov) {
      return 7;
    }

    @Override
    public int numberOfRow(CalendarTileView tov) {
      // Checks the first cell of the sixth row: a day above 7 means it is still in this month, so
      // six rows are needed. E.g. a 31-day month starting Saturday (weekday 7) gives day 30, so
      // six rows; a 30-day month starting Monday (weekday 2) gives day 35, which rolls to the 5th
      // of the next month, so five rows.
      Calendar date = dateWithIndex(tov.index, 0, 5, null);
      return date.get(Calendar.DAY_OF_MONTH) > 7 ? 6 : 5;
    }

    @Override
    public int numberOfRowPrev(CalendarTileView tov) {
      // Same test for the month before; position 0 has no such month and reports 6.
      if (tov.index > 0) {
        Calendar date = dateWithIndex(tov.index-1, 0, 5, null);
        return date.get(Calendar.DAY_OF_MONTH)<=7 ? 5 : 6;
      }
      
      return 6;
    }

    @Override
    public CalendarDay dayForTile(CalendarTileView tov, int column, int row, int index, RectF frame) {
      // A one-element array acts as an out parameter; it starts non-null so that dateWithIndex
      // fills in the 1-based month the tile shows.
      Integer month[] = { 0 };
      Calendar date = dateWithIndex(index, column, row, month);

      return new CalendarDay(date, month[0], column + 1, frame);
    }

    @Override
    public void didDoubleTabDay(CalendarTileView tov, CalendarDay day) {
      // Double taps on days outside the displayed month are ignored
      if (day.viewMonth == day.date.get(Calendar.MONTH)+1) {
        // Every child tile is cleared first, so no neighbouring month that shows the same date
        // keeps a stale highlight.
        for (int i=0; i<_gallery.getChildCount(); i++) {
          CalendarTileView v = (CalendarTileView) _gallery.getChildAt(i);
          if (null != v) {
            v.setSelectedDay(null);
          }
        }

        setSelectedDay(day.date);

        if (delegate != null) {
          delegate.onDoubleTabDay(CalendarView.this, day);
        }
      }
    }

    @Override
    public void didSelectDay(CalendarTileView tov, CalendarDay day) {
      if (day.viewMonth != day.date.get(Calendar.MONTH)+1) {
        // A cell from another month with day 20 or more is a leading cell from the previous month,
        // so the gallery pages back; a lower day is a trailing cell, so it pages forward.
        if (day.date.get(Calendar.DAY_OF_MONTH) >= 20) {
          _gallery.setSelection(_gallery.getSelectedItemPosition()-1, true);
        } else {
          _gallery.setSelection(_gallery.getSelectedItemPosition()+1, true);
        }
      }
      
      for (int i=0; i<_gallery.getChildCount(); i++) {
        CalendarTileView v = (CalendarTileView) _gallery.getChildAt(i);
        if (null != v) {
          v.setSelectedDay(null);
        }
      }

      setSelectedDay(day.date);

      if (delegate != null) {
        delegate.onTabDay(CalendarView.this, day);
      }
    }
  }
  
  /**
   * The month offset is index minus 360, applied to today's month with the day set to 1; e.g.
   * index 358 gives two months ago. The cell's day is row*7 + column minus the weekday of the 1st
   * plus 2. With the 1st on a Wednesday (weekday 4), column 2 of row 0 gives day 1, and column 0
   * gives -2, which the lenient calendar turns into a date late in the previous month. month[0] is
   * filled before the day moves.
   */
  public Calendar dateWithIndex(int index, int column, int row, Integer month[]) {
    int d_month = (index-MAX_MONTH_PAST);

    GregorianCalendar now = new GregorianCalendar();
    now.set(Calendar.MONTH, now.get(Calendar.MONTH)+d_month);
    now.set(Calendar.DAY_OF_MONTH, 1);
    DayUtil.nomalize(now);

    int dm = now.get(Calendar.DAY_OF_WEEK);
    if (null != month && null != month[0]) {
      month[0] = now.get(Calendar.MONTH)+1;
    }
    
    int pos = row*7 + column;
    now.set(Calendar.DAY_OF_MONTH, pos - dm + 2);
    
    return now;
  }

  /**
   * Last month index reported to the outer delegate; both selection callbacks compare against it,
   * so each month change is reported once.
   */
  private int _position = -1;
  
  @Override
  public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
    // Selections made while _gallery.pendingAction is true are not reported from this callback.
    if (_position != position && !_gallery.pendingAction) {
      _position = position;
      if (delegate != null) {
        delegate.onItmeSelected(position);
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

  @Override
  public void onItmeSelected(int monthIndex) {
    if (_position != monthIndex) {
      _position = monthIndex;
      if (delegate != null) {
        delegate.onItmeSelected(_position);
      }
    }
  }
}
