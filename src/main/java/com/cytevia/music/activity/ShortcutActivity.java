package com.cytevia.music.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cytevia.music.service.ServiceClient;

/**
 * Description: 处理app shortcut点击事件
 */

public class ShortcutActivity extends AppCompatActivity {

    private ServiceClient serviceClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // Only the play/pause shortcut is handled. Any other action just closes the invisible
        // activity.
        if ("com.cytevia.music.NOTIFY_PLAY_PAUSE".equals(action)) {
            serviceClient = new ServiceClient(this);
            serviceClient.bind(serviceCallback);

        } else {
            finish();
        }
    }

    ServiceClient.ServiceCallback serviceCallback = new ServiceClient.ServiceCallback() {

        // When the service calls this, playback is toggled (play() plays the current song or
        // pauses it), the client is unbound and the activity finishes.
        @Override
        public final void onConnected() {
            serviceClient.play();
            serviceClient.unbind();
            finish();
        }
    };
}
