/*
 * Draws a live spectrum while the service reports playing and a flat idle buffer otherwise. Each
 * time the page becomes visible it binds the player service; onConnected subscribes
 * playbackListener, replays the current play state and asks for the record-audio permission under
 * request code 11. The visualizer starts from state 4 events, from onResume when page 0 is active,
 * or from a granted permission result, and only if the session id is non-zero. stopVisualizer both
 * unbinds and releases, so the binding and the visualizer are made again on the next show.
 */
package com.cytevia.music.lyric;

import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytevia.music.R;
import com.cytevia.music.service.PlaybackAdapter;
import com.cytevia.music.service.ServiceClient;
import com.cytevia.music.service.ServiceClient.ServiceCallback;
import com.cytevia.music.util.PermissionUtils;
import com.cytevia.music.view.SpectraView;

/**
 * Spectrum panel shown as page 0. It draws FFT magnitudes from a Visualizer on the session given
 * by playerService.getAudioSessionId().
 */
public final class SpectrumFragment extends LyricPanel {
    private SpectraView spectrumView;
    private Visualizer visualizer;
    private ServiceClient playerService;
    /**
     * Never written, and shown whenever the service is not playing.
     */
    private final byte[] idleData = new byte[128];
    /**
     * Refilled on every FFT capture, one byte per frequency bin.
     */
    private final byte[] spectrumData = new byte[128];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerService = new ServiceClient(getContext());
        // The launch page is marked visible before this runs, when onVisible had nothing to bind.
        if (getUserVisibleHint()) {
            onVisible();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.lyric_spectrum_panel, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spectrumView = (SpectraView) view.findViewById(R.id.spectrum);
        // Until the first capture the view draws the idle buffer.
        spectrumView.setSpectrumData(idleData);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // visualizer == null keeps a resume from creating a second instance over a running one.
        if (isPanelActive(0) && visualizer == null) {
            if (PermissionUtils.hasPermission(getContext(), "android.permission.RECORD_AUDIO")) {
                startVisualizer();
            }
        }
    }

    @Override
    public final void onVisible() {
        super.onVisible();
        if (playerService != null) {
            // Binding happens on every show because stopVisualizer unbinds on every hide.
            playerService.bind(serviceCallback);
        }
    }

    @Override
    public final void onInvisible() {
        super.onInvisible();
        if ((isAdded() && PermissionUtils.hasPermission(getContext(), "android.permission.RECORD_AUDIO"))
                || !isPanelActive(0)) {
            stopVisualizer();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Releases the visualizer and the binding together with the views it draws into.
        stopVisualizer();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 11 matches the request made in onConnected; a denial shows an explanation dialog
            // instead of starting capture.
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVisualizer();
                } else {
                    String tips = getString(R.string.permission_record_audio);
                    PermissionUtils.showPermissionDeniedDialog(getActivity(), tips);
                }
                break;
        }
    }

    // Visualizer
    private void startVisualizer() {
        // The Visualizer constructor and setters throw RuntimeException subclasses when the
        // session cannot be captured; these are printed and the view keeps its last data.
        try {
            // An audio session id of 0 skips creation.
            if (playerService != null && playerService.getAudioSessionId() != 0) {
                visualizer = new Visualizer(playerService.getAudioSessionId());
                // A 256-byte capture yields 256 FFT bytes, i.e. 128 bins, the length of both
                // buffers.
                visualizer.setCaptureSize(256);
                visualizer.setDataCaptureListener(new VisualizerListener(),
                        Visualizer.getMaxCaptureRate() >> 2, false, true);
                visualizer.setEnabled(true);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    private void stopVisualizer() {
        if (playerService != null) {
            // Removing the listener stops state 4 events from restarting capture while the page is
            // hidden.
            playerService.removeListener(playbackListener);
            playerService.unbind();
        }
        releaseVisualizer();
    }

    PlaybackAdapter playbackListener = new PlaybackAdapter() {

        @Override
        public final void onPlayStateChanged(int playState) {
            super.onPlayStateChanged(playState);
            // Only state 4 starts capture, and only when no visualizer exists and record
            // permission is held.
            if (playState == 4 && visualizer == null
                    && PermissionUtils.hasPermission(getContext(), "android.permission.RECORD_AUDIO")) {
                startVisualizer();
            }
        }
    };
    ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public final void onConnected() {
            playerService.addListener(playbackListener);
            // Replaying the current state lets capture start at once when playback is already in
            // state 4.
            playbackListener.onPlayStateChanged(playerService.getState());

            if (!PermissionUtils.hasPermission(getContext(), "android.permission.RECORD_AUDIO")) {
                PermissionUtils.requestPermission(getActivity(),
                        "android.permission.RECORD_AUDIO", 11);
            }
        }
    };

    final class VisualizerListener implements Visualizer.OnDataCaptureListener {

        @Override
        public final void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // 不需要波形数据
        }

        @Override
        public final void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            if (playerService.isPlaying()) {
                // Android packs the FFT as fft[0] for the DC real part, fft[1] for the Nyquist
                // real part, then real and imaginary pairs from index 2; bin 0 uses only the DC
                // magnitude.
                spectrumData[0] = (byte) (Math.abs(fft[0]) + 256);
                int j = 1;
                for (int k = 2; j < spectrumData.length; k += 2) {
                    // Each later bin is the length of one pair: j = 1 reads fft[2] and fft[3], and
                    // j = 127 reads fft[254] and fft[255], the last bytes of the capture.
                    spectrumData[j] = (byte) (Math.hypot(fft[k], fft[k + 1]) + 256);
                    j++;
                }
                spectrumView.setSpectrumData(spectrumData);
            } else {
                // While not playing the view falls back to the idle buffer.
                spectrumView.setSpectrumData(idleData);
            }
        }
    }
}
