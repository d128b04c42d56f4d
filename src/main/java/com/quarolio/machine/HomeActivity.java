package com.quarolio.machine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The start: login while no session is saved, then the portal, and login again once it is cleared. */
public class HomeActivity extends Activity {
    /** The ERP site. WebActivity moves it from the LAN host to the public one when the LAN is out of reach. */
    public static String BASE="https://erp.lan.example";
    private static final int REQ_LOGIN=1, REQ_PORTAL=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) next();
    }

    private void next() {
        String j = Sess.json(this);
        if (j.isEmpty()) {
            startActivityForResult(new Intent(this, WebActivity.class).putExtra("mode", "login"), REQ_LOGIN);
            return;
        }
        startActivityForResult(new Intent(this, WebActivity.class)
                .putExtra("url", BASE + "/portal").putExtra("session", j), REQ_PORTAL);
        startService(new Intent(this, PushService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a cancelled login, or a portal left with its session kept, ends the app
        if (requestCode == REQ_LOGIN ? resultCode != RESULT_OK : !Sess.json(this).isEmpty()) { finish(); return; }
        next();
    }
}
