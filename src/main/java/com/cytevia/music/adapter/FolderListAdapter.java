/*
 * Shows each scanned folder as a switch row labelled with its path and checked from the folder's
 * selected flag. Tapping a switch flips that folder's flag, then writes the whole folder array as
 * one JSON list under the "customFolder" setting, so each save holds every folder and not just the
 * tapped one. The adapter keeps the caller's array reference, so the flag changes are visible to
 * whoever else holds it.
 */
package com.cytevia.music.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cytevia.music.R;
import com.cytevia.music.model.ScanResult;
import com.cytevia.music.util.SettingPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderListAdapter extends BaseAdapter {

    private Context context;
    private ScanResult[] folders;

    public FolderListAdapter(Context context, ScanResult[] folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public final int getCount() {
        return this.folders.length;
    }

    @Override
    public final Object getItem(int position) {
        return this.folders[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder folderViewHolder;
        if (convertView == null) {
            folderViewHolder = new FolderViewHolder();
            convertView = View.inflate(this.context, R.layout.scan_select_folder_listitem, null);
            folderViewHolder.checkBox = (SwitchCompat) convertView.findViewById(R.id.scan_folder_item);
            convertView.setTag(folderViewHolder);
        } else {
            folderViewHolder = (FolderViewHolder) convertView.getTag();
        }
        ScanResult scanResult = this.folders[position];
        folderViewHolder.checkBox.setText(scanResult.path);
        folderViewHolder.checkBox.setChecked(scanResult.selected);
        // The listener is set again on every bind because a recycled row would otherwise still act
        // on the folder it showed before.
        folderViewHolder.checkBox.setOnClickListener(v -> this.toggleScan(scanResult, v));
        return convertView;
    }

    private void toggleScan(ScanResult folder, View v) {
        // The flag is flipped before serializing so that the saved list already holds the new
        // state.
        folder.selected = !folder.selected;
        //保存所有文件夹的扫描设置
        try {
            JSONArray array = new JSONArray();
            for (ScanResult item : this.folders) {
                JSONObject object = new JSONObject();
                object.put("path", item.path);
                // Each entry stores the path and the selected flag under "unscan", in the same
                // order as the folders array.
                object.put("unscan", item.selected);
                array.put(object);
            }
            SettingPrefs.saveString(this.context, "customFolder", array.toString());
        } catch (JSONException e) {
            // If JSON building fails, nothing is saved, but the in-memory flag stays flipped.
            e.printStackTrace();
        }
    }

    static final class FolderViewHolder {
        SwitchCompat checkBox;
    }
}
