/*
 * Lists the equalizer presets of the bound player service, followed by one custom entry. Binding
 * starts in onCreateView; the list is filled only once the service connects; unbinding happens in
 * onDestroyView. A preset click applies that preset to the player's equalizer, and the last row
 * opens CustomEffect.
 */
package com.cytevia.music.fragment.effect;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytevia.music.R;
import com.cytevia.music.activity.CustomEffect;
import com.cytevia.music.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Equalizer page: the player's equalizer presets, then a custom entry that opens CustomEffect.
 */
public class EqualizerFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ServiceClient playerService;
    private Equalizer equalizer;
    private ListView presetList;
    /**
     * Number of preset rows in front of the custom entry; 0 when the player has no equalizer.
     */
    private int presetCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        presetList = (ListView) view.findViewById(R.id.preset_list);
        presetList.setOnItemClickListener(this);
        playerService = new ServiceClient(getContext());
        playerService.bind(new ServiceClient.ServiceCallback() {
            @Override
            public void onConnected() {
                showPresets();
            }
        });
        return view;
    }

    private void showPresets() {
        equalizer = playerService.getEqualizer();
        // With no equalizer the count is 0, so the loop is skipped and the list holds only the
        // custom entry.
        presetCount = equalizer != null ? equalizer.getNumberOfPresets() : 0;
        List<String> names = new ArrayList<>();
        for (short i = 0; i < presetCount; i++) {
            names.add(equalizer.getPresetName(i));
        }
        // The custom entry always comes last, at position presetCount.
        names.add(getString(R.string.efCustom));
        presetList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, with 5 presets, positions 0 to 4 apply a preset and position 5 opens
        // CustomEffect. Because presetCount is 0 without an equalizer, usePreset is only reached
        // when one exists.
        if (position < presetCount) {
            equalizer.usePreset((short) position);
        } else {
            startActivity(new Intent(getContext(), CustomEffect.class));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind in onCreateView; each new view binds again.
        playerService.unbind();
    }
}
