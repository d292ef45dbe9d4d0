/*
 * Shows two lyric lines, the one at the playback position and the one after it, in a pair of text
 * views fed by the playback service. onViewCreated binds a ServiceClient; onConnected subscribes
 * playbackListener and posts a sync that loads the lyric list and, when page 1 is the active
 * panel, draws the lines. Progress events then call updateLines, which searches again only once
 * the position leaves the time range of the last hit line. onVisible redraws and reapplies the
 * saved font size and highlight colour, and onDestroyView removes the listener before unbinding.
 */
package com.cytevia.music.lyric;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.lyric2.LyricSearcher;
import com.cytevia.music.model.Margins;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.service.PlaybackAdapter;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.service.ServiceClient.ServiceCallback;
import com.cytevia.music.util.FileTextUtils;

import java.util.List;

public final class DoubleLyricFragment extends LyricPanel {
    /**
     * Aliases of firstLine or secondLine, swapped by updateLines according to the parity of the
     * hit index.
     */
    private TextView currentLine;
    private TextView nextLine;
    private TextView firstLine;
    private TextView secondLine;
    /**
     * Both start at 0, so the first onVisible applies the saved size and colour unless those also
     * equal 0.
     */
    private int fontSize;
    private int textColor;
    private int nextLineColor = Color.WHITE;
    /**
     * Gates progress events in playbackListener; set by updateLines and cleared in onInvisible.
     */
    private boolean isVisibleToUser;

    private View rootView;
    private ServiceClient lyricService;
    private List<Sentence> lyricList;
    private LyricSearcher lineSelector;

    private void updateLines(int position) {
        if (!isVisibleToUser) {
            isVisibleToUser = true;
        }
        if (lyricList == null || lyricList.size() <= 0) {
            return;
        }
        // lineSelector keeps the [time, nextTime) range of the last hit, so a position inside it
        // changes nothing.
        if (position >= lineSelector.time && position < lineSelector.nextTime) {
            return;
        }
        lineSelector.search(lyricList, position);

        int hitIndex = lineSelector.hitPos;
        // the two text views alternate between showing the current and the next line
        if (hitIndex % 2 == 0) {
            currentLine = firstLine;
            nextLine = secondLine;
        } else {
            currentLine = secondLine;
            nextLine = firstLine;
        }
        currentLine.setText(lyricList.get(hitIndex).lyric);
        currentLine.setTextColor(textColor);

        String text = "";
        // The last line has no successor, so the next view is left empty.
        if (hitIndex < lyricList.size() - 1) {
            text = lyricList.get(hitIndex + 1).lyric;
        }
        nextLine.setText(text);
        nextLine.setTextColor(nextLineColor);
    }

    private PlaybackAdapter playbackListener = new PlaybackAdapter() {
        @Override
        public final void onProgressChanged(int position, int duration) {
            if (isVisibleToUser) {
                updateLines(position);
            }
        }

        @Override
        public final void onLyricsLoaded(String lyricText, List<Sentence> lyrics) {
            firstLine.setText("");
            secondLine.setText("");
            // The old line's range does not hold for new lyrics, so the next update searches again.
            lineSelector.reset();
            lyricList = lyrics;
        }
    };
    ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public final void onConnected() {
            lyricService.addListener(playbackListener);
            // Posted to the root view so loading the lyrics and the first draw happen on the main
            // thread after binding.
            rootView.post(() -> syncLyrics());
        }

        private void syncLyrics() {
            playbackListener.onLyricsLoaded(null, lyricService.getLyrics());
            // The first draw happens only when page 1 is the active panel; otherwise onVisible
            // draws it later.
            if (isPanelActive(1)) {
                updateLines(lyricService.getPosition());
            }
        }
    };

    @Override
    public final void onVisible() {
        super.onVisible();
        // lyricService is null until onViewCreated, so a visibility change before that does
        // nothing.
        if (lyricService != null) {
            updateLines(lyricService.getPosition());
            Margins margins = FileTextUtils.getLyricFont(getContext());
            if (margins.textSize != fontSize) {
                fontSize = margins.textSize;
                firstLine.setTextSize(fontSize);
                secondLine.setTextSize(fontSize);
            }
            if (margins.highlightColor != textColor) {
                textColor = margins.highlightColor;
                if (currentLine != null) {
                    currentLine.setTextColor(textColor);
                }
            }
        }
    }

    @Override
    public final void onInvisible() {
        super.onInvisible();
        if (isVisibleToUser) {
            isVisibleToUser = false;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.lyric_double_line_panel, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        firstLine = (TextView) view.findViewById(R.id.lyric_first_line);
        secondLine = (TextView) view.findViewById(R.id.lyric_second_line);
        lineSelector = new LyricSearcher();

        lyricService = new ServiceClient(getContext());
        lyricService.bind(serviceCallback);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        lyricService.removeListener(playbackListener);
        lyricService.unbind();
    }
}
