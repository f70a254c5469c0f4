/*
 * Builds a shareable settings link and its QR code from a checklist of setting groups and saved
 * connections. The first CONNECTION_START_POS rows are the fixed video, audio and record groups,
 * and every stored Connection follows, sorted by name; active connections start checked. A row
 * click, the mark button or a layout change of the QR view updates selectedItems and calls
 * updateLink. updateLink rebuilds the URI with generateLink, renders it with encodeAsBitmap at the
 * current CODE_SIZE, and shows both. The link text can then be shared through a chooser or copied
 * to the clipboard.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArraySet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.Connection_;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.SettingsUtils;
import com.dorsara.ethere_broadcaster.databinding.ActivityExportGroveBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ExportGroveActivity extends AppCompatActivity {
    private static final String TAG = "ExportGroveActivity";
    /**
     * These are row positions in itemsTable. Connection rows start at CONNECTION_START_POS, and
     * row pos maps to connectionList index pos - CONNECTION_START_POS.
     */
    private static final int VIDEO_ITEM_POS = 0;
    private static final int AUDIO_ITEM_POS = 1;
    private static final int RECORD_ITEM_POS = 2;
    private static final int CONNECTION_START_POS = 3;
    private static final int COLOR_BLACK = 0xFF000000;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private int CODE_SIZE = 800; // adjusted to the actual view size in sizeQr

    private ActivityExportGroveBinding binding;
    /**
     * Holds the checked row positions. generateLink walks this set, so its contents alone decide
     * which parts appear in the link.
     */
    private Set<Integer> selectedItems;
    /**
     * Counts the checked connection rows. It must stay in step with selectedItems because
     * updateMarkBtn compares it with connectionList.size().
     */
    private int selectedConnNum;
    private List<Connection> connectionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_grove);

        binding = ActivityExportGroveBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        binding.btnMark.setOnClickListener(v -> mark());
        binding.btnShare.setOnClickListener(v -> shareLink());

        selectedItems = new ArraySet<>();
        // Connections are loaded once, ordered by name. That order fixes each connection's row,
        // and generateLink relies on the same list to map rows back.
        connectionList = ObjectBox.get().boxFor(Connection.class).query().order(Connection_.name).build().find();
        String[] parameters = getResources().getStringArray(R.array.grove_export_parameters);
        List<String> list = new ArrayList<>();
        Collections.addAll(list, parameters);
        for(Connection connection : connectionList)
            list.add(connection.name);
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_checked, list);
        binding.itemsTable.setAdapter(adapter);
        selectedConnNum = 0;
        // Starts at the first connection row.
        int index = CONNECTION_START_POS;
        // Pre-checks the active connections. For example, with A inactive and B active, row 4 is
        // checked and selectedConnNum becomes 1.
        for(Connection connection : connectionList) {
            if(connection.active) {
                selectedItems.add(index);
                binding.itemsTable.setItemChecked(index, true);
                selectedConnNum++;
            }
            index++;
        }
        // With no connections the count would be 0 == 0, which would label the button "unmark
        // all", so the button is hidden instead.
        binding.btnMark.setVisibility(connectionList.size() > 0 ? View.VISIBLE : View.GONE);
        updateMarkBtn();

        // The list view has already toggled the row when this runs, so isChecked gives the new
        // state, and the set and counter follow it.
        binding.itemsTable.setOnItemClickListener((parent, v, pos, id) -> {
            CheckedTextView item = (CheckedTextView)v;
            if(item.isChecked()) {
                selectedItems.add(pos);
                if(pos >= CONNECTION_START_POS)
                    selectedConnNum++;
            } else {
                selectedItems.remove(pos);
                if(pos >= CONNECTION_START_POS)
                    selectedConnNum--;
            }
            updateMarkBtn();
            updateLink();
        });

        // Every layout change resizes the code and regenerates it. onCreate never calls updateLink
        // itself, so this also produces the first QR image and link text.
        binding.qrImage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                sizeQr(right - left, bottom - top));

        binding.linkText.setOnClickListener(v -> copyLink());
    }

    /**
     * For example, a 1080x1200 view gives min 1080, which is halved to 540 and stays 540 after
     * masking. A 703x900 view keeps 703, which masks down to 700.
     */
    protected void sizeQr(int width, int height) {
        // Code size follows the QR image view size; halved on large views.
        CODE_SIZE = Math.min(width, height);
        if(CODE_SIZE > 800) {
            CODE_SIZE = CODE_SIZE / 2;
        }

        // Round the size down to a multiple of four, so it stays within the drawing area.
        CODE_SIZE = CODE_SIZE & ~0x03;

        updateLink();
    }

    /**
     * Shares whatever the link view currently shows, which is the result of the last updateLink
     * call.
     */
    protected void shareLink() {
        String link = binding.linkText.getText().toString();
        CharSequence subject = getText(R.string.grove_link_label);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sendIntent, subject));
    }

    protected void copyLink() {
        String link = binding.linkText.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getText(R.string.grove_link_label), link);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.link_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * If encoding fails, the error is toasted and logged, and the null bitmap clears the image,
     * but the link text is still updated.
     */
    protected void updateLink() {
        String link = generateLink();

        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap(link);
        } catch (Exception exc) {
            String errorStr = String.format(getString(R.string.qr_code_failed), exc.getLocalizedMessage());
            Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorStr);
        }
        binding.qrImage.setImageBitmap(bitmap);
        binding.linkText.setText(link);
    }

    private String generateLink() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("ethere_broadcaster");
        builder.authority("set");
        builder.appendPath("v1");
        for(Integer index : selectedItems) {
            switch (index) {
                case VIDEO_ITEM_POS:
                    SettingsUtils.groveVideoConfig(this, builder);
                    break;
                case AUDIO_ITEM_POS:
                    SettingsUtils.groveAudioConfig(this, builder);
                    break;
                case RECORD_ITEM_POS:
                    SettingsUtils.groveRecordConfig(this, builder);
                    break;
                default: {
                    // Maps a connection row back to its list entry. For example, row 5 becomes
                    // connectionList.get(2), the third connection by name.
                    Connection connection = connectionList.get(index - CONNECTION_START_POS);
                    if(connection != null)
                        SettingsUtils.connnToGrove(connection, builder);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * Returns null when the encoder rejects its arguments, which leaves the image empty. A
     * WriterException instead reaches the error toast in updateLink.
     */
    Bitmap encodeAsBitmap(String contents) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Builds a row-major ARGB array the size of the matrix, with set modules black and the
        // rest white, then copies it into a new bitmap.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? COLOR_BLACK : COLOR_WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private void updateMarkBtn() {
        // Shows "unmark all" only when every connection row is checked.
        binding.btnMark.setText(selectedConnNum == connectionList.size() ? R.string.unmark_all : R.string.mark_all);
    }

    /**
     * Toggles all connection rows while keeping the fixed group selections. The fixed rows' states
     * are saved, the set is cleared and the saved ones are restored, then connection rows are
     * re-added only when marking all.
     */
    private void mark() {
        boolean[] checked = new boolean[CONNECTION_START_POS];
        for(int i = 0; i < CONNECTION_START_POS; i++)
            checked[i] = selectedItems.contains(i);
        selectedItems.clear();
        for(int i = 0; i < CONNECTION_START_POS; i++)
            if(checked[i])
                selectedItems.add(i);

        // Marks all unless every connection is already checked. For example, 2 of 3 checked marks
        // all, while 3 of 3 unmarks all.
        boolean markAll = selectedConnNum != connectionList.size();
        selectedConnNum = markAll ? connectionList.size() : 0;
        for(int i = 0; i < connectionList.size(); i++) {
            binding.itemsTable.setItemChecked(i + CONNECTION_START_POS, markAll);
            if(markAll)
                selectedItems.add(i + CONNECTION_START_POS);
        }
        updateMarkBtn();
        updateLink();
    }
}
