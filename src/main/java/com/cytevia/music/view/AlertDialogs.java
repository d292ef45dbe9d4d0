/*
 * Supplies an AlertDialog builder whose single-choice lists come from SingleChoiceAdapter and
 * whose buttons are tinted by ThemeUtils once the dialog is shown.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cytevia.music.adapter.SingleChoiceAdapter;
import com.cytevia.music.util.ThemeUtils;

public final class AlertDialogs {

    public static final class ThemedAlertBuilder extends AlertDialog.Builder {

        public ThemedAlertBuilder(Context context) {
            super(context);
        }

        @Override
        public final AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setAdapter(new SingleChoiceAdapter(getContext(), itemsId, checkedItem), listener);
        }

        @Override
        public final AlertDialog show() {
            // Tinting is applied to the dialog returned by super.show(), so it is shown before its
            // buttons are styled.
            AlertDialog dialog = super.show();
            ThemeUtils.tintDialogButtons(dialog);
            return dialog;
        }
    }


}
