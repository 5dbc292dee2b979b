/*
 * Draws a two-dial instrument view: a speed dial on the left and an RPM dial on the right, with
 * optional coolant and ATF temperature bars between them and right-aligned text lines for a shift
 * hint and fuel figures. buildDial renders the static parts (backgrounds, ticks, labels,
 * temperature frames) into gaugeBuffer and scales the needle bitmaps, and onDraw blits that buffer
 * before drawing text, needles and bars from the live values. Callers either set values directly
 * through setCurrent* or call setTarget*, which starts a timed linear animation; onDraw advances
 * it and invalidates itself until every value reaches its target. setAntialias, setRedZone and
 * setSpeedUnit set needsRedraw so the next onDraw rebuilds the face, and onSizeChanged rebuilds it
 * directly; the other scale setters only store values that take effect at the next rebuild.
 */
package com.valroza.toyota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * All fields are public and shared. buildDial reads the scale, unit and layout settings, while
 * onDraw reads the live values and writes back clamped and animated ones. Nothing synchronizes the
 * two.
 */
public class Gauge extends View {

    /**
     * Drives anti-aliasing and bitmap filtering on bitmapPaint every frame, and anti-aliasing on
     * dialPaint when the face is rebuilt.
     */
    public boolean antialias = true;
    /**
     * Animation start times taken from System.currentTimeMillis. 0 means that value is not
     * animating, and onDraw keeps invalidating while any of the five start times is non-zero.
     */
    public long atfAnimStart;
    public long cruiseAnimStart;
    public long coolantAnimStart;

    /**
     * Reused for the buffer, the needle bitmaps, the temperature bars and the test string, so its
     * colour is whatever the last bar or test string set.
     */
    public final Paint bitmapPaint = new Paint();

    /**
     * Scaled copies of drawable resources, replaced on every buildDial.
     */
    public Bitmap backgroundBitmap;
    public Bitmap bevelBitmap;
    /**
     * Pixel layout computed in buildDial from the view size and read by onDraw. Both dials share
     * dialCenterY and dialRadius.
     */
    public int dialCenterY;
    public float dialRadius;
    /**
     * Mutated step by step while the face is built. Each section sets only the colour, shadow,
     * stroke and text size it changes, so reordering sections changes how later ones look.
     */
    public final Paint dialPaint = new Paint();
    public int speedDialCenterX, rpmDialCenterX;

    /**
     * 0 labels the speed dial km/h and 1 labels it mph; 1 also makes onDraw multiply targetSpeed
     * by 1.609 before computing the economy figures. Other values draw no unit caption.
     */
    public int speedUnit = 0;
    /**
     * Drawn in green at the speed dial centre when non-empty. A null value makes the isEmpty check
     * in onDraw throw.
     */
    public String testString = "";

    /**
     * Sweep of the speed dial in degrees, measured clockwise from straight down: 0 is below the
     * centre, 90 left, 180 above and 270 right. So 70 to 290 runs from lower left over the top to
     * lower right.
     */
    public double minSpeedAngle = 70, maxSpeedAngle = 290;
    /**
     * Value range mapped onto that sweep and printed as labels. It is separate from minSpeed and
     * maxSpeed, which only clamp the needle value.
     */
    public int minSpeedScale = 0, maxSpeedScale = 260;
    /**
     * speedSegments counts the gaps between major ticks and speedScaleSegments the gaps between
     * labels. Each major gap gets speedDividers minus 1 minor ticks, and label values are divided
     * by speedScaleDivisor.
     */
    public int speedSegments = 26, speedScaleSegments = 13, speedDividers = 2, speedScaleDivisor = 1;
    public int minSpeed = 0, maxSpeed = 260;
    /**
     * Gear shown in the shift text. Values of 0 or below show nothing, and setShift keeps the gear
     * between -1 and 6.
     */
    public int shiftGear = -1;
    public boolean cruiseControlEnabled = false;

    /**
     * When true, the next onDraw rebuilds gaugeBuffer before blitting it.
     */
    public boolean needsRedraw = true;
    /**
     * Selects the + or - suffix after the shift gear.
     */
    public boolean lock = false;

    /**
     * Offscreen bitmap the size of the view, holding the static face.
     */
    public Bitmap gaugeBuffer;
    /**
     * The current* values are what gets drawn; target* and the start* fields below hold the
     * endpoints of a running animation.
     */
    public double currentSpeed = 0, cruiseControlSpeed = 0, targetSpeed = 0, targetCruiseSpeed = 0;
    /**
     * Hourly consumption as given to setAverage. It is shown unconverted with the " L/H" label
     * when volumeUnits is 0.
     */
    public double averageConsumption = 0;

    /**
     * Accepts 0, 1 or 2. In onDraw, 1 divides the consumption by 3.785 and 2 divides it by 4.546,
     * and both use the " G/H" label.
     */
    public int volumeUnits = 0;
    /**
     * Values 0 to 3 choose one of four economy formulas in onDraw; any other value prints the
     * shift text in that line instead.
     */
    public int fuelEconomyUnits = 0;
    public String volumeUnitLabel = " L/H";
    public String fuelEconomyLabel = " L/100 km";

    /**
     * RPM counterparts of the speed settings. The default label step is 1000 so the dial reads in
     * thousands.
     */
    public double minRPMAngle = 70, maxRPMAngle = 290;
    public int minRPMScale = 0, maxRPMScale = 8000;
    public int rpmSegments = 8, rpmScaleSegments = 8, rpmDividers = 5, rpmScaleDivisor = 1000;
    public int minRPM = 0, maxRPM = 8000, redZoneRPM = 6400;
    /**
     * Ranges for the two temperature bars, together with the values at or above which each bar
     * turns red.
     */
    public int minCoolantTemp = 40, maxCoolantTemp = 140, minATFTemp = 40;
    public int maxATFTemp = 140, redCoolantTemp = 110, redATFTemp = 110;
    /**
     * When false, hides the temperature captions and frames in buildDial and the bars and readouts
     * in onDraw.
     */
    public boolean drawTempEnabled = true;

    /**
     * redArrow is the needle for both speed and RPM, and greenArrow marks the cruise setpoint.
     * Both are scaled by the same factor in buildDial.
     */
    public Bitmap greenArrow, redArrow;
    public double currentRPM = 0, currentCoolantTemp = 0, currentATFTemp = 0;
    public double targetRPM = 0, targetCoolantTemp = 0, targetATFTemp = 0;
    public long rpmAnimStart, speedAnimStart;
    public double startRPM, startCoolantTemp, startATFTemp, startSpeed, startCruiseSpeed;

