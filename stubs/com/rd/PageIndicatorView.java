// Stand-in for the PageIndicatorView library's view (not served here): one dot a page in a row,
// centred, the selected page's dot drawn dark and the others light.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float radius;
  private int count;
  private int selection;

  public PageIndicatorView(Context context) {
    this(context, null);
  }

  /**
   * Custom XML attributes go only to View in this stub, so the layout cannot set radius or count,
   * unlike the library, which reads its own indicator attributes.
   */
  public PageIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    radius = 6 * context.getResources().getDisplayMetrics().density;
  }

  public void setRadius(float radius) {
    this.radius = radius;
    invalidate();
  }

  public void setCount(int count) {
    this.count = count;
    invalidate();
  }

  public void setSelection(int selection) {
    this.selection = selection;
    invalidate();
  }

  public int getSelection() {
    return selection;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Dots are a diameter apart: width of the row is count * 2r + (count - 1) * 2r.
    float step = radius * 4;
    float x = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
    float y = getHeight() / 2f;
    for (int i = 0; i < count; i++) {
      paint.setColor(i == selection ? Color.DKGRAY : Color.LTGRAY);
      canvas.drawCircle(x + i * step, y, radius, paint);
    }
  }
}
