/*
 * Chooses where each recording and snapshot is written and hands that target to the Streamer, then
 * reports the finished save back to the caller. startRecord, splitRecord and takeSnapshot each
 * build a timestamped name and ask newTarget for a target. newTarget creates a document in the
 * stored SAF tree when one is set, otherwise it returns a file Uri in the folder from
 * getDirectory, creating that folder first. A null target means nothing is started. onSaveFinished
 * is the other end: it resolves a display name for the saved Uri and passes both to the callback.
 * Every call reads the default SharedPreferences afresh, so preference changes apply to the next
 * file.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Targets for recordings and snapshots: a document in the SAF folder of saf_uri_key when one is
 * chosen, else a file in the custom folder (pref_custom_dir_key) or in DCIM/E-ThereBroadcaster
 * (Podcasts/E-ThereBroadcaster for audio-only recordings).
 */
public final class StorageUtils {
    private static final String TAG = "StorageUtils";
    private static final String SUBDIR = "E-ThereBroadcaster";

    /**
     * Receives both arguments as null when the save produced no Uri; otherwise the name is the
     * file name, the provider's display name, or the Uri's last path segment.
     */
    public interface OnSaveFinishedCallback {
        void onSaveFinished(String savedName, Uri savedUri);
    }

    private StorageUtils() {
    }

    /** Starts recording into a new file, only when the recording switch is on. */
    public static void startRecord(Context ctx, Streamer streamer, Streamer.MODE mode) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The resource default applies until the switch is first set; returning here, before
        // newTarget, means no empty document or folder is created when recording is off.
        if (!prefs.getBoolean(ctx.getString(R.string.record_broadcast_key),
                ctx.getResources().getBoolean(R.bool.record_broadcast_default))) {
            return;
        }
        // Audio-only uses Podcasts with .m4a and audio/mp4, and every other mode uses DCIM with
        // .mp4. The public folder matters only without a SAF tree, while the MIME type is passed
        // to createDocument.
        final Pair<Uri, Streamer.SAVE_METHOD> target = (mode == Streamer.MODE.AUDIO_ONLY)
                ? newTarget(ctx, Environment.DIRECTORY_PODCASTS, timestamp() + ".m4a", "audio/mp4")
                : newTarget(ctx, Environment.DIRECTORY_DCIM, timestamp() + ".mp4", "video/mp4");
        // newTarget has already logged why creation failed, so a null target just leaves recording
        // off.
        if (target != null) {
            streamer.startRecord(target.first, target.second);
        }
    }

    /** Closes the current video recording and goes on into a new file. */
    public static void splitRecord(Context ctx, Streamer streamer) {
        // Always a video target in DCIM, whatever the mode was when recording started, and the
        // recording switch is not checked here.
        final Pair<Uri, Streamer.SAVE_METHOD> target =
                newTarget(ctx, Environment.DIRECTORY_DCIM, timestamp() + ".mp4", "video/mp4");
        if (target != null) {
            streamer.splitRecord(target.first, target.second);
        }
    }

    public static void takeSnapshot(Context ctx, Streamer streamer) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String format = prefs.getString(ctx.getString(R.string.pref_snapshot_format_key),
                ctx.getString(R.string.pref_snapshot_format_default));
        // JPEG is the fallback: any stored format other than the snapshot_png string gives .jpg
        // and image/jpeg.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        String ext = ".jpg";
        String mime = "image/jpeg";
        if (ctx.getString(R.string.snapshot_png).equals(format)) {
            compressFormat = Bitmap.CompressFormat.PNG;
            ext = ".png";
            mime = "image/png";
        }
        // The quality is stored as a string and parsed here. Bitmap PNG compression is lossless
        // and ignores it.
        final int quality = Integer.parseInt(prefs.getString(ctx.getString(R.string.pref_snapshot_quality_key),
                ctx.getString(R.string.pref_snapshot_quality_default)));
        // Milliseconds are part of the name, so two snapshots taken within the same second still
        // get different names, unlike the per-second timestamp() used for recordings.
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
        final Pair<Uri, Streamer.SAVE_METHOD> target = newTarget(ctx, Environment.DIRECTORY_DCIM, name, mime);
        if (target != null) {
            streamer.takeSnapshot(target.first, target.second, compressFormat, quality);
        }
    }

    /**
     * Makes a finished plain file visible to the media scanner and calls back with the display
     * name (file name, or the document's name for a content Uri) and the Uri.
     */
    public static void onSaveFinished(Context ctx, Uri uri, Streamer.SAVE_METHOD method, OnSaveFinishedCallback callback) {
        // A null Uri signals a failed save, and the callback still fires so the caller can react.
        if (uri == null) {
            callback.onSaveFinished(null, null);
            return;
        }
        String name = null;
        if (method == Streamer.SAVE_METHOD.FILE) {
            // FILE targets come from Uri.fromFile in newTarget, so getPath gives the absolute file
            // path.
            final File file = new File(uri.getPath());
            // Indexing the finished file lets gallery and media apps list it; null MIME types and
            // a null listener mean the scan is fire-and-forget.
            MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()}, null, null);
            name = file.getName();
        } else {
            // SAF targets have no usable path, so the name is asked of the provider. The cursor is
            // closed by try-with-resources, and any query failure only logs.
            try (Cursor cursor = ctx.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "no display name for " + uri, e);
            }
            // Falls back when the provider gives no row, no name, or throws.
            if (name == null) {
                name = uri.getLastPathSegment();
            }
        }
        callback.onSaveFinished(name, uri);
    }

    /** The folder files are written to when no SAF folder is chosen. */
    public static File getDirectory(Context ctx) {
        return getDirectory(ctx, Environment.DIRECTORY_DCIM);
    }

    /**
     * A non-empty custom folder preference wins for both DCIM and Podcasts callers. Otherwise, for
     * example, audio goes to Podcasts/E-ThereBroadcaster under public storage.
     */
    private static File getDirectory(Context ctx, String publicDir) {
        final String customDir = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.pref_custom_dir_key), null);
        if (customDir != null && !customDir.isEmpty()) {
            return new File(customDir);
        }
        return new File(Environment.getExternalStoragePublicDirectory(publicDir), SUBDIR);
    }

    /**
     * Resolution is one second. Locale.US keeps the digits ASCII whatever the device language is.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** A new target named name, or null when it can't be created. */
    private static Pair<Uri, Streamer.SAVE_METHOD> newTarget(Context ctx, String publicDir, String name, String mime) {
        // Whether this key is set decides between SAF and file storage for every new target.
        final String safUri = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.saf_uri_key), null);
        if (safUri != null) {
            try {
                final Uri tree = Uri.parse(safUri);
                // The stored value is a tree Uri. createDocument needs the document Uri of that
                // tree's root folder as the parent.
                final Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                // A null return from the provider becomes a null target rather than a fallback to
                // file storage.
                final Uri doc = DocumentsContract.createDocument(ctx.getContentResolver(), dir, mime, name);
                return (doc != null) ? new Pair<>(doc, Streamer.SAVE_METHOD.SAF) : null;
            } catch (Exception e) {
                Log.e(TAG, "can't create " + name + " in " + safUri, e);
                return null;
            }
        }
        final File dir = getDirectory(ctx, publicDir);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise look like a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "can't create " + dir);
            return null;
        }
        // Only the Uri is built here; the file itself is written by the Streamer.
        return new Pair<>(Uri.fromFile(new File(dir, name)), Streamer.SAVE_METHOD.FILE);
    }
}