    public final Paint textPaint = new Paint();

    /**
     * Reused for both temperature frames and reset before each one.
     */
    public final Path indicatorPath = new Path();
    /**
     * Paint for the right-aligned LCD text lines; setLCDTypeface sets its font.
     */
    public final Paint lcdPaint = new Paint();
    public int viewHeight;
    public int viewWidth;

    /**
     * Only configures the text paints. Sizes and bitmaps stay unset until buildDial runs from
     * onSizeChanged or onDraw.
     */
    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        lcdPaint.setAntiAlias(true);
        lcdPaint.setColor(Color.BLACK);
        lcdPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Needs a non-zero width and height, because Bitmap.createBitmap rejects empty sizes. Each
     * call allocates a new buffer and decodes and scales four bitmaps, and onDraw calls it only
     * when needsRedraw is set.
     */
    @SuppressLint("DrawAllocation")
    public final void buildDial() {
        // the static dial face is rendered into a bitmap
        // such that only the needles need to be redrawn

        needsRedraw = false;

        // The width drives every horizontal position and the radius; the height only sets the
        // vertical centre.
        viewWidth = getWidth();
        viewHeight = getHeight();

        gaugeBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas gaugeCanvas = new Canvas(gaugeBuffer);

        // the dial radius is derived from the view width
        Paint rimPaint = dialPaint;
        rimPaint.setStyle(Paint.Style.FILL);
        // Example: a 1920 px wide view gives a radius of 345.6 px, so tick labels are 43.2 px and
        // LCD text 38.4 px tall.
        dialRadius = (float)(((double)viewWidth * 0.18));
        textPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dialRadius / 11);

        // backdrop and bevel
        dialPaint.setColor(Color.BLACK);
        dialPaint.setAntiAlias(antialias);

        // gauge centre is the height of the canvas / 2
        dialCenterY = viewHeight / 2;
        // 20 percent of the width. A hundredth of it becomes the first tick stroke, and half of it
        // lifts the unit captions above the centre.
        int gaugeStrokeWidth = (int)(viewWidth * (0.2));
        // Dial centres sit at fixed fractions of a 1920 px reference width: at 1920 px they are
        // 438 and 1480, and at 960 px they are 219 and 740.
        speedDialCenterX = (int)(438.0 * (double)viewWidth / 1920);
        rpmDialCenterX = (int)(1480.0 * (double)viewWidth / 1920);

