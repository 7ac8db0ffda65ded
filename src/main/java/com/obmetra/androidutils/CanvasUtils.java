/*
 * Measures a string with a Paint into a box whose top-left corner is moved to the origin, then
 * draws that string over a rounded background box at a given point; drawText gets its box from
 * getTextBoundsAdjusted.
 */
package com.obmetra.androidutils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CanvasUtils {
    public static void getTextBoundsAdjusted(Paint paint, String str, Rect outRectBounds, Rect outRectBoundsAdjusted) {
        if (null == outRectBounds) {
            // A null output is replaced by a local Rect so that measuring still works, but the
            // caller receives nothing through it.
            outRectBounds = new Rect();
        }

        if (null == outRectBoundsAdjusted) {
            outRectBoundsAdjusted = new Rect();
        }

        paint.getTextBounds(str, 0, str.length(), outRectBounds);
        outRectBoundsAdjusted.set(outRectBounds);
        // Example: bounds (2,-10,50,3) get right 54 here, and the offset then gives (0,0,52,13);
        // if measureText returns 55, the next step widens right to 55.
        outRectBoundsAdjusted.right += (outRectBoundsAdjusted.left * 2);
        outRectBoundsAdjusted.offset(-outRectBoundsAdjusted.left, -outRectBoundsAdjusted.top);

        float measureLength = paint.measureText(str);
        if (measureLength > outRectBoundsAdjusted.width()) outRectBoundsAdjusted.right = (int)(outRectBoundsAdjusted.right + (measureLength - outRectBoundsAdjusted.width()));
    }

    public static void drawText(Canvas canvas, Paint paint, Paint paintBackground, String str, int x, int y, Rect optOutRectBoundsAdjusted) {
        Rect tempRectBounds = new Rect();

        if (null == optOutRectBoundsAdjusted) optOutRectBoundsAdjusted = new Rect();
        getTextBoundsAdjusted(paint, str, tempRectBounds, optOutRectBoundsAdjusted);

        RectF tempRect = new RectF(optOutRectBoundsAdjusted);
        // Grows the box by 3 pixels on every side before it is moved to (x, y); the corner radius
        // below is 6.
        tempRect.inset(-3, -3);
        tempRect.offset(x, y);

        canvas.drawRoundRect(tempRect, 6, 6, paintBackground);
        // Subtracting the raw bounds' left and top puts the glyphs' top-left at (x, y), where the
        // background box starts.
        canvas.drawText(str, x-tempRectBounds.left, y-tempRectBounds.top, paint);
    }
}
