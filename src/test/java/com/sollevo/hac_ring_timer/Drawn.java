/*
 * Gives tests a canvas on a 300 x 300 bitmap that records what a view draws, read back through
 * Robolectric's canvas shadow. The records are the texts, copies of their paints, path colours,
 * how far a path reaches around the centre, and the tail picture's rotation. draw lays a view out
 * only if it has no width yet, then renders it onto a new Drawn, so every result starts from empty
 * histories. wrapped only measures. sweep and tailAngle both take the centre as 150,150, which
 * this fixed size gives.
 */
package com.sollevo.hac_ring_timer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A 300 x 300 canvas that a view draws into. It keeps a copy of each text's paint, since the
 * shadow's text events hold the view's one shared Paint.
 */
class Drawn extends Canvas {
    /**
     * Holds one copy per call of this drawText overload, in call order, so index i pairs with
     * texts().get(i) when every text comes through here.
     */
    final List<Paint> textPaints = new ArrayList<>();

    Drawn() {
        super(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
    }

    /** Lays the view out at 300 x 300 on its first call, then draws it. */
    static Drawn draw(View view) {
        // A zero width means the view was never laid out, so a view drawn again keeps its first
        // layout.
        if (view.getWidth() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
            view.measure(spec, spec);
            view.layout(0, 0, 300, 300);
        }
        Drawn canvas = new Drawn();
        view.draw(canvas);
        return canvas;
    }

    /** Measures the view as wrap_content in a 300 x 300 parent and gives its "width x height". */
    static String wrapped(View view) {
        // AT_MOST lets the view choose its own size up to 300 in each direction.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // The copy keeps this text's colour and size, because the view changes its one Paint
        // between texts.
        Paint copy = new Paint(paint);
        copy.setTextSize(paint.getTextSize());
        textPaints.add(copy);
        // The super call is what lets the shadow record the text event that texts() reads.
        super.drawText(text, x, y, paint);
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(this).getTextHistoryCount(); i++) {
            texts.add(shadowOf(this).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The colours of all drawn paths, in drawing order. */
    String pathColors() {
        int[] colors = new int[shadowOf(this).getPathPaintHistoryCount()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = shadowOf(this).getDrawnPathPaint(i).getColor();
        }
        return Arrays.toString(colors);
    }

    String description() {
        return shadowOf(this).getDescription();
    }

    /** Degrees that drawn path i spans clockwise from 12 o'clock around the centre. */
    float sweep(int i) {
        // approximate gives triples of (fraction, x, y), hence the step of 3 and the offsets 1 and
        // 2.
        float[] points = shadowOf(this).getDrawnPath(i).approximate(0.1f);
        float sweep = 0;
        for (int k = 0; k < points.length; k += 3) {
            // atan2(x - 150, 150 - y) measures clockwise from straight up. The 3 o'clock point
            // (300, 150) gives 90, and 9 o'clock (0, 150) gives -90, which the next line turns
            // into 270.
            double angle = Math.toDegrees(Math.atan2(points[k + 1] - 150, 150 - points[k + 2]));
            // Angles just left of 12 o'clock come out a hair under 360: keep them at 0.
            sweep = Math.max(sweep, (float) ((angle + 360.5) % 360 - 0.5));
        }
        return sweep;
    }

    /** Degrees that the tail picture is turned by, or -1 when it is not drawn. */
    float tailAngle() {
        // Takes the first rotation about the centre that the shadow's description records.
        Matcher m = Pattern.compile("rotate ([-\\d.]+) 150.0 150.0").matcher(description());
        return m.find() ? Float.parseFloat(m.group(1)) : -1;
    }
}
