/*
 * Relays favourite changes: each received broadcast's favourite value goes to every listener in a
 * static list, which callers grow and shrink with the add and remove methods.
 */
package com.cytevia.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FavouriteChangedReciver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances; null entries are tolerated and skipped during dispatch.
     */
    static List<FavouriteListener> favouriteListeners = new ArrayList<>();

    public static void addFavouriteListener(FavouriteListener listener) {
        favouriteListeners.add(listener);
    }

    public static void removeFavouriteListener(FavouriteListener listener) {
        // Removes the first entry equal to the listener; a listener that was never added leaves
        // the list unchanged.
        favouriteListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing favourite extra is delivered as 0.
        int favourite = intent.getIntExtra("favourite", 0);
        for (int i = 0; i < favouriteListeners.size(); i++) {
            if(favouriteListeners.get(i) != null) {
                favouriteListeners.get(i).onFavouriteChanged(favourite);
            }
        }
    }
}
