/*
 * Shows the welcome layout for three seconds, then opens MainActivity and finishes itself, so Back
 * from the main screen does not return here.
 */
package com.sellara.see51.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.fgcms.cmsqr.R;

public class WelcomeAcy extends Activity{
    private RelativeLayout rel_welcome;
    /**
     * Created on the main thread, so the delayed message is handled there; any message, whatever
     * its what, opens the next screen.
     */
    Handler welcomeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            startActivity(new Intent(WelcomeAcy.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomeacy);
        rel_welcome = findViewById(R.id.rel_welcome);
        welcomeHandler.sendEmptyMessageDelayed(0, 3000);

    }

    @Override
    protected void onDestroy() {
        // Left before the 3 s (Back): the main screen is not opened any more.
        welcomeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
