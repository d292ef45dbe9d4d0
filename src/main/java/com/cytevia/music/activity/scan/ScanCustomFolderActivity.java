/*
 * Lets the user browse storage, tick folders and media files, and send the ticked entries to
 * ScanActivity for scanning. The path bar holds the folder whose contents are listed, or is empty
 * when the storage roots are listed. showParentOf, a tap on a folder row and Back all move through
 * the tree by rewriting the path bar and calling FolderAdapter.setFiles. The adapter keeps files
 * and selected as parallel arrays that are reset together on each listing. It shares the
 * allSelected flag and the toolbar action title with the activity, so the select-all button, each
 * checkbox and setAllSelected keep them in step.
 */
package com.cytevia.music.activity.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.activity.BaseActivity;
import com.cytevia.music.util.SortKeyUtils;
import com.cytevia.music.util.StorageUtils;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanCustomFolderActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView pathView;
    private ListView folderList;
    private FolderAdapter adapter;

    /**
     * True only after select-all; any single checkbox click clears it, even if every row stays
     * ticked.
     */
    private boolean allSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_custom_folder);

        pathView = findViewById(R.id.top);
        folderList = findViewById(R.id.scan_custom_folder_list);
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.scan_selected_folders));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_right_action);
        toolbar.getMenu().findItem(R.id.right_action).setIcon(R.drawable.ic_select_all);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        findViewById(R.id.top_content).setOnClickListener(this);
        findViewById(R.id.scan_btn).setOnClickListener(this);

        // Starts with an empty list; showParentOf fills it.
        adapter = new FolderAdapter(this, new File[0]);
        folderList.setAdapter(adapter);
        // showParentOf lists the parent of its argument, so a root like "/a/b/" shows "/a/b" itself.
        showParentOf(StorageUtils.storageRoot);
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * The action toggles by allSelected rather than by the actual ticks, so after one manual click
     * the next press selects all again.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.right_action) {
            if (allSelected) {
                adapter.setAllSelected(false);
            } else {
                adapter.setAllSelected(true);
            }
        }
        return false;
    }

    @Override
    public final void onBarsApplied() {
        super.onBarsApplied();
        // Runs after super, so this color is the last one set on the navigation bar view.
        int color = ContextCompat.getColor(this, R.color.half_transparent);
        ThemeUtils.setViewBackgroundColor(findViewById(R.id.navigationBar), color);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_btn:
                // Entries keep listing order; folders and files are both taken, as ticked.
                ArrayList<File> selectedFiles = new ArrayList<>();
                int length = adapter.selected.length;
                for (int i = 0; i < length; i++) {
                    if (adapter.selected[i]) {
                        selectedFiles.add(adapter.files[i]);
                    }
                }
                if (selectedFiles.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(this, ScanActivity.class);
                    intent.putExtra("files", selectedFiles);
                    startActivity(intent);
                    // The break inside the if leaves the hint toast for the case where nothing is
                    // ticked.
                    break;
                }
                ToastUtils.showToast(this, getString(R.string.scan_select_tip));
                break;
            case R.id.top_content:
                // Tapping the path bar goes up one level: with path "/a/b/c" the list shows
                // "/a/b". On the roots list the path is empty and nothing happens.
                showParentOf(pathView.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // At the storage root, or on the list of storage roots (empty path), leave the screen,
        // otherwise go up one folder
        String path = pathView.getText().toString();
        // Only lengths are compared: with storageRoot "/a/b/", any four-character path counts as
        // the root.
        if (path.isEmpty() || StorageUtils.storageRoot.length() - path.length() == 1) {
            super.onBackPressed();
        } else {
            showParentOf(pathView.getText().toString());
        }
    }

    // Shows the parent folder of the given path, or the storage roots if it has no content
    private void showParentOf(String child) {
        if (TextUtils.isEmpty(child)) {
            return;
        }
        // Cuts at the last slash: "/a/b/c" gives "/a/b", and "/a" gives the empty string, which
        // becomes "/".
        String path = child.substring(0, child.lastIndexOf("/"));
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }
        File[] files = listFolderContents(new File(path));
        // An empty listing, whether unreadable or without media, falls back to the storage roots
        // and empties the path bar, so Back leaves; with no roots, nothing changes.
        if (files.length > 0) {
            pathView.setText(path);
            adapter.setFiles(files);
        } else {
            String[] roots = StorageUtils.getStorageRoots(this);
            if (roots.length > 0) {
                files = buildFileList(roots);
                pathView.setText("");
                adapter.setFiles(files);
            }
        }
    }

    /**
     * Entry 0 is storageRoot, followed by each root in order; two roots give three entries.
     */
    private static File[] buildFileList(String[] roots) {
        File[] files = new File[roots.length + 1];
        files[0] = new File(StorageUtils.storageRoot);
        for (int i = 1; i < files.length; i++) {
            files[i] = new File(roots[i - 1]);
        }
        return files;
    }

    /**
     * Returns an empty array rather than null, so callers can always read its length.
     */
    private static File[] listFolderContents(File parent) {
        if (parent == null) {
            return new File[0];
        }
        File[] files = parent.listFiles(pathname -> isMediaOrFolder(pathname));
        // listFiles gives null when parent is not a readable directory, for example a plain file
        // or an I/O error.
        if (files != null) {
            Arrays.sort(files, (o1, o2) -> compareFiles(o1, o2));
        } else {
            files = new File[0];
        }
        return files;
    }

    /**
     * Directories always pass, whatever they contain. Files pass only with one of the listed
     * extensions, checked on the lower-cased name, so "SONG.MP3" counts.
     */
    private static boolean isMediaOrFolder(File file) {
        if (file.isDirectory())
            return true;
        String name = file.getName().toLowerCase();
        return (name.endsWith(".mp3")
                || name.endsWith(".flac")
                || name.endsWith(".ape")
                || name.endsWith(".midi")
                || name.endsWith(".wav")
                || name.endsWith(".aac")
                || name.endsWith(".mp4")
                || name.endsWith(".m4a"));
    }

    // Folders first, then by sort key of the lower-cased name
    private static int compareFiles(File first, File second) {
        String name1 = first.getName().toLowerCase();
        String name2 = second.getName().toLowerCase();
        // Two folders, or two files further down, are ordered by comparing the SortKeyUtils keys
        // of their names. A folder against a file is decided by kind alone.
        if (first.isDirectory() && second.isDirectory()) {
            SortKeyUtils.getInstance();
            String key1 = SortKeyUtils.getSortKey(name1);
            SortKeyUtils.getInstance();
            return key1.compareTo(SortKeyUtils.getSortKey(name2));
        }
        if (first.isDirectory()) {
            return -1;
        }
        if (second.isDirectory()) {
            return 1;
        }
        SortKeyUtils.getInstance();
        String key1 = SortKeyUtils.getSortKey(name1);
        SortKeyUtils.getInstance();
        return key1.compareTo(SortKeyUtils.getSortKey(name2));
    }

    /**
     * Backs the list with the current listing. After setFiles, files and selected have equal
     * length, and index i in one matches row i in the other.
     */
    final class FolderAdapter extends BaseAdapter {

        private Context context;

        File[] files;
        boolean[] selected;

        public FolderAdapter(Context context, File[] files) {
            this.context = context;
            this.files = files;
            // Empty, to match the empty array the activity constructs the adapter with; setFiles
            // sizes it to each listing.
            this.selected = new boolean[0];
        }

        @Override
        public final int getCount() {
            return this.files.length;
        }

        public final void setFiles(File[] files) {
            this.files = files;
            // A new array for each listing, so ticks never carry over from the folder left behind.
            this.selected = new boolean[files.length];
            setAllSelected(false);
        }

        /**
         * Updates the toolbar action title, every tick and allSelected together, then redraws so
         * the visible checkboxes follow.
         */
        final void setAllSelected(boolean select) {
            if (select) {
                toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.cancel));
                Arrays.fill(selected, true);
                allSelected = true;
            } else {
                toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.select_all));
                Arrays.fill(selected, false);
                allSelected = false;
            }
            this.notifyDataSetChanged();
        }

        @Override
        public final Object getItem(int position) {
            return this.files[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View v, ViewGroup vg) {
            ViewHolder holder;
            // A recycled row reuses its holder; a fresh row inflates the layout and stores a new
            // holder as its tag.
            if (v == null) {
                v = View.inflate(this.context, R.layout.scan_custom_folder_listitem, null);

                holder = new ViewHolder();
                holder.nameView = v.findViewById(R.id.scan_foler_fileName);
                holder.iconView = v.findViewById(R.id.scan_file_icon);
                holder.checkBox = v.findViewById(R.id.scan_foler_checkBox);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final File file = files[position];
            holder.nameView.setText(file.getName());
            if (file.isDirectory()) {
                holder.iconView.setImageResource(R.drawable.ic_scan_folder);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_scan_music);
            }

            // The checkbox is set from selected on every bind, since a recycled row still shows
            // the state of its previous position.
            if (selected[position]) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Listeners are rebound on each bind so they capture this position and file, not those
            // the recycled row showed before. A folder tap opens that folder even if its listing
            // is empty; a file tap acts like a checkbox click.
            v.setOnClickListener(row -> {
                if (file.isDirectory()) {
                    pathView.setText(file.getAbsolutePath());
                    setFiles(listFolderContents(file));
                } else {
                    holder.checkBox.performClick();
                }
            });
            // When this runs, the checkbox has already toggled itself. The code sets it to the
            // opposite of selected[position] and stores that, so the array stays the source of
            // truth. Any tick also drops the select-all state and restores the action title.
            holder.checkBox.setOnClickListener(box -> {
                if (allSelected) {
                    toolbar.getMenu().findItem(R.id.right_action).setTitle(getString(R.string.select_all));
                    allSelected = false;
                }
                if (selected[position]) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
                selected[position] = holder.checkBox.isChecked();
            });
            return v;
        }

        /**
         * Caches a row's three child views so getView skips findViewById on recycled rows.
         */
        final class ViewHolder {

            TextView nameView;
            ImageView iconView;
            CheckBox checkBox;
        }
    }
}
