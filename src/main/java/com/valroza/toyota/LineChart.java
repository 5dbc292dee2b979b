/*
 * Draws one or more time series as a scrolling line chart whose horizontal axis is sample age in
 * milliseconds, with the newest samples at the right edge. addValue stamps each value with the
 * current time, trims old points and can ramp runs of repeated values. onDraw eases the current
 * axis ranges toward their targets, autoscales the vertical range to the visible points, draws
 * grid, labels and each series, and calls invalidate so frames keep coming while any series has
 * two or more points. Touch input moves only the x range: scrollX handles drags and flings,
 * horizontal pinch zoom sets it directly, and animateRanges carries the displayed range after the
 * targets. startIndex and endIndex pick the visible slice of each series, with two extra points
 * before it and one after.
 */
package com.valroza.toyota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.google.android.material.timepicker.a_2;

import app.ui.DataPoint;

import java.util.ArrayList;

public class LineChart extends View {
   /**
    * Approximate number of grid steps wanted on each axis; niceStep rounds range/count to a tidy
    * step, so the number drawn can differ.
    */
   public int verticalLabels = 6;
   public int horizontalLabels = 6;
   /**
    * Current vertical range as drawn; animateRanges moves these toward the Target fields each
    * frame. onDraw treats both being zero as not yet set, so the first autoscale jumps straight to
    * the target.
    */
   public double yMinValue = 0d;
   public double yMaxValue = 0d;
   /**
    * Horizontal range as sample age in ms: xMinValue maps to the right edge of the plot and
    * xMaxValue to the left, so 0..30000 shows the last 30 seconds.
    */
   public double xMinValue = 0d;
   public double xMaxValue = 30000d;
   /**
    * Limits on the width of the x range during horizontal pinch zoom, in ms.
    */
   public double xMinScale = 10000d;
   public double xMaxScale = 60000d;
   /**
    * Targets for the four ranges; touch, scrollX and autoscale write these, and animateRanges
    * eases the Value fields toward them.
    */
   public double yMinTarget = 0d;
   public double yMaxTarget = 0d;
   public double xMinTarget = 0d;
   public double xMaxTarget = 30000d;
   /**
    * Index of the highlighted series, or -1 for none. A focused series is always filled, and when
    * it has two or more points it alone drives autoscale.
    */
   public int focus = -1;
   public boolean filled = false;
   public boolean drawAxis = true;
   /**
    * One of NONE, ZOOM_X or ZOOM_Y; chosen when a second finger goes down and reset on up or
    * cancel.
    */
   public int gestureMode = NONE;
   private static final int NONE = 0;
   private static final int ZOOM_X = 2;
   private static final int ZOOM_Y = 3;
   /**
    * Finger separation at the last pinch step, so each move zooms only by the change since then.
    */
   public float pinchSpanX;
   public float pinchSpanY;
   public final PointF pinchCenter = new PointF();
   /**
    * addValue drops points older than this many ms.
    */
   public int maxDataTime = 300000; // 5 minutes
   public VelocityTracker velocityTracker = null;
   /**
    * Screen coordinates of the visible slice as x,y pairs; replaced by a larger array when too
    * small and otherwise reused across frames.
    */
   public float[] pointBuffer = {};
   public boolean bicubic = false;
   public boolean smooth = true;
   /**
    * FPS counter: frameCount counts frames since fpsStartTime, and lastFps holds the count from
    * the last window longer than one second.
    */
   public long fpsStartTime = System.currentTimeMillis();
   public long frameCount = 0;
   public long lastFps = 0;

   public ArrayList<ArrayList<DataPoint>> chartData;
   /**
    * One color per series index, used for that series' line, fill and interval label.
    */
   public static final int[] PALETTE = new int[]{
         Color.rgb(25, 118, 210),
         Color.rgb(67, 160, 71),
         Color.rgb(229, 57, 53),
         Color.rgb(255, 179, 0),
         Color.rgb(109, 76, 65),
         Color.rgb(94, 53, 177),
         Color.rgb(105, 240, 174),
         Color.rgb(121, 134, 203),
         Color.rgb(140, 234, 255),
         Color.rgb(245, 199, 0),
         Color.rgb(64, 89, 128),
         Color.rgb(106, 150, 31),
         Color.rgb(217, 80, 138),
         Color.rgb(254, 149, 7),
         Color.rgb(106, 167, 134),
         Color.rgb(217, 184, 162),
         Color.rgb(53, 194, 209),
         Color.rgb(255, 102, 0),
         Color.rgb(192, 255, 140),
         Color.rgb(149, 165, 124),
         Color.rgb(191, 134, 134),
         Color.rgb(179, 48, 80),
         Color.rgb(255, 208, 140),
         Color.rgb(179, 100, 53),
         Color.rgb(255, 140, 157)
   };
   public Paint axisPaint;
   public Paint chartPaint;
   public Paint labelPaint;
   public Paint gridPaint;
   public Paint fillPaint;
   public float strokeWidth = a_2.J(2.0F);
   public float axisWidth = Math.round(a_2.J(2.0F));
   public float padding = Math.round(a_2.J(2.0F));
   /**
    * Size of a sample digit string in the label font; labelHeight sets the bottom margin and the
    * row spacing of the text, labelWidth the room right of the plot for y labels.
    */
   public float labelHeight;
   public float labelWidth;
   public Path linePath;
   public Path fillPath;
   /**
    * lastTouch is the previous pointer position for panning; segStart, segEnd and clipRect are
    * scratch objects for segment clipping, reused each frame instead of allocated in onDraw.
    */
   public PointF lastTouch;
   public PointF segStart;
   public PointF segEnd;
   public RectF clipRect;
   public boolean antiAlias;

