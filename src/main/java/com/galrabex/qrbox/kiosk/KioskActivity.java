/*
 * Runs a full-screen kiosk that signs a business account in, polls the server every few seconds
 * for its charging stations, and shows up to three chosen connectors as cards from which a
 * customer picks a package and gets a payment QR image. All network work goes through task(),
 * which runs on one background thread and posts results back to the main thread, where every UI
 * field is read and written. Each screen is rebuilt from scratch: shell() builds the board, and
 * detailShell() builds one dialog for packages, QR and waiting. Both reassign body and notice, so
 * message() writes into whichever is current. Captured Login references and pageRevision let late
 * results from a replaced session or screen be dropped.
 */
package com.galrabex.qrbox.kiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI state lives on the main thread; only login and token are also read from the background
 * executor, which is why those two are volatile.
 */
public final class KioskActivity extends Activity {
    /**
     * Keys into the private "kiosk" preferences; DEFAULT_DISPLAY_NAME is shown whenever the saved
     * display name is empty.
     */
    private static final String BRIGHTNESS = "screen_brightness", DISPLAY_NAME = "display_name",
            DEFAULT_DISPLAY_NAME = "Trạm Sạc Mẫu", DARK = "dark", PORTS = "ports";
    /**
     * POLL is the refresh interval in milliseconds; the input-type constants select phone, plain
     * and password keyboards for input().
     */
    private static final int POLL = 4_000, TEXT = InputType.TYPE_CLASS_TEXT,
            PHONE = InputType.TYPE_CLASS_PHONE,
            SECRET = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * MIN_BRIGHTNESS is added to the seek bar's 0–90 progress, so brightness saved from that
     * dialog always falls in 10–100 percent; GREEN fills primary buttons in both themes.
     */
    private static final int MIN_BRIGHTNESS = 10, GREEN = 0xFF087553;

    /**
     * Holds the credentials kept for a silent sign-in after a 401, plus the investor name returned
     * at sign-in.
     */
    private record Login(String phone, String password, String name) {}
    /**
     * One connector of a station as parsed from the station list; id and number together identify
     * it across polls.
     */
    private record Port(String id, int number, String name, String station, String brand,
            String transport, boolean online, String state, String version, JSONArray packages) {
        /**
         * A port can be offered for purchase only when its station is online, its state is exactly
         * "available" and it has a non-empty packages_version, since that version is sent with the
         * QR request.
         */
        boolean ready() { return online && state.equals("available") && !version.isEmpty(); }
        /**
         * Online port in any of three in-use states; the board shows these cards but does not make
         * them tappable.
         */
        boolean active() {
            return online && Arrays.asList("opening", "charging", "active").contains(state);
        }
        /**
         * Online port that has been asked to start and is still waiting on the device.
         */
        boolean starting() { return online && state.equals("activating"); }
        String label() { return station + " · " + name; }
        /**
         * Identity used by visible, port() and portSignature(); the id is lower-cased, so station
         * id "ABC" with connector 2 gives "abc/2" whatever case the server sends.
         */
        String key() { return id.toLowerCase(Locale.ROOT) + "/" + number; }
    }

    /**
     * Background work for task(); any exception it throws is routed to the failure callback.
     */
    private interface Work<T> { T call() throws Exception; }
    /**
     * A server call that takes the token as a parameter, so authenticated() can repeat it with a
     * fresh one.
     */
    private interface ApiCall<T> { T call(String token) throws Exception; }

