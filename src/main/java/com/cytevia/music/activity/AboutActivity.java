/*
 * Shows the about screen, whose views close the activity, open a mail app, open the app's store
 * listing and check for an update. A check shows a progress dialog, loads a FileInfo from the
 * update URL and, when its version code is above 212, lists its change messages in a dialog.
 * Accepting downloads the package into the app root folder while a DownloadDialog shows progress.
 * The finished file is installed only when hasSameSigner accepts it. The dialogs and downloader
 * live in fields so that onDestroy can dismiss or cancel them.
 */
package com.cytevia.music.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.dialog.DownloadDialog;
import com.cytevia.music.model.FileInfo;
import com.cytevia.music.network.Downloader;
import com.cytevia.music.network2.BaseRequest;
import com.cytevia.music.network2.VersionParser;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.StorageUtils;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AboutActivity extends BaseActivity {

    /**
     * Created on the first check and reused for later ones. It is dismissed when the result
     * arrives and again in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Created on the first accepted update and reused; each download resets its file size before
     * showing it.
     */
    DownloadDialog downloadDialog;
    /**
     * Non-null only while a download runs. It is set when one starts and cleared on completion, so
     * onDestroy cancels only a live download.
     */
    Downloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.about_title));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.version_name);

        // The version label is a fixed string and is not read from the installed package info.
        textView.setText("2.1.2");

        findViewById(R.id.about_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEmail("Support<support@player.example>");
            }
        });

        findViewById(R.id.about_new_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkNewVersion();
            }
        });

        findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                intent.setPackage("com.android.vending");
                // Falls through three targets: the market URI in the first store package, then the
                // same URI in a second store package, then an http page with no package set. Each
                // later step runs only when the previous intent resolves to no activity.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent.setPackage("com.coolapk.market");
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        // Clearing the package lets any app that handles http links open the page.
                        intent.setPackage(null);
                        intent.setData(Uri.parse("http://www.coolapk.com/apk/" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            // Nothing could handle the link, so only a toast appears and no
                            // activity starts.
                            ToastUtils.showToast(AboutActivity.this, "没有找到浏览器，无法打开链接!");
                            return;
                        }
                    }
                }
                startActivity(intent);
            }
        });
    }

    private void checkNewVersion() {
        // Returns before any dialog is created when offline, so the listener below never runs
        // without the progress dialog existing.
        if (!AppUtils.isNetworkConnected(this)) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }

        // Non-cancelable, so it stays up until the result listener dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.checking_update));
        }
        progressDialog.show();
        ThemeUtils.tintProgressDialog(progressDialog);

        new VersionParser().load(new BaseRequest.OnResultListener<FileInfo>() {
            @Override
            public void onResult(final FileInfo data) {
                // Dismissed before branching, so it closes on both outcomes, including a null
                // result.
                progressDialog.dismiss();
                // 212 is the version code of this build
                if (data == null || 212 >= data.versionCode) {
                    // A null result or one that is not newer stores 212 under has_new_version.
                    SettingPrefs.saveInt(AboutActivity.this, "has_new_version", 212);
                    ToastUtils.showToast(AboutActivity.this, getString(R.string.about_version_no_new_version));
                } else {
                    StringBuilder changes = new StringBuilder();
                    for (String change : data.messages) {
                        changes.append(change).append("\n\n");
                    }
                    // Strips the separator after the last entry: "a\n\nb\n\n" becomes "a\n\nb". A
                    // message of separators only ("||") gives no entries and nothing to strip.
                    if (changes.length() > 0) {
                        changes.delete(changes.length() - 2, changes.length());
                    }
                    AlertDialog.Builder builder = new com.cytevia.music.view.AlertDialogs.ThemedAlertBuilder(AboutActivity.this)
                            .setTitle(getString(R.string.about_version_has_new_version) + data.versionName)
                            .setMessage(changes.toString())
                            .setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (downloadDialog == null) {
                                        downloadDialog = new DownloadDialog(AboutActivity.this);
                                    }
                                    downloadDialog.setFileSize(data.size);
                                    downloadDialog.show();

                                    // Keeps the last path segment together with its leading slash.
                                    // A url ending in /app.apk gives "/app.apk", which is appended
                                    // directly to appRootPath.
                                    String filename = data.url.substring(data.url.lastIndexOf("/"), data.url.length());
                                    File file = new File(StorageUtils.appRootPath + filename);
                                    // Removes any file already at that path before the download
                                    // writes to it.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    downloader = new Downloader();
                                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                        @Override
                                        public void onProgress(int progress, int total) {
                                            downloadDialog.setProgress(progress, total);
                                        }

                                        @Override
                                        public void onComplete(Object result) {
                                            File file = (File) result;
                                            // Clearing the field here means onDestroy will not
                                            // cancel a download that has already finished.
                                            downloader = null;
                                            downloadDialog.cancelDownload();
                                            downloadDialog.dismiss();
                                            // A null result, or a file that fails the signer
                                            // check, is reported as a failed download and is not
                                            // installed.
                                            if (file != null && hasSameSigner(file.getAbsolutePath())) {
                                                installApp(file.getAbsolutePath());
                                            } else {
                                                ToastUtils.showToast(AboutActivity.this, getString(R.string.download_fail));
                                            }
                                        }
                                    };
                                    // Appends the current millisecond time as a t query parameter,
                                    // so every request URL differs from the last.
                                    String url = data.url + "?t=" + System.currentTimeMillis();
                                    downloader.download(url, file, listener);
                                }
                            });
                    // negative button: cancel text without a listener
                    builder.setNegativeButton(R.string.action_cancel, null);
                    // A screen closed during the check (e.g. rotated) has no window to show it on.
                    if (!isDestroyed()) {
                        builder.show();
                    }
                    // Saves the newer version code even when the dialog was skipped because the
                    // activity was destroyed.
                    SettingPrefs.saveInt(AboutActivity.this, "has_new_version", data.versionCode);
                }
            }
        }, AppUtils.getUpdateUrl(this));
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, names this app's
     * package, and has the same signatures as the installed app. The signatures are compared as
     * HashSets, so order and duplicates do not matter. A missing archive, package name mismatch,
     * null installed signatures or NameNotFoundException all give false.
     */
    private boolean hasSameSigner(String path) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Below API 24 the file goes out as a file URI. From API 24 on it is wrapped by the
     * FileProvider with authority package name plus ".provider", and the read-permission flag lets
     * the installer open that content URI.
     */
    private void installApp(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Build.VERSION.SDK_INT < 24 ? Uri.fromFile(new File(path))
                : FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path)),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Prefixes mailto: and starts ACTION_SENDTO only when some app resolves it; otherwise it shows
     * a toast and nothing is launched.
     */
    private void openEmail(String email) {
        Uri emailUri = Uri.parse("mailto:" + email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtils.showToast(this, "请先安装安装邮件应用");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running download and closes its dialog and the check's progress dialog so none
        // outlives the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (downloader != null) {
            downloader.cancel();
        }
        if (downloadDialog != null) {
            // Calls cancelDownload before dismiss, the same order onComplete uses.
            downloadDialog.cancelDownload();
            downloadDialog.dismiss();
        }
    }
}
