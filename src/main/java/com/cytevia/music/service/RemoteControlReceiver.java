/*
 * Turns media-button broadcasts into the app's own NOTIFY_* broadcasts. Play, pause and play/pause
 * keys map to NOTIFY_PLAY_PAUSE, and next and previous map to NOTIFY_NEXT and NOTIFY_PRE, each
 * sent at once. The headset hook key instead counts presses in static state with a 300 ms Timer.
 * Its action is then sent from the timer thread or, on a third press, right away. Other keys and
 * key-up events are ignored.
 */
package com.cytevia.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Static so the count and pending timer survive between broadcasts. Each onReceive may run on
     * a new receiver instance. Presses and timer tasks take turns on the class.
     */
    private static int clickCount;
    /**
     * Pending decision timer for the current press sequence, or null when none is waiting.
     */
    private static Timer timer;

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();
        // Broadcasts without an action or key event are dropped.
        if (action == null) return;
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;
            new StringBuilder("onReceive event = ").append(event);
            int keyAction = event.getAction();
            // Acting only on key-down keeps one press from firing twice, once for down and once
            // for up.
            if (keyAction == KeyEvent.ACTION_DOWN) {
                // One intent is shared by the immediate cases and the timer tasks; its action is
                // set just before each send.
                final Intent i = new Intent();
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        i.setAction("com.cytevia.music.NOTIFY_PLAY_PAUSE");
                        context.sendBroadcast(i);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        i.setAction("com.cytevia.music.NOTIFY_NEXT");
                        context.sendBroadcast(i);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        i.setAction("com.cytevia.music.NOTIFY_PRE");
                        context.sendBroadcast(i);
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // one press toggles playback, two presses skip to next, three go to previous
                        synchronized (RemoteControlReceiver.class) {
                            // Example with presses at 0, 150 and 280 ms: the count goes to 1 and
                            // then 2, with the timer rearmed each time. The third press sends
                            // previous at once and cancels the pending next.
                            if (clickCount == 0) {
                                clickCount++;
                                // A cancelled Timer accepts no new tasks, so a fresh one is made
                                // for each stage.
                                cancelTimer();
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        synchronized (RemoteControlReceiver.class) {
                                            // A task that finds the count changed by a later press
                                            // does nothing, leaving the newer timer to decide.
                                            if (clickCount == 1) {
                                                cancelTimer();
                                                clickCount = 0;
                                                i.setAction("com.cytevia.music.NOTIFY_PLAY_PAUSE");
                                                context.sendBroadcast(i);
                                            }
                                        }
                                    }
                                }, 300);
                            } else if (clickCount == 1) {
                                clickCount++;
                                cancelTimer();
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        synchronized (RemoteControlReceiver.class) {
                                            if (clickCount == 2) {
                                                cancelTimer();
                                                clickCount = 0;
                                                i.setAction("com.cytevia.music.NOTIFY_NEXT");
                                                context.sendBroadcast(i);
                                            }
                                        }
                                    }
                                }, 300);
                            } else if (clickCount == 2) {
                                // The count briefly reaches 3 and is reset to 0, so the next press
                                // starts a new sequence.
                                clickCount++;
                                cancelTimer();
                                clickCount = 0;
                                i.setAction("com.cytevia.music.NOTIFY_PRE");
                                context.sendBroadcast(i);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Every caller holds the class lock, so timer is only replaced or cleared under it.
     */
    private static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
