/*
 * Shows a grid of skins built from the bundled skin assets and from image files in the app's skin
 * directory, and marks the one whose name matches the saved selection. Tapping a skin saves its
 * name and resets the skin, while tapping the last cell opens an image picker whose result is
 * handed to UCrop. A successful crop triggers a full reload of the list. Long-pressing a custom
 * skin asks before deleting its file. The toolbar action opens ColorActivity, and returning from
 * it clears the check mark.
 */
package com.cytevia.music.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.yalantis.ucrop.UCrop;
import com.cytevia.music.R;
import com.cytevia.music.model.SkinItem;
import com.cytevia.music.util.ImageUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.StorageUtils;
import com.cytevia.music.util.ToastUtils;
import com.cytevia.music.util.UriUtils;
import com.cytevia.music.view.AlertDialogs;
import com.cytevia.music.view.AsyncImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SkinActivity extends BaseActivity {

    /**
     * Request codes for the image picker and ColorActivity; the crop result arrives under
     * UCrop.REQUEST_CROP and is handled before these.
     */
    private static final int REQUEST_SKIN_CODE = 4373;
    private static final int REQUEST_SETTING_COLOR_CODE = 4374;

    private GridView skinGridView;
    private List<SkinItem> skinItems;
    /**
     * Name of the skin shown as selected; getView compares each item's name against it, and it is
     * cleared after returning from ColorActivity.
     */
    private String checkedSkinName;
    private SkinAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_skin);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setTitle(R.string.setting_color);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        skinGridView = (GridView)findViewById(R.id.skin_gridview);
        // The column count comes from a resource so it can differ per configuration, and
        // onConfigurationChanged reads it again.
        skinGridView.setNumColumns(getResources().getInteger(R.integer.numColumns));
        skinItems = new ArrayList<>();
        checkedSkinName = SettingPrefs.getSkinName(this);
        adapter = new SkinAdapter();
        skinGridView.setAdapter(adapter);

        refreshSkins();
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.right_action){
            Intent intent = new Intent(this, ColorActivity.class);
            startActivityForResult(intent, REQUEST_SETTING_COLOR_CODE);
        }
        // Returning false leaves the item click unconsumed even after ColorActivity has been
        // started.
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private void refreshSkins(){
        // Rebuilds the list from scratch, so a call after a crop shows what is in assets and on
        // disk at that moment.
        skinItems.clear();
        try {
            String[] assetsSkin = getResources().getAssets().list("skin");
            for (String skinName : assetsSkin) {
                SkinItem skin = new SkinItem();
                skin.name = skinName;
                skin.path = "skin/" + skinName;
                // 0: built-in skin from assets
                skin.type = 0;
                skinItems.add(skin);
            }
            File skinDir = new File(StorageUtils.skinPath);
            File[] files = skinDir.listFiles();
            if (files != null) {
                // Files are ordered by the text before the first dot, compared as strings, so
                // 10.jpg sorts before 2.jpg.
                Arrays.sort(files, SkinActivity::compareFileNames);
                for (File file : files){
                    SkinItem skin = new SkinItem();
                    skin.name = file.getName();
                    skin.path = file.getPath();
                    // 1: custom skin from storage
                    skin.type = 1;
                    // Each custom skin is inserted just before the last asset entry, keeping that
                    // entry last as the add-image cell: with assets [a, b, add] and files [1, 2],
                    // the list becomes [a, b, 1, add] and then [a, b, 1, 2, add].
                    skinItems.add(skinItems.size() - 1, skin);
                }
            }
        } catch (Exception e) {
            // A failure while listing is only printed, and the adapter is still notified with
            // whatever was added so far.
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private static int compareFileNames(File file1, File file2){
        String name1 = file1.getName();
        String name2 = file2.getName();
        // Only the text before the first dot is compared, so two names that differ only in their
        // extension compare equal.
        return name1.substring(0, name1.indexOf("."))
                .compareTo(name2.substring(0, name2.indexOf(".")));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        skinGridView.setNumColumns(getResources().getInteger(R.integer.numColumns));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, crops and color screens all stop here without changing the list.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 裁剪图片后更新列表
        if (requestCode == UCrop.REQUEST_CROP) {
            refreshSkins();
            return;
        }

        switch (requestCode) {
            case REQUEST_SKIN_CODE:
                // A pick without data, or one whose URI cannot be mapped to a file path, is
                // reported with the same toast and goes no further.
                if (data == null || data.getData() == null) {
                    ToastUtils.showToast(this, getString(R.string.select_image_fail));
                    return;
                }
                Uri imageUri = data.getData();
                final String realPath = UriUtils.getRealPath(this, imageUri);
                if (realPath == null) {
                    ToastUtils.showToast(this, getString(R.string.select_image_fail));
                    return;
                }
                // The picked file is cropped by CropActivity into the URI from newSkinImageUri,
                // and that result returns here under UCrop.REQUEST_CROP to reload the list.
                UCrop.of(StorageUtils.getUriForFile(this, realPath), StorageUtils.newSkinImageUri())
                        .start(this, CropActivity.class);
                break;
            case REQUEST_SETTING_COLOR_CODE:
                // Clearing the name makes getView hide the check mark on the previously chosen
                // skin, since its name no longer matches.
                checkedSkinName = "";
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Deletes the file at the item's path and drops only that entry instead of reloading, so the
     * remaining order and the last add-image cell stay as they were.
     */
    private void deleteSkin(SkinItem skinItem, DialogInterface dialog, int which) {
        StorageUtils.deleteFile(skinItem.path);
        skinItems.remove(skinItem);
        adapter.notifyDataSetChanged();
    }

    final class SkinAdapter extends BaseAdapter {

        @Override
        public final Object getItem(int position) {
            return getSkinItem(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return skinItems.size();
        }

        private SkinItem getSkinItem(int position){
            return skinItems.get(position);
        }

        /**
         * Cells are recycled through the ViewHolder tag, so all per-item state (the check mark and
         * both click listeners) is set again on each call.
         */
        @Override
        public final View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.skin_item, null);
                holder.image = (AsyncImageView) view.findViewById(R.id.skin_image);
                holder.checkedImage = (ImageView) view.findViewById(R.id.skin_checked);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final SkinItem skinItem = getSkinItem(position);
            if (skinItem.name.equals(checkedSkinName)){
                holder.checkedImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkedImage.setVisibility(View.GONE);
            }

            // Type 0 paths are asset-relative, such as skin/name, and type 1 paths are file paths,
            // so each needs its own URI form for ImageLoader.
            String uri = skinItem.type == 0
                    ? AsyncImageView.toAssetsUri(skinItem.path)
                    : AsyncImageView.toFileUri(skinItem.path);
            ImageLoader.getInstance().displayImage(uri, new ImageViewAware(holder.image), AsyncImageView.getSkinOptions());

            // Only custom skins can be deleted with a long press; a recycled cell drops the old one.
            if (skinItem.type == 1) {
                view.setOnLongClickListener(v -> onItemLongClick(skinItem, v));
            } else {
                view.setOnLongClickListener(null);
            }
            // The listener captures the position so onItemClick can tell the last cell apart from
            // the skins.
            view.setOnClickListener(v -> onItemClick(skinItem, position, v));
            return view;
        }

        private boolean onItemLongClick(SkinItem skinItem, View view) {
            new AlertDialogs.ThemedAlertBuilder(SkinActivity.this)
                    .setTitle(R.string.delete_skin)
                    .setPositiveButton(R.string.action_ok, (dialog, which) -> deleteSkin(skinItem, dialog, which))
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
            // Returning true consumes the long press so it does not also fire the click listener.
            return true;
        }

        private void onItemClick(SkinItem skinItem, int position, View view) {
            // The last cell, kept last by refreshSkins, starts the image picker instead of
            // selecting a skin; if no app can handle the request, only a toast is shown.
            if (position == adapter.getCount() - 1) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_SKIN_CODE);
                } else {
                    ToastUtils.showToast(SkinActivity.this, "你的手机没有安装图库软件，请安装一个图库软件再试");
                }
            } else {
                // Picking the already-selected skin does nothing, while a new choice is saved, the
                // skin is reset and the grid redraws to move the check mark.
                if (!checkedSkinName.equals(skinItem.name)) {
                    checkedSkinName = skinItem.name;
                    SettingPrefs.saveString(SkinActivity.this, "skin_checked_name", checkedSkinName);
                    ImageUtils.resetSkin(SkinActivity.this);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the two views of a skin cell so getView can skip findViewById on recycled cells.
     */
    static final class ViewHolder {
        AsyncImageView image;
        ImageView checkedImage;
    }
}
