package com.cytevia.music.activity;

import android.os.Bundle;
import android.support.v7.app.c;

import com.cytevia.music.service.ServiceClient;

/**
 * Description: 处理app shortcut点击事件
 */

public class ShortcutActivity extends c {

    private ServiceClient playbackService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        // Only the play/pause shortcut is handled. For any other action nothing is started and the
        // activity does not finish itself.
        if ("com.cytevia.music.NOTIFY_PLAY_PAUSE".equals(action)) {
            playbackService = new ServiceClient(this);
            playbackService.bind(serviceCallback);

        }
    }

    ServiceClient.ServiceCallback serviceCallback = new ServiceClient.ServiceCallback() {

        // When the service calls this, playback is paused, the client is unbound and the activity
        // finishes, so the shortcut acts as a pause.
        @Override
        public final void setDefaultBackground() {
            playbackService.pause();
            playbackService.unbind();
            finish();
        }
    };
}
