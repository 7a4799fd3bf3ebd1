/*
 * Checks the rules that the user jobs rest on. These cover which stations and connectors the board
 * accepts, how BusinessApi turns each kind of bad reply from StandIn into a Failure with a status
 * and message, the single silent re-sign-in, and the QR countdown measured against the polling
 * clock. Every test inherits KioskHarness, so each one starts from a fresh copy of the data file.
 */
package com.galrabex.qrbox.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.util.ReflectionHelpers;

/** The rules that the jobs rest on: station parsing, server replies, silent sign-in, QR expiry. */
public class RulesTest extends KioskHarness {
    @Test public void parseKeepsTvoAndShellyOverMqttOrNoTransportOnConnectorsOneToSixteen() throws Exception {
        keepPorts("sh-laundry-01/1", "b7d3c2a10f44/1");
        launch();
        signIn();
        // Station and connector states are read whatever their case; an offline port is not shown.
        until("the Shelly port ready", () -> count("Sẵn sàng") == 1 && shows("Máy giặt 1"));
        openAdmin();
        choose("Chọn cổng hiển thị");
        // The list must hold one label per accepted connector, written station · connector ·
        // number, in data-file order.
        assertEquals(List.of("Trạm sạc xe máy · Cổng 1 · 1", "Trạm sạc xe máy · Cổng 2 · 2",
                "Trạm sạc xe máy · Cổng 3 · 3", "Trạm sạc xe máy · Cổng 4 · 4",
                "Máy giặt tầng 1 · Máy giặt 1 · 1", "Máy giặt tầng 1 · Máy sấy 2 · 2",
                "Trạm sạc cổng sau · Cổng 1 · 1"), items());
        click("Hủy");
        // A station without an id is dropped, and with it the chosen Shelly port.
        edit(1, -1, "id", null);
        poll("Chưa có cổng khả dụng");
    }

    @Test public void requestTurnsEveryBadReplyIntoAFailureWithItsMessage() throws Exception {
        launch();
        var api = new BusinessApi();
        failure(403, "Sai số điện thoại hoặc mật khẩu.", () -> api.request("login.php", null,
                BusinessApi.json("phone", PHONE, "password", "wrong")));
        // StandIn gives an unknown token a bare 401, so the message is BusinessApi's generic one,
        // carrying the status.
        failure(401, "Máy chủ trả về lỗi (401).", () -> api.request("stations.php", "unknown", null));
        var token = api.object("login.php", null, BusinessApi.json("phone", PHONE, "password", PASSWORD))
                .getString("token");
        // StandIn refuses with HTTP 200 and an error envelope, so the Failure keeps status 200 and
        // StandIn's own text.
        failure(200, "Gói cước không tồn tại.", () -> api.request("package_qr.php", token, null,
                "device_mac", "A4CF12B8E901", "port_id", "1", "index", "1", "version", "v3"));
        // "devices" is no API endpoint, so StandIn returns its HTML 404 page, which must become a
        // format failure with 404.
        failure(404, "Phản hồi máy chủ không đúng định dạng (404).", () -> api.request("devices", token, null));
        // object() receives an array and list() receives an object, so each fails with status 0.
        failure(0, "Máy chủ chưa trả về dữ liệu QRBox.", () -> api.object("stations.php", token, null));
        failure(0, "Máy chủ chưa trả về danh sách QRBox.", () -> api.list("package_qr.php", token,
                "device_mac", "A4CF12B8E901", "port_id", "1", "index", "0", "version", "v3"));
    }

    private static void failure(int status, String message, ThrowingRunnable call) {
        // assertThrows runs the call and returns the Failure, whose message and status are then
        // compared.
        var failure = assertThrows(BusinessApi.Failure.class, call);
        assertEquals(message, failure.getMessage());
        assertEquals(status, failure.status);
    }

    @Test public void silentSignInIsTriedOnceAndItsRefusalShown() throws Exception {
        boardWithReadyPort();
        var old = keptToken();
        new BusinessApi().request("logout.php", old, BusinessApi.json());
        var data = new JSONObject(Files.readString(DATA));
        data.getJSONObject("account").put("password", "changed");
        Files.writeString(DATA, data.toString());
        poll("Mất kết nối. Đang tải lại trạng thái cổng.");
        // The kept token must stay unchanged after the one silent retry fails.
        assertEquals(old, keptToken());
    }

    @Test public void qrCountsDownAndHidesAtZero() {
        boardWithReadyPort();
        // Keeps the QR's last second clear of a 4 s polling tick.
        advance(2);
        click("Cổng 1");
        click("Sạc nhanh");
        awaitText("Mã hiển thị trong 02:00");
        // One second on, the countdown must read 01:59, and 118 more seconds bring it to 00:01.
        advance(1);
        assertTrue(shows("Mã hiển thị trong 01:59"));
        advance(118);
        // The loading flag is read by reflection; waiting until it is false lets the poll that
        // fell in this span finish before the text is checked.
        until("the last poll", () -> !(boolean)ReflectionHelpers.getField(activity, "loading"));
        assertTrue(shows("Mã hiển thị trong 00:01"));
        advance(1);
        // The final second hides the code and shows the notice in its place.
        assertTrue(shows("Đã ẩn mã QR trên màn hình."));
        assertFalse(shows("Quét VietQR"));
    }
}
