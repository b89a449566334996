/*
 * Draws one month as a grid of day cells and turns taps on it into day selections. The delegate
 * supplies the row and column counts, each cell's CalendarDay and the tap callbacks. The view
 * itself keeps only the selected date and whether its last draw showed it. onDraw asks the
 * delegate for every cell, marks the cell matching the selected date, lets it draw itself and then
 * overlays grid lines. Touches go through a GestureDetector whose listener maps the point to a
 * cell, calls setSelectedDay, then reports a single or double tap to the delegate.
 */
package com.velbevan.mcalendarglb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velbevan.mcalendarglb.data.CalendarDay;

import java.util.Calendar;

public class CalendarTileView extends View {
  /**
   * The three counts are abstract; dayForTile and the two tap hooks have defaults that return null
   * or do nothing.
   */
  public static abstract class CalendarTileViewDelegate {
    public abstract int numberOfColumn(CalendarTileView tov);
    public abstract int numberOfRow(CalendarTileView tov);
    public abstract int numberOfRowPrev(CalendarTileView tov);
    public CalendarDay dayForTile(CalendarTileView tov, int column, int row, int index, RectF frame) { return null; };
    public void didSelectDay(CalendarTileView tov, CalendarDay day) {};
    public void didDoubleTabDay(CalendarTileView tov, CalendarDay day) {};
  }

  public Calendar currentDate;
  public CalendarTileViewDelegate delegate;

  /**
   * Position of this tile in the gallery, handed back to dayForTile so the delegate can work out
   * which month the tile shows.
   */
  public int index;
  
  /**
   * Recomputed on each onDraw; setSelectedDay uses it to redraw a tile that has to drop an old
   * highlight.
   */
  private boolean isContainSelectedDay;
  private Calendar selectedDay;
  private GestureDetector _gestureDetector;
  
  /**
   * Set by onFling and cleared on each ACTION_UP before the detector sees that event, so a tap
   * confirmed after a fling is not taken as a selection.
   */
  boolean _pendingFling = false;

  public CalendarTileView(Context context, int index) {
    super(context);
    this.index = index;
    
    delegate = null;
    isContainSelectedDay = false;
    selectedDay = null;
    _gestureDetector = new GestureDetector(context, new SimpleGestureListener());
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (delegate == null) {
      return;
    }

    int col = delegate.numberOfColumn(this);
    int row = delegate.numberOfRow(this);
    int rowPrev = delegate.numberOfRowPrev(this);
    // With no rows or columns there is nothing to lay out, and returning here also keeps the
    // division by the column count below from running with zero.
    if (col == 0 || row == 0) {
      return;
    }

    Rect bounds = canvas.getClipBounds();
    RectF rect = new RectF(0, 0, getWidth(), bounds.height());

    Paint p = new Paint();
    p.setARGB(255,255,255,255); // set to White Background
    canvas.drawRect(rect, p);

    isContainSelectedDay = false;
    
    float cell_width = rect.width() / ((float)col);
    // Rows are always one sixth of the height, so a five-row month leaves the bottom sixth white;
    // selectCell divides the same way, so taps line up with drawn cells.
    float cell_height = rect.height() / 6;

    for (int y = 0; y < row; y++) {
      for (int x = 0; x < col; x++) {
        float pt_x = x * cell_width;
        float pt_y = y * cell_height;
        RectF frame = new RectF(pt_x, pt_y, pt_x + cell_width, pt_y + cell_height);

        CalendarDay day = delegate.dayForTile(this, x, y, index, frame);
        Calendar date = day.date;

        // Only year, month and day are compared, so the time fields of either Calendar do not
        // affect the match.
        if (selectedDay != null && selectedDay.get(Calendar.YEAR) == date.get(Calendar.YEAR)
            && (selectedDay.get(Calendar.MONTH)+1) == (date.get(Calendar.MONTH)+1)
            && selectedDay.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
          // The flag is written on every cell in each pass, so a cell that was selected before
          // loses its highlight once the selection moves.
          day.selected = true;
          isContainSelectedDay = true;
        } else {
          day.selected = false;
        }

        day.draw(canvas);
      }
    }
    
    // Pulling the right and bottom edges in by one pixel keeps the outer border lines inside the
    // drawn area.
    RectF lineRect = new RectF(rect.left, rect.top, rect.right-1, rect.bottom-1);
    drawLine(canvas, lineRect, row, col, rowPrev);
  }

