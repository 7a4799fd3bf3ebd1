/*
 * View that shows one region of a shared equipment bitmap, chosen from a type label, fitted and
 * centred inside a rounded rectangle over a light gradient. The bitmap is decoded once and cached
 * in a static field that all instances share. The constructor fixes the crop, and onDraw scales it
 * uniformly to the view size.
 */
package com.galrabex.qrbox.kiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.text.Normalizer;
import java.util.Locale;

final class PortIllustration extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source;
    private final int radius;
    /**
     * Shared by all instances and kept for the life of the process; if decoding yields null, the
     * next construction tries again.
     */
    private static Bitmap equipment;

    PortIllustration(Context context, String type) {
        super(context);
        if (equipment == null) {
            equipment = BitmapFactory.decodeResource(getResources(), R.drawable.kiosk_equipment);
        }
        // Strip diacritics so Vietnamese labels match plain keywords.
        String normalized = Normalizer.normalize(type.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Keywords are tested on the lowercased, accent-stripped label in order: "giat" first,
        // then "sac" only when "rua" is absent, and anything else gets the default region.
        if (normalized.contains("giat")) source = new Rect(373, 9, 621, 305);
        else if (normalized.contains("sac") && !normalized.contains("rua")) {
            source = new Rect(628, 5, 823, 303);
        } else source = new Rect(120, 14, 367, 309);
        // An 11 dp corner radius, converted to pixels.
        radius = Math.round(getResources().getDisplayMetrics().density * 11f);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn, not even the gradient, until the bitmap exists and the view has a
        // size.
        if (equipment == null || getWidth() == 0 || getHeight() == 0) return;
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        Path clip = new Path();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
                0xFFEAFAF3, 0xFFB7E7D6, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
        // Contain-style scaling keeps the whole crop visible; for example, a 248×296 region in a
        // 400×300 view gives min(1.61, 1.01) = 1.01, about 251×300, centred horizontally.
        float ratio = Math.min(bounds.width() / source.width(), bounds.height() / source.height());
        float width = source.width() * ratio;
        float height = source.height() * ratio;
        RectF destination = new RectF((bounds.width() - width) / 2f, (bounds.height() - height) / 2f,
                (bounds.width() + width) / 2f, (bounds.height() + height) / 2f);
        canvas.drawBitmap(equipment, source, destination, paint);
        canvas.restore();
    }
}
