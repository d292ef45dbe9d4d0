/*
 * Shows and sets the strength of the bound player's bass boost on one bar. Once the service
 * connects, the bar is set to the current rounded strength and only then made to listen. Moves
 * after that write straight to the bass boost. Binding follows the page's view lifetime.
 */
package com.cytevia.music.fragment.effect;

import android.media.audiofx.BassBoost;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cytevia.music.R;
import com.cytevia.music.service.ServiceClient;

/**
 * Megabass page: one bar shows and sets the strength (0..1000) of the player's bass boost, which
 * outlives the page.
 */
public class MegabassFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private ServiceClient playerService;
    private BassBoost bassBoost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_megabass, container, false);
        final SeekBar strengthBar = (SeekBar) view.findViewById(R.id.megabass_seekbar);
        // BassBoost strength runs from 0 to 1000, so the bar maps one step to one unit.
        strengthBar.setMax(1000);
        playerService = new ServiceClient(getContext());
        playerService.bind(new ServiceClient.ServiceCallback() {
            @Override
            public void onConnected() {
                bassBoost = playerService.getBassBoost();
                if (bassBoost != null) {
                    // The listener is attached after this call, so showing the current strength
                    // does not write it back.
                    strengthBar.setProgress(bassBoost.getRoundedStrength());
                    // Without a bass boost the bar never gets a listener, so onProgressChanged
                    // only runs once bassBoost is set.
                    strengthBar.setOnSeekBarChangeListener(MegabassFragment.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is at most 1000, so the short cast cannot overflow.
        bassBoost.setStrength((short) progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerService.unbind();
    }
}
