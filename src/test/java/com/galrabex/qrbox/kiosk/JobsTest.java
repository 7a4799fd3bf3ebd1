/*
 * Drives KioskActivity end to end through KioskHarness, with one test per user job. Each test
 * launches the activity, signs in against the StandIn server that the harness starts, then taps,
 * types and picks dialog items by their visible Vietnamese text and checks what the screen shows.
 * Changes on the device side are played by edit or by rewriting the data file. Because the board
 * refreshes on a 4 s polling clock, screen checks made after a change go through until, awaitText
 * or poll rather than being read at once.
 */
package com.galrabex.qrbox.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/jobs.md, each with the harmless mistake the code checks for. */
public class JobsTest extends KioskHarness {
    @Test public void startShowsSignInAndRejectsEmptyFields() {
        launch();
        assertTrue(shows("QRBox KIOSK") && shows("Đăng nhập tài khoản QRBox"));
        assertTrue(shows("Số điện thoại doanh nghiệp") && shows("Mật khẩu"));
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so a nonzero AND means the activity
        // set it.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both fields are still empty here, so the expected result is the fill-in prompt and not a
        // server reply.
        click("Đăng nhập và khóa màn hình");
        assertTrue(shows("Nhập số điện thoại và mật khẩu."));
    }

    @Test public void startWithKeptSessionOpensBoard() {
        launch();
        signIn();
        // The second launch builds a new activity, and the test expects it to skip sign-in because
        // signIn left the session in SessionStore's preferences file.
        launch();
        assertTrue(shows("QRBox KIOSK - Trạm Sạc Mẫu"));
        assertFalse(shows("Đăng nhập tài khoản QRBox"));
    }

