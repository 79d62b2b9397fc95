/*
 * Draws a control pad and turns touches into mode and direction events for a ModeListener.
 * layoutShapes, run on every onMeasure, builds eight round or rounded buttons, whose list index is
 * the mode number, and four ring sectors, whose index is a direction bit (up 1, down 2, left 4,
 * right 8). Touch handlers hit-test the shapes' Regions, update selectedMode or the
 * selectedDirections mask, notify the listener and invalidate. onDraw paints from those two
 * fields. Until the first measure both lists are empty, so drawing and touches do nothing.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.L256;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.homepanel.R;

public class L256DrawView extends View {
  /**
   * Index into buttons of the highlighted button; it stays 0 until setSelectMode or a touch
   * changes it.
   */
  private int selectedMode;
  /**
   * Bit i set means sector i is held; 0 means none is held.
   */
  private int selectedDirections;
  private List<Button> buttons;
  private List<Sector> sectors;
  private Paint selectedPaint;
  private Point center;
  /**
   * Bounds of the ring's outer and inner circles, which addSector traces the arcs along.
   */
  private RectF innerRect, outerRect;
  float innerRadius,
      outerRadius,
      segmentWidth;
  /**
   * Zero until onMeasure; height is kept no larger than width.
   */
  private int width = 0, height = 0 ;
  private ModeListener listener;

  public interface ModeListener {
    void onModeChanged(L256DrawView v, int mode, boolean checked);
    void onDirectionChanged(L256DrawView v, int direction, boolean checked);
  }

  /**
   * Shape and paints for one tappable button; center is the text drawing origin, not the middle of
   * the shape.
   */
  public static class Button {
    public Path path;
    public Region region;
    public Point center;

    public Paint textPaint;
    public Paint normalPaint;
    public Paint pressedPaint;
    public String label;

    Button(Paint textPaint, Paint normalPaint, Paint pressedPaint, Point center, String label) {
      this.textPaint = textPaint;
      this.normalPaint = normalPaint;
      this.pressedPaint = pressedPaint;
      this.center = center;
      this.label = label;
    }

    public void setShape(Path path, Region region) {
      this.path = path;
      this.region = region;
    }
  }

  /**
   * One ring segment of the pad with its hit region, white-tinted arrow icon and fill paint.
   */
  public static class Sector {
    public Path path;
    public Region region;
    public Drawable icon;
    public Paint paint;

    Sector(Path path, Region region, Drawable icon, Paint paint) {
      this.path = path;
      this.region = region;
      this.icon = icon;
      this.paint = paint;
    }
  }

  /**
   * Order matches sector index and direction bit: up, down, left, right.
   */
  int[] iconIds = {
      R.drawable.ic_chevron_up,
      R.drawable.ic_chevron_down,
      R.drawable.ic_chevron_left,
      R.drawable.ic_chevron_right,
  };

  /**
   * angle is the start of a 90° quadrant in Android arc degrees (0 at three o'clock, clockwise).
   * 5° is trimmed at each end, leaving an 80° arc and a 10° gap between neighbours. For num 0 the
   * arc runs from -130° to -50°, centered on -90°, the top.
   */
  private void addSector(int angle, int num) {
    Path path = new Path();
    int startAngle = 5, angleSpan = 80;
    // The outer arc runs forward and the inner arc backward, so closing the path gives a band
    // between the two circles.
    path.arcTo(outerRect, angle + startAngle, angleSpan);
    path.arcTo(innerRect, angle + startAngle + angleSpan, -angleSpan);
    path.close();
    RectF pathBounds = new RectF();
    Region pathRegion = new Region();
    path.computeBounds(pathBounds, true);
    // The path becomes a Region clipped to its bounds, so the touch handlers can hit-test with
    // contains().
    pathRegion.setPath(path, new Region(
        (int) pathBounds.left, (int) pathBounds.top,
        (int) pathBounds.right, (int) pathBounds.bottom));
    Paint pathPaint = new Paint();
    pathPaint.setStyle(Paint.Style.FILL);
    Drawable icon = getResources().getDrawable(iconIds[num]);
    icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
    switch (num) {
      case 0: // Up
      default:
        // The gradient is in canvas coordinates, starting at y = 0 and mirrored every shape
        // height, so the shade depends on the shape's vertical position.
        pathPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
            0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
        // The icon is a segmentWidth square centered across the band, which is 2 × segmentWidth
        // deep. With outerRadius 300, segmentWidth 60 and center (500,500), the up icon spans x
        // 470-530 and y 230-290 inside the band y 200-320.
        icon.setBounds(
            (int) (center.x - segmentWidth / 2),
            (int) (center.y - outerRadius + segmentWidth / 2),
            (int) (center.x + segmentWidth / 2),
            (int) (center.y - outerRadius + 1.5f * segmentWidth));
        break;
      case 1: // Down
        pathPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
            0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
        icon.setBounds(
            (int) (center.x - segmentWidth / 2),
            (int) (center.y + outerRadius - 1.5f * segmentWidth),
            (int) (center.x + segmentWidth / 2),
            (int) (center.y + outerRadius - segmentWidth / 2));
        break;
      case 2: // Left
        pathPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
            0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
        icon.setBounds(
            (int) (center.x - outerRadius + segmentWidth / 2),
            (int) (center.y - segmentWidth / 2),
            (int) ((center.x - outerRadius) + segmentWidth * 1.5),
            (int) (center.y + segmentWidth / 2));
        break;
      case 3: // Right
        pathPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
            0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
        icon.setBounds(
            (int) (center.x + outerRadius - 1.5f * segmentWidth),
            (int) (center.y - segmentWidth / 2),
            (int) (center.x + outerRadius - segmentWidth / 2),
            (int) (center.y + segmentWidth / 2));
        break;
    }
    Sector sector =
        new Sector(path, pathRegion, icon, pathPaint);
    sectors.add(sector);
  }

  /**
   * Adds a circular button of radius r at (x, y). Index 0 is the center OK button with a lighter
   * pressed gradient; the others show their index as the label.
   */
  @SuppressLint("DefaultLocale")
  private void addButton(int x, int y, float r, int index) {
    Path path = new Path();
    path.addCircle(x, y, r, Path.Direction.CCW);
    path.close();
    RectF pathBounds = new RectF();
    Region pathRegion = new Region();
    path.computeBounds(pathBounds, true);
    pathRegion.setPath(path, new Region(
        (int) pathBounds.left, (int) pathBounds.top,
        (int) pathBounds.right, (int) pathBounds.bottom));
    Paint textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(0xFFFFFFFF);
    textPaint.setTextSize(40);
    Paint normalPaint = new Paint();
    normalPaint.setStyle(Paint.Style.FILL);
    normalPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
        0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
    Paint pressedPaint = new Paint();
    pressedPaint.setStyle(Paint.Style.FILL);
    pressedPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
        index == 0 ? (0xFFFFE59D) : 0xFFFFFFFF, 0xFFFFCC33, Shader.TileMode.MIRROR));
    String label;
    Button button;
    if (index == 0) {
      label = "OK";
      // labelWidth already holds half the text width. Shifting left by it and down by part of it
      // puts the label's baseline origin so the text sits roughly centered on the circle.
      int labelWidth = (int) textPaint.measureText(label) / 2;
      button = new Button(textPaint, normalPaint, pressedPaint,
          new Point(x - labelWidth, (int) (y + labelWidth / 2.0f)), label);
    } else {
      label = String.format("%d", index);
      int labelWidth = (int) textPaint.measureText(label) / 2;
      button = new Button(textPaint, normalPaint, pressedPaint,
          new Point(x - labelWidth, y + labelWidth), label);
    }
    button.setShape(path, pathRegion);
    buttons.add(button);
  }

  /**
   * Clears and rebuilds every shape from width and height, so repeated measures never add
   * duplicates. With width = height = 1000: R = 900, innerRadius 180, outerRadius 300,
   * segmentWidth 60 and center (500,500). The OK circle has a radius of about 128.6, and the
   * corner circles have radius 75 at (200,200), (800,200), (200,800) and (800,800).
   */
  public void layoutShapes() {
    sectors.clear();
    buttons.clear();
    float R = (Math.min(width, height) * 0.9F);
    innerRadius = (int) (R / 5);
    outerRadius = (int) (R / 3);
    segmentWidth = (outerRadius - innerRadius) / 2;
    center.set(width / 2, height / 2);
    outerRect.set(
        center.x - outerRadius, center.y - outerRadius,
        center.x + outerRadius, center.y + outerRadius);
    innerRect.set(
        center.x - innerRadius, center.y - innerRadius,
        center.x + innerRadius, center.y + innerRadius);

    // Add order fixes the mode numbers: 0 center, 1 top-left, 2 top-right, 3 bottom-left, 4
    // bottom-right, then 5-7 in the row below.
    addButton(center.x, center.y, R / 7, 0);
    addButton(center.x - (int) outerRadius, center.y - (int) outerRadius, R / 12, 1);
    addButton(center.x + (int) outerRadius, center.y - (int) outerRadius, R / 12, 2);
    addButton(center.x - (int) outerRadius, center.y + (int) outerRadius, R / 12, 3);
    addButton(center.x + (int) outerRadius, center.y + (int) outerRadius, R / 12, 4);
    // Layout the quick-selector buttons
    float
        startX = center.x - outerRadius - R / 12,
        startY = center.y + outerRadius + R / 8,
        buttonWidth = (outerRadius * 2 + R / 6) / 3,
        buttonHeight = (float) height / 11.5f,
        buttonGap = 0.9f,
        cornerSize = 20;
    // In the 1000 example: startX is 125, startY is 912.5, and each slot is 250 wide of which 225
    // is drawn (buttonGap 0.9). The height is about 87, so the row spans x 125-850 and ends near y
    // 1000.
    for (int i = 0; i < 3; i++) {
      Path path = new Path();
      RectF rect = new RectF(
          startX + buttonWidth * i, startY,
          startX + buttonWidth * i + buttonWidth * buttonGap,
          startY + buttonHeight);
      path.addRoundRect(rect, cornerSize, cornerSize, Path.Direction.CCW);
      path.close();
      RectF pathBounds = new RectF();
      Region pathRegion = new Region();
      path.computeBounds(pathBounds, true);
      pathRegion.setPath(path, new Region(
          (int) pathBounds.left, (int) pathBounds.top,
          (int) pathBounds.right, (int) pathBounds.bottom));

      Paint textPaint = new Paint();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(0xFFFFFFFF);
      textPaint.setTextSize(40);
      Paint normalPaint = new Paint();
      normalPaint.setStyle(Paint.Style.FILL);
      normalPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
          0xFF768692, 0xFF444444, Shader.TileMode.MIRROR));
      Paint pressedPaint = new Paint();
      pressedPaint.setStyle(Paint.Style.FILL);
      pressedPaint.setShader(new LinearGradient(0, 0, 0, pathBounds.bottom - pathBounds.top,
          0xFFFFCC33, 0xFFFFE59D, Shader.TileMode.MIRROR));
      String label;
      Button button;
      // Labels 5, 6 and 7 continue the numbering, so every button's index in the list equals its
      // label.
      label = String.format("%d", 5 + i);
      int labelWidth = (int) textPaint.measureText(label) / 2;
      button = new Button(textPaint, normalPaint, pressedPaint,
          new Point((int) rect.centerX() - labelWidth,
              (int) rect.centerY() + labelWidth), label);
      button.setShape(path, pathRegion);
      buttons.add(button);
    }

    // Sector order sets the direction bits: up (starting at -135°) is bit 0, down bit 1, left bit
    // 2 and right bit 3.
    addSector(-90 - 45, 0);
    addSector(90 - 45, 1);
    addSector(90 + 45, 2);
    addSector(-90 + 45, 3);
  }

  /**
   * The lists are created before init; shapes are added to them later by onMeasure.
   */
  public L256DrawView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.buttons = new ArrayList<Button>();
    this.sectors = new ArrayList<Sector>();
    init();
  }

  /**
   * width and height are still 0 here, so center starts at (0,0) and both rects are empty until
   * layoutShapes runs. selectedPaint ends up red, the fill drawn under held sectors.
   */
  public void init() {
    Log.d("DDD.setup", "MSW,H= "+ width+", "+ height);
    center = new Point(width / 2, height / 2);
    outerRect = new RectF(0, 0, 0, 0);
    innerRect = new RectF(0, 0, 0, 0);
    selectedPaint = new Paint();
    selectedPaint.setColor(getResources().getColor(R.color.stxSun));
    selectedPaint.setColor(Color.RED);
  }

  /**
   * Expects an index into buttons, 0 to 7; it requests no redraw, so it shows at the next draw.
   */
  public void setSelectMode(int selectedMode) {
    this.selectedMode = selectedMode;
  }

  /**
   * width and height are updated before layoutShapes reads them. Capping height at width keeps the
   * view no taller than it is wide.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = getMeasuredWidth();
    height = getMeasuredHeight();
    if (height > width) {
      height = width;
    }
    layoutShapes();
    this.setMeasuredDimension(width, height);
  }

  /**
   * Returns true for every event so the view keeps receiving the whole gesture. Only ACTION_DOWN,
   * ACTION_MOVE and ACTION_UP as returned by getAction are handled. Moves count only with exactly
   * two pointers, and down and up use the first pointer's position.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    int numberOfTouches = motionEvent.getPointerCount();
    int action = motionEvent.getAction();
    int eventX = (int) motionEvent.getX();
    int eventY = (int) motionEvent.getY();
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        handleTouchDown(eventX, eventY);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        if (numberOfTouches == 2) {
          handleMultiTouch(new Point((int) motionEvent.getX(0), (int) motionEvent.getY(0)),
              new Point((int) motionEvent.getX(1), (int) motionEvent.getY(1)));
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        handleTouchUp(eventX, eventY);
        break;
      }
    }
    return true;
  }

  /**
   * Buttons are tested before sectors, and the first hit wins; a touch that hits nothing changes
   * nothing. The listener runs before selectedMode is updated. A sector touch replaces the mask
   * with that single bit; for example, left gives 4.
   */
  void handleTouchDown(int x, int y) {
    Point point = new Point(x, y);
    for (int i = 0; i < buttons.size(); i++) {
      Region region = buttons.get(i).region;
      if (region.contains(point.x, point.y)) {
        if (listener != null) {
          listener.onModeChanged(this, i, true);
        }
        selectedMode = i;
        invalidate();
        return;
      }
    }
    for (int i = 0; i < sectors.size(); i++) {
      if (sectors.get(i).region.contains(point.x, point.y)) {
        selectedDirections = 1 << i;
        if (listener != null) {
          listener.onDirectionChanged(this, 1 << i, true);
        }
        invalidate();
        return;
      }
    }
  }

