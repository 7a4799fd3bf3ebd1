package com.galrabex.qrbox.kiosk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in from stubs/ once for the whole test run, on a copy of its data file that
 * each test begins from, and drives KioskActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskHarness {
    static final String PHONE = "0901234567", PASSWORD = "kiosk-demo";
    static final Path DATA = Path.of("target", "standin-test.json");
    KioskActivity activity;

    @Before public void standIn() throws Exception {
        Files.copy(Path.of("stubs", "standin.json"), DATA, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // System properties outlive Robolectric's class loaders, so the stand-in starts only once.
        if (System.getProperty("standin.started") != null) return;
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "StandIn", DATA.toString(), System.getProperty("standin.keystore"),
                System.getProperty("standin.password")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        var ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue("stand-in did not start", "ready".equals(ready));
        System.setProperty("standin.started", "yes");
    }

    /** Starts the kiosk as the launcher does. */
    KioskActivity launch() {
        return activity = Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the io thread talks to the stand-in. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        fail("timed out waiting for " + what);
    }

    void awaitText(String text) { until(text, () -> shows(text)); }

    /** The activity's window and every dialog still showing, front last. */
    List<View> windows() {
        var roots = new ArrayList<View>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The shown view whose text or hint contains the given text, searching the front window first. */
    <T extends TextView> T view(String text) {
        var roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            var found = find(roots.get(i), text);
            if (found != null) return (T)found;
        }
        return null;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView label && (label.getText().toString().contains(text)
                || label instanceof EditText && String.valueOf(label.getHint()).contains(text))) return label;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                var found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    boolean shows(String text) { return view(text) != null; }

    void click(String text) {
        View target = view(text);
        if (target == null) fail("no view shows " + text);
        // A card's texts sit inside the card that takes the tap.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View parent) target = parent;
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) { ((EditText)view(hint)).setText(value); }

    /** Signs in from the sign-in screen with the stand-in's account and waits for the board. */
    void signIn() {
        type("Số điện thoại", PHONE);
        type("Mật khẩu", PASSWORD);
        click("Đăng nhập và khóa màn hình");
        awaitText("QRBox KIOSK - ");
    }
}
