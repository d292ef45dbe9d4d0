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
 * Megabass page: one bar sets the bass boost strength (0..1000) on the player's audio session,
 * while the page lives.
 */
public class MegabassFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private ServiceClient playerService;
    private BassBoost bassBoost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_megabass, container, false);
        final SeekBar strengthBar = (SeekBar) view.findViewById(R.id.megabass_seekbar);
        strengthBar.setMax(1000);
        playerService = new ServiceClient(getContext());
        playerService.bind(new ServiceClient.ServiceCallback() {
            @Override
            public void setDefaultBackground() {
                // getProgress is the player's audio session; 0 while no player exists.
                if (bassBoost == null && playerService.getProgress() != 0) {
                    bassBoost = new BassBoost(0, playerService.getProgress());
                    bassBoost.setEnabled(true);
                    strengthBar.setOnSeekBarChangeListener(MegabassFragment.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
    }
}