    private final BusinessApi api = new BusinessApi();
    /**
     * One thread only, so queued jobs such as a refresh, a QR request and a logout run one after
     * another in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Carries task results, the polling loop and the QR countdown onto the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private Dialog details;
    /**
     * Keys of the ports chosen for the board, at most three, persisted under PORTS.
     */
    private final Set<String> visible = new HashSet<>();
    /**
     * Last parsed station list; replaced wholesale on each successful refresh or admin load.
     */
    private final ArrayList<Port> ports = new ArrayList<>();
    private SessionStore vault;
    /**
     * Volatile because authenticated() compares it on the io thread; replacing it makes pending
     * work captured for the old Login give up.
     */
    private volatile Login login;
    private volatile String token;
    /**
     * started mirrors onStart/onStop; loading stops overlapping refreshes; board is true while the
     * card grid is in front; waiting marks the waiting-for-device dialog; fresh means ports came
     * from a successful fetch; authenticating blocks a second login submit.
     */
    private boolean started, loading, board = true, waiting, fresh, authenticating;
    private LinearLayout root, body, boardBody;
    private TextView notice;
    /**
     * Port, packages_version and package behind the open dialog; showBoard() clears selected and
     * chosenPackage.
     */
    private Port selected;
    private String selectedVersion;
    private JSONObject chosenPackage;
    /**
     * Decoded QR image and the elapsedRealtime deadline in milliseconds after which expiry hides
     * it.
     */
    private Bitmap qr;
    private long qrUntil;
    /**
     * Bumped whenever a screen or a QR request starts, so a QR reply can tell whether the user has
     * moved on since it was sent.
     */
    private int pageRevision;
    private boolean dark;
    private int pageColor, panelColor, textColor, secondaryColor, activeColor;
    private int widthDp;
    /**
     * lockTried stops acquireLock() from retrying after the first attempt until sign-out or the
     * admin lock option resets it; compact is set for screens under 480 dp tall.
     */
    private boolean lockTried, compact;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display awake while the kiosk is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draws behind the system bars; on API 30+ the inset listener in shell() then pads the
        // content back inside them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        prefs = getSharedPreferences("kiosk", MODE_PRIVATE);
        // -1 means no saved value and leaves brightness to the system.
        applyBrightness(getWindow(), prefs.getInt(BRIGHTNESS, -1));
        vault = new SessionStore(this);
        dark = prefs.getBoolean(DARK, false);
        visible.addAll(prefs.getStringSet(PORTS, Collections.emptySet()));
        // The vault holds one JSON object with phone, password, name and token; if any field is
        // missing or the text is not JSON, the stored session is wiped and the login screen shows
        // instead.
        var stored = vault.token();
        if (stored != null) {
            try {
                var value = new JSONObject(stored);
                login = new Login(value.getString("phone"), value.getString("password"),
                        value.getString("name"));
                token = value.getString("token");
            } catch (JSONException ignored) { vault.clear(); }
        }
        // Colors and size classes must be set before any screen is built.
        paintTheme();
        if (login == null) showLogin(); else showBoard();
    }

    @Override public void onStart() {
        super.onStart();
        started = true;
        // Lock-task is only attempted for a signed-in session; acquireLock() itself skips after
        // one try.
        if (login != null) acquireLock();
        // Runs a refresh at once and then every POLL ms; refresh() returns early while stopped or
        // signed out.
        handler.post(polling);
        // Resumes the countdown for a QR still showing, since onStop removed it.
        if (qr != null) handler.post(expiry);
    }

    /**
     * Both runnables repost themselves, so they are removed here to stop them while the activity
     * is hidden.
     */
    @Override protected void onStop() {
        started = false;
        handler.removeCallbacks(polling);
        handler.removeCallbacks(expiry);
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (details != null) details.dismiss();
        // A null token removes every pending callback and message, including task results already
        // posted.
        handler.removeCallbacksAndMessages(null);
        // Interrupts the running job and drops queued ones; any result still posted is skipped by
        // the isDestroyed() check in task().
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Re-hides the system bars whenever focus returns, since a swipe only shows them for a
        // while.
        if (focused && login != null) immersive();
    }

    @Override public void onBackPressed() {
        // While signed in, back only returns from a detail view to the board.
        if (login == null) super.onBackPressed();
        else if (!board) showBoard();
    }

    /**
     * Hides status and navigation bars, using the insets controller on API 30+ and the older
     * visibility flags below it.
     */
    private void immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            var controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // Bars swiped in by the user appear briefly and then hide again.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Pins the app in lock-task mode, first allowlisting it when this app is the device owner.
     */
    private void acquireLock() {
        // Runs before the lockTried check, so every call re-hides the bars even when locking is
        // skipped.
        immersive();
        if (lockTried || isDestroyed()) return;
        lockTried = true;
        var manager = getSystemService(DevicePolicyManager.class);
        try {
            // Allowlisting and lock-task features can only be set by a device owner; otherwise
            // startLockTask() runs without the allowlist.
            if (manager.isDeviceOwnerApp(getPackageName())) {
                var admin = new ComponentName(this, KioskAdmin.class);
                manager.setLockTaskPackages(admin, new String[] {getPackageName()});
                // A features mask of 0 turns on none of the optional lock-task features, such as
                // the home button or notifications.
                if (Build.VERSION.SDK_INT >= 28) manager.setLockTaskFeatures(admin, 0);
            }
            // Skips starting again when the task is already locked or pinned.
            if (getSystemService(ActivityManager.class).getLockTaskModeState()
                    == ActivityManager.LOCK_TASK_MODE_NONE) startLockTask();
        } catch (SecurityException | IllegalStateException e) {
            // A failure is only reported; lockTried stays true, so the admin lock option is the
            // way to try again.
            message("Chưa khóa được màn hình. Quản trị có thể thử khóa lại.");
        }
    }

    /** Leaves lock-task mode and shows the system bars again. */
    private void releaseLock() {
        // The catch lets sign-out carry on even if stopping lock-task fails.
        try { stopLockTask(); } catch (IllegalStateException ignored) {}
        // Allows the next sign-in to lock again.
        lockTried = false;
        if (Build.VERSION.SDK_INT >= 30) {
            var controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Runs work on the single io thread and delivers its value or exception on the main thread;
     * nothing is delivered once the activity is destroyed, so both callbacks may touch views.
     */
    private <T> void task(Work<T> work, Consumer<T> done, Consumer<Exception> failed) {
        io.execute(() -> {
            try {
                var result = work.call();
                handler.post(() -> { if (!isDestroyed()) done.accept(result); });
            } catch (Exception error) {
                handler.post(() -> { if (!isDestroyed()) failed.accept(error); });
            }
        });
    }

    /**
     * Posts phone and password to login.php; a reply without a token is turned into a 401 Failure,
     * so callers handle it like rejected credentials.
     */
    private JSONObject authenticate(String phone, String password) throws Exception {
        var result = api.object("login.php", null,
                BusinessApi.json("phone", phone, "password", password));
        if (str(result, "token").isEmpty())
            throw new BusinessApi.Failure(401, "Không tạo được phiên đăng nhập.");
        return result;
    }

    /**
     * Persists the whole session, password included so authenticated() can sign in again later,
     * before making the new token current; if the vault write throws, token keeps its old value.
     */
    private void save(Login value, String nextToken) throws Exception {
        vault.save(BusinessApi.json(
                "phone", value.phone(), "password", value.password(), "name", value.name(),
                "token", nextToken).toString(), value.name());
        token = nextToken;
    }

    /**
     * Runs the call with the current token; on a 401 it signs in again once and retries.
     */
    private <T> T authenticated(Login owner, ApiCall<T> call) throws Exception {
        // The Login must still be the current one: work queued before a sign-out or
        // re-authentication stops here instead of using the newer token.
        if (owner == null || owner != login) throw new InterruptedException();
        // Reads the volatile token once for the first attempt.
        var current = token;
        try {
            return call.call(current);
        } catch (BusinessApi.Failure failure) {
            // Only a 401 for the still-current session triggers a retry; every other failure
            // propagates unchanged.
            if (failure.status != 401 || owner != login) throw failure;
            var refreshed = authenticate(owner.phone(), owner.password());
            // Checked again after the network call, because the user may have signed out or
            // re-authenticated meanwhile, and saving then would overwrite the newer session. The
            // lock is the one signOut() clears under, so a sign-out can't fall between the two.
            synchronized (this) {
                if (owner != login) throw new InterruptedException();
                current = str(refreshed, "token");
                save(owner, current);
            }
            // The retry is not wrapped, so a second 401 reaches the caller.
            return call.call(current);
        }
    }

    /**
     * Reposts itself every POLL ms; onStart posts it and onStop removes it.
     */
    private final Runnable polling = new Runnable() {
        @Override public void run() {
            refresh();
            // Rescheduled even when refresh() returned early, so polling picks up once the user
            // signs in.
            handler.postDelayed(this, POLL);
        }
    };

    /**
     * Fetches stations for the captured Login, updates ports, and decides whether an open dialog
     * may stay for the selected port.
     */
    private void refresh() {
        var owner = login;
        // Skips while an earlier refresh is still in flight, so polling queues at most one station
        // request.
        if (!started || owner == null || loading) return;
        loading = true;
        task(() -> authenticated(owner, value -> parse(api.list("stations.php", value))), value -> {
            // A reply for a replaced session is dropped.
            if (owner != login) return;
            loading = false;
            // The first successful load always counts as a change; after that the grid is rebuilt
            // only when a field in portSignature differs, which avoids redrawing the cards every 4
            // s.
            boolean changed = !fresh || !portSignature(ports).equals(portSignature(value));
            fresh = true;
            ports.clear();
            ports.addAll(value);
            if (board) {
                if (changed) renderPorts();
                // Clears any earlier loading or connection text on the board.
                message("");
                return;
            }
            if (changed) renderPorts();
            if (selected == null) return;
            // The checks below run in this order, so a port that became active wins over a version
            // change; the dialog stays only while the same key is present, online and on the same
            // packages_version.
            var next = port(selected.key());
            // Once the chosen port reports an in-use state, the dialog closes and the board names
            // that port.
            if (next != null && next.active()) {
                showBoard();
                message(next.name() + " đã hoạt động");
            } else if (next == null || !next.online || !Objects.equals(selectedVersion, next.version())) {
                showBoard();
                message("Cổng hoặc gói cước đã thay đổi. Vui lòng chọn lại.");
            } else if (waiting && next.ready()) {
                showBoard();
            } else if (!next.ready()) {
                qr = null;
                handler.removeCallbacks(expiry);
                if (!waiting) showWaiting(next);
            }
        }, error -> {
            if (owner != login) return;
            loading = false;
            // Marks the list stale, so renderPorts() shows loading text and card taps and QR
            // requests are refused until the next success; any open dialog is closed and the
            // message tells a 401 apart from other errors.
            fresh = false;
            if (!board) showBoard(); else renderPorts();
            message(error instanceof BusinessApi.Failure failure && failure.status == 401
                    ? "Phiên đăng nhập cần xác thực lại trong Quản trị."
                    : "Mất kết nối. Đang tải lại trạng thái cổng.");
        });
    }

    /** Keeps connectors 1 to 16 of TVO and Shelly stations using MQTT or no stated transport. */
    private List<Port> parse(JSONArray data) {
        var parsed = new ArrayList<Port>();
        for (int i = 0; i < data.length(); i++) {
            var station = data.optJSONObject(i);
            if (station == null) continue;
            // Brand and transport are compared lower-cased; an absent connection_type reads as
            // empty and is accepted.
            var brand = str(station, "brand").toLowerCase(Locale.ROOT);
            var transport = str(station, "connection_type").toLowerCase(Locale.ROOT);
            if (!Arrays.asList("tvo", "shelly").contains(brand)
                    || !(transport.isEmpty() || transport.equals("mqtt"))) continue;
            var stationId = str(station, "id");
            var connectors = station.optJSONArray("connectors");
            // Stations without an id or a connectors array are dropped.
            if (stationId.isEmpty() || connectors == null) continue;
            for (int j = 0; j < connectors.length(); j++) {
                var connector = connectors.optJSONObject(j);
                if (connector == null) continue;
                // optInt gives 0 when connector_id is missing or not numeric, so such connectors
                // fail the 1–16 range check.
                int number = connector.optInt("connector_id");
                if (number < 1 || number > 16) continue;
                var label = str(connector, "name");
                var packages = connector.optJSONArray("pricing_packages");
                // Falls back to a numbered label when the connector has no name; status is
                // lower-cased so Port's state checks match regardless of case, and a missing
                // pricing_packages becomes an empty array.
                parsed.add(new Port(stationId, number,
                        label.isEmpty() ? "Cổng " + number : label,
                        str(station, "name"), brand, transport,
                        "online".equalsIgnoreCase(str(station, "status")),
                        str(connector, "status").toLowerCase(Locale.ROOT),
                        str(connector, "packages_version"),
                        packages == null ? new JSONArray() : packages));
            }
        }
        return parsed;
    }

    /**
     * Builds one string per port from the fields the board shows and tests; the packages array is
     * left out, so only a packages_version change marks new prices. Order counts: the same ports
     * in another order compare unequal.
     */
    private List<String> portSignature(List<Port> source) {
        var values = new ArrayList<String>(source.size());
        for (var port : source)
            values.add(port.key() + "\n" + port.name() + "\n" + port.station() + "\n"
                    + port.online() + "\n" + port.state() + "\n" + port.version());
        return values;
    }

    /**
     * Linear lookup in the current list; returns null when the key vanished after a refresh.
     */
    private Port port(String key) {
        for (var port : ports) if (port.key().equals(key)) return port;
        return null;
    }

    /**
     * Counts the QR display down once per second and returns to the board when time is up; it
     * stops by itself when no QR or port is selected.
     */
    private final Runnable expiry = new Runnable() {
        @Override public void run() {
            if (qr == null || selected == null) return;
            // Rounds the remaining milliseconds up to whole seconds: 119,500 ms left gives (119500
            // + 999) / 1000 = 120, shown as 02:00; 1 ms left still shows 00:01, and any time at or
            // past the deadline gives 0.
            var seconds = Math.max(0L,
                    (qrUntil - SystemClock.elapsedRealtime() + 999L) / 1000L);
            if (seconds == 0L) {
                showBoard();
                message("Đã ẩn mã QR trên màn hình.");
            } else {
                // Skipped while the port list is stale, so a connection message is not overwritten
                // by the countdown.
                if (notice != null && fresh)
                    message(String.format(Locale.ROOT, "Mã hiển thị trong %02d:%02d",
                            seconds / 60, seconds % 60));
                handler.postDelayed(this, 1_000);
            }
        }
    };

    /**
     * Picks the dark or light palette and reads the current screen size; shell() calls it on every
     * rebuild so a theme change applies at once.
     */
    private void paintTheme() {
        pageColor = dark ? 0xFF101915 : 0xFFEFF5F0;
        panelColor = dark ? 0xFF1C2A23 : 0xFFFFFFFF;
        textColor = dark ? 0xFFEDF6EF : 0xFF172920;
        secondaryColor = dark ? 0xFFA9B9AF : 0xFF50655B;
        activeColor = dark ? 0xFF87DCB2 : GREEN;
        widthDp = getResources().getConfiguration().screenWidthDp;
        compact = getResources().getConfiguration().screenHeightDp < 480;
    }

    /**
     * Converts dp to pixels with rounding; at density 2, dp(18) is 36.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Solid rounded background whose radius is given in dp.
     */
    private GradientDrawable panel(int color, int radius) {
        var drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Creates a label and appends it to parent; callers adjust layout afterwards.
     */
    private TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        parent.addView(view);
        return view;
    }

    /**
     * Creates a themed button and appends it; primary ones get white text on GREEN, others accent
     * text on the panel color, both with a ripple.
     */
    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        var control = new Button(this);
        control.setAllCaps(false);
        control.setText(label);
        control.setTextSize(compact ? 14 : 16);
        control.setTextColor(primary ? Color.WHITE : activeColor);
        control.setMinHeight(dp(compact ? 40 : 48));
        control.setPadding(dp(compact ? 10 : 16), dp(5), dp(compact ? 10 : 16), dp(5));
        control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x27087553),
                panel(primary ? GREEN : panelColor, 12), null));
        control.setOnClickListener(v -> action.run());
        parent.addView(control);
        return control;
    }

    /**
     * Single-line themed field at full width and fixed height, followed by a 10 dp gap.
     */
    private EditText input(LinearLayout parent, String hint, int type) {
        var view = new EditText(this);
        view.setSingleLine();
        view.setInputType(type);
        view.setTextColor(textColor);
        view.setHintTextColor(secondaryColor);
        view.setHint(hint);
        view.setTextSize(17);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setBackground(panel(panelColor, 10));
        var layout = new LinearLayout.LayoutParams(-1, dp(compact ? 40 : 49));
        layout.bottomMargin = dp(10);
        parent.addView(view, layout);
        return view;
    }

    /**
     * Writes into the notice of the current screen or dialog; an empty string hides it so it takes
     * no space, and null (an error without text) shows a general failure text.
     */
    private void message(String value) {
        if (value == null) value = "Đã xảy ra lỗi. Vui lòng thử lại.";
        notice.setText(value);
        notice.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns "" for absent or JSON-null values, so callers never get the text "null".
     */
    private static String str(JSONObject object, String name) {
        return object.isNull(name) ? "" : object.optString(name, "");
    }

    /**
     * Formats whole amounts with vi-VN digit grouping and appends the currency sign.
     */
    private static String money(long value) {
        var format = java.text.NumberFormat.getIntegerInstance(
                Locale.forLanguageTag("vi-VN"));
        return format.format(value) + " đ";
    }

    /**
     * Rebuilds the activity content: header, optional ticker, scrolling body and notice.
     * administrator selects the board layout with its background, menu button and ticker;
     * backButton adds a button back to the board. root, body and notice are replaced, so views of
     * the previous screen are discarded.
     */
    private void shell(String title, boolean administrator, boolean backButton) {
        paintTheme();
        // Blocks screenshots of the login screen in release builds.
        if (login == null && !debuggable())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = column();
        if (administrator) root.setBackground(new BoardBackground(dark));
        else root.setBackgroundColor(pageColor);
        // Base padding is kept in locals so the inset listener can add the bar insets to it on
        // every inset change instead of stacking them.
        int side = dp(compact ? 10 : 18), top = dp(compact ? 5 : 10), bottom = dp(compact ? 4 : 8);
        root.setPadding(side, top, side, bottom);
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, values) -> {
                // The keyboard inset is included so the login fields stay above it.
                var bars = values.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(side + bars.left, top + bars.top, side + bars.right,
                        bottom + bars.bottom);
                return values;
            });
        }
        // Root can take focus and requestFocus() below gives it focus, which keeps focus off the
        // text fields when the screen appears.
        root.setFocusableInTouchMode(true);

        var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        if (backButton) {
            // Screens under 520 dp wide show only the arrow; the content description keeps the
            // full label for screen readers.
            var back = button(header, widthDp < 520 ? "‹" : "‹  Quay lại", false,
                    this::showBoard);
            back.setContentDescription("Quay lại");
            var layout = new LinearLayout.LayoutParams(-2, dp(46));
            layout.rightMargin = dp(12);
            back.setLayoutParams(layout);
        }
        // Title size is 19 sp when compact, 32 sp above 1000 dp width, otherwise 23 sp; weight 1
        // lets it take the space the buttons leave.
        var headerText = text(header, title, compact ? 19 : widthDp > 1000 ? 32 : 23,
                textColor, true);
        headerText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        headerText.setMaxLines(2);
        // The board title stays on one line with an ellipsis so the menu button keeps its place.
        if (administrator) {
            headerText.setMaxLines(1);
            headerText.setEllipsize(TextUtils.TruncateAt.END);
            // The menu opens the password check in admin(), not the options directly.
            var menu = button(header, "⋯", false, this::admin);
            menu.setContentDescription("Quản trị");
            menu.setTextSize(23);
            var layout = new LinearLayout.LayoutParams(dp(42), dp(compact ? 40 : 44));
            layout.leftMargin = dp(8); menu.setLayoutParams(layout);
        }

        if (administrator) {
            var instruction = new InstructionTicker(this,
                    "Quý khách vui lòng chọn máy và gói cước cần sử dụng",
                    activeColor, compact ? 13 : 16);
            root.addView(instruction, new LinearLayout.LayoutParams(-1, dp(compact ? 23 : 31)));
        }
        // Fill viewport plus weight 1 lets the body fill the space between header and notice and
        // scroll when taller.
        var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        body.setPadding(0, dp(compact ? 5 : 12), 0, dp(compact ? 3 : 8));
        scroll.addView(body);

        notice = text(root, "", 14, secondaryColor, false);
        notice.setPadding(0, dp(3), 0, 0);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(View.GONE);
        setContentView(root);
        root.requestFocus();
        // Signed-in screens re-hide the bars after each rebuild.
        if (login != null) immersive();
    }

    /**
     * Saves the chosen theme and rebuilds the board, which repaints with the new palette.
     */
    private void appearance() {
        dialog().setTitle("Giao diện")
                .setSingleChoiceItems(new String[] {"Sáng", "Tối"}, dark ? 1 : 0,
                        (dialog, choice) -> {
                    dark = choice == 1;
                    prefs.edit().putBoolean(DARK, dark).apply();
                    dialog.dismiss();
                    showBoard();
                })
                .setNegativeButton("Đóng", null)
                .show();
    }

    /**
     * Sets window brightness as a 0–1 fraction of the percent, so 65 becomes 0.65; a negative
     * value hands control back to the system setting.
     */
    private void applyBrightness(Window window, int value) {
        var attributes = window.getAttributes();
        attributes.screenBrightness = value < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : value / 100f;
        window.setAttributes(attributes);
    }

    /**
     * Offers a seek bar for 10–100 percent that previews live; Save stores it, the neutral button
     * removes it, and every dismissal reapplies whatever is saved, so Cancel undoes the preview.
     */
    private void brightness() {
        int saved = prefs.getInt(BRIGHTNESS, -1);
        var content = column();
        content.setPadding(dp(20), dp(4), dp(20), dp(4));
        var value = text(content, saved < 0 ? "Theo hệ thống" : saved + "%", 16,
                textColor, false);
        var seek = new SeekBar(this);
        seek.setContentDescription("Độ sáng màn hình");
        seek.setMax(90);
        // Progress is percent minus MIN_BRIGHTNESS: with no saved value the bar starts at 65
        // percent (progress 55), and the maximum 90 maps to 100 percent.
        seek.setProgress((saved < 0 ? 65 : saved) - MIN_BRIGHTNESS);
        content.addView(seek, new LinearLayout.LayoutParams(-1, -2));

        var dialog = dialog().setTitle("Độ sáng màn hình")
                .setView(content)
                .setNegativeButton("Hủy", null)
                .setNeutralButton("Theo hệ thống", (dialogView, choice) -> prefs.edit()
                        .remove(BRIGHTNESS).apply())
                .setPositiveButton("Lưu", (dialogView, choice) -> prefs.edit()
                        .putInt(BRIGHTNESS, seek.getProgress() + MIN_BRIGHTNESS).apply())
                .create();
        // Button handlers run before the dialog dismisses, so this reads the value they just
        // wrote.
        dialog.setOnDismissListener(dismissed -> applyBrightness(getWindow(),
                prefs.getInt(BRIGHTNESS, -1)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar ignored, int progress, boolean fromUser) {
                // Ignores programmatic changes such as the initial setProgress.
                if (!fromUser) return;
                int percent = progress + MIN_BRIGHTNESS;
                value.setText(percent + "%");
                applyBrightness(getWindow(), percent);
                // The dialog has its own window, so it is set separately to show the preview there
                // too.
                applyBrightness(dialog.getWindow(), percent);
            }
            @Override public void onStartTrackingTouch(SeekBar ignored) {}
            @Override public void onStopTrackingTouch(SeekBar ignored) {}
        });
        dialog.show();
        // Width is set after show(), capped at 420 dp and kept 24 dp narrower than the screen.
        dialog.getWindow().setLayout(dp(Math.min(widthDp - 24, 420)), -2);
    }

    /**
     * Builds the sign-in form; success stores the session, switches to the board, hides the
     * keyboard, locks the task and fetches ports at once.
     */
    private void showLogin() {
        shell("QRBox KIOSK", false, false);
        var form = column();
        // Form width clamps screen width minus 48 dp to 265–440 dp: 360 dp wide gives 312 dp, 1280
        // dp wide gives 440 dp.
        var layout = new LinearLayout.LayoutParams(
                dp(Math.min(440, Math.max(265, widthDp - 48))), -2);
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(form, layout);
        var title = text(form, "Đăng nhập tài khoản QRBox", 23, textColor, true);
        title.setPadding(0, dp(4), 0, dp(14));
        var phone = input(form, "Số điện thoại doanh nghiệp", PHONE);
        var password = input(form, "Mật khẩu", SECRET);
        // Created with an empty action; the real listener below needs the submit reference so it
        // can disable the button.
        var submit = button(form, "Đăng nhập và khóa màn hình", true, () -> {});
        submit.setOnClickListener(value -> {
            String number = phone.getText().toString().trim();
            String secret = password.getText().toString();
            if (number.isEmpty() || secret.isEmpty()) {
                message("Nhập số điện thoại và mật khẩu.");
                return;
            }
            // A request already in flight ignores further taps.
            if (authenticating) return;
            authenticating = true;
            submit.setEnabled(false);
            task(() -> {
                var result = authenticate(number, secret);
                var investor = result.optJSONObject("investor");
                // Keeps the typed credentials for later silent re-sign-in; a missing investor
                // object leaves the name empty.
                var account = new Login(number, secret,
                        investor == null ? "" : str(investor, "name"));
                save(account, str(result, "token"));
                return account;
            }, saved -> {
                authenticating = false;
                // If a session already exists when this returns, the result is not applied.
                if (login != null) return;
                login = saved;
                showBoard();
                var keyboard = getSystemService(InputMethodManager.class);
                keyboard.hideSoftInputFromWindow(root.getWindowToken(), 0);
                acquireLock();
                // Loads ports at once instead of waiting for the next poll tick.
                refresh();
            }, error -> {
                authenticating = false;
                submit.setEnabled(true);
                // The server or validation text is shown as it comes.
                message(error.getMessage());
            });
        });
    }

    /**
     * Edits the suffix of the board title, trimmed and at most 60 characters; an empty name brings
     * the default back on the next showBoard().
     */
    private void editDisplayName() {
        var content = column();
        content.setPadding(dp(20), dp(4), dp(20), 0);
        var name = input(content, "Mặc định " + DEFAULT_DISPLAY_NAME, TEXT);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(60)});
        name.setText(prefs.getString(DISPLAY_NAME, ""));
        // Puts the cursor after the loaded name.
        name.setSelection(name.length());
        dialog().setTitle("Tên hiển thị KIOSK")
                .setView(content)
                .setNegativeButton("Hủy", null)
                .setPositiveButton("Lưu", (dialog, which) -> {
                    prefs.edit().putString(DISPLAY_NAME, name.getText().toString().trim()).apply();
                    showBoard();
                })
                .show();
    }

    /**
     * Returns to the card grid: closes any detail dialog, voids pending QR replies by bumping
     * pageRevision, clears selection and QR, and rebuilds the screen.
     */
    private void showBoard() {
        if (details != null) {
            details.dismiss();
            details = null;
        }
        pageRevision++;
        board = true;
        waiting = false;
        selected = null;
        qr = null;
        chosenPackage = null;
        // Stops the countdown, since no QR remains.
        handler.removeCallbacks(expiry);
        var saved = prefs.getString(DISPLAY_NAME, "");
        if (saved.isEmpty()) saved = DEFAULT_DISPLAY_NAME;
        shell("QRBox KIOSK - " + saved, true, false);
        // Kept apart from body because detailShell() reassigns body; renderPorts() keeps drawing
        // into the board even while a dialog is open.
        boardBody = body;
        renderPorts();
    }

    /**
     * Redraws the board from ports and visible: a hint when no ports are chosen, loading text
     * while the list is stale, otherwise up to three cards in one row.
     */
    private void renderPorts() {
        if (boardBody == null) return;
        boardBody.removeAllViews();
        boardBody.setGravity(Gravity.CENTER);
        int maxPorts = 3;
        if (visible.isEmpty()) {
            text(boardBody, "Chưa chọn cổng hiển thị", 24, textColor, true)
                    .setGravity(Gravity.CENTER);
            text(boardBody, "Mở ⋯ để chọn cổng.", 16, secondaryColor, false)
                    .setGravity(Gravity.CENTER);
            return;
        }
        if (!fresh) {
            text(boardBody, "Đang tải trạng thái cổng…", 20, secondaryColor, false)
                    .setGravity(Gravity.CENTER);
            return;
        }
        var shown = new ArrayList<Port>();
        // Cards follow the server's list order, not the order of selection; chosen ports that are
        // offline or in other states are left out.
        for (var port : ports) {
            if (!visible.contains(port.key())) continue;
            // Online ports in the stopping state still show, as a card waiting for power to go
            // off.
            if (port.ready() || port.active() || port.starting()
                    || (port.state().equals("stopping") && port.online())) shown.add(port);
            if (shown.size() == maxPorts) break;
        }
        if (shown.isEmpty()) {
            text(boardBody, "Chưa có cổng khả dụng", 24, textColor, true)
                    .setGravity(Gravity.CENTER);
            return;
        }
        int outerPadding = compact ? 52 : 64;
        int gap = compact ? 8 : 16;
        // Cards split the width left after padding and two gaps, capped at 400 dp: 1280 dp wide
        // and not compact gives (1280 − 64 − 32) / 3 = 394 dp. Height is screen height minus
        // header room, clamped to 155–410 dp.
        int cardWidth = Math.min(400,
                Math.max(1, (widthDp - outerPadding - gap * 2) / maxPorts));
        int cardHeight = Math.min(410, Math.max(155,
                getResources().getConfiguration().screenHeightDp - (compact ? 118 : 154)));
        var rowLayout = new LinearLayout(this);
        rowLayout.setGravity(Gravity.CENTER);
        boardBody.addView(rowLayout, new LinearLayout.LayoutParams(-1, -2));
        for (var port : shown) {
            var card = column();
            var layout = new LinearLayout.LayoutParams(dp(cardWidth), dp(cardHeight));
            if (rowLayout.getChildCount() > 0) layout.leftMargin = dp(gap);
            rowLayout.addView(card, layout);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            int cardPadding = compact ? 7 : 14;
            card.setPadding(dp(cardPadding), dp(cardPadding), dp(cardPadding), dp(cardPadding));
            stylePort(card, port.ready());
            // Ready cards use the accent color; every other state uses a second palette that
            // depends on the theme.
            int accent = port.ready() ? activeColor : (dark ? 0xFFF6C97C : 0xFF805019);
            // The three predicates exclude one another, so the last fallback covers the stopping
            // ports admitted above.
            String stateText = port.active() ? "Đang sử dụng"
                    : port.ready() ? "Sẵn sàng"
                    : port.starting() ? "Đang chờ thiết bị" : "Đang tắt";
            var state = text(card, stateText, compact ? 12 : 15, accent, true);
            state.setGravity(Gravity.CENTER);
            state.setBackground(panel(port.ready()
                    ? (dark ? 0xFF254C38 : 0xFFDFF4E8)
                    : (dark ? 0xFF4B3927 : 0xFFFFEFD7), 14));
            state.setPadding(dp(8), dp(4), dp(8), dp(4));
            state.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            var illustrationLayout = new LinearLayout.LayoutParams(-1, 0, 1);
            illustrationLayout.topMargin = dp(compact ? 5 : 8);
            illustrationLayout.bottomMargin = dp(compact ? 3 : 5);
            card.addView(new PortIllustration(this, port.label()), illustrationLayout);
            var label = text(card, port.name(), compact ? 19 : 26, textColor, true);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            var stationName = text(card, port.station(), compact ? 11 : 14,
                    secondaryColor, false);
            stationName.setGravity(Gravity.CENTER);
            stationName.setMaxLines(1);
            stationName.setEllipsize(TextUtils.TruncateAt.END);
            String prompt = port.ready() ? "Chạm để chọn gói"
                    : port.active() ? "Cổng đang cấp điện"
                    : port.starting() ? "Chờ cổng bật" : "Chờ cổng ngắt điện";
            var promptText = text(card, prompt, compact ? 12 : 15, accent, true);
            promptText.setGravity(Gravity.CENTER);
            promptText.setPadding(0, dp(5), 0, 0);
            // Only ready cards are focusable and tappable.
            if (port.ready()) {
                card.setFocusable(true);
                card.setOnClickListener(value -> {
                    // Looks the port up again at tap time, since the card may predate the latest
                    // refresh.
                    var current = port(port.key());
                    if (fresh && current != null && current.ready()) showPackages(current);
                });
                card.setContentDescription(port.label() + ", " + stateText + ", " + prompt);
            }
        }
    }

    /**
     * Gives every card a vertical gradient and elevation; ready cards add a focus highlight and a
     * ripple. The outline follows the background so the shadow takes its rounded shape.
     */
    private void stylePort(LinearLayout card, boolean ready) {
        var shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {dark ? 0xFF294237 : Color.WHITE, dark ? 0xFF172B24 : 0xFFEDF6F1});
        shape.setCornerRadius(dp(20));
        card.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        card.setElevation(dp(ready ? 5 : 3));
        if (ready) {
            var focused = panel(dark ? 0xFF264735 : 0xFFE5F5EC, 20);
            focused.setStroke(dp(2), activeColor);
            var states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_focused}, focused);
            states.addState(new int[] {}, shape);
            card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x26087553), states, null));
        } else {
            card.setBackground(shape);
        }
    }

    /**
     * Shows or updates the single detail dialog with heading, close button, scrolling body and
     * notice, then sizes it. body and notice are repointed into the dialog, so message() writes
     * there until showBoard() rebuilds.
     */
    private void detailShell(String title, int maxHeight) {
        if (details == null) {
            details = new Dialog(this);
            details.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Cancelling the dialog returns to the board, which also clears the selection.
            details.setOnCancelListener(value -> showBoard());
        }
        int side = 13, vertical = 9;
        var panel = column();
        panel.setPadding(dp(side), dp(vertical), dp(side), dp(vertical));
        panel.setBackground(panel(pageColor, 17));

        var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header);
        var heading = text(header, title, compact ? 17 : 22, textColor, true);
        heading.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        var close = button(header, "×", false, this::showBoard);
        close.setContentDescription("Đóng");
        close.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(40)));

        var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        scroll.addView(body);
        notice = text(panel, "", compact ? 12 : 14, secondaryColor, false);
        notice.setVisibility(View.GONE);
        // Only the content is swapped on a reused dialog, so moving from packages to QR or waiting
        // does not close and reopen it.
        details.setContentView(panel);
        var window = details.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.42f);
        if (!details.isShowing()) details.show();
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        // Width is 58 percent of the screen, clamped to 290–530 dp and at least 24 dp short of it;
        // height is 74 percent of screen height, at least 146 dp and at most screen height minus
        // 20, then capped by maxHeight. A 1280 × 800 dp screen gives 530 dp wide and
        // min(maxHeight, 592) dp tall.
        int desiredWidth = Math.min(530, Math.max(290, (int) (widthDp * 0.58f)));
        desiredWidth = Math.min(desiredWidth, widthDp - 24);
        int desiredHeight = Math.max(146, (int) (screenHeight * 0.74f));
        desiredHeight = Math.min(desiredHeight, screenHeight - 20);
        window.setLayout(dp(desiredWidth), dp(Math.min(maxHeight, desiredHeight)));
    }

    /**
     * Opens the package list for a ready port and records its packages_version so refresh() can
     * close the list if prices change.
     */
    private void showPackages(Port port) {
        pageRevision++;
        board = false;
        selected = port;
        waiting = false;
        selectedVersion = port.version();
        qr = null;
        chosenPackage = null;
        // Counts only packages with positive price and duration, the same filter the buttons use,
        // to size the dialog: three packages give 55 × 3 + 89 = 254 dp, none gives the 134 dp
        // floor.
        int optionCount = 0;
        for (int i = 0; i < port.packages().length(); i++) {
            var option = port.packages().optJSONObject(i);
            if (option != null && option.optLong("price") > 0 && option.optInt("duration") > 0) optionCount++;
        }
        detailShell(port.label(), Math.max(134, (compact ? 46 : 55) * optionCount + 89));
        text(body, "Chọn gói", compact ? 17 : 22, textColor, true);
        int shown = 0;
        for (int i = 0; i < port.packages().length(); i++) {
            var value = port.packages().optJSONObject(i);
            if (value == null || value.optLong("price", 0) <= 0 || value.optInt("duration") <= 0)
                continue;
            shown++;
            // Keeps the index into the server's array, skipped entries included, because the QR
            // request names the package by that index.
            var selection = i;
            int duration = value.optInt("duration");
            // Durations are in seconds: 300 shows as 5 minutes, 90 stays 90 seconds.
            String amount = duration % 60 == 0
                    ? (duration / 60) + " phút" : duration + " giây";
            var button = button(body, str(value, "name") + "   ·   " + amount + "   ·   "
                    + money(value.optLong("price")), false,
                    () -> requestQr(port, selection, value));
            var layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = dp(9);
            button.setLayoutParams(layout);
        }
        if (shown == 0)
            text(body, "Cổng chưa có gói thanh toán VietQR.", 17, secondaryColor, false);
    }

    /**
     * Requests a QR image for one package and shows it only if nothing changed while it loaded.
     */
    private void requestQr(Port port, int packageIndex, JSONObject packageData) {
        // Refused while the list is stale, since the port's version may be outdated.
        if (!fresh) return;
        // This request's revision; any later navigation or request bumps pageRevision and voids
        // this reply.
        int revision = ++pageRevision;
        var owner = login;
        message("Đang lấy mã VietQR…");
        // Disables every package button until the reply arrives, preventing duplicate requests.
        for (int i = 0; i < body.getChildCount(); i++) body.getChildAt(i).setEnabled(false);
        // Sends station id, connector number, package index and packages_version; the reply's
        // image_url is downloaded within the same background job.
        task(() -> authenticated(owner, value -> paymentImage(str(api.object("package_qr.php", value, null,
                "device_mac", port.id(), "port_id", Integer.toString(port.number()),
                "index", Integer.toString(packageIndex),
                "version", port.version()), "image_url"))), bitmap -> {
            // Drops the reply if the user moved on, signed out or the dialog closed.
            if (revision != pageRevision || owner != login || selected == null) return;
            var current = port(port.key());
            // Re-checks against the latest poll: the port must still be ready and on the version
            // the package was chosen from.
            if (!fresh || current == null || !current.ready()
                    || !Objects.equals(port.version(), current.version())) {
                showBoard();
                message("Cổng hoặc gói đã thay đổi. Vui lòng chọn lại.");
                return;
            }
            qr = bitmap;
            chosenPackage = packageData;
            // The QR stays on screen for 120 seconds.
            qrUntil = SystemClock.elapsedRealtime() + 120_000L;
            showQr();
        }, error -> {
            // On failure the list is rebuilt, which re-enables the buttons, and the error text
            // shows in the dialog.
            if (revision != pageRevision) return;
            showPackages(port);
            message(error.getMessage());
        });
    }

    /**
     * Downloads and decodes the QR image from the URL the server returned, with 10 s connect and
     * read timeouts.
     */
    private Bitmap paymentImage(String imageUrl) throws Exception {
        var url = new URL(imageUrl);
        // Only HTTPS on one fixed host is accepted, and redirects are disabled below, so the image
        // is read only from that host.
        if (!"https".equals(url.getProtocol()) || !"img.vietqr.io".equals(url.getHost()))
            throw new IllegalArgumentException("Địa chỉ ảnh VietQR không hợp lệ.");
        var connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        // An error HTTP status makes getInputStream() throw, which reaches the caller's error
        // path; disconnect in finally releases the connection either way.
        try (var input = connection.getInputStream()) {
            var bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IllegalStateException("Không đọc được ảnh VietQR.");
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shows package name, price and instructions beside the QR in a dialog at most 410 dp tall,
     * then restarts the countdown.
     */
    private void showQr() {
        detailShell(selected.label(), 410);
        var layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        body.addView(layout, new LinearLayout.LayoutParams(-1, -1));
        var info = column();
        info.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(info, new LinearLayout.LayoutParams(0, -1, 1));
        text(info, "Quét VietQR", widthDp > 850 ? 36 : 24, textColor, true);
        text(info, str(chosenPackage, "name"), 20, textColor, false);
        text(info, money(chosenPackage.optLong("price")),
                widthDp > 850 ? 34 : 23, activeColor, true);
        text(info, "Mở ứng dụng ngân hàng và quét mã bên cạnh.", 16, secondaryColor, false);

        var image = new ImageView(this);
        image.setImageBitmap(qr);
        image.setContentDescription("Mã VietQR thanh toán");
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.WHITE);
        // Recomputes the dialog height detailShell() used with maxHeight 410, then leaves 75 dp
        // for heading and padding.
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        int dialogHeight = Math.min(410, (int) (screenHeight * 0.74f));
        int availableHeight = Math.max(90, dialogHeight - 75);
        // Dialog width in dp, taken from the pixel width detailShell() set.
        double dialogWidth = details.getWindow().getAttributes().width
                / getResources().getDisplayMetrics().density;
        // On an 800 dp tall screen with a 530 dp dialog: height min(410, 592) − 75 = 335 dp, width
        // 530 / 2 − 15 = 250 dp, so a square image gets side min(250, 335) = 250 dp, never below
        // 90 dp.
        int availableWidth = (int) dialogWidth / 2 - 15;
        // Keeps the image's aspect ratio, limited to about half the dialog width.
        int side = Math.min(availableWidth,
                Math.round((float) availableHeight * qr.getWidth() / qr.getHeight()));
        var imageLayout = new LinearLayout.LayoutParams(dp(Math.max(90, side)), dp(availableHeight));
        imageLayout.leftMargin = dp(10);
        layout.addView(image, imageLayout);
        // Removing first keeps a single countdown chain.
        handler.removeCallbacks(expiry);
        handler.post(expiry);
    }

    /**
     * Shows that the port is starting; refresh() closes it once the port becomes active, returns
     * to ready, or changes.
     */
    private void showWaiting(Port port) {
        board = false;
        selected = port;
        waiting = true;
        qr = null;
        detailShell(port.label(), 153);
        text(body, "Đang chờ thiết bị", 29, textColor, true);
        text(body, "Màn hình tự cập nhật khi cổng báo hoạt động.", 17, secondaryColor, false);
    }

    /**
     * Alert dialog builder in the dark or light Material theme, matching the board.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * Asks for the account password again and opens the admin options once the server accepts it.
     */
    private void admin() {
        var owner = login;
        if (owner == null) return;
        var form = column();
        form.setPadding(dp(16), 0, dp(16), 0);
        var password = input(form, "Mật khẩu tài khoản QRBox", SECRET);
        // Turns off full-screen extract editing so the dialog stays visible while typing; Done
        // submits.
        password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        var status = text(form, "", 13, secondaryColor, false);
        status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The positive button gets a null listener here and its click handler is set after show(),
        // so a failed check leaves the dialog open.
        var dialog = dialog().setTitle("Xác thực quản trị")
                .setView(form)
                .setNegativeButton("Hủy", null)
                .setPositiveButton("Xác thực", null)
                .create();
        // Blocks screenshots of the password dialog in release builds.
        if (!debuggable()) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        dialog.getWindow().setLayout(dp(Math.min(widthDp - 24, 420)), -2);
        // getButton only returns the button once the dialog has been shown.
        var verify = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Runnable submit = () -> {
            // The enabled state doubles as an in-flight guard shared by the button and the
            // keyboard Done action.
            if (!verify.isEnabled()) return;
            var value = password.getText().toString();
            if (value.isEmpty()) {
                status.setText("Nhập mật khẩu.");
                status.setVisibility(View.VISIBLE);
                return;
            }
            verify.setEnabled(false);
            status.setText("Đang xác thực…");
            status.setVisibility(View.VISIBLE);
            var keyboard = getSystemService(InputMethodManager.class);
            keyboard.hideSoftInputFromWindow(password.getWindowToken(), 0);
            // Token from before re-authentication; it is logged out after success because the new
            // sign-in replaces it.
            var previous = token;
            task(() -> {
                // Aborts if the session changed while the job was queued.
                if (owner != login) throw new InterruptedException();
                var result = authenticate(owner.phone(), value);
                var investor = result.optJSONObject("investor");
                // Keeps the old name when the reply has no investor object.
                var verified = new Login(owner.phone(), value,
                        investor == null ? owner.name() : str(investor, "name"));
                save(verified, str(result, "token"));
                return verified;
            }, verified -> {
                if (owner != login) return;
                login = verified;
                // Clears loading because a refresh started under the replaced Login returns early
                // from its callback without clearing it, which would otherwise stop polling.
                loading = false;
                // If the user cancelled during verification, the session still updates but the
                // options do not open.
                boolean wasShowing = dialog.isShowing();
                dialog.dismiss(); if (wasShowing) adminOptions();
                // Best-effort logout of the replaced token; its result and errors are ignored.
                if (previous != null) task(() -> api.request("logout.php", previous,
                        BusinessApi.json()), logout -> {}, ignored -> {});
            }, error -> {
                // Errors that arrive after the dialog closed are dropped.
                if (!dialog.isShowing()) return;
                status.setText(error.getMessage() == null
                        ? "Xác thực thất bại. Vui lòng thử lại." : error.getMessage());
                verify.setEnabled(true);
            });
        };
        verify.setOnClickListener(v -> submit.run());
        password.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submit.run();
            return true;
        });
    }

    /**
     * True for debug builds, where screenshot blocking is skipped.
     */
    private boolean debuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Admin actions are picked by index; the last one asks for confirmation before signOut().
     */
    private void adminOptions() {
        var items = new String[] {"Chọn cổng hiển thị", "Tên hiển thị KIOSK",
                "Giao diện Sáng / Tối", "Độ sáng màn hình", "Khóa màn hình", "Đăng xuất"};
        dialog().setTitle("Quản trị QRBox")
                .setItems(items, (dialog, choice) -> {
                    // Index 4 resets lockTried so acquireLock() tries again, for example after an
                    // earlier failure.
                    if (choice == 0) loadAdminPorts();
                    else if (choice == 1) editDisplayName();
                    else if (choice == 2) appearance();
                    else if (choice == 3) brightness();
                    else if (choice == 4) { lockTried = false; acquireLock(); }
                    else dialog().setTitle("Đăng xuất QRBox KIOSK?")
                            .setNegativeButton("Hủy", null)
                            .setPositiveButton("Đăng xuất", (dialogView, value) -> signOut())
                            .show();
                })
                .setNegativeButton("Đóng", null)
                .show();
    }

    /**
     * Opens the port picker from the cached list when it is fresh and non-empty; otherwise fetches
     * stations first and refreshes the board with them as well.
     */
    private void loadAdminPorts() {
        if (fresh && !ports.isEmpty()) {
            selectPorts();
            return;
        }
        var owner = login;
        message("Đang tải cổng…");
        task(() -> authenticated(owner, value -> parse(api.list("stations.php", value))),
                result -> {
                    if (owner != login) return;
                    message("");
                    ports.clear();
                    ports.addAll(result);
                    fresh = true;
                    renderPorts();
                    if (result.isEmpty()) message("Tài khoản chưa có cổng TVO hoặc Shelly.");
                    else selectPorts();
                }, error -> {
                    if (owner == login) message(error.getMessage());
                });
    }

    /**
     * Multi-choice list of all parsed ports, pre-checked from visible, allowing at most three.
     */
    private void selectPorts() {
        // Snapshot, so indexes stay aligned with labels even if a refresh replaces ports while the
        // dialog is open.
        var candidates = new ArrayList<>(ports);
        var labels = new String[candidates.size()];
        var checked = new boolean[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            var port = candidates.get(i);
            labels[i] = port.label() + " · " + port.number();
            checked[i] = visible.contains(port.key());
        }
        dialog().setTitle("Chọn tối đa 3 cổng")
                .setMultiChoiceItems(labels, checked, (dialog, which, enabled) -> {
                    checked[which] = enabled;
                    int count = 0;
                    for (var value : checked) if (value) count++;
                    // A fourth check is undone both in the array and in the list view, which
                    // otherwise keeps its own checked state.
                    if (count > 3) {
                        checked[which] = false;
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        Toast.makeText(this, "Tối đa 3 cổng", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Hủy", null)
                .setPositiveButton("Lưu", (dialog, which) -> {
                    visible.clear();
                    // Keys are saved in list order and capped at three; a copy of the set is
                    // written to preferences.
                    for (int i = 0; i < candidates.size() && visible.size() < 3; i++)
                        if (checked[i]) visible.add(candidates.get(i).key());
                    prefs.edit().putStringSet(PORTS, new HashSet<>(visible)).apply();
                    showBoard();
                })
                .show();
    }

    /**
     * Ends the session locally first, then releases lock-task and shows the login screen; the
     * token is captured beforehand for the logout call.
     */
    private void signOut() {
        var previous = token;
        synchronized (this) {
            login = null;
            token = null;
            vault.clear();
        }
        visible.clear();
        // Port choices are removed too, so the next account starts with an empty board.
        prefs.edit().remove(PORTS).apply();
        ports.clear();
        fresh = false;
        loading = false;
        releaseLock();
        // Runs after login is null, so shell() applies the screenshot block for the login screen.
        showLogin();
        if (previous != null) {
            // Logout is a best-effort server invalidation. The local kiosk session has
            // already been removed even when the network is unavailable.
            task(() -> api.request("logout.php", previous, BusinessApi.json()),
                    ignored -> {}, ignored -> {});
        }
    }
}
