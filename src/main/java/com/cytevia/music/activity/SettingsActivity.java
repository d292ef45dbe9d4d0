/*
 * Builds the settings screen: notification text colour and size, language, shake level, navigation
 * bar tint, and an about dialog. Each choice row reads its index from SettingPrefs, shows the
 * matching label from a string array, and opens a single-choice dialog. A new choice is saved, and
 * for most rows it is also shown and announced by a broadcast. The about dialog leads to
 * checkUpdate, which shows a progress dialog and has VersionParser call onUpdateChecked; that may
 * offer openMarket. The about dialog also offers a feedback e-mail.
 */
package com.cytevia.music.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytevia.music.R;
import com.cytevia.music.model.FileInfo;
import com.cytevia.music.network2.VersionParser;
import com.cytevia.music.util.AppUtils;
import com.cytevia.music.util.ScreenUtils;
import com.cytevia.music.util.SettingPrefs;
import com.cytevia.music.util.ThemeUtils;
import com.cytevia.music.util.ToastUtils;
import com.cytevia.music.view.AlertDialogs;
import com.cytevia.music.view.ColorSwitch;

public class SettingsActivity extends BaseActivity {

    private TextView textColorValue;
    private TextView sizeValue;
    private TextView languageValue;
    private TextView shakeValue;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting_title));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // On API 24 and higher the notification section is hidden, and sizeValue and
        // textColorValue stay null. Their click handlers are registered only in the else branch,
        // so showSizeValue and showTextColorValue are not reached then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById(R.id.notification_settings).setVisibility(View.GONE);
        } else {
            sizeValue = (TextView) findViewById(R.id.notification_size);
            textColorValue = (TextView) findViewById(R.id.notification_textcolor);
            showTextColorValue(SettingPrefs.getNotificationTextColor(this));
            findViewById(R.id.notification_textcolor_item).setOnClickListener(this::onTextColorClick);
            showSizeValue(SettingPrefs.getNotificationSize(this));
            findViewById(R.id.notification_size_item).setOnClickListener(this::onSizeClick);
        }

        languageValue = (TextView) findViewById(R.id.language);
        int languageCode = SettingPrefs.getLanguageCode(this);
        String[] languages = getResources().getStringArray(R.array.language);
        // The stored code indexes R.array.language directly, so it must lie within the array; for
        // example, code 1 shows the second entry.
        languageValue.setText(languages[languageCode]);
        findViewById(R.id.language_setting).setOnClickListener(this::onLanguageClick);

        shakeValue = (TextView) findViewById(R.id.shake);
        showShakeValue(SettingPrefs.getShakeLevel(this));
        findViewById(R.id.shake_setting).setOnClickListener(this::onShakeClick);

        ColorSwitch tintSwitch = (ColorSwitch) findViewById(R.id.advanced_tint_navigation);
        Point point = ScreenUtils.getNavBarSize(this);
        // A navigation bar height of zero or less is treated as no navigation bar. The switch is
        // then greyed out and gets no listener, so the tint setting cannot change from here.
        if (point.y <= 0) {
            tintSwitch.setEnabled(false);
            tintSwitch.setTextColor(Color.LTGRAY);
        } else {
            tintSwitch.setChecked(SettingPrefs.isTintNavigation(this));
            tintSwitch.setOnCheckedChangeListener(this::onTintNavigationChanged);
        }

        findViewById(R.id.setting_about).setOnClickListener(this::onAboutClick);
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * The current index is captured when the dialog opens and passed on as older. Tapping the item
     * that is already checked only closes the dialog, with no save or broadcast; for example,
     * stored 1 and tap 1 changes nothing.
     */
    private void onTextColorClick(View v) {
        int position = SettingPrefs.getNotificationTextColor(this);
        new AlertDialogs.ThemedAlertBuilder(this)
                .setSingleChoiceItems(R.array.notifiction_textcolor, position, (dialog, which) -> onTextColorSelected(position, dialog, which))
                .show();
    }

    /**
     * A new choice updates the label and the stored index, then broadcasts the change before
     * closing the dialog.
     */
    private void onTextColorSelected(int older, DialogInterface dialog, int which) {
        if (older == which) {
            dialog.dismiss();
        } else {
            showTextColorValue(which);
            SettingPrefs.saveInt(SettingsActivity.this, "notication_textcolor", which);
            // Choosing index 0, the default, also shows a toast warning that an app restart may be
            // needed.
            if (which == 0)
                ToastUtils.showToast(SettingsActivity.this, "选择默认可能需要重启app才能生效");
            sendBroadcast(new Intent("com.cytevia.music.NOTIFY_INVERSE_COLOR"));
            dialog.dismiss();
        }
    }

    private void onSizeClick(View v) {
        int position = SettingPrefs.getNotificationSize(this);
        new AlertDialogs.ThemedAlertBuilder(this)
                .setSingleChoiceItems(R.array.notifiction_size, position, (dialog, which) -> onSizeSelected(position, dialog, which))
                .show();
    }

    private void onSizeSelected(int older, DialogInterface dialog, int which) {
        if (older == which) {
            dialog.dismiss();
            return;
        }

        // Follows the same order as the text colour row: label, stored index, then a broadcast for
        // the size change.
        showSizeValue(which);
        SettingPrefs.saveInt(SettingsActivity.this, "notication_size", which);
        sendBroadcast(new Intent("com.cytevia.music.NOTIFY_SIZE_CHANGE"));
        dialog.dismiss();
    }

    private void onLanguageClick(View v) {
        int position = SettingPrefs.getLanguageCode(this);
        new AlertDialogs.ThemedAlertBuilder(this)
                .setSingleChoiceItems(R.array.language, position, (dialog, which) -> onLanguageSelected(position, dialog, which))
                .show();
    }

    private void onLanguageSelected(int older, DialogInterface dialog, int which) {
        if (older == which) {
            dialog.dismiss();
            return;
        }
        // Unlike the other rows, no label is updated here; the new code is stored and MainActivity
        // is started instead.
        SettingPrefs.saveInt(this, "language_code", which);
        dialog.dismiss();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void onShakeClick(View v) {
        int position = SettingPrefs.getShakeLevel(this);
        new AlertDialogs.ThemedAlertBuilder(this)
                .setSingleChoiceItems(R.array.shake, position, (dialog, which) -> onShakeSelected(position, dialog, which))
                .show();
    }

    private void onShakeSelected(int older, DialogInterface dialog, int which) {
        if (older == which) {
            dialog.dismiss();
            return;
        }

        showShakeValue(which);
        SettingPrefs.saveInt(this, "shake_level", which);
        dialog.dismiss();
        // Level 0 sends the close action and any other level sends the open action; for example,
        // switching from 0 to 2 sends SHAKE_OPEN.
        sendBroadcast(new Intent(which == 0 ? "com.cytevia.music.SHAKE_CLOSE" : "com.cytevia.music.SHAKE_OPEN"));
    }

    private void onTintNavigationChanged(CompoundButton buttonView, boolean isChecked) {
        // There is no old-value check here: every toggle saves the flag and broadcasts.
        SettingPrefs.saveBoolean(SettingsActivity.this, "tint_navigation", isChecked);
        sendBroadcast(new Intent("com.cytevia.music.NAVIGATION_CHANGE"));
    }

    /**
     * which indexes the array directly, so it must be a valid position in
     * R.array.notifiction_size; the same holds for the two methods below.
     */
    private void showSizeValue(int which) {
        String[] array = getResources().getStringArray(R.array.notifiction_size);
        sizeValue.setText(array[which]);
    }

    private void showTextColorValue(int which) {
        String[] array = getResources().getStringArray(R.array.notifiction_textcolor);
        textColorValue.setText(array[which]);
    }

    private void showShakeValue(int which) {
        String[] array = getResources().getStringArray(R.array.shake);
        shakeValue.setText(array[which]);
    }

    /**
     * VersionParser calls this with the parsed update info. A null fileInfo is treated the same as
     * "no new version", so the toast shows and no dialog opens.
     */
    private void onUpdateChecked(FileInfo fileInfo) {
        // checkUpdate creates and shows progressDialog before loading, so it is never null here.
        // versionCode is the remote version code: 307 opens the update dialog, 306 or lower shows
        // "no new version".
        progressDialog.dismiss();

        // 306 is the version code of this build
        if (fileInfo == null || 306 >= fileInfo.versionCode) {
            ToastUtils.showToast(SettingsActivity.this, getString(R.string.about_version_no_new_version));
            return;
        }

        StringBuilder builder = new StringBuilder();
        // Joins the messages with a blank line between them and drops the trailing pair, e.g.
        // ["a","b"] gives "a\n\nb". No messages leave an empty message.
        for (String tag : fileInfo.messages) {
            builder.append(tag).append("\n\n");
        }
        if (builder.length() >= 2) {
            builder.delete(builder.length() - 2, builder.length());
        }

        // The title is the has-new-version string followed directly by the remote versionName,
        // with no separator added.
        AlertDialog.Builder dialogBuilder = new AlertDialogs.ThemedAlertBuilder(this)
                .setTitle(getString(R.string.about_version_has_new_version) + fileInfo.versionName)
                .setMessage(builder.toString())
                .setPositiveButton(R.string.action_update, this::openMarket);
        // cancel button without a listener
        dialogBuilder.setNegativeButton(R.string.action_cancel, null);
        dialogBuilder.show();
    }

    /**
     * Tries three targets in order with one reused intent: the first market package, then the
     * Google Play package, then no package at all, so that any app handling the URL can open it.
     * If none resolves, a toast is shown and nothing starts.
     */
    private void openMarket(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK opens the store in its own task, and CLEAR_TOP clears any activities above an
        // existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String url = "http://www.coolapk.com/apk/" + getPackageName();
        // openInCoolApk
        intent.setPackage("com.coolapk.market");
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) == null) {
            // openInGooglePlay
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getPackageManager()) == null) {
                // openInOtherMarket
                intent.setPackage(null);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) == null) {
                    ToastUtils.showToast(this, "没有找到浏览器，无法打开链接!");
                    return;
                }
            }
        }
        startActivity(intent);
    }

    private void sendFeedbackEmail(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("mailto:feedback@mail.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // ACTION_SENDTO with a mailto URI resolves only to e-mail apps; if none is installed, a
        // toast asks the user to install one.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtils.showToast(this, "请先安装安装邮件应用");
        }
    }

    /**
     * Returns with a toast when offline, so no progress dialog is shown unless a request is
     * actually sent.
     */
    private void checkUpdate(DialogInterface dialog, int which) {
        if (!AppUtils.isNetworkConnected(this)) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }

        // The progress dialog is built once and reused for later checks. It cannot be cancelled,
        // so it stays up until onUpdateChecked dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.checking_update));
        }
        progressDialog.show();

        ThemeUtils.tintProgressDialog(progressDialog);

        // The update URL comes from AppUtils, and onUpdateChecked runs when VersionParser finishes
        // loading it.
        new VersionParser().load(this::onUpdateChecked, AppUtils.getUpdateUrl(this));
    }

    private void onAboutClick(View v) {
        View view = View.inflate(this, R.layout.dialog_about, null);
        TextView version = (TextView) view.findViewById(R.id.about_versionName);
        // The displayed version name is a literal, separate from the 306 compared in
        // onUpdateChecked; neither value is read from the package info.
        version.setText(getString(R.string.about_versionName, "3.0.6"));
        // OK only closes the dialog. Check-update calls checkUpdate, which this dialog is the only
        // caller of.
        AlertDialog.Builder dialogBuilder = new AlertDialogs.ThemedAlertBuilder(this)
                .setView(view)
                .setPositiveButton(R.string.action_ok, null)
                .setNegativeButton(R.string.action_check_update, this::checkUpdate);
        // neutral "contact" button
        dialogBuilder.setNeutralButton(R.string.action_contact, this::sendFeedbackEmail);
        dialogBuilder.show();
    }
}
