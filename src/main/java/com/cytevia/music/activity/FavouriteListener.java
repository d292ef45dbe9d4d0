package com.cytevia.music.activity;

/**
 * Told by FavouriteChangedReciver of the "favourite" it received.
 */
public interface FavouriteListener {
    void onFavouriteChanged(int favourite);
}
