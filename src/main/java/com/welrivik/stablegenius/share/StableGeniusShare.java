package com.welrivik.stablegenius.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Hands the rally image to the system share sheet. The caller passes
 * the file path of the PNG; the plugin copies it into cache/share/
 * (served by ShareProvider) and opens the chooser with it plus text.
 */
public class StableGeniusShare extends GodotPlugin {
    private static final String TAG = "StableGeniusShare";

    public StableGeniusShare(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "StableGeniusShare";
    }

    /** Share a PNG, identified by its device file path, with its text. */
    @UsedByGodot
    public void shareImage(String path, String text) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        runOnUiThread(() -> {
            try {
                File source = new File(path);
                File dir = new File(a.getCacheDir(), ShareProvider.DIR);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    Log.w(TAG, "cannot create " + dir);
                    return;
                }
                File target = new File(dir, "stable_genius.png");
                copy(source, target);

                Uri uri = ShareProvider.uri(a, target.getName());

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.putExtra(Intent.EXTRA_TEXT, text);
                /* Pass read rights to whichever app the user picks. */
                send.setClipData(ClipData.newRawUri("", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(send, null);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(chooser);
            } catch (Exception e) {
                Log.w(TAG, "share failed", e);
            }
        });
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
