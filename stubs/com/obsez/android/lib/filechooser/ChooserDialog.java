/*
 * STAND-IN for the folder chooser of the com.obsez.android.lib.filechooser library, which is not
 * served here. A plain AlertDialog: it lists the sub-folders of the current folder (".." goes up),
 * a tap goes into one, and "Choose" hands the current folder to the listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context mContext;
    private boolean mAllowHidden;
    private File mCurrent = new File("/");
    private Result mListener;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mAdapter;
    private final List<File> mEntries = new ArrayList<>();

    public ChooserDialog(Context context) {
        mContext = context;
    }

    /** The stand-in always lists folders only; allowHidden also lists hidden ones. */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        // The dirOnly argument is ignored in this stub, so files never appear, whereas the library
        // also lists files when dirOnly is false.
        mAllowHidden = allowHidden;
        return this;
    }

    public ChooserDialog withStartFile(String path) {
        File file = new File(path);
        mCurrent = file.isDirectory() || file.getParentFile() == null ? file : file.getParentFile();
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        mListener = listener;
        return this;
    }

    public ChooserDialog build() {
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(mContext);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> enter(mEntries.get(position)));
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(mCurrent.getAbsolutePath())
                .setView(list)
                .setPositiveButton("Choose", (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onChoosePath(mCurrent.getAbsolutePath(), mCurrent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        enter(mCurrent);
        return this;
    }

    public ChooserDialog show() {
        if (mDialog == null) {
            build();
        }
        mDialog.show();
        return this;
    }

    private void enter(File dir) {
        mCurrent = dir;
        mEntries.clear();
        mAdapter.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            mEntries.add(parent);
            mAdapter.add("..");
        }
        File[] folders = dir.listFiles(f -> f.isDirectory() && (mAllowHidden || !f.isHidden()));
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                mEntries.add(folder);
                mAdapter.add(folder.getName());
            }
        }
        mDialog.setTitle(dir.getAbsolutePath());
    }
}