/**
 * ORs the sectors under both pointers: up plus right gives 1 | 8 = 9, and two pointers on one
 * sector give its single bit. If neither pointer is on a sector, the previous mask is kept and
 * nothing is reported.
 */
void handleMultiTouch(Point p1, Point p2) {
  int selectedMask = 0;
  for (int i=0;i<sectors.size();i++) {
    if (sectors.get(i).region.contains(p1.x, p1.y)) {
      selectedMask |= 1 << i;
    }
    if (sectors.get(i).region.contains(p2.x, p2.y)) {
      selectedMask |= 1 << i;
    }
  }
  if (selectedMask != 0) {
    selectedDirections = selectedMask;
    if (listener != null) {
      listener.onDirectionChanged(this, selectedMask, true);
    }
    invalidate();
  }
}

  /**
   * A release always leaves the mask at 0. The listener receives 0 when the release lands inside a
   * sector, even if nothing was held, or when a direction was held; a release elsewhere with
   * nothing held is silent.
   */
  void handleTouchUp(int x, int y) {
    Point point = new Point(x, y);
    for (int i = 0; i < sectors.size(); i++) {
      if (sectors.get(i).region.contains(point.x, point.y)) {
        selectedDirections = 0;
        if (listener != null) {
          listener.onDirectionChanged(this, 0, true);
        }
        invalidate();
        return;
      }
    }
    if (selectedDirections != 0) {
      selectedDirections = 0;
      if (listener != null) {
        listener.onDirectionChanged(this, 0, true);
      }
      invalidate();
    }
  }

  /**
   * Buttons are drawn first, then the sectors with their icons on top. Each button's single text
   * paint has its color reset on every draw: blue for the selected button, white otherwise.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint paint;
    Path path;
    for (int i = 0; i < buttons.size(); i++) {
      Button b = buttons.get(i);
      if (i == selectedMode) {
        canvas.drawPath(b.path, b.pressedPaint);
        paint = b.textPaint;
        paint.setColor(0xFF1B9BE6);
      } else {
        canvas.drawPath(b.path, b.normalPaint);
        paint = b.textPaint;
        paint.setColor(Color.WHITE);
      }
      canvas.drawText(b.label, b.center.x, b.center.y, b.textPaint);
    }

    for (int i = 0; i < sectors.size(); i++) {
      Sector shape = sectors.get(i);
      // Held sectors are filled with the red selectedPaint instead of their gradient.
      if ((selectedDirections & (1 << i)) != 0) {
        path = shape.path;
        paint = selectedPaint;
      } else {
        path = shape.path;
        paint = shape.paint;
      }
      canvas.drawPath(path, paint);
      shape.icon.draw(canvas);
    }
  }

  /**
   * Only one listener is kept; a new call replaces it, and null stops notifications because every
   * handler checks for it.
   */
  public void setOnL256ViewChangedListener(ModeListener l) {
    listener = l;
  }

  public ModeListener getOnL256ViewChangedListener() {
    return listener;
  }

}
