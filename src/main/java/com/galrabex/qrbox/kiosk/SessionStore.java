/*
 * Keeps the signed-in session across restarts in the app's own private preferences file. token
 * gives back the session text that save kept, or null when none is kept; clear removes it.
 */
package com.galrabex.qrbox.kiosk;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    private static final String SESSION = "session", NAME = "name";
    private final SharedPreferences store;

    SessionStore(Context context) {
        store = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    String token() { return store.getString(SESSION, null); }

    /**
     * Writes synchronously with commit(), so a failed write throws here and the caller keeps its
     * old token.
     */
    void save(String session, String name) {
        if (!store.edit().putString(SESSION, session).putString(NAME, name).commit())
            throw new IllegalStateException("Không lưu được phiên đăng nhập.");
    }

    void clear() { store.edit().clear().commit(); }
}