    @Test public void signInShowsRefusalThenLocksAndLoadsPorts() throws Exception {
        keepPorts(READY_PORT);
        launch();
        type("Số điện thoại", PHONE);
        type("Mật khẩu", "wrong");
        click("Đăng nhập và khóa màn hình");
        // StandIn answers a wrong password with 403 and a message, and the screen must show that
        // message word for word.
        awaitText("Sai số điện thoại hoặc mật khẩu.");
        signIn();
        assertTrue(shows("QRBox KIOSK - Trạm Sạc Mẫu"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                activity.getSystemService(ActivityManager.class).getLockTaskModeState());
        // keptToken parses the kept session as JSON and reads its token field, so a non-empty
        // value means save ran after the successful sign-in.
        assertFalse(keptToken().isEmpty());
        awaitText("Sẵn sàng");
    }

    @Test public void boardFollowsPortsLosesServerAndSignsInAgain() throws Exception {
        keepPorts(READY_PORT, CHARGING_PORT, STARTING_PORT);
        launch();
        signIn();
        awaitText("Sẵn sàng");
        assertTrue(shows("Đang sử dụng") && shows("Đang chờ thiết bị"));
        // Each card carries its station name as a label, so three cards on one station give a
        // count of 3.
        assertEquals(3, count("Trạm sạc xe máy"));
        // The content view's first child is the board, whose background and inner views are
        // checked by type.
        var board = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(board.getBackground() instanceof BoardBackground);
        assertEquals(3, find(board, PortIllustration.class).size());
        assertEquals(1, find(board, InstructionTicker.class).size());
        // edit(0, 0, ...) changes the first connector of the first station in the data file. After
        // one polling period two cards must read in use, which until waits for while the io thread
        // fetches.
        edit(0, 0, "status", "charging");
        advance(4);
        until("two ports in use", () -> count("Đang sử dụng") == 2);

        // A lone "{" makes StandIn fail to parse its data file, so it answers 500 with no body,
        // and the kiosk must report the lost connection on the next poll.
        java.nio.file.Files.writeString(DATA, "{");
        poll("Mất kết nối. Đang tải lại trạng thái cổng.");
        // The server is back, and the kept token has meanwhile been logged out.
        standIn();
        var old = keptToken();
        // Logging out removes the token from StandIn's sessions, so the kiosk's next stations.php
        // call gets a bare 401.
        new BusinessApi().request("logout.php", old, BusinessApi.json());
        advance(4);
        // The kiosk must sign in again by itself, which gives a new token. With the fresh data
        // file, only one port is back in use.
        until("a new session", () -> !old.equals(keptToken()) && count("Đang sử dụng") == 1);
        assertFalse(shows("Mất kết nối"));
    }

    @Test public void adminCheckRefusesEmptyAndWrongPasswordsThenLogsOldTokenOut() throws Exception {
        launch();
        signIn();
        var old = keptToken();
        click("⋯");
        click("Xác thực");
        // An empty admin password must get the fill-in prompt.
        assertTrue(shows("Nhập mật khẩu."));
        type("Mật khẩu tài khoản QRBox", "wrong");
        click("Xác thực");
        awaitText("Sai số điện thoại hoặc mật khẩu.");
        type("Mật khẩu tài khoản QRBox", PASSWORD);
        click("Xác thực");
        until("admin menu", () -> items().contains("Chọn cổng hiển thị"));
        // Passing the admin check is expected to log the previous token out; refused calls
        // stations.php on each turn of until and waits for a 401.
        until("old token logged out", () -> refused(old));
    }

    @Test public void portsToShowAtMostThreeKeptAcrossRestarts() {
        launch();
        signIn();
        openAdmin();
        choose("Chọn cổng hiển thị");
        awaitText("Chọn tối đa 3 cổng");
        var ports = items();
        // The fourth pick would exceed three ports, so the test expects a toast and that item to
        // stay unchecked in the dialog.
        for (var label : List.of("Trạm sạc xe máy · Cổng 1 · 1", "Trạm sạc xe máy · Cổng 2 · 2",
                "Máy giặt tầng 1 · Máy giặt 1 · 1", "Trạm sạc xe máy · Cổng 3 · 3")) choose(label);
        assertEquals("Tối đa 3 cổng", ShadowToast.getTextOfLatestToast());
        // The index taken from items matches the row position in the dialog's ListView.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(ports.indexOf("Trạm sạc xe máy · Cổng 3 · 3")));
        click("Lưu");
        // The test expects the three saved ports to show as two ready cards and one card in use.
        until("three cards", () -> count("Sẵn sàng") == 2 && count("Đang sử dụng") == 1);
        // After a relaunch the same cards must come back from the kept choice.
        launch();
        until("three cards again", () -> count("Sẵn sàng") == 2 && count("Đang sử dụng") == 1);
    }

    @Test public void displayNameAndEmptyBringsDefaultBack() {
        launch();
        signIn();
        openAdmin();
        choose("Tên hiển thị KIOSK");
        // type finds the field by its hint, which names the default. The spaces at both ends must
        // be trimmed off in the title.
        type("Mặc định Trạm Sạc Mẫu", "  Quầy sạc A  ");
        click("Lưu");
        assertTrue(shows("QRBox KIOSK - Quầy sạc A"));
        openAdmin();
        choose("Tên hiển thị KIOSK");
        // Saving an empty name must bring back the default title.
        type("Mặc định Trạm Sạc Mẫu", "");
        click("Lưu");
        assertTrue(shows("QRBox KIOSK - Trạm Sạc Mẫu"));
    }

    @Test public void darkThemeRepaintsBoardAndIsKept() {
        launch();
        signIn();
        openAdmin();
        choose("Giao diện Sáng / Tối");
        choose("Tối");
        // labels lists dialog texts first, so once the menu has closed, the first label is a board
        // text whose colour the theme sets.
        assertEquals(0xFFEDF6EF, labels().get(0).getCurrentTextColor());
        launch();
        assertEquals(0xFFEDF6EF, labels().get(0).getCurrentTextColor());
    }

    @Test public void brightnessPreviewsSavesCancelsAndFollowsSystem() {
        launch();
        signIn();
        openAdmin();
        choose("Độ sáng màn hình");
        // One step right is expected to preview 0.70 at once, before anything is saved.
        slide();
        assertEquals(0.70f, brightness(), 0.001f);
        click("Hủy");
        // Cancelling must drop the preview back to BRIGHTNESS_OVERRIDE_NONE, so the system setting
        // applies again.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
        openAdmin();
        choose("Độ sáng màn hình");
        slide();
        click("Lưu");
        // Only a saved value must survive a new launch.
        launch();
        assertEquals(0.70f, brightness(), 0.001f);
        openAdmin();
        choose("Độ sáng màn hình");
        // "Theo hệ thống" must clear the kept override.
        click("Theo hệ thống");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
    }

    private float brightness() { return activity.getWindow().getAttributes().screenBrightness; }

    /** Moves the brightness bar one step right, as the user's key or finger does. */
    private void slide() {
        // A SeekBar moves by its key step on DPAD_RIGHT in onKeyDown, the same path as a hardware
        // key.
        inDialog(SeekBar.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test public void screenLockAsDeviceOwnerAndItsFailure() {
        var policy = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class));
        var admin = new ComponentName(RuntimeEnvironment.getApplication(), KioskAdmin.class);
        // Making KioskAdmin device owner before launch lets the kiosk allow-list its own package
        // for lock task; the test then checks the package is listed and the task is locked.
        policy.setDeviceOwner(admin);
        launch();
        signIn();
        var manager = activity.getSystemService(DevicePolicyManager.class);
        assertTrue(List.of(manager.getLockTaskPackages(admin)).contains(activity.getPackageName()));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                activity.getSystemService(ActivityManager.class).getLockTaskModeState());
        // Another admin of this package owns the device: allow-listing is refused.
        policy.setDeviceOwner(new ComponentName(activity, "com.galrabex.qrbox.kiosk.OtherAdmin"));
        openAdmin();
        choose("Khóa màn hình");
        // Asking for the lock again must show the failure text and leave the admin able to retry.
        assertTrue(shows("Chưa khóa được màn hình. Quản trị có thể thử khóa lại."));
    }