   /**
    * Picks, from 1, 2, 3, 4, 5 and 10 times the power of ten 10^(ceil(log10 range) - 1), the value
    * closest to range. For range 7 the base is 1 and 5 wins (off by 2, against 3 for 10); for
    * range 0.9 the base is 0.1 and 1.0 wins. Ties keep the smaller step, because only a strictly
    * smaller difference replaces best.
    */
   public static double niceStep(double range) {
      final double[] STEPS = {1.0, 2.0, 3.0, 4.0, 5.0, 10.0};
      double base = Math.pow(10, Math.ceil(Math.log10(range)) - 1);
      double best = base * STEPS[0];
      double bestDiff = Math.abs(best - range);
      for (int i = 1; i < STEPS.length; i++) {
         double c = base * STEPS[i];
         double d = Math.abs(c - range);
         if (bestDiff > d) {
            best = c;
            bestDiff = d;
         }
      }

      return best;
   }

   /**
    * Sets up the five paints with fixed styles, measures the label font, then enables
    * anti-aliasing; setAntiAlias has to come after the paints exist because it writes to each of
    * them.
    */
   public LineChart(Context context, AttributeSet attrs) {
      super(context, attrs);

      axisPaint = new Paint();
      axisPaint.setStyle(Paint.Style.STROKE);
      axisPaint.setStrokeWidth(axisWidth);
      chartPaint = new Paint();
      chartPaint.setStyle(Paint.Style.STROKE);
      chartPaint.setStrokeWidth(strokeWidth);
      gridPaint = new Paint();
      gridPaint.setStyle(Paint.Style.STROKE);
      gridPaint.setStrokeWidth(a_2.J(1.0F));
      gridPaint.setColor(Color.argb(32, 0, 0, 0));
      labelPaint = new Paint();
      labelPaint.setTextSize(a_2.J(11.0F));
      labelPaint.setTextAlign(Paint.Align.CENTER);
      labelPaint.setStyle(Paint.Style.FILL);
      Rect bounds = new Rect();
      // Measures the sample string's bounds in the current label font; setTypeface repeats this
      // when the font changes.
      labelPaint.getTextBounds("0,123456789", 0, 11, bounds);
      this.labelHeight = bounds.bottom - bounds.top;
      this.labelWidth = bounds.right - bounds.left;
      fillPaint = new Paint();
      fillPaint.setStyle(Paint.Style.FILL);
      setAntiAlias(true);
      chartData = new ArrayList<>();
      linePath = new Path();
      fillPath = new Path();
      lastTouch = new PointF();
      segStart = new PointF();
      segEnd = new PointF();
      clipRect = new RectF();
   }

