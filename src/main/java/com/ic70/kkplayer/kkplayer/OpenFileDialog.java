/*
 * Builds a Dialog whose content is a ListView that browses the file system one folder at a time.
 * FileSelectView keeps the current folder in path, and refresh rebuilds the rows from it.
 * onItemClick either moves into a clicked folder and refreshes, or, for a file, dismisses the
 * dialog and then fires the callback. Each row's icon comes from the images map, which is keyed by
 * row kind or by lowercase extension.
 */
package com.ic70.kkplayer.kkplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fgcms.cmsqr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file chooser: starts at the external storage folder, lists "/" (root), ".." (up), the folders
 * and the files whose names end with one of the suffixes (";"-separated, e.g. ".mp3;"). Picking a
 * file dismisses the dialog and calls back with its full path under the key "path".
 */
public class OpenFileDialog {
    /**
     * Keys into the images map. sRoot and sParent label the two navigation rows and pick their
     * icons, and sRoot is also the root path. sFolder picks the folder icon, and sEmpty is the
     * fallback icon key.
     */
    public static final String sRoot = "/";
    public static final String sParent = "..";
    public static final String sFolder = ".";
    public static final String sEmpty = "";

    /**
     * The view lists the starting folder as soon as it is built, so the first listing reflects
     * storage as it is when createDialog runs.
     */
    public static Dialog createDialog(int id, Context context, String title, CallbackBundle callback,
            String suffix, Map<String, Integer> images) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new FileSelectView(context, dialog, callback, suffix, images));
        dialog.setTitle(title);
        return dialog;
    }

    static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
        private final Dialog dialog;
        private final CallbackBundle callback;
        /**
         * Lowercased, non-empty suffixes. A file is shown when its lowercased name ends with any
         * one of them.
         */
        private final List<String> suffixes = new ArrayList<String>();
        private final Map<String, Integer> images;
        /**
         * Rows backing the adapter, each a map of "name", "path" and "img". onItemClick indexes
         * this list by position, so it must stay in step with what the adapter shows.
         */
        private final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        /**
         * The folder being listed. It starts at external storage and changes only when a folder
         * row is clicked.
         */
        private String path = Environment.getExternalStorageDirectory().getPath();

        FileSelectView(Context context, Dialog dialog, CallbackBundle callback, String suffix,
                Map<String, Integer> images) {
            super(context);
            setId(android.R.id.list);
            this.dialog = dialog;
            this.callback = callback;
            this.images = images;
            // Empty pieces from leading, trailing or doubled separators are dropped, so ".MP3;"
            // gives just [".mp3"]. With no non-empty suffix, only the navigation rows and folders
            // are listed.
            for (String s : suffix.toLowerCase().split(";"))
                if (s.length() > 0)
                    suffixes.add(s);
            setOnItemClickListener(this);
            refresh();
        }

        /**
         * Falls back to the sEmpty entry, then to 0 when neither key is in the map.
         */
        private int icon(String key) {
            Integer id = images.get(key);
            if (id == null)
                id = images.get(sEmpty);
            return id == null ? 0 : id;
        }

        private static Map<String, Object> item(String name, String path, int img) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("name", name);
            item.put("path", path);
            item.put("img", img);
            return item;
        }

        private void refresh() {
            list.clear();
            // The "/" and ".." rows are added only below the root, since there is nowhere to go up
            // from "/".
            if (!path.equals(sRoot)) {
                String parent = new File(path).getParent();
                list.add(item(sRoot, sRoot, icon(sRoot)));
                // getParent gives null for a path with no parent part, and ".." then points at the
                // root.
                list.add(item(sParent, parent == null ? sRoot : parent, icon(sParent)));
            }
            // listFiles gives null when the folder can't be read; the empty array then leaves only
            // the navigation rows.
            File[] files = new File(path).listFiles();
            if (files == null)
                files = new File[0];
            Arrays.sort(files);
            // Matching files are gathered apart so that they come after every folder, each group
            // keeping the sorted order.
            List<Map<String, Object>> matched = new ArrayList<Map<String, Object>>();
            for (File f : files) {
                String name = f.getName(), lower = name.toLowerCase();
                if (f.isDirectory()) {
                    list.add(item(name, f.getPath(), icon(sFolder)));
                    continue;
                }
                for (String s : suffixes) {
                    if (lower.endsWith(s)) {
                        // The icon key is the text after the last dot, so "Song.MP3" is keyed
                        // "mp3". A name with no dot is keyed on the whole lowercase name.
                        matched.add(item(name, f.getPath(), icon(lower.substring(lower.lastIndexOf('.') + 1))));
                        // Stops a file that matches two suffixes from being added twice.
                        break;
                    }
                }
            }
            list.addAll(matched);
            // The "img" and "name" values of each row are bound to its icon and text views.
            setAdapter(new SimpleAdapter(getContext(), list, R.layout.filedialogitem,
                    new String[] { "img", "name" },
                    new int[] { R.id.filedialogitem_img, R.id.filedialogitem_name }));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String p = (String) list.get(position).get("path");
            File f = new File(p);
            // Folder rows, including "/" and "..", re-list in place instead of returning a result.
            if (f.isDirectory()) {
                path = p;
                refresh();
                return;
            }
            // The dialog is closed before the callback runs.
            dialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putString("path", p);
            callback.callback(bundle);
        }
    }
}