    @Test public void signOutClearsSessionPortsAndLock() throws Exception {
        keepPorts(READY_PORT);
        launch();
        signIn();
        var old = keptToken();
        openAdmin();
        choose("Đăng xuất");
        // The first "Đăng xuất" is the menu item and the second is the confirm button.
        click("Đăng xuất");
        assertTrue(shows("Đăng nhập tài khoản QRBox"));
        assertNull(new SessionStore(activity).token());
        // The chosen ports are kept in the "kiosk" preferences, and sign-out must remove them
        // along with the session.
        assertFalse(prefs().contains("ports"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                activity.getSystemService(ActivityManager.class).getLockTaskModeState());
        // The server must also refuse the old token once the kiosk has signed out.
        until("old token logged out", () -> refused(old));
    }

    @Test public void packagesOfReadyPortAndPortWithNone() {
        keepPorts(READY_PORT, NO_PACKAGE_PORT);
        launch();
        signIn();
        until("two ready cards", () -> count("Sẵn sàng") == 2);
        click("Cổng 1");
        assertTrue(shows("Chọn gói"));
        // Each package row reads name, duration and price, separated by spaced middle dots.
        assertTrue(shows("Sạc nhanh   ·   30 phút   ·   12.000 đ"));
        assertTrue(shows("Sạc ngắn   ·   90 giây   ·   3.000 đ"));
        // "Dùng thử" must not be listed.
        assertFalse(shows("Dùng thử"));
        click("×");
        click("Máy sấy 2");
        // The card of NO_PACKAGE_PORT must explain that the port has no VietQR package.
        assertTrue(shows("Cổng chưa có gói thanh toán VietQR."));
    }

    @Test public void paymentQrShowsScannableCodeOrRefusal() throws Exception {
        boardWithReadyPort();
        click("Cổng 1");
        click("Sạc ngắn");
        awaitText("Quét VietQR");
        // The countdown starts at two minutes.
        assertTrue(shows("3.000 đ") && shows("Mã hiển thị trong 02:00"));
        // The ImageView holds the PNG drawn by StandIn's image(). Decoding it with ZXing must give
        // back the transfer text: "Sạc ngắn" at 3.000 đ puts amount=3000 in the image address, and
        // image() copies that into the code.
        var qr = ((BitmapDrawable)inDialog(ImageView.class).getDrawable()).getBitmap();
        // getPixels fills an ARGB array of width × height, which is the layout RGBLuminanceSource
        // reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        var scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(scanned, scanned.contains("amount=3000") && scanned.contains("account=1023456789"));
        click("×");
        click("Cổng 1");
        // The version is bumped after the list is shown, so the kiosk asks with the old one and
        // packageQr refuses with the price-change message; the package list must then be shown
        // again.
        edit(0, 0, "packages_version", "v4");
        click("Sạc nhanh");
        awaitText("Bảng giá đã thay đổi. Vui lòng chọn lại gói.");
        assertTrue(shows("Chọn gói"));
    }

    @Test public void followUpWaitsThenReportsActiveOrChanged() throws Exception {
        boardWithReadyPort();
        click("Cổng 1");
        click("Sạc nhanh");
        awaitText("Quét VietQR");
        // Each status edit plays the device, and poll moves one polling period on and then waits
        // for the matching text.
        edit(0, 0, "status", "activating");
        poll("Màn hình tự cập nhật khi cổng báo hoạt động.");
        edit(0, 0, "status", "charging");
        poll("Cổng 1 đã hoạt động");
        edit(0, 0, "status", "available");
        poll("Sẵn sàng");
        click("Cổng 1");
        edit(0, 0, "packages_version", "v4");
        // A version change while the package list is open must be caught by the next poll.
        poll("Cổng hoặc gói cước đã thay đổi. Vui lòng chọn lại.");
    }

    @Test public void backKeyAndCloseReturnToBoard() {
        boardWithReadyPort();
        click("Cổng 1");
        var dialog = ShadowDialog.getLatestDialog();
        // The back key is sent as both ACTION_DOWN and ACTION_UP, because a dialog acts on back
        // only at key-up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        until("board", () -> !shows("Chọn gói"));
        click("Cổng 1");
        click("×");
        assertFalse(shows("Chọn gói"));
        // Once the dialog is closed, the ready card's tap hint must show again.
        assertTrue(shows("Chạm để chọn gói"));
    }
}