   /**
    * Asks for a_2.J(50) in each direction, lets resolveSize apply the parent's constraint, and
    * never goes below the suggested minimum.
    */
   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      final int minDim = (int) a_2.J(50.0F);
      final int w = Math.max(getSuggestedMinimumWidth(),
            resolveSize(minDim, widthMeasureSpec));
      final int h = Math.max(getSuggestedMinimumHeight(),
            resolveSize(minDim, heightMeasureSpec));
      setMeasuredDimension(w, h);
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
   }

   public boolean getCubic() {
      return bicubic;
   }

   public ArrayList<ArrayList<DataPoint>> getChartData() {
      return chartData;
   }

   public int getFocus() {
      return focus;
   }

   public int getHorizontalLabelsCount() {
      return horizontalLabels;
   }

   public int getMaxDataTime() {
      return maxDataTime;
   }

   public boolean getSmooth() {
      return smooth;
   }

   public int getVerticalLabelsCount() {
      return verticalLabels;
   }

   public double getXMaxScale() {
      return xMaxScale;
   }

   public double getXMaxValue() {
      return xMaxValue;
   }

   public double getXMinScale() {
      return xMinScale;
   }

   public double getXMinValue() {
      return xMinValue;
   }

   public double getYMaxValue() {
      return yMaxValue;
   }

   public double getYMinValue() {
      return yMinValue;
   }

   /**
    * Cohen-Sutherland region code of p against rect: bit 1 left, 2 right, 8 above (y smaller than
    * top), 4 below. Zero means inside, and points on an edge count as inside because the tests are
    * strict.
    */
   public static int computeOutcode(PointF p, RectF rect) {
      int code = 0;
      if (p.x < rect.left)
         code |= 0b0001;
      else if (p.x > rect.right)
         code |= 0b0010;
      if (p.y < rect.top)
         code |= 0b1000;
      else if (p.y > rect.bottom)
         code |= 0b0100;
      return code;
   }

   /**
    * Each frame eases the ranges, draws axis, grid and x labels, autoscales y and draws its
    * labels, then redraws the axis on top of the grid. It then draws each series clipped to the
    * plot area, and finally the FPS line.
    */
   @Override
   public final void onDraw(Canvas canvas) {
      int y1, x1, y2, x2;
      double min, max, r, s, rv;
      long t1;
      int startIndex, endIndex, seriesCount, firstSeries;
      boolean lineDrawn;

      animateRanges();

      canvas.drawColor(Color.WHITE);
      if (drawAxis) {
         // The plot ends above the x labels and left of the y labels: y1 is the baseline and x2
         // the right axis, both in pixels.
         y1 = (int) (getHeight() - labelHeight - padding * 2 - axisWidth / 2);
         x2 = (int) (getWidth() - labelWidth - padding * 2 - axisWidth / 2);
         canvas.drawLine(0, y1, x2 + axisWidth / 2, y1, axisPaint);
         canvas.drawLine(x2, y1 - axisWidth / 2, x2, 0, axisPaint);
      } else {
         y1 = getHeight();
         x2 = getWidth();
      }

      // draw X labels
      r = niceStep((double) (xMaxValue - xMinValue) / 1000 / horizontalLabels);
      // X labels are in seconds. With the default 0..30000 ms and 6 labels the step is niceStep(5)
      // = 5, so lines appear at 0, 5, ... 25 s, and max itself is excluded by the strict loop
      // test.
      min = Math.floor((double) xMinValue / 1000 / r) * r;
      max = Math.ceil((double) xMaxValue / 1000 / r) * r;
      labelPaint.setTextAlign(Paint.Align.CENTER);
      labelPaint.setColor(Color.BLACK);
      for (s = min; s < max; s += r) {
         // Rounded bounds can fall outside the range; those steps are skipped rather than drawn
         // off the plot.
         if (s < (double) xMinValue / 1000 || s > (double) xMaxValue / 1000) continue;
         rv = (double) (s - (double) xMinValue / 1000) / ((double) (xMaxValue - xMinValue) / 1000);
         // time runs from right to left
         float labelX = (float) ((0 - (double) x2) * rv + x2);
         x1 = Math.round(labelX);
         canvas.drawLine(x1, 0, x1, y1 - axisWidth / 2, gridPaint);
         if (drawAxis)
            canvas.drawText(a_2.c0((float) s, 2, false), labelX, y1 + labelHeight + padding / 2, labelPaint);
      }

      // Autoscale and y labels wait until some series has two points; until then the y targets
      // keep their old values.
      if (!isInsufficientData()) {
         // Find range of all data (for auto scale)
         if (!chartData.isEmpty()) {
            seriesCount = chartData.size();
            firstSeries = 0;
            // With a focus set, only series up to the focus are scanned, and only the focused one
            // when it has two or more points.
            if (focus >= 0) {
               if (focus < chartData.size() && chartData.get(focus).size() > 1)
                  firstSeries = focus;
               seriesCount = focus + 1;
            }
            t1 = System.currentTimeMillis();
            lineDrawn = false;
            for (int series = firstSeries; series < seriesCount; series++) {
               if (chartData.get(series).isEmpty()) continue;
               startIndex = startIndex(series, t1);
               endIndex = endIndex(series, t1);
               if (endIndex - startIndex <= 0) continue;
               // Seeds min and max with the first visible value. Each qualifying series overwrites
               // the seed, so the last one scanned supplies it before the widening pass below.
               yMinTarget = yMaxTarget = chartData.get(series).get(startIndex).value;
               lineDrawn = true;
            }
            if (lineDrawn) {
               for (int series = firstSeries; series < seriesCount; series++) {
                  ArrayList<DataPoint> points = chartData.get(series);
                  if (points.size() > 1) {
                     startIndex = startIndex(series, t1);
                     endIndex = endIndex(series, t1);
                     if (endIndex - startIndex <= 0) continue;
                     for (int i = startIndex; i < endIndex; i++) {
                        rv = points.get(i).value;
                        if (rv < yMinTarget) yMinTarget = rv;
                        if (rv > yMaxTarget) yMaxTarget = rv;
                     }
                  }
               }
               // Both current values being zero counts as never scaled, so the first range is
               // taken directly instead of easing up from zero.
               if (yMinValue == 0 && yMaxValue == 0) {
                  yMinValue = yMinTarget;
                  yMaxValue = yMaxTarget;
               }
            }
         }

         // Autoscale: add a margin of a tenth of a label step
         double diff = (yMaxTarget - yMinTarget) / verticalLabels;
         // The margin is a tenth of range/verticalLabels: data from 10 to 70 with 6 labels gives
         // 9..71. Flat data at 5 gives diff 50 and a range of 0..10. Flat data at zero falls back
         // to 6 * 5.2 and about -3.12..3.12.
         if (diff == 0)
            diff = Math.abs(yMinTarget) * 10;
         if (diff == 0)
            diff = verticalLabels * 5.2;
         yMinTarget = yMinTarget - diff / 10;
         yMaxTarget = yMaxTarget + diff / 10;
         // Eased again so the new targets start to apply in this frame; with the call at the top,
         // each frame moves two steps.
         animateRanges();

         // draw Y labels
         r = niceStep((yMaxValue - yMinValue) / verticalLabels);
         // Same rounding as for x, but on raw values.
         min = Math.floor((double) yMinValue / r) * r;
         max = Math.ceil((double) yMaxValue / r) * r;
         labelPaint.setTextAlign(Paint.Align.LEFT);
         for (s = min; s < max; s += r) {
            if (s < yMinValue || s > yMaxValue) continue;
            rv = (double) (s - yMinValue) / (yMaxValue - yMinValue);
            // Same mapping as x but not reversed: yMinValue lands on the baseline y1 and yMaxValue
            // at the top.
            float labelY = (float) ((0 - (double) y1) * (float) rv + y1);
            y2 = Math.round(labelY);
            canvas.drawLine(0, y2, x2 - axisWidth / 2, y2, gridPaint);
            // The label sits right of the axis, moved down by labelHeight/2.5 so the text lines up
            // with its grid line.
            if (drawAxis)
               canvas.drawText(a_2.c0((float) s, 4, true), x2 + padding, labelY + labelHeight / 2.5f, labelPaint);
         }
      }

      // draw axis again; its bounds are also needed for clipping
      if (drawAxis) {
         y1 = (int) (getHeight() - labelHeight - padding * 2 - axisWidth / 2);
         x2 = (int) (getWidth() - labelWidth - padding * 2 - axisWidth / 2);
         canvas.drawLine(0, y1, x2 + axisWidth / 2, y1, axisPaint);
         canvas.drawLine(x2, y1 - axisWidth / 2, x2, 0, axisPaint);
      } else {
         y1 = getHeight();
         x2 = getWidth();
      }

      // draw lines
      final int clippingRect = canvas.save();
      labelPaint.setTextAlign(Paint.Align.RIGHT);
      // The canvas clip hides everything outside the plot, while clipRect reaches 32 axis widths
      // further out. Segments are trimmed only to this wider box, so trimming never shows at the
      // visible edge while far-off coordinates are still pulled into a bounded box.
      canvas.clipRect(0, 0, x2 - axisWidth / 2, y1 - axisWidth / 2);
      clipRect.set(-axisWidth * 32, -axisWidth * 32, x2 + axisWidth * 32, y1 + axisWidth * 32);

      // All series in this pass share one timestamp, so their ages line up.
      t1 = System.currentTimeMillis();
      int series;
      for (series = 0; series < chartData.size(); series++) {
         int seriesColor = PALETTE[series];
         chartPaint.setColor(seriesColor);
         ArrayList<DataPoint> points = chartData.get(series);
         if (points.size() <= 1) continue;

         linePath.reset();
         startIndex = startIndex(series, t1);
         endIndex = endIndex(series, t1);
         // Float offset just past the slice; the 4 extra slots leave room for the extrapolated
         // point.
         int lastOffset = endIndex - startIndex;
         lastOffset *= 2;
         if (pointBuffer.length < lastOffset + 4)
            pointBuffer = new float[lastOffset + 4];
         for (int i = startIndex; i < endIndex; i++) {
            DataPoint point = points.get(i);
            // A point's age is mapped like the x labels: with x2 = 1000 and a range of 0..30000, a
            // point 15000 ms old lands at 500.
            float rx = (float) ((0 - (double) x2) * (((double) (t1 - point.timestamp) - xMinValue) / (xMaxValue - xMinValue)) + x2);
            float ry = (float) ((0 - (double) y1) * (float) ((point.value - yMinValue) / (yMaxValue - yMinValue)) + y1);
            pointBuffer[(i - startIndex) * 2] = rx;
            pointBuffer[(i - startIndex) * 2 + 1] = ry;
         }
         labelPaint.setColor(seriesColor);
         // When the newest point is in the slice, one more point is appended along the last step,
         // twice as far again. Samples at 1000 ms with value 3 and 1100 ms with value 5 give 1300
         // ms and value 9, which clipping trims when it lies past the right edge. endIndex - 2 is
         // valid here because series with fewer than two points were skipped.
         if (endIndex == points.size()) {
            // extrapolate one point beyond the newest value
            DataPoint last = points.get(endIndex - 1);
            DataPoint previous = points.get(endIndex - 2);
            long tx = (last.timestamp - previous.timestamp) * 2 + last.timestamp;
            rv = (last.value - previous.value) * 2 + last.value;
            pointBuffer[lastOffset] = (float) ((0 - (double) x2) * ((t1 - tx - xMinValue) / (xMaxValue - xMinValue)) + x2);
            pointBuffer[lastOffset + 1] = (float) ((0 - (double) y1) * (float) ((rv - yMinValue) / (yMaxValue - yMinValue)) + y1);
            endIndex++;
         }
         // Clipping runs only for straight lines; the bicubic path relies on the canvas clip
         // alone.
         if (!bicubic) {
            // Cohen-Sutherland clipping of each segment
            for (int i = 1; i < endIndex - startIndex; i++) {
               int startX = (i - 1) * 2;
               int startY = startX + 1;
               int endX = i * 2;
               int endY = endX + 1;
               segStart.set(pointBuffer[startX], pointBuffer[startY]);
               segEnd.set(pointBuffer[endX], pointBuffer[endY]);
               int startCode = computeOutcode(segStart, clipRect);
               int endCode = computeOutcode(segEnd, clipRect);
               while (true) {
                  if ((startCode | endCode) == 0) {
                     // both are inside
                     lineDrawn = true;
                     break;
                  } else if ((startCode & endCode) != 0) {
                     // both hang out at the same "side"
                     lineDrawn = false;
                     break;
                  } else {
                     float tempX;
                     float tempY;
                     // The first endpoint that is outside is moved to where the segment crosses
                     // the edge its code names, then recoded. The loop ends once both endpoints
                     // are inside or both lie beyond one shared edge.
                     int outcodeOut = startCode != 0 ? startCode : endCode;
                     if ((outcodeOut & 0b0100) != 0) {
                        tempX = segStart.x + (segEnd.x - segStart.x) * (clipRect.bottom - segStart.y) / (segEnd.y - segStart.y);
                        tempY = clipRect.bottom;
                     } else if ((outcodeOut & 0b1000) != 0) {
                        tempX = segStart.x + (segEnd.x - segStart.x) * (clipRect.top - segStart.y) / (segEnd.y - segStart.y);
                        tempY = clipRect.top;
                     } else if ((outcodeOut & 0b0010) != 0) {
                        tempX = clipRect.right;
                        tempY = segStart.y + (segEnd.y - segStart.y) * (clipRect.right - segStart.x) / (segEnd.x - segStart.x);
                     } else if ((outcodeOut & 0b0001) != 0) {
                        tempX = clipRect.left;
                        tempY = segStart.y + (segEnd.y - segStart.y) * (clipRect.left - segStart.x) / (segEnd.x - segStart.x);
                     } else {
                        tempX = 0;
                        tempY = 0;
                     }

                     if (outcodeOut == startCode) {
                        segStart.x = tempX;
                        segStart.y = tempY;
                        startCode = computeOutcode(segStart, clipRect);
                     } else {
                        segEnd.x = tempX;
                        segEnd.y = tempY;
                        endCode = computeOutcode(segEnd, clipRect);
                     }
                  }
               }

               // Kept segments write their trimmed ends back. Rejected ones are clamped into
               // clipRect instead of being removed, so the path stays one connected polyline with
               // the same point count.
               if (lineDrawn) {
                  pointBuffer[startX] = segStart.x;
                  pointBuffer[startY] = segStart.y;
                  pointBuffer[endX] = segEnd.x;
                  pointBuffer[endY] = segEnd.y;
               } else {
                  // shift the whole line to "visible" part of the screen
                  pointBuffer[startX] = Math.max(clipRect.left, pointBuffer[startX]);
                  pointBuffer[startX] = Math.min(clipRect.right, pointBuffer[startX]);
                  pointBuffer[startY] = Math.max(clipRect.top, pointBuffer[startY]);
                  pointBuffer[startY] = Math.min(clipRect.bottom, pointBuffer[startY]);
                  pointBuffer[endX] = Math.max(clipRect.left, pointBuffer[endX]);
                  pointBuffer[endX] = Math.min(clipRect.right, pointBuffer[endX]);
                  pointBuffer[endY] = Math.max(clipRect.top, pointBuffer[endY]);
                  pointBuffer[endY] = Math.min(clipRect.bottom, pointBuffer[endY]);
               }
            }
         }

         linePath.reset();
         linePath.moveTo(pointBuffer[0], pointBuffer[1]);
         // Each cubic from previous to i uses control points previous + 0.15*(p[i] - p[i-2]) and
         // p[i] - 0.15*(p[i+1] - p[i-1]). At either end, the missing neighbour is replaced by the
         // nearest existing point.
         if (bicubic) {
            for (int i = 1; i < endIndex - startIndex; i++) {
               int before = i == 1 ? 0 : (i - 2);
               int previous = (i - 1);
               int next = i + 1 < endIndex - startIndex ? (i + 1) : i;
               float rx = pointBuffer[i * 2] - pointBuffer[before * 2];
               rx *= 0.15f;
               float ry = pointBuffer[i * 2 + 1] - pointBuffer[before * 2 + 1];
               ry *= 0.15f;
               float nx = pointBuffer[next * 2] - pointBuffer[previous * 2];
               nx *= 0.15f;
               float ny = pointBuffer[next * 2 + 1] - pointBuffer[previous * 2 + 1];
               ny *= 0.15f;
               linePath.cubicTo(pointBuffer[previous * 2] + rx, pointBuffer[previous * 2 + 1] + ry,
                     pointBuffer[i * 2] - nx, pointBuffer[i * 2 + 1] - ny,
                     pointBuffer[i * 2], pointBuffer[i * 2 + 1]);
            }
         } else
            for (int i = 1; i < endIndex - startIndex; i++)
               linePath.lineTo(pointBuffer[i * 2], pointBuffer[i * 2 + 1]);

         canvas.drawPath(linePath, chartPaint);

         // The fill closes the line straight down to the baseline at the last x and back to the
         // first point. Its color keeps the series RGB with alpha 0x40, about a quarter opaque.
         if (series == focus || filled) {
            fillPath.reset();
            fillPath.addPath(linePath);
            fillPath.lineTo(pointBuffer[(endIndex - startIndex - 1) * 2], y1);
            fillPath.lineTo(pointBuffer[0], y1);
            fillPath.lineTo(pointBuffer[0], pointBuffer[1]);
            fillPaint.setColor(seriesColor & 0xffffff | 0x40000000);
            canvas.drawPath(fillPath, fillPaint);
         }

         // Shows the gap between the series' last two samples, right-aligned near the axis, one
         // row per series spaced 1.5 label heights apart.
         canvas.drawText((points.get(points.size() - 1).timestamp
                     - points.get(points.size() - 2).timestamp) + " ms",
               x2 * 0.99f, labelHeight * (series * 1.5f + 1.5f), labelPaint);
      }

      canvas.restoreToCount(clippingRect);

      if (!isInsufficientData()) {
         // FPS
         labelPaint.setColor(Color.BLACK);
         // After the loop, series equals chartData.size(), so the FPS row goes below the last
         // interval row.
         canvas.drawText((lastFps) + " fps", x2 * 0.99f, labelHeight * (series * 1.5f + 1.5f), labelPaint);
         // Once more than a second has passed, the count is published and counting restarts.
         if (t1 - fpsStartTime > 1000) {
            fpsStartTime = t1;
            lastFps = frameCount;
            frameCount = 0;
         }
         frameCount++;
         // Requests the next frame at once. This loop is what advances animateRanges; it stops
         // while data is insufficient, until addValue invalidates again.
         invalidate();
      }
   }

   /**
    * Turns gestures into x range changes: one finger pans, a release flings, and two fingers
    * spread mostly horizontally zoom. Pixels become ms through range divided by plot width, so
    * 1000 px showing 30000 ms makes each pixel 30 ms. Moving right increases age, bringing older
    * data into view.
    */
   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      if (isInsufficientData()) return true;// nothing shown
      // The tracker is created when first needed, fed every event before the switch, and released
      // on up or cancel.
      if (velocityTracker == null)
         velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(event);

      float rv;
      float v;
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case (MotionEvent.ACTION_DOWN):
            // Down starts a new gesture; the break lets lastTouch take the down position as the
            // pan origin.
            velocityTracker.clear();
            break;
         case (MotionEvent.ACTION_UP):
            // Handle fling
            v = getWidth() - labelWidth - padding * 2 - axisWidth / 2;
            rv = (float) (xMaxValue - xMinValue);
            // Velocity in px per 100 ms becomes the scroll amount, so 50 px at 30 ms/px scrolls
            // 1500 ms. Passing true moves only the targets, so the fling eases out over later
            // frames.
            velocityTracker.computeCurrentVelocity(100);
            scrollX((velocityTracker.getXVelocity(0) - 0.0) * (rv / v) + 0.0, true);
            if (velocityTracker != null) {
               velocityTracker.recycle();
               velocityTracker = null;
            }
            gestureMode = NONE;
            return true;
         case (MotionEvent.ACTION_POINTER_DOWN):
            if (event.getPointerCount() < 2)
               return true;
            // Pinch gesture
            lastTouch.set(event.getX(), event.getY());
            pinchSpanX = Math.abs(event.getX(0) - event.getX(1));
            pinchSpanY = Math.abs(event.getY(0) - event.getY(1));
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            // Fingers 10 px or less apart leave the mode unchanged; otherwise the axis with the
            // larger span picks the zoom mode.
            if ((float) Math.sqrt(dy * dy + dx * dx) > 10) {
               if (pinchSpanX > pinchSpanY)
                  gestureMode = ZOOM_X;
               else
                  gestureMode = ZOOM_Y;
            }
            pinchCenter.set((event.getX(0) + event.getX(1)) / 2,
                  (event.getY(0) + event.getY(1)) / 2);
            return true;
         case (MotionEvent.ACTION_CANCEL):
            if (velocityTracker != null) {
               velocityTracker.recycle();
               velocityTracker = null;
            }
            gestureMode = NONE;
            return true;
         // Only ZOOM_X is handled as a zoom; in any other mode the move pans.
         case (MotionEvent.ACTION_MOVE):
            // Pan or pinch
            if (gestureMode == ZOOM_X) {
               if (event.getPointerCount() >= 2) {
                  v = getWidth() - labelWidth - padding * 2 - axisWidth / 2;
                  rv = (float) (xMaxValue - xMinValue);
                  // Delta is how far the finger span shrank since the last step, in ms: pinching
                  // in gives a positive delta, which lowers xMinTarget and widens the range.
                  double delta = (float) ((pinchSpanX - Math.abs(event.getX(0) - event.getX(1)) - 0.0) * (rv / v) + 0.0);
                  xMinTarget -= delta;
                  // A span beyond xMaxScale undoes the step. A span below xMinScale is set to
                  // exactly xMinScale, with the minimum moved back by half the step.
                  if (xMaxTarget - xMinTarget > xMaxScale) {
                     xMinTarget += delta;
                     delta = 0;
                  }
                  if (xMaxTarget - xMinTarget < xMinScale) {
                     xMinTarget += delta / 2;
                     xMaxTarget = xMinTarget + xMinScale;
                  }
                  if (xMinTarget - delta < 0) {
                     xMinTarget = 0;
                  }
                  // Values are copied at once so the zoom follows the fingers without easing;
                  // scrollX then shifts both ends by half the delta.
                  xMinValue = (double) xMinTarget;
                  xMaxValue = (double) xMaxTarget;
                  scrollX(delta / 2, false);

                  pinchSpanX = Math.abs(event.getX(0) - event.getX(1));
               }
               return true;
            }
            // Pan: finger travel since lastTouch converted to ms and applied without animation.
            rv = getWidth() - labelWidth - padding * 2 - axisWidth / 2;
            v = (float) (xMaxValue - xMinValue);
            scrollX((float) ((event.getX() - lastTouch.x - 0.0) * (v / rv) + 0.0), false);
            break;
         default:
            return true;
      }
      lastTouch.set(event.getX(), event.getY());
      return true;
   }

   // Add a data point to the specified series.
   public final void addValue(int series, double data) {
      // Unknown series indexes are ignored. Each value gets the current time, and points older
      // than maxDataTime are removed from the front, which holds the oldest since points are
      // appended in time order.
      if (series >= chartData.size()) return;
      DataPoint point = new DataPoint();
      point.timestamp = System.currentTimeMillis();
      point.value = data;
      ArrayList<DataPoint> points = chartData.get(series);
      points.add(point);
      long t = System.currentTimeMillis();
      while (!points.isEmpty() && t - points.get(0).timestamp > maxDataTime) {
         points.remove(0);
      }
      if (smooth) {
         // interpolate over the first run of equal values
         int start = 0;
         // Finds the first index whose value equals the next one; end then becomes the first later
         // index with a different value. The run is replaced by a ramp toward that value, so
         // 1,4,4,4,7 becomes 1,4,5,6,7.
         for (; start < points.size() - 1 && points.get(start).value != points.get(start + 1).value; start++) ;
         // If the run reaches the last point it stays flat, since the value at end equals first.
         // Only one run changes per call.
         if (start != points.size() - 1) {
            int end = start + 1;
            double first = points.get(start).value;
            for (; end < points.size() - 1 && points.get(end).value == first; end++) ;
            double last = points.get(end).value;
            for (int i = start; i < end; i++)
               points.get(i).value = (last - first) * ((double) (i - start) / (end - start)) + first;
         }
      }
      // Redraws only when there is something to draw, which restarts the frame loop that onDraw
      // stops.
      if (!isInsufficientData())
         invalidate();
   }

   /**
    * Scans every stored point, not just the visible slice; returns 0 for an unknown or empty
    * series, the same as a real maximum of 0.
    */
   public final double getMax(int series) {
      if (series >= chartData.size()) return 0;
      ArrayList<DataPoint> points = chartData.get(series);
      if (points.isEmpty()) return 0;
      double rv = points.get(0).value;
      for (int i = 1; i < points.size(); i++) {
         if (points.get(i).value > rv) rv = points.get(i).value;
      }
      return rv;
   }

   /**
    * Same rules as getMax, keeping the smallest value.
    */
   public final double getMin(int series) {
      if (series >= chartData.size()) return 0;
      ArrayList<DataPoint> points = chartData.get(series);
      if (points.isEmpty()) return 0;
      double rv = points.get(0).value;
      for (int i = 1; i < points.size(); i++) {
         if (points.get(i).value < rv) rv = points.get(i).value;
      }
      return rv;
   }

   /**
    * Mean of all stored values in the series, again 0 when the series is unknown or empty.
    */
   public final double getAverage(int series) {
      if (series >= chartData.size()) return 0;
      ArrayList<DataPoint> points = chartData.get(series);
      if (points.isEmpty()) return 0;
      double rv = points.get(0).value;
      for (int i = 1; i < points.size(); i++) rv += points.get(i).value;
      rv /= points.size();
      return rv;
   }

   /**
    * First index whose age is within xMaxValue, moved back two so the line enters from beyond the
    * left edge; -1 for an unknown or empty series.
    */
   public final int startIndex(int series, long t) {
      if (series >= chartData.size()) return -1;
      ArrayList<DataPoint> points = chartData.get(series);
      if (points.isEmpty()) return -1;
      // Find range of visible data
      int index;
      for (index = 0; index < points.size() && points.get(index).timestamp < t - xMaxValue; index++) ;
      return Math.max(index - 2, 0);
   }

   /**
    * Exclusive end: the last index no newer than age xMinValue, plus two, capped at the size, so
    * one point beyond the right edge is kept. With 10 points and index 7 the last visible, the
    * result is 9. When every point qualifies it is the size itself, which lets onDraw extrapolate.
    */
   public final int endIndex(int series, long t) {
      if (series >= chartData.size()) return -1;
      ArrayList<DataPoint> points = chartData.get(series);
      if (points.isEmpty()) return -1;
      // Find range of visible data
      int index;
      for (index = points.size() - 1; index >= 0 && points.get(index).timestamp > t - xMinValue; index--) ;
      index += 2;
      return Math.min(index, points.size());
   }

   /**
    * After emptying the series, if the near edge of the target range is older than the oldest
    * remaining sample, scrolls back by the gap with animation so data stays in view.
    */
   public final void clearSeries(int series) {
      if (series >= chartData.size()) return;
      ArrayList<DataPoint> points = chartData.get(series);
      points.clear();
      long t = System.currentTimeMillis() - oldestTimestamp() - (long) xMinTarget;
      if (t < 0) scrollX(t, true);
   }

   // Shift the visible time range; without animation the current range follows at once
   public final void scrollX(double speed, boolean animate) {
      // Negative moves stop at age 0, so the newest edge cannot pass the present.
      if (speed < 0 && xMinTarget + speed < 0)
         speed = (float) -xMinTarget;
      long n = oldestTimestamp();
      long t = System.currentTimeMillis();
      // Positive moves stop when xMaxTarget reaches the age of the oldest data: with that age at
      // 20000, xMaxTarget at 18000 and speed 5000, the move is cut to 2000. If xMaxTarget is
      // already at or past that age, the move becomes 0.
      if (speed > 0 && xMaxTarget + speed > t - n) {
         if (t - n > xMaxTarget)
            speed = (float) ((t - n) - xMaxTarget);
         else
            speed = 0;
      }
      xMinTarget += speed;
      xMaxTarget += speed;
      if (!animate) {
         xMinValue = xMinTarget;
         xMaxValue = xMaxTarget;
      }
   }

   // Earliest timestamp over all series, taken from the second point of each series
   public final long oldestTimestamp() {
      // With no series, or only empty ones, the current time is returned, which scrollX reads as
      // an oldest age of zero.
      if (chartData.isEmpty()) return System.currentTimeMillis();
      long ot = System.currentTimeMillis();
      for (int i = 0; i < chartData.size(); i++) {
         ArrayList<DataPoint> points = chartData.get(i);
         if (!points.isEmpty()) {
            long d = points.get(Math.min(1, points.size() - 1)).timestamp;
            if (d < ot) ot = d;
         }
      }
      return ot;
   }

   // True if no series has more than one point
   public final boolean isInsufficientData() {
      // onDraw, onTouchEvent and addValue check this before drawing, handling gestures or
      // redrawing.
      if (chartData.isEmpty()) return true;
      boolean isEmpty = true;
      for (int i = 0; i < chartData.size(); i++) {
         if (chartData.get(i).size() > 1) {
            isEmpty = false;
         }
      }
      return isEmpty;
   }

   /**
    * Moves each of the four current values a twelfth of the way to its target, snapping once
    * within 1e-6; from 0 toward 120 the steps give 10, then about 19.17, and so on. It runs only
    * from onDraw, so easing advances only while frames are drawn.
    */
   public final void animateRanges() {
      if (Math.abs(yMinValue - yMinTarget) < 0.000001)
         yMinValue = yMinTarget;
      else if (yMinValue != yMinTarget)
         yMinValue += (yMinTarget - yMinValue) / 12;
      if (Math.abs(yMaxValue - yMaxTarget) < 0.000001)
         yMaxValue = yMaxTarget;
      else if (yMaxValue != yMaxTarget)
         yMaxValue += (yMaxTarget - yMaxValue) / 12;
      if (Math.abs(xMinValue - xMinTarget) < 0.000001)
         xMinValue = xMinTarget;
      else if (xMinValue != xMinTarget)
         xMinValue += (xMinTarget - xMinValue) / 12;
      if (Math.abs(xMaxValue - xMaxTarget) < 0.000001)
         xMaxValue = xMaxTarget;
      else if (xMaxValue != xMaxTarget)
         xMaxValue += (xMaxTarget - xMaxValue) / 12;
   }

   /**
    * Resets the highlighted series to none.
    */
   @Override
   public final void clearFocus() {
      focus = -1;
   }

   /**
    * Applies the flag to the axis, line, grid and label paints; the fill paint is set to no
    * anti-aliasing either way.
    */
   public void setAntiAlias(boolean aa) {
      antiAlias = aa;
      axisPaint.setAntiAlias(antiAlias);
      chartPaint.setAntiAlias(antiAlias);
      gridPaint.setAntiAlias(antiAlias);
      labelPaint.setAntiAlias(antiAlias);
      fillPaint.setAntiAlias(false);
   }

   public void setBicubic(boolean bc) {
      bicubic = bc;
   }

   /**
    * The position of each series in the list selects its PALETTE color.
    */
   public void setChartData(ArrayList<ArrayList<DataPoint>> cd) {
      chartData = cd;
   }

   /**
    * Stores the new width and applies it to chartPaint right away.
    */
   public void setChartStrokeWidh(float sw_dp) {
      strokeWidth = a_2.J(sw_dp);
      chartPaint.setStrokeWidth(strokeWidth);
   }

   public void setDrawAxis(boolean da) {
      drawAxis = da;
   }

   public void setFilled(boolean filled) {
      this.filled = filled;
   }

   /**
    * An index past the last series clears the focus; negative values are stored and also act as no
    * focus.
    */
   public void setFocus(int f) {
      if (chartData.size() <= f)
         focus = -1;
      else
         focus = f;
   }

   public void setHardwareAccelerationEnabled(boolean ha) {
      setLayerType(ha ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
   }

   public void setHorizontalLabelsCount(int l) {
      horizontalLabels = l;
   }

   public void setMaxDataTime(int t) {
      maxDataTime = t;
   }

   public void setSmooth(boolean s) {
      smooth = s;
   }

   /**
    * Remeasures the sample string so the margins follow the new font.
    */
   public void setTypeface(Typeface tf) {
      labelPaint.setTypeface(tf);
      Rect bounds = new Rect();
      labelPaint.getTextBounds("0,123456789", 0, 11, bounds);
      labelHeight = bounds.bottom - bounds.top;
      labelWidth = bounds.right - bounds.left;
   }

   public void setVerticalLabelsCount(int l) {
      verticalLabels = l;
   }

   public void setXMaxScale(double ms) {
      xMaxScale = ms;
   }

   /**
    * Sets value and target together, so this edge moves at once without easing; the three setters
    * below do the same for their edges.
    */
   public void setXMaxValue(double max) {
      xMaxValue = max;
      xMaxTarget = max;
   }

   public void setXMinScale(double ms) {
      xMinScale = ms;
   }

   public void setXMinValue(double min) {
      xMinValue = min;
      xMinTarget = min;
   }

   public void setYMaxValue(double max) {
      yMaxValue = max;
      yMaxTarget = max;
   }

   public void setYMinValue(double min) {
      yMinValue = min;
      yMinTarget = min;
   }

}
