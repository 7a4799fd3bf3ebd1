/*
 * Animated Drawable that paints a radial-gradient backdrop with two bundles of swaying stroked
 * ribbons and drifting dots, in a dark or light palette fixed at construction. Both shaders depend
 * on pixel size, so they are rebuilt in onBoundsChange, and draw relies on bounds having been set
 * first. Each draw derives a phase from uptime and paints the base, the ribbons, and a copy
 * rotated 180 degrees and offset by half a cycle. It then schedules the next frame while visible
 * and animators are enabled. The value given to setAlpha scales every layer.
 */
package com.galrabex.qrbox.kiosk;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class BoardBackground extends Drawable {

    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ribbon = new Path();
    /**
     * Kept as one instance so that unscheduleSelf in setVisible cancels exactly the callback that
     * draw scheduled.
     */
    private final Runnable nextFrame = this::invalidateSelf;
    private Shader base;
    private Shader ribbonLight;
    private int opacity = 255;

    BoardBackground(boolean dark) { this.dark = dark; }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Empty bounds leave the previous shaders (or null) in place; draw also returns early on
        // empty bounds, so they are never used at zero size.
        if (bounds.isEmpty()) return;
        float width = bounds.width(), height = bounds.height();
        base = new RadialGradient(width * 0.5f, height * 0.46f, width * 0.66f,
                dark ? 0xFF0D2422 : 0xFFF5FBF8, dark ? 0xFF173D39 : 0xFFB8DFD8,
                Shader.TileMode.CLAMP);
        ribbonLight = new LinearGradient(0, height * 0.15f, width * 0.45f, height,
                dark ? new int[]{0x0AF6AB, 0x6458FFD1, 0x403E97FF, 0x58FFD1}
                : new int[]{0x39A89B, 0x6241A99B, 0x49477FB6, 0x41A99B},
                new float[]{0, 0.34f, 0.69f, 1}, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        float width = bounds.width(), height = bounds.height();
        long now = SystemClock.uptimeMillis();
        // When the system disables animations, the phase is pinned at 0, giving a still frame, and
        // no next frame is scheduled; for example, now = 5500 gives phase π otherwise.
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        // One full cycle every 11 seconds.
        double phase = animate ? (now % 11_000L) * (Math.PI * 2.0 / 11_000L) : 0;
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Translating to the bounds origin lets all geometry use 0..width and 0..height, and the
        // clip stops ribbons that start at negative x from leaking outside the bounds.
        canvas.clipRect(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(base);
        paint.setAlpha(opacity);
        canvas.drawRect(0, 0, width, height, paint);
        drawRibbons(canvas, width, height, phase);
        // Mirror the ribbons into the opposite corner.
        int mirrored = canvas.save();
        canvas.translate(width, height);
        // Rotating 180 degrees about the translated far corner maps (x, y) to (width − x, height −
        // y), so the same path math lands in the opposite corner, and the added π makes that copy
        // sway against the first.
        canvas.rotate(180, 0, 0);
        drawRibbons(canvas, width, height, phase + Math.PI);
        canvas.restoreToCount(mirrored);
        canvas.restoreToCount(save);
        // 42 ms gives roughly 24 frames per second, and the isVisible check stops a hidden
        // drawable from rescheduling itself.
        if (animate && isVisible()) scheduleSelf(nextFrame, now + 42);
    }

    private void drawRibbons(Canvas canvas, float width, float height, double phase) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(ribbonLight);
        for (int i = 0; i < 7; i++) {
            // Seven strands sit 3.4% of the height apart, and each one's sway is offset by 0.22
            // rad so the strands ripple instead of moving in lockstep.
            float top = height * 0.32f + i * height * 0.034f;
            float sway = (float)Math.sin(phase + i * 0.22) * height * 0.105f;
            ribbon.rewind();
            ribbon.moveTo(-width * 0.09f, top + sway);
            ribbon.cubicTo(width * 0.11f, height * 0.26f + i * height * 0.034f - sway, width * 0.10f, height * 0.98f + sway,
                    width * 0.39f, height * 0.88f + i * height * 0.034f);
            // Strand 2 is a thick, fainter band (1.9% of height, alpha 110/255) and the rest are
            // hairlines (0.4%, alpha 230/255); for example, opacity 255 at i = 2 gives alpha 110,
            // and Math.max keeps widths at least 1 px.
            paint.setStrokeWidth(Math.max(1, height * (i == 2 ? 0.019f : 0.004f)));
            paint.setAlpha(opacity * (i == 2 ? 110 : 230) / 255);
            canvas.drawPath(ribbon, paint);
        }
        // The shader is cleared so the dots use the flat colour set below.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark ? 0xFFA3FFE3 : 0xFF23796B);
        for (int i = 0; i < 13; i++) {
            // A 2.4 rad step spreads the 13 dots around their small orbits, and the x columns
            // repeat every 5 dots.
            double angle = phase + i * 2.4;
            float x = width * (0.025f + (i % 5) * 0.047f) + (float)Math.cos(angle) * height * 0.034f;
            float y = height * (0.43f + i * 0.041f) + (float)Math.sin(angle) * height * 0.067f;
            // Alpha swings between 0.05 and 0.31 of opacity with cos(angle); for example, opacity
            // 255 with cos = 1 gives (int)79.05 = 79.
            paint.setAlpha((int)(opacity * (0.18 + Math.cos(angle) * 0.13)));
            canvas.drawCircle(x, y, Math.max(1, height * (0.003f + (i % 3) * 0.0016f)), paint);
        }
    }

    /**
     * Drawable.setVisible invalidates when the state changes, so becoming visible again triggers a
     * draw that restarts the schedule; hiding cancels the pending frame.
     */
    @Override public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) unscheduleSelf(nextFrame);
        return changed;
    }
    @Override public void setAlpha(int value) { opacity = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
