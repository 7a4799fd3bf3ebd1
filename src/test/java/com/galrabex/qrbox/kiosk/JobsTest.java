package com.galrabex.qrbox.kiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;

/** One test a job of ../shared/jobs.md, each with the harmless mistake the code checks for. */
public class JobsTest extends KioskHarness {
    @Test public void j01StartShowsSignInAndRejectsEmptyFields() {
        launch();
        assertTrue(shows("QRBox KIOSK") && shows("Đăng nhập tài khoản QRBox"));
        assertTrue(shows("Số điện thoại doanh nghiệp") && shows("Mật khẩu"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click("Đăng nhập và khóa màn hình");
        assertTrue(shows("Nhập số điện thoại và mật khẩu."));
    }

    @Test public void j01StartWithKeptSessionOpensBoard() {
        launch();
        signIn();
        launch();
        assertTrue(shows("QRBox KIOSK - Trạm Sạc Mẫu"));
        assertFalse(shows("Đăng nhập tài khoản QRBox"));
    }
}
