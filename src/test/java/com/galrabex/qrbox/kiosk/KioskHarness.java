package com.galrabex.qrbox.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in from stubs/ once for the whole run, on a copy of its data file that each
 * test begins from, and drives KioskActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskHarness {
    static final String PHONE = "0901234567", PASSWORD = "kiosk-demo";
    static final String READY_PORT = "a4cf12b8e901/1", CHARGING_PORT = "a4cf12b8e901/2",
            STARTING_PORT = "a4cf12b8e901/3", NO_PACKAGE_PORT = "sh-laundry-01/2";
    static final Path DATA = Path.of("target", "standin-test.json");
    KioskActivity activity;

    @Before public void standIn() throws Exception {
        Files.copy(Path.of("stubs", "standin.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
        // System properties outlive Robolectric's class loaders, so the stand-in starts only once.
        if (System.getProperty("standin.started") != null) return;
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "StandIn", DATA.toString(), System.getProperty("standin.keystore"),
                System.getProperty("standin.password")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        System.setProperty("standin.started", "yes");
    }

    /** Starts the kiosk as the launcher does. */
    KioskActivity launch() {
        return activity = Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kiosk", 0);
    }

    /** The ports chosen for the board, as the admin menu keeps them. */
    void keepPorts(String... keys) { prefs().edit().putStringSet("ports", Set.of(keys)).commit(); }

    /** Plays the device's part: sets a field of a station (connector -1) or of one of its connectors. */
    static void edit(int station, int connector, String key, Object value) throws Exception {
        var data = new JSONObject(Files.readString(DATA));
        var target = data.getJSONArray("stations").getJSONObject(station);
        if (connector >= 0) target = target.getJSONArray("connectors").getJSONObject(connector);
        target.put(key, value);
        Files.writeString(DATA, data.toString());
    }

    /** Runs the main looper until the condition holds, while the io thread talks to the stand-in. */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        var shown = new ArrayList<String>();
        for (var label : labels()) shown.add(label.getText().toString());
        fail("timed out waiting for " + what + "; shown: " + shown);
    }

    void awaitText(String text) { until(text, () -> shows(text)); }

    /** Moves the clock on, as the 4 s polling and the QR countdown see it. */
    static void advance(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Advances one polling period and waits for the screen to show the text. */
    void poll(String text) {
        advance(4);
        awaitText(text);
    }

    /** Every visible text of the activity and of the dialogs showing, front window first. */
    List<TextView> labels() {
        var found = new ArrayList<TextView>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) found.addAll(0, find(dialog.getWindow().getDecorView(), TextView.class));
        if (activity != null) found.addAll(find(activity.getWindow().getDecorView(), TextView.class));
        return found;
    }

    /** The visible views of the type that the view holds, itself included. */
    static <T> List<T> find(View view, Class<T> type) {
        var found = new ArrayList<T>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        return found;
    }

    /** The first view of the type in the dialog in front. */
    static <T> T inDialog(Class<T> type) { return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type).get(0); }

    /** Whether a visible text, or the hint of an empty field, contains the text. */
    boolean shows(String text) {
        return labels().stream().anyMatch(label -> label.getText().toString().contains(text)
                || label.getText().length() == 0 && String.valueOf(label.getHint()).contains(text));
    }

    long count(String text) {
        return labels().stream().filter(label -> label.getText().toString().equals(text)).count();
    }

    /** Taps the view showing exactly this text, or else containing it; a card takes its texts' taps. */
    void click(String text) {
        var all = labels();
        View target = all.stream().filter(label -> label.getText().toString().equals(text)).findFirst()
                .orElse(all.stream().filter(label -> label.getText().toString().contains(text)).findFirst()
                        .orElseThrow(() -> new AssertionError("nothing shows " + text)));
        while (!target.hasOnClickListeners() && target.getParent() instanceof View parent) target = parent;
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) {
        for (var label : labels())
            if (label instanceof EditText field && String.valueOf(field.getHint()).contains(hint)) {
                field.setText(value);
                return;
            }
        fail("no field " + hint);
    }

    /** Signs in from the sign-in screen with the stand-in's account and waits for the board. */
    void signIn() {
        type("Số điện thoại", PHONE);
        type("Mật khẩu", PASSWORD);
        click("Đăng nhập và khóa màn hình");
        awaitText("QRBox KIOSK - ");
    }

    /** Signs in with the ready port chosen, and waits for its card. */
    void boardWithReadyPort() {
        keepPorts(READY_PORT);
        launch();
        signIn();
        awaitText("Sẵn sàng");
    }

    /** The items of the list dialog in front, or none. */
    static List<String> items() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || dialog.getListView() == null) return List.of();
        return Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).toList();
    }

    static void choose(String item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the admin menu through "⋯" and the account password. */
    void openAdmin() {
        click("⋯");
        type("Mật khẩu tài khoản QRBox", PASSWORD);
        click("Xác thực");
        until("admin menu", () -> items().contains("Đăng xuất"));
    }

    /** The token of the session the kiosk keeps. */
    String keptToken() {
        try {
            return new JSONObject(new SessionStore(activity).token()).getString("token");
        } catch (JSONException error) { throw new AssertionError(error); }
    }

    /** Whether the business server refuses this token, as it does once it is logged out. */
    static boolean refused(String token) {
        try {
            new BusinessApi().list("stations.php", token);
            return false;
        } catch (Exception error) {
            return error instanceof BusinessApi.Failure failure && failure.status == 401;
        }
    }
}
