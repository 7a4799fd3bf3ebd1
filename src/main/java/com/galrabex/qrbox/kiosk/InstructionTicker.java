/*
 * Single-line View that scrolls a fixed instruction from right to left at a constant speed,
 * starting again at the right once the text has fully left the left edge. Its position is computed
 * from uptime elapsed since the last size change, and each frame requests the next while the view
 * is shown. With system animations disabled, it draws the text once, centred and ellipsized to the
 * width.
 */
package com.galrabex.qrbox.kiosk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

final class InstructionTicker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String instruction;
    private final float speed;
    private long startedAt;

    InstructionTicker(Context context, String instruction, int color, int sizeSp) {
        super(context);
        this.instruction = instruction;
        DisplayMetrics display = getResources().getDisplayMetrics();
        // 38 dp per second, converted to pixels.
        speed = display.density * 38f;
        paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, display));
        setContentDescription(instruction);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A resize restarts the scroll, so the text enters again from the right edge.
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (width <= 0) return;
        float textWidth = paint.measureText(instruction);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this puts the midpoint between ascent and descent at half the
        // view height.
        float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            CharSequence shortText = TextUtils.ellipsize(instruction, new TextPaint(paint), width,
                    TextUtils.TruncateAt.END);
            canvas.drawText(shortText.toString(), (width - paint.measureText(shortText.toString())) / 2f, baseline, paint);
            return;
        }
        float distance = (SystemClock.uptimeMillis() - startedAt) * speed / 1000f;
        // One cycle covers width + textWidth, from x = width (just off the right edge) to
        // −textWidth (just off the left); for example, width 1000, text 500 and distance 1200 give
        // 1200 % 1500 = 1200, so x = −200.
        float x = width - (distance % (width + textWidth));
        canvas.save();
        canvas.clipRect(0, 0, width, getHeight());
        canvas.drawText(instruction, x, baseline, paint);
        canvas.restore();
        // Because position is time-based, a later redraw resumes at the correct place after
        // invalidations stop while hidden.
        if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
