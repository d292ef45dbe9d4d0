/*
 * Copies a QR image from the app assets into the public pictures directory, asks the media scanner
 * to index it, then starts another app's scan shortcut and shows a hint. Any failure during the
 * copy or the broadcast ends the method quietly, with nothing launched. If no activity can handle
 * the intent, a toast asks the user to install the app instead.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.cytevia.music.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DonateHelper {

    /**
     * 将捐赠二维码保存到相册，然后打开微信扫一扫
     */
    public static void donate(Context context) {
        try {
            // 将二维码图片从 assets 拷贝到公共图片目录
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File qrFile = picturesDir == null ? null : new File(picturesDir, "greenmusic_donate_qr.png");
            // A null pictures directory ends the method before any file is written.
            if (qrFile == null) {
                return;
            }

            StreamCopier.copy(context.getAssets().open("wechat.jpg"), qrFile);

            // 通知媒体库扫描
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(qrFile));
            context.sendBroadcast(scan);
        } catch (Exception ignored) {
            // The exception is dropped and nothing is shown, so the user gets no sign that the
            // copy failed.
            return;
        }

        // 拉起微信扫一扫
        Intent intent = new Intent("com.tencent.mm.action.BIZSHORTCUT");
        intent.setPackage("com.tencent.mm");
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        // NEW_TASK is required to start an activity from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // resolveActivity returns null when nothing installed handles the intent; without this
        // check, startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            ToastUtils.showToast(context, "请先安装微信");
            return;
        }
        context.startActivity(intent);
        // The same long toast is queued three times, so the hint stays on screen for three long
        // durations in a row.
        for (int i = 0; i < 3; i++) {
            Toast.makeText(context, R.string.about_donate_select_qr_code, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 将输入流写入文件
     */
    static final class StreamCopier {
        /**
         * Copies until read returns 0 or -1. Both streams are closed, also when the copy fails.
         */
        static void copy(InputStream in, File dst) throws IOException {
            // Data is copied through one reused 4096-byte buffer, so large assets are never held
            // in memory whole.
            byte[] buf = new byte[4096];
            int len;
            try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
                while ((len = input.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        }
    }
}
