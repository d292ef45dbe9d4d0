/*
 * Base for the song list adapters: it holds the song list, answers count and item lookups by
 * position, and tracks the current song. isCurrent compares by mediaId, so a different Music
 * object with the same id still counts as current. setCurrentSong redraws the list so that each
 * subclass's getView can shade the matching row. getView here returns null, so subclasses supply
 * the rows.
 */
package com.cytevia.music.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cytevia.music.model.Music;

import java.util.List;

public class SongListAdapter extends BaseAdapter {

    public List<Music> songs;
    private Music currentSong;

    public SongListAdapter(List<Music> songs) {
        this.songs = songs;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return (songs != null) ? songs.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSong(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public final Music getSong(int position) {
        return songs != null ? songs.get(position) : null;
    }

    public final boolean isCurrent(Music music) {
        // Requires the current song to have a non-null mediaId; a null music argument gives false.
        return currentSong != null && music != null && currentSong.mediaId.equals(music.mediaId);
    }

    public final void setCurrentSong(Music song) {
        currentSong = song;
        notifyDataSetChanged();
    }
}