        // The background is scaled to a square 2.3 radii wide and drawn centred on each dial.
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_background);

        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)(2.3F * dialRadius), (int)(2.3F * dialRadius), true);
        gaugeCanvas.drawBitmap(backgroundBitmap, (float) speedDialCenterX - ((float) backgroundBitmap.getWidth() / 2), (float) dialCenterY - ((float) backgroundBitmap.getHeight() * 0.5F), bitmapPaint);
        gaugeCanvas.drawBitmap(backgroundBitmap, (float) rpmDialCenterX - ((float) backgroundBitmap.getWidth() / 2), (float) dialCenterY - ((float) backgroundBitmap.getHeight() * 0.5F), bitmapPaint);

        // The bevel is one radius wide and 0.4 radius tall. It is drawn only under the speed dial,
        // with its top 0.85 of its own height below the centre.
        bevelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_bevel);

        bevelBitmap = Bitmap.createScaledBitmap(bevelBitmap, (int)(dialRadius), (int)(0.4F * dialRadius), true);

        gaugeCanvas.drawBitmap(bevelBitmap, (float) speedDialCenterX - ((float) bevelBitmap.getWidth() / 2),
                (float) dialCenterY + (0.85F * (float) bevelBitmap.getHeight()), bitmapPaint);

        // white stroke for text etc
        dialPaint.setColor(Color.WHITE);
        dialPaint.setStrokeWidth((float) gaugeStrokeWidth / 100);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setShadowLayer(dialRadius / 128, 0, 0, Color.WHITE);
        dialPaint.setStyle(Paint.Style.FILL);

        // draw the main segment markers
        for (int i = 0; i <= speedSegments; i++) {
            // Each major tick runs radially from r/1.07 to r. x subtracts sin and y adds cos, and
            // canvas y points down, so angle 0 is straight below the centre and larger angles turn
            // clockwise. With the defaults the step is 220/26, about 8.46 degrees, and the 27
            // ticks span 70 to 290 inclusive.
            double angleDeg = ((maxSpeedAngle - minSpeedAngle) / speedSegments * i) + minSpeedAngle;
            gaugeCanvas.drawLine(
                    (float) speedDialCenterX - (float) (Math.sin(angleDeg / 180 * Math.PI) * dialRadius / 1.07),
                    (float) dialCenterY + (float) (Math.cos(angleDeg / 180 * Math.PI) * dialRadius / 1.07),
                    (float) speedDialCenterX - (float) (Math.sin(angleDeg / 180 * Math.PI) * dialRadius),
                    (float) dialCenterY + (float) (Math.cos(angleDeg / 180 * Math.PI) * dialRadius),
                    dialPaint);
        }

        // draw the minor segment markers
        dialPaint.setStrokeWidth((float) dialRadius / 100);

        // divide between the segment markers
        for (int i = 0; i < speedSegments; i++) {
            // Major gap i spans divisorStart to divisorEnd. The inner loop runs j from 1 to
            // speedDividers minus 1 and so skips both ends; with speedDividers 2, one shorter tick
            // starting at r/1.04 lands midway.
            double divisorStart = (((maxSpeedAngle - minSpeedAngle) / speedSegments) * i) + minSpeedAngle;
            double divisorEnd = (((maxSpeedAngle - minSpeedAngle) / speedSegments) * (i + 1)) + minSpeedAngle;

            for (int j = 1; j < speedDividers; j++) {
                double tickAngle = divisorStart + (((divisorEnd - divisorStart) / speedDividers) * j);
                gaugeCanvas.drawLine(
                        (float) speedDialCenterX - (float) (Math.sin(tickAngle / 180 * Math.PI) * dialRadius / 1.04),
                        (float) dialCenterY + (float) (Math.cos(tickAngle / 180 * Math.PI) * dialRadius / 1.04),
                        (float) speedDialCenterX - (float) (Math.sin(tickAngle / 180 * Math.PI) * dialRadius),
                        (float) dialCenterY + (float) (Math.cos(tickAngle / 180 * Math.PI) * dialRadius),
                        dialPaint);
            }
        }

        // draw labels
        dialPaint.setTextSize(dialRadius / 8);
        dialPaint.setTextSkewX(-0.1f);
        dialPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i <= speedScaleSegments; i++) {
            double angleDeg = ((maxSpeedAngle - minSpeedAngle) / speedScaleSegments * i) + minSpeedAngle;
            // Integer arithmetic that multiplies before dividing, so with the defaults label i is
            // 260*i/1/13, giving 0, 20, up to 260. Any remainder is truncated when the range does
            // not split evenly.
            String speedText = Integer.toString(((maxSpeedScale - minSpeedScale) * i / speedScaleDivisor / speedScaleSegments) + minSpeedScale);
            gaugeCanvas.drawText(speedText,
                    (float) speedDialCenterX - (float) (Math.sin(angleDeg / 180 * Math.PI) * dialRadius / 1.25),
                    (float) dialCenterY + (float) (Math.cos(angleDeg / 180 * Math.PI) * dialRadius / 1.25) + (dialRadius / 20),
                    dialPaint);
        }

        dialPaint.setTextSize(dialRadius / 11);

        // Only speedUnit 0 and 1 draw a unit caption.
        if (speedUnit == 0) {
            gaugeCanvas.drawText("km/h", speedDialCenterX, (float) dialCenterY - (float) gaugeStrokeWidth / 2, dialPaint);
        }
        else if (speedUnit == 1) {
            gaugeCanvas.drawText("mph", speedDialCenterX, (float) dialCenterY - (float) gaugeStrokeWidth / 2, dialPaint);
        }

        // Angle where the red zone starts, scaled by maxRPM alone rather than by the scale range.
        // The defaults give 220*6400/8000+70 = 246 degrees, so the 7 and 8 labels at 262.5 and 290
        // degrees are red and 6 at 235 is white.
        double redZoneAngle = (((maxRPMAngle - minRPMAngle) * (double)redZoneRPM / maxRPM)) + minRPMAngle;

        // draw the main segment markers for the RPM gauge
        for (int i = 0; i <= rpmSegments; i++) {
            double angleDeg = ((maxRPMAngle - minRPMAngle) / rpmSegments * i) + minRPMAngle;

            // Colour and glow are set for every tick because the paint otherwise keeps whatever
            // the previous tick used.
            if (angleDeg >= redZoneAngle) {
                dialPaint.setShadowLayer((float) dialRadius / 100 , 0, 0, Color.RED);
                dialPaint.setColor(Color.RED);
            }
            else {
                dialPaint.setShadowLayer((float) dialRadius / 100 , 0, 0, Color.WHITE);
                dialPaint.setColor(Color.WHITE);
            }

            gaugeCanvas.drawLine(
                    (float) rpmDialCenterX - (float) (Math.sin(angleDeg / 180 * Math.PI) * (dialRadius / 1.07)),
                    (float) dialCenterY + (float) (Math.cos(angleDeg / 180 * Math.PI) * (dialRadius / 1.07)),
                    (float) rpmDialCenterX - (float) (Math.sin(angleDeg / 180 * Math.PI) * dialRadius),
                    (float) dialCenterY + (float) (Math.cos(angleDeg / 180 * Math.PI) * dialRadius),
                    dialPaint);
        }

        dialPaint.setStrokeWidth(dialRadius / 100);

        // divide between the segment markers for the RPM gauge
        for (int i = 0; i < rpmSegments; i++) {
            double divisorStart = (((maxRPMAngle - minRPMAngle) / rpmSegments) * i) + minRPMAngle;
            double divisorEnd = (((maxRPMAngle - minRPMAngle) / rpmSegments) * (i + 1)) + minRPMAngle;

            // With rpmDividers 5, each 27.5 degree gap gets four minor ticks 5.5 degrees apart.
            // Each tick is coloured against the red zone on its own, so a zone can start mid-gap.
            for (int j = 1; j < rpmDividers; j++) {
                double tickAngle = divisorStart + (((divisorEnd - divisorStart) / rpmDividers) * j);

                if (tickAngle >= redZoneAngle) {
                    dialPaint.setShadowLayer((float) dialRadius / 100, 0, 0, Color.RED);
                    dialPaint.setColor(Color.RED);
                }
                else {
                    dialPaint.setShadowLayer((float) dialRadius / 100, 0, 0, Color.WHITE);
                    dialPaint.setColor(Color.WHITE);
                }

                gaugeCanvas.drawLine(
                        (float) rpmDialCenterX - (float) (Math.sin(tickAngle / 180 * Math.PI) * dialRadius / 1.04),
                        (float) dialCenterY + (float) (Math.cos(tickAngle / 180 * Math.PI) * dialRadius / 1.04),
                        (float) rpmDialCenterX - (float) (Math.sin(tickAngle / 180 * Math.PI) * dialRadius),
                        (float) dialCenterY + (float) (Math.cos(tickAngle / 180 * Math.PI) * dialRadius),
                        dialPaint);
            }
        }

        dialPaint.setTextSize(dialRadius / 8);
        dialPaint.setTextSkewX(-0.1f);
        dialPaint.setTextAlign(Paint.Align.CENTER);

        // draw the RPM labels
        for (int i = 0; i <= rpmScaleSegments; i++) {
            double angle = ((maxRPMAngle - minRPMAngle) / rpmScaleSegments * i) + minRPMAngle;

            if (angle >= redZoneAngle) {
                dialPaint.setShadowLayer((float) dialRadius / 100 , 0, 0, Color.RED);
                dialPaint.setColor(Color.RED);
            }
            else {
                dialPaint.setShadowLayer((float) dialRadius / 100 , 0, 0, Color.WHITE);
                dialPaint.setColor(Color.WHITE);
            }

            // The defaults give 8000*i/1000/8 = i, so the labels read 0 to 8, matching the x1000
            // caption.
            String labelText = Integer.toString(((maxRPMScale - minRPMScale) * i / rpmScaleDivisor / rpmScaleSegments) + minRPMScale);
            gaugeCanvas.drawText(labelText,
                    (float) rpmDialCenterX - (float) (Math.sin(angle / 180 * Math.PI) * dialRadius / 1.22),
                    (float) dialCenterY + (float) (Math.cos(angle / 180 * Math.PI) * dialRadius / 1.22) + (dialRadius / 20),
                    dialPaint);
        }

        // Restores white so the caption and temperature text are not tinted by the last RPM label.
        dialPaint.setShadowLayer((float) dialRadius / 100 , 0, 0, Color.WHITE);
        dialPaint.setColor(Color.WHITE);
        dialPaint.setTextSize(dialRadius / 11);

        gaugeCanvas.drawText("x1000 r/min", rpmDialCenterX, (float) dialCenterY - (float) gaugeStrokeWidth / 2, dialPaint);

        if (drawTempEnabled) {
            dialPaint.setTextSize(dialRadius / 11);
            // Captions and frames sit between the dials at fixed fractions of the width, about one
            // radius below the centre.
            gaugeCanvas.drawText("Coolant", (int) (viewWidth * 0.475), (float) dialCenterY + (dialRadius / 1.05f), dialPaint);
            gaugeCanvas.drawText("ATF", (int) (viewWidth * 0.54), (float) dialCenterY + (dialRadius / 1.05f), dialPaint);

            // draw bars around coolant and ATF
            dialPaint.setStyle(Paint.Style.STROKE);

            // Each frame is an open bracket from 0.83 r below the centre, where the bars start, up
            // to 0.24 r, with a notch at 0.4 r. A full bar in onDraw reaches 0.23 r.
            indicatorPath.reset();
            indicatorPath.moveTo((float) viewWidth * 0.461f, (float) dialCenterY + (dialRadius * 0.83F));
            indicatorPath.lineTo((float) viewWidth * 0.453F, (float) dialCenterY + (dialRadius * 0.83F));
            indicatorPath.lineTo((float) viewWidth * 0.453F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.461F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.453F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.453F, (float) dialCenterY + (dialRadius * 0.24F));
            indicatorPath.lineTo((float) viewWidth * 0.461F, (float) dialCenterY + (dialRadius * 0.24F));
            gaugeCanvas.drawPath(indicatorPath, dialPaint);

            // Mirror image for the ATF bar: the stem is at 0.55 of the width and the bracket opens
            // to the left.
            indicatorPath.reset();
            indicatorPath.moveTo((float) viewWidth * 0.542F, (float) dialCenterY + (dialRadius * 0.83F));
            indicatorPath.lineTo((float) viewWidth * 0.55F, (float) dialCenterY + (dialRadius * 0.83F));
            indicatorPath.lineTo((float) viewWidth * 0.55F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.542F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.55F, (float) dialCenterY + (dialRadius * 0.4F));
            indicatorPath.lineTo((float) viewWidth * 0.55F, (float) dialCenterY + (dialRadius * 0.24F));
            indicatorPath.lineTo((float) viewWidth * 0.542F, (float) dialCenterY + (dialRadius * 0.24F));
            gaugeCanvas.drawPath(indicatorPath, dialPaint);

            // draw C and H
            dialPaint.setStyle(Paint.Style.FILL);
            // C sits low at r/1.25 below the centre and H higher at r/3, both centred between the
            // bars.
            dialPaint.setColor((Color.rgb(0, 128, 255)));
            dialPaint.setShadowLayer((float) dialRadius / 100, 0, 0, (Color.rgb(0, 128, 255)));
            gaugeCanvas.drawText("C", (float) (viewWidth / 2), (float) dialCenterY + (dialRadius / 1.25f), dialPaint);
            dialPaint.setColor(Color.RED);
            dialPaint.setShadowLayer((float) dialRadius / 100, 0, 0, (Color.RED));
            gaugeCanvas.drawText("H", (float) (viewWidth / 2), (float) dialCenterY + (dialRadius / 3f), dialPaint);
        }

        // Clears the glow so later uses of dialPaint start without a shadow.
        dialPaint.clearShadowLayer();

        redArrow = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow);
        // One factor, taken from the red arrow's height, makes that arrow 1.1 radii tall. The
        // green arrow reuses the same factor, so the two keep their source sizes relative to each
        // other.
        float redArrowScale = (dialRadius / (float) redArrow.getHeight()) * 1.1F;
        redArrow = Bitmap.createScaledBitmap(redArrow, (int)(redArrow.getWidth() * redArrowScale), (int)(redArrow.getHeight() * redArrowScale), true);

        greenArrow = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow);
        greenArrow = Bitmap.createScaledBitmap(greenArrow, (int)(greenArrow.getWidth() * redArrowScale), (int)(greenArrow.getHeight() * redArrowScale), true);
    }

    /**
     * Order matters: the face is rebuilt if flagged and blitted first, then text and needles are
     * drawn over it. The animation step at the end updates values for the next frame, so each
     * frame shows the values computed by the one before.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Set on every frame, so a setAntialias change applies to bitmaps at once, even before the
        // face is rebuilt.
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(antialias);
        bitmapPaint.setFilterBitmap(antialias);

        // check for the need to redraw, draw from bitmap
        if (needsRedraw) {
            buildDial();
        }
        canvas.drawBitmap(gaugeBuffer, 0, 0, bitmapPaint);

        // draw the shift and fuel economy etc
        lcdPaint.setColor(Color.rgb(32, 32, 32));
        // The three LCD lines are right-aligned at 0.29 of the width and stacked at r/2.2, r/1.74
        // and r/1.42 below the centre.
        lcdPaint.setTextSize(dialRadius / 9);
        lcdPaint.setTextSkewX(-0.03f);
        lcdPaint.setTextAlign(Paint.Align.RIGHT);
        lcdPaint.setShadowLayer(dialRadius / 200, -dialRadius / 200, dialRadius / 200, Color.rgb(64, 64, 64));

        String shiftIndicator = "";
        String averageEconomy;

        // Example: gear 3 gives "Shift 3+" with lock true and "Shift 3-" with lock false; gear 0
        // or -1 leaves the line empty.
        if (shiftGear > 0) {
            shiftIndicator = "Shift " + Integer.toString(shiftGear);
            if (lock) {
                shiftIndicator = shiftIndicator + "+";
            } else {
                shiftIndicator = shiftIndicator + "-";
            }
        }

        canvas.drawText(shiftIndicator, (float) viewWidth * 0.29F, (float) dialCenterY + (dialRadius / 2.2f), lcdPaint);

        // Example: 7.57 with volumeUnits 1 becomes 7.57/3.785 = 2.00 and prints as "2.00 G/H".
        double calcAverage = averageConsumption;

        if (volumeUnits == 1) {
            calcAverage = averageConsumption / 3.785;
        }
        else if (volumeUnits == 2) {
            calcAverage = averageConsumption / 4.546;
        }

        // %.2f formats with the default locale, so the decimal separator may be a comma.
        averageEconomy = String.format("%.2f", calcAverage) + volumeUnitLabel;
        canvas.drawText(averageEconomy, (float) viewWidth * 0.29F, (float) dialCenterY + (dialRadius / 1.74f), lcdPaint);

        // Stays "-" when the chosen formula would divide by zero, so the line reads "- L/100 km",
        // for example.
        averageEconomy = "-";

        // Economy uses the animation target, not the speed the needle currently shows.
        double calcSpeed = targetSpeed;

        if (speedUnit == 1) {
            calcSpeed = calcSpeed * 1.609;
        }

        // economy figures are capped at 99.9
        double economy;

        // Worked numbers at 8 L/H and target 80: unit 0 gives 8*100/80 = 10.00, unit 3 gives 80/8
        // = 10.00, and unit 1 gives 80/1.609/(8/3.785), about 23.52. Any result above 99.9 prints
        // as 99.90.
        if (fuelEconomyUnits == 0) {
            // Tests targetSpeed, which is zero exactly when calcSpeed is zero.
            if (targetSpeed != 0) {
                economy = averageConsumption * 100 / calcSpeed;
                averageEconomy = String.format("%.2f", economy > 99.9 ? 99.9 : economy);
            }
        }
        else if (fuelEconomyUnits == 3) {
            if (averageConsumption != 0) {
                economy = calcSpeed / averageConsumption;
                averageEconomy = String.format("%.2f", economy > 99.9 ? 99.9 : economy);
            }
        }
        else if (fuelEconomyUnits == 1) {
            if (averageConsumption != 0) {
                economy = calcSpeed / 1.609 / (averageConsumption / 3.785);
                averageEconomy = String.format("%.2f", economy > 99.9 ? 99.9 : economy);
            }
        }
        else if (fuelEconomyUnits == 2) {
            if (averageConsumption != 0) {
                economy = calcSpeed / 1.609 / (averageConsumption / 4.546);
                averageEconomy = String.format("%.2f", economy > 99.9 ? 99.9 : economy);
            }
        }
        else {
            averageEconomy = shiftIndicator;
        }

        averageEconomy = averageEconomy + fuelEconomyLabel;
        canvas.drawText(averageEconomy, (float) viewWidth * 0.29F, (float) dialCenterY + (dialRadius / 1.42f), lcdPaint);

        bitmapPaint.clearShadowLayer();

        // The cruise setpoint is clamped in place, mapped like the speed needle and drawn as the
        // green arrow. It is drawn before the red needle, so the needle covers it where they
        // overlap.
        if (cruiseControlEnabled) {
            if (cruiseControlSpeed > maxSpeed) {
                cruiseControlSpeed = maxSpeed;
            }

            if (cruiseControlSpeed < minSpeed) {
                cruiseControlSpeed = minSpeed;
            }

            double cruiseControlAngleDeg = ((cruiseControlSpeed - minSpeedScale) * (maxSpeedAngle - minSpeedAngle) / (maxSpeedScale - minSpeedScale)) + minSpeedAngle;

            canvas.save();

            // rotate to the angle of the indicator
            canvas.rotate((float) cruiseControlAngleDeg, speedDialCenterX, dialCenterY);
            canvas.drawBitmap(greenArrow, speedDialCenterX - greenArrow.getWidth() / 2,
                    (float) dialCenterY - (0.146377F * (float) greenArrow.getHeight()), bitmapPaint);
            canvas.restore();
        }

        // Clamping writes back to currentSpeed, so a value stored directly in the public field is
        // corrected here.
        if (currentSpeed > maxSpeed) {
            currentSpeed = maxSpeed;
        }

        if (currentSpeed < minSpeed) {
            currentSpeed = minSpeed;
        }

        // Maps through the scale range: with the defaults, 130 gives 130*220/260+70 = 180 degrees,
        // pointing straight up. Equal min and max scale values divide by zero and yield an
        // infinite or NaN angle.
        double angleDeg = ((currentSpeed - minSpeedScale) * (maxSpeedAngle - minSpeedAngle) / (maxSpeedScale - minSpeedScale)) + minSpeedAngle;

        // save and restore confine the rotation to this needle. The bitmap is centred horizontally
        // on the dial with most of its height below the centre, so rotating it by the tick angle
        // aims it at the matching tick.
        canvas.save();

        // rotate to the angle of the indicator
        canvas.rotate((float) angleDeg, speedDialCenterX, dialCenterY);
        canvas.drawBitmap(redArrow, speedDialCenterX - redArrow.getWidth() / 2,
                (float) dialCenterY - (0.146377F * (float) redArrow.getHeight()), bitmapPaint);
        canvas.restore();

        // The RPM needle follows the same clamp, map and rotate steps and reuses redArrow. With
        // the defaults, 4000 RPM also lands at 180 degrees.
        if (currentRPM > maxRPM) {
            currentRPM = maxRPM;
        }

        if (currentRPM < minRPM) {
            currentRPM = minRPM;
        }

        // calculate the angle of the indicator
        angleDeg = ((currentRPM - minRPMScale) * (maxRPMAngle - minRPMAngle) / (maxRPMScale - minRPMScale)) + minRPMAngle;

        canvas.save();

        // rotate to the angle of the indicator
        canvas.rotate((float) angleDeg, rpmDialCenterX, dialCenterY);
        canvas.drawBitmap(redArrow, rpmDialCenterX - redArrow.getWidth() / 2,
                (float) dialCenterY - (0.146377F * (float) redArrow.getHeight()), bitmapPaint);
        canvas.restore();

        if (drawTempEnabled) {
            // draw the coolant
            float tempAngle;
            double tempValue;
            double tempRange;
            int temp;

            // temp and temp2 are plain copies of viewWidth and dialCenterY used in the rectangle
            // maths.
            temp = viewWidth;
            float temp2 = dialCenterY;

            // Only the bar height uses the clamped copy. The number printed above the bars uses
            // the raw currentCoolantTemp truncated to an int.
            if (currentCoolantTemp < minCoolantTemp) {
                tempValue = minCoolantTemp;
            } else if (currentCoolantTemp > maxCoolantTemp){
                tempValue = maxCoolantTemp;
            } else{
                tempValue = currentCoolantTemp;
            }

            tempRange = maxCoolantTemp - minCoolantTemp;
            // tempAngle holds the fraction of the range, from 0 to 1: 90 with a range of 40 to 140
            // gives 0.5.
            tempAngle = (float) ((tempValue - minCoolantTemp) / tempRange);

            // Turns red from redCoolantTemp upwards, tested on the unclamped value.
            if (currentCoolantTemp < redCoolantTemp) {
                bitmapPaint.setColor(Color.rgb(200, 200, 200));
            }
            else {
                bitmapPaint.setColor(Color.rgb(255, 64, 64));
            }

            // The bar grows up from 0.83 r below the centre by 0.6 r times the fraction. The 0.5
            // example therefore rises to 0.53 r, and a full bar reaches 0.23 r.
            canvas.drawRect((float) temp * 0.464f, temp2 + (dialRadius * 0.83F) - ((dialRadius * tempAngle) * 0.6f), (float) temp * 0.485f, temp2 + (dialRadius * 0.83F), bitmapPaint);
            // Readout drawn with textPaint, which buildDial set to white at r/11, placed 0.2 r
            // below the centre.
            canvas.drawText(Integer.toString((int) currentCoolantTemp), 0.474f * (float) viewWidth, (float) dialCenterY + dialRadius * 0.2f, textPaint);

            temp = viewWidth;
            temp2 = dialCenterY;

            // ATF repeats the coolant steps with its own range, red limit and x positions.
            if (currentATFTemp < minATFTemp) {
                tempValue = minATFTemp;
            } else if (currentATFTemp > maxATFTemp){
                tempValue = maxATFTemp;
            } else{
                tempValue = currentATFTemp;
            }

            tempRange = maxATFTemp - minATFTemp;
            tempAngle = (float) ((tempValue - minATFTemp) / tempRange);

            if (currentATFTemp < redATFTemp) {
                bitmapPaint.setColor(Color.rgb(200, 200, 200));
            }
            else {
                bitmapPaint.setColor(Color.rgb(255, 64, 64));
            }

            canvas.drawRect((float) temp * 0.517f, temp2 + (dialRadius * 0.83F) - ((dialRadius * tempAngle) * 0.6f), (float) temp * 0.539f, temp2 + (dialRadius * 0.83F), bitmapPaint);
            canvas.drawText(Integer.toString((int) currentATFTemp), 0.528f * (float) viewWidth, (float) dialCenterY + dialRadius * 0.2f, textPaint);
        }

        if (! testString.isEmpty()) {
            bitmapPaint.setColor(Color.GREEN);
            canvas.drawText(testString, (float) speedDialCenterX, (float) dialCenterY, bitmapPaint);
        }

        // A value already at its target ends its animation here, including when a setCurrent* call
        // has just placed it there.
        if (currentSpeed == targetSpeed) {
            speedAnimStart = 0;
        }
        if (cruiseControlSpeed == targetCruiseSpeed) {
            cruiseAnimStart = 0;
        }
        if (currentRPM == targetRPM) {
            rpmAnimStart = 0;
        }
        if (currentCoolantTemp == targetCoolantTemp) {
            coolantAnimStart = 0;
        }
        if (currentATFTemp == targetATFTemp) {
            atfAnimStart = 0;
        }

        // Linear interpolation from start* to target*: speed, cruise and RPM take 500 ms and the
        // temperatures 1000 ms. Example: start 40, target 100, 250 ms elapsed gives 40+60*250/500
        // = 70.
        if ((speedAnimStart != 0) || (cruiseAnimStart != 0) || (rpmAnimStart != 0) || (coolantAnimStart != 0) || (atfAnimStart != 0)) {
            if (speedAnimStart != 0) {
                currentSpeed = ((double) (targetSpeed - startSpeed) * (System.currentTimeMillis() - speedAnimStart) / 500) + startSpeed;
                // Past 500 ms the value is set exactly to the target, replacing any overshoot from
                // the formula, and the start time is cleared.
                if ((System.currentTimeMillis() - speedAnimStart) > 500) {
                    currentSpeed = targetSpeed;
                    speedAnimStart = 0;
                }
            }
            if (cruiseAnimStart != 0) {
                cruiseControlSpeed = ((double) (targetCruiseSpeed - startCruiseSpeed) * (System.currentTimeMillis() - cruiseAnimStart) / 500) + startCruiseSpeed;
                if ((System.currentTimeMillis() - cruiseAnimStart) > 500) {
                    cruiseControlSpeed = targetCruiseSpeed;
                    cruiseAnimStart = 0;
                }
            }
            if (rpmAnimStart != 0) {
                currentRPM = ((double) (targetRPM - startRPM) * (System.currentTimeMillis() - rpmAnimStart) / 500) + startRPM;
                if ((System.currentTimeMillis() - rpmAnimStart) > 500) {
                    currentRPM = targetRPM;
                    rpmAnimStart = 0;
                }
            }
            if (coolantAnimStart != 0) {
                currentCoolantTemp = ((double) (targetCoolantTemp - startCoolantTemp) * (System.currentTimeMillis() - coolantAnimStart) / 1000) + startCoolantTemp;
                if ((System.currentTimeMillis() - coolantAnimStart) > 1000) {
                    currentCoolantTemp = targetCoolantTemp;
                    coolantAnimStart = 0;
                }
            }
            if (atfAnimStart != 0) {
                currentATFTemp = ((double) (targetATFTemp - startATFTemp) * (System.currentTimeMillis() - atfAnimStart) / 1000) + startATFTemp;
                if ((System.currentTimeMillis() - atfAnimStart) > 1000) {
                    currentATFTemp = targetATFTemp;
                    atfAnimStart = 0;
                }
            }
            // Requests another frame while any animation remains; this is what keeps the needles
            // moving.
            invalidate();
        }
    }

    /**
     * Takes the offered size under AT_MOST or EXACTLY, and falls back to 320 only for a dimension
     * the parent leaves UNSPECIFIED.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = 320;
        int chosenHeight = 320;

        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * Rebuilds the face at once for the new size, so resizes do not depend on needsRedraw.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        buildDial();
    }

    /**
     * Sets needsRedraw so the face is re-rendered with the new dialPaint setting. onDraw applies
     * the flag to bitmapPaint on the next frame either way.
     */
    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
        needsRedraw = true;
    }

    /**
     * Invalidates so the LCD text updates even when no animation is running.
     */
    public void setAverage(double average) {
        averageConsumption = average;
        invalidate();
    }

    /**
     * Clamps to minSpeed..maxSpeed and moves the green arrow without animating. It does not
     * invalidate, so the change shows on the next draw.
     */
    public void setCruiseControlSpeed(double cruiseControlSpeed) {
        if (cruiseControlSpeed < minSpeed) {
            cruiseControlSpeed = minSpeed;
        }
        else if (cruiseControlSpeed > maxSpeed) {
            cruiseControlSpeed = maxSpeed;
        }

        this.cruiseControlSpeed = cruiseControlSpeed;
    }

    /**
     * Same clamp-and-store pattern as the other setCurrent* methods: no animation and no
     * invalidate.
     */
    public void setCurrentATFTemp(double currentATFTemp) {
        if (currentATFTemp < minATFTemp) {
            currentATFTemp = minATFTemp;
        }
        else if (currentATFTemp > maxATFTemp) {
            currentATFTemp = maxATFTemp;
        }

        this.currentATFTemp = currentATFTemp;
    }

    public void setCurrentCoolantTemp(double currentCoolantTemp) {
        if (currentCoolantTemp < minCoolantTemp) {
            currentCoolantTemp = minCoolantTemp;
        }
        else if (currentCoolantTemp > maxCoolantTemp) {
            currentCoolantTemp = maxCoolantTemp;
        }

        this.currentCoolantTemp = currentCoolantTemp;
    }

    public void setCurrentRPM(double currentRPM) {
        if (currentRPM < minRPM) {
            currentRPM = minRPM;
        }
        else if (currentRPM > maxRPM) {
            currentRPM = maxRPM;
        }

        this.currentRPM = currentRPM;
    }

    /**
     * Moves the speed needle at once. If a speed animation is running, the next step in onDraw
     * overwrites this with the interpolated value.
     */
    public void setCurrentSpeed(double currentSpeed) {
        if (currentSpeed < minSpeed) {
            currentSpeed = minSpeed;
        }
        else if (currentSpeed > maxSpeed) {
            currentSpeed = maxSpeed;
        }

        this.currentSpeed = currentSpeed;
    }

    /**
     * Read only in onDraw, so the change takes effect on the next draw.
     */
    public void setEnableCruiseControl(boolean cruiseControlEnabled) {
        this.cruiseControlEnabled = cruiseControlEnabled;
    }

    /**
     * Read by both buildDial and onDraw. The captions and frames in the cached face only appear or
     * disappear after the face is rebuilt.
     */
    public void setEnableDrawTemp(boolean drawTempEnabled) {
        this.drawTempEnabled = drawTempEnabled;
    }

    /**
     * Stores the mode and picks its label. Values outside 0 to 3 keep the previous label.
     */
    public void setFuelEconomyUnits(int fuelEconomyUnits) {
        this.fuelEconomyUnits = fuelEconomyUnits;

        switch (fuelEconomyUnits) {
            case 0:
                fuelEconomyLabel = " L/100 km";
                break;
            case 1:
                fuelEconomyLabel = " MPG";
                break;
            case 2:
                fuelEconomyLabel = " MPG";
                break;
            case 3:
                fuelEconomyLabel = " Km/l";
                break;
        }
    }

    /**
     * Affects only the LCD lines, not the dial labels.
     */
    public void setLCDTypeface(Typeface typeface) {
        lcdPaint.setTypeface(typeface);
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * These limit setters only store values. Angle, segment and scale settings appear at the next
     * buildDial, while clamps and bar ranges apply from the next onDraw.
     */
    public void setMaxATFTemp(int maxATFTemp) {
        this.maxATFTemp = maxATFTemp;
    }

    public void setMaxCoolantTemp(int maxCoolantTemp) {
        this.maxCoolantTemp = maxCoolantTemp;
    }

    public void setMaxRPM(int maxRPM) {
        this.maxRPM = maxRPM;
    }

    public void setMaxRPMAngle(double maxRPMAngle) {
        this.maxRPMAngle = maxRPMAngle;
    }

    public void setMaxRPMScale(int maxRPMDisplay) {
        this.maxRPMScale = maxRPMDisplay;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMaxSpeedAngle(double maxSpeedAngle) {
        this.maxSpeedAngle = maxSpeedAngle;
    }

    public void setMaxSpeedScale(int maxSpeedDisplay) {
        this.maxSpeedScale = maxSpeedDisplay;
    }

    public void setMinATFTemp(int minATFTemp) {
        this.minATFTemp = minATFTemp;
    }

    public void setMinCoolantTemp(int minCoolantTemp) {
        this.minCoolantTemp = minCoolantTemp;
    }

    public void setMinRPM(int minRPM) {
        this.minRPM = minRPM;
    }

    public void setMinRPMAngle(double minRPMAngle) {
        this.minRPMAngle = minRPMAngle;
    }

    public void setMinRPMScale(int minRPMDisplay) {
        this.minRPMScale = minRPMDisplay;
    }

    public void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setMinSpeedAngle(double minSpeedAngle) {
        this.minSpeedAngle = minSpeedAngle;
    }

    public void setMinSpeedScale(int minSpeedDisplay) {
        this.minSpeedScale = minSpeedDisplay;
    }

    public void setRPMDividers(int rpmDividerCount) {
        this.rpmDividers = rpmDividerCount;
    }

    public void setRPMScaleDivisor(int rpmScaleDivisor) {
        this.rpmScaleDivisor = rpmScaleDivisor;
    }

    public void setRPMScaleSegments(int rpmScaleDivisions) {
        this.rpmScaleSegments = rpmScaleDivisions;
    }

    public void setRPMSegments(int rpmSegments) {
        this.rpmSegments = rpmSegments;
    }

    public void setRedATFTemp(int redATFTemp) {
        this.redATFTemp = redATFTemp;
    }

    public void setRedCoolantTemp(int redCoolantTemp) {
        this.redCoolantTemp = redCoolantTemp;
    }

    /**
     * 0 is replaced with 11000. With the default maxRPM of 8000 that gives 220*11000/8000+70 =
     * 372.5 degrees, beyond the 290 degree end, so nothing on the RPM face is red.
     */
    public void setRedZone(int redZone) {
        if (redZone == 0) {
            redZone = 11000;
        }

        this.redZoneRPM = redZone;
        needsRedraw = true;
    }

    /**
     * Clamps to -1..6; onDraw shows only gears above 0.
     */
    public void setShift(int shiftGear) {
        if (shiftGear < -1) {
            shiftGear = -1;
        }
        if (shiftGear > 6) {
            shiftGear = 6;
        }

        this.shiftGear = shiftGear;
    }

    public void setSpeedDividers(int speedDividerCount) {
        this.speedDividers = speedDividerCount;
    }

    public void setSpeedScaleDivisor(int speedScaleDivisor) {
        this.speedScaleDivisor = speedScaleDivisor;
    }

    public void setSpeedScaleSegments(int speedScaleDivisions) {
        this.speedScaleSegments = speedScaleDivisions;
    }

    public void setSpeedSegments(int speedSegments) {
        this.speedSegments = speedSegments;
    }

    /**
     * Only an actual change triggers a rebuild, because the unit caption is part of the cached
     * face.
     */
    public void setSpeedUnit(int speedUnit) {
        if(this.speedUnit != speedUnit) {
            this.speedUnit = speedUnit;
            needsRedraw = true;
        }
    }

    /**
     * Temperature targets are not clamped here. onDraw clamps only the bar height, so the animated
     * value and its printed number can leave the range. A target equal to the current value
     * returns early and leaves any running animation and its old target as they are.
     */
    public void setTargetATFTemp(double targetATFTemp) {
        if (targetATFTemp == currentATFTemp) {
            return;
        }

        this.targetATFTemp = targetATFTemp;
        startATFTemp = currentATFTemp;

        atfAnimStart = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Records the start value and time, then invalidates so onDraw begins interpolating over 1000
     * ms.
     */
    public void setTargetCoolantTemp(double targetCoolantTemp) {
        if (targetCoolantTemp == currentCoolantTemp) {
            return;
        }

        this.targetCoolantTemp = targetCoolantTemp;
        startCoolantTemp = currentCoolantTemp;

        coolantAnimStart = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Clamped, then compared with the cruise speed being displayed. Because the start is the
     * current cruiseControlSpeed, retargeting mid-animation continues from wherever the arrow is.
     */
    public void setTargetCruiseSpeed(double targetCruiseSpeed) {
        if (targetCruiseSpeed > maxSpeed) {
            targetCruiseSpeed = maxSpeed;
        }
        else if (targetCruiseSpeed < minSpeed) {
            targetCruiseSpeed = minSpeed;
        }

        if (targetCruiseSpeed == cruiseControlSpeed) {
            return;
        }

        this.targetCruiseSpeed = targetCruiseSpeed;
        cruiseAnimStart = System.currentTimeMillis();
        startCruiseSpeed = cruiseControlSpeed;

        invalidate();
    }

    /**
     * Example: with maxRPM 8000, a request of 9000 animates to 8000 over 500 ms from the current
     * needle value.
     */
    public void setTargetRPM(double targetRPM) {
        if (targetRPM > maxRPM) {
            targetRPM = maxRPM;
        }
        else if (targetRPM < minRPM) {
            targetRPM = minRPM;
        }

        if (targetRPM == currentRPM) {
            return;
        }

        this.targetRPM = targetRPM;
        startRPM = currentRPM;
        rpmAnimStart = System.currentTimeMillis();

        invalidate();
    }

    /**
     * Calling this again mid-animation restarts the 500 ms window from the present needle
     * position.
     */
    public void setTargetSpeed(double targetSpeed) {
        if (targetSpeed > maxSpeed) {
            targetSpeed = maxSpeed;
        }
        else if (targetSpeed < minSpeed) {
            targetSpeed = minSpeed;
        }

        if (targetSpeed == currentSpeed) {
            return;
        }

        this.targetSpeed = targetSpeed;
        speedAnimStart = System.currentTimeMillis();
        startSpeed = currentSpeed;

        invalidate();
    }

    /**
     * Shown from the next draw on; an empty string hides it.
     */
    public void setTestString(String st) {
        testString = st;
    }

    /**
     * Values outside 0 to 2 keep the previous label, and onDraw then shows the consumption
     * unconverted.
     */
    public void setVolumeUnits(int volumeUnits) {
        this.volumeUnits = volumeUnits;

        switch (volumeUnits) {
            case 0:
                volumeUnitLabel = " L/H";
                break;
            case 1:
                volumeUnitLabel = " G/H";
                break;
            case 2:
                volumeUnitLabel = " G/H";
                break;
        }
    }

    /**
     * The getters return fields as they stand, so during an animation they give the value
     * interpolated in the last frame.
     */
    public double getCruiseControlSpeed() {
        return cruiseControlSpeed;
    }

    public double getCurrentATFTemp() {
        return currentATFTemp;
    }

    public double getCurrentCoolantTemp() {
        return currentCoolantTemp;
    }

    public double getCurrentRPM() {
        return currentRPM;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public int getMaxATFTemp() {
        return maxATFTemp;
    }

    public int getMaxCoolantTemp() {
        return maxCoolantTemp;
    }

    public int getMaxRPM() {
        return maxRPM;
    }

    public double getMaxRPMAngle() {
        return maxRPMAngle;
    }

    public int getMaxRPMScale() {
        return maxRPMScale;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public double getMaxSpeedAngle() {
        return maxSpeedAngle;
    }

    public int getMaxSpeedScale() {
        return maxSpeedScale;
    }

    public int getMinATFTemp() {
        return minATFTemp;
    }

    public int getMinCoolantTemp() {
        return minCoolantTemp;
    }

    public int getMinRPM() {
        return minRPM;
    }

    public double getMinRPMAngle() {
        return minRPMAngle;
    }

    public int getMinRPMScale() {
        return minRPMScale;
    }

    public int getMinSpeed() {
        return minSpeed;
    }

    public double getMinSpeedAngle() {
        return minSpeedAngle;
    }

    public int getMinSpeedScale() {
        return minSpeedScale;
    }

    public int getRPMDividers() {
        return rpmDividers;
    }

    public int getRPMScaleDivisor() {
        return rpmScaleDivisor;
    }

    public int getRPMScaleSegments() {
        return rpmScaleSegments;
    }

    public int getRPMSegments() {
        return rpmSegments;
    }

    public int getRedATFTemp() {
        return redATFTemp;
    }

    public int getRedCoolantTemp() {
        return redCoolantTemp;
    }

    public int getSpeedDividers() {
        return speedDividers;
    }

    public int getSpeedScaleDivisor() {
        return speedScaleDivisor;
    }

    public int getSpeedScaleSegments() {
        return speedScaleSegments;
    }

    public int getSpeedSegments() {
        return speedSegments;
    }

    public int getSpeedUnit() {
        return speedUnit;
    }
}
