/*
 * Lists search results as title and artist rows, shades the current song, and serves as a
 * SectionIndexer for fast scrolling. getSections makes one section per result, labelled with the
 * first character of its title, and maps each result's mediaId to its position.
 * getPositionForSection then turns a section back into a position through that id.
 * getSectionForPosition returns 0 for every position. The results list is the same list given to
 * the superclass, so both read the same songs.
 */
package com.cytevia.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.Music;
import com.cytevia.music.model.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SearchResultAdapter extends SongListAdapter implements SectionIndexer {

    private Context context;
    private List<Music> results;
    /**
     * Filled only by getSections and keyed by mediaId.
     */
    private Map<String, Integer> sectionIndexes = new HashMap<>();
    private String[] sectionIds;

    public SearchResultAdapter(Context context, List<Music> results) {
        super(results);
        this.results = results;
        this.context = context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.search_music_item, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.online_music_title);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.online_music_artist);
            viewHolder.rootView = convertView.findViewById(R.id.online_music_checked);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Music song = getSong(position);
        viewHolder.titleView.setText(song.title);
        viewHolder.subtitleView.setText(song.artist);
        if (isCurrent(song)) {
            viewHolder.rootView.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            viewHolder.rootView.setBackgroundColor(0);
        }
        return convertView;
    }

    /**
     * Needs getSections to have run first, as sectionIds is null until then. A section maps
     * straight to a list position; out of range gives 0.
     */
    @Override
    public final int getPositionForSection(int section) {
        if (sectionIds.length > section) {
            String id = sectionIds[section];
            // If two results share a mediaId, the map keeps the later position: with ids [a, b,
            // a], a maps to 2, so section 0 returns 2.
            Integer index = sectionIndexes.get(id);
            if (index != null) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public final int getSectionForPosition(int position) {
        // Every position reports section 0, whatever section the scroller is in.
        return 0;
    }

    @Override
    public final Object[] getSections() {
        // Clearing first removes ids left over from an earlier result set, which could otherwise
        // map sections to stale positions.
        sectionIndexes.clear();
        Object[] sections = new String[results.size()];
        sectionIds = new String[results.size()];
        for (int i = 0; i < sections.length; i++) {
            sectionIds[i] = results.get(i).mediaId;
            sectionIndexes.put(sectionIds[i], i);
            String title = results.get(i).title;
            if (!TextUtils.isEmpty(title)) {
                // For example, "Hello" gives "H"; a null or empty title gives an empty label but
                // still takes a section, so section indexes stay equal to positions.
                sections[i] = title.substring(0, 1);
            } else {
                sections[i] = "";
            }
        }
        return sections;
    }
}
