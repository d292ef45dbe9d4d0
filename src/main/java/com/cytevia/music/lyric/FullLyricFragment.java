/*
 * Shows the whole lyric in a LyricView and keeps its highlighted line in step with playback, as
 * page 2 of the lyric panels. onViewCreated wires taps on the view and binds a ServiceClient;
 * onConnected subscribes playbackListener and posts a sync that hands the service's lyrics to the
 * view and, when page 2 is active, draws the current line. Progress events reach updateLyric only
 * while the visible flag is set, and the search reuses the positioner kept inside the LyricView.
 * onDestroyView removes the listener and unbinds.
 */
package com.cytevia.music.lyric;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytevia.music.R;
import com.cytevia.music.activity.MainActivity;
import com.cytevia.music.model.Sentence;
import com.cytevia.music.service.PlaybackAdapter;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.service.ServiceClient.ServiceCallback;
import com.cytevia.music.util.FileTextUtils;
import com.cytevia.music.view.LyricView;

import java.util.List;

public final class FullLyricFragment extends LyricPanel {
    private boolean isVisibleToUser;
    private LyricView lyricView;
    private ServiceClient lyricService;

    private void updateLyric(int position) {
        // Set on every call, so the draw done by onVisible also lets later progress events
        // through.
        isVisibleToUser = true;
        LyricView lyricView = this.lyricView;
        if (lyricView.lyricSentences != null && lyricView.lyricSentences.size() > 0) {
            // only search again when the position left the current line's time range
            if (position < lyricView.positioner.time || position >= lyricView.positioner.nextTime) {
                // currentTime is written only when a new search runs, so it holds the position
                // that picked the current line.
                lyricView.currentTime = position;
                lyricView.positioner.search(lyricView.lyricSentences, position);
                lyricView.setCurrentLine(lyricView.positioner.hitPos, false);
            }
        }
    }

    PlaybackAdapter playbackListener = new PlaybackAdapter() {
        @Override
        public final void onProgressChanged(int position, int duration) {
            if (isVisibleToUser) {
                updateLyric(position);
            }
        }

        @Override
        public final void onLyricsLoaded(String lyricText, List<Sentence> lyrics) {
            // The list goes straight to the view; updateLyric reads it back through
            // lyricSentences.
            lyricView.setLyricSentences(lyrics);
        }
    };
    ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public final void onConnected() {
            lyricService.addListener(playbackListener);
            // Posted to the view so the sync runs on the main thread once binding completes.
            lyricView.post(() -> syncLyrics());
        }

        private void syncLyrics() {
            playbackListener.onLyricsLoaded(null, lyricService.getLyrics());
            // Only when page 2 is active; otherwise onVisible does the first draw.
            if (isPanelActive(2)) {
                updateLyric(lyricService.getPosition());
            }
        }
    };

    @Override
    public final void onVisible() {
        super.onVisible();
        if (lyricService != null) {
            updateLyric(lyricService.getPosition());
            // The font is reread on every show so changed settings take effect without recreating
            // the view.
            lyricView.setLyricFont(FileTextUtils.getLyricFont(getContext()));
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
        return inflater.inflate(R.layout.lyric_fullscreen_panel, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lyricView = (LyricView) view.findViewById(R.id.full_lyric_view);
        lyricView.setOnLyricListener(new LyricView.LyricListener() {
            @Override
            public final void onSentenceClick(int position) {
                // The tapped sentence position is passed to the service through seekTo.
                lyricService.seekTo(position);
            }

            // Both gestures need the host activity to be a MainActivity; any other host fails the
            // cast.
            @Override
            public final void onDoubleTap() {
                ((MainActivity) getActivity()).showPlaylistDialog();
            }

            @Override
            public final void onLongPress() {
                ((MainActivity) getActivity()).showPlaylistDialog();
            }
        });
        lyricView.setLyricFont(FileTextUtils.getLyricFont(getContext()));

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
