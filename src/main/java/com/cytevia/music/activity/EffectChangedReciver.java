/*
 * Relays effect changes: each received broadcast's effect id is passed, with the receiving
 * context, to every listener added through the static registration method, in the order they were
 * added.
 */
package com.cytevia.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class EffectChangedReciver extends BroadcastReceiver {

    /**
     * Static, so listeners registered once are shared by every instance of this receiver.
     */
    static List<EffectListener> effectListeners = new ArrayList<>();

    public static void addEffectListener(EffectListener listener) {
        effectListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the effect_id extra is handled as id 0.
        int id = intent.getIntExtra("effect_id", 0);
        for (int i = 0; i < effectListeners.size(); i++) {
            if(effectListeners.get(i) != null) {
                effectListeners.get(i).onEffectChanged(context, id);
            }
        }
    }
}