  private void drawLine(Canvas canvas, RectF rect, int row, int col, int rowPrev) {
    float cell_height = rect.height() / 6;
    
    // The bottom is raised by the unused rows; e.g. row 5 in a 600 px tall rect gives 100 px cells
    // and a bottom at 500, so lines stop under the last drawn row.
    RectF frame = new RectF(rect.left, rect.top, rect.right, (rect.bottom - (6 - row)*cell_height));
    
    Paint paint = new Paint();
    paint.setColor(0xFFDADADA);
    
    float cell_width = frame.width()/7;
    // Drawing col + 1 vertical and row + 1 horizontal lines gives both outer edges as well as
    // every divider.
    for (int i=0; i <= col; i++) {
      float x = (cell_width * i) + frame.left;
      canvas.drawLine(x, frame.top, x, frame.bottom, paint);
    }
    for (int i=0; i<=row; i++) {
      float y = (cell_height * i) + frame.top;
      canvas.drawLine(frame.left, y, frame.right, y, paint);
    }
    
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector reports a fling on this same ACTION_UP, so clearing first leaves the flag true
    // only when the gesture that just ended was a fling.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      _pendingFling = false;
    }
    return _gestureDetector.onTouchEvent(event);
  }

  
  
  /**
   * Tests three sample cells of this tile against date: top-left, the first cell of the second
   * row, and column 6 of row 5. A zero-size frame is passed because only the returned date is
   * read, a null date returns false at once, and a delegate must already be set.
   */
  public boolean isContainDay(Calendar date) {
    if (date == null) {
      return false;
    }
    
    CalendarDay day = delegate.dayForTile(this, 0, 0, index, new RectF(0, 0, 0, 0));
    if (day != null && day.date != null) {
      if (day.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)
          || ((day.date.get(Calendar.MONTH)+1) == (date.get(Calendar.MONTH)+1))) {
        return true;
      }
    }
    
    day = delegate.dayForTile(this, 0, 1, index, new RectF(0, 0, 0, 0));
    if (day != null && day.date != null) {
      if (day.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)
          || ((day.date.get(Calendar.MONTH)+1) == (date.get(Calendar.MONTH)+1))) {
        return true;
      }
    }

    day = delegate.dayForTile(this, 6, 5, index, new RectF(0, 0, 0, 0));
    if (day != null && day.date != null) {
      if (day.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)
          || ((day.date.get(Calendar.MONTH)+1) == (date.get(Calendar.MONTH)+1))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Redraws only when this tile showed the previous selection or may hold the new one; passing
   * null clears the highlight on the next draw of a tile that had it.
   */
  public void setSelectedDay(Calendar day) {
    selectedDay = day;
    
    if (isContainSelectedDay || isContainDay(day)) {
      invalidate();
    }
  }
  
  private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true from onDown keeps the detector receiving the rest of the gesture; without
      // it taps and flings would not be reported.
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      selectCell(e, true);
      return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A single tap is confirmed only after the double-tap timeout, so by then a fling in the
      // same gesture has already set the flag.
      if (!_pendingFling) {
        selectCell(e, false);
      }
      return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      _pendingFling = true;
      return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }
  }

  /**
   * Finds the cell by dividing the point by the cell size; e.g. a 700 px wide view with 7 columns
   * has 100 px cells, so x = 250 falls in column 2. Rows again use one sixth of the height. The
   * cell's date becomes the selection before the delegate hears of the tap.
   */
  public void selectCell(MotionEvent e, boolean isDoubleTab) {
    PointF pt = new PointF(e.getX(), e.getY());
    
    int col = delegate.numberOfColumn(CalendarTileView.this); 
    // Only the width and height of this rect are used; the touch coordinates are already relative
    // to the view.
    RectF rect = new RectF(getLeft(), getTop(), getRight(), getBottom());
    float cell_width = rect.width() / ((float)col);
    float cell_height = rect.height() / 6;

    int x = (int)(pt.x / cell_width);
    int y = (int)(pt.y / cell_height);
    
    RectF enableRect = new RectF(x * cell_width, y * cell_height, x * cell_width + cell_width, y * cell_height + cell_height);
    if (enableRect.contains(pt.x, pt.y)) {
      CalendarDay day = delegate.dayForTile(CalendarTileView.this, x, y, index, enableRect);

      setSelectedDay(day.date);

      if (isDoubleTab) {
        delegate.didDoubleTabDay(CalendarTileView.this, day);
      } else {
        delegate.didSelectDay(CalendarTileView.this, day);
      }

    }
  }
}
