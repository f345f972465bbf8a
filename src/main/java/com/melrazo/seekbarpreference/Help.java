/*
 * Shows a help popup with a body text and a caption. The constructor inflates the help_dialog
 * layout, sets both texts and builds a separate inner dialog from a fresh AlertDialog.Builder.
 * show() then displays that inner dialog rather than this instance, so both texts must be passed
 * in at construction.
 */
package com.melrazo.seekbarpreference;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class Help extends AlertDialog {

    private String text, capt;
    private Dialog dialog;
    private TextView textHelp, textCaption;

    Help(@NonNull Context context, String Text, String caption) {
        super(context);
        text = Text;
        capt = caption;
        init(new AlertDialog.Builder(context));
    }

    private void init(AlertDialog.Builder alertDialog) {
        View view = LayoutInflater.from(alertDialog.getContext()).inflate(R.layout.help_dialog, null);
        textHelp = (TextView) view.findViewById(R.id.helpText);
        textCaption = (TextView) view.findViewById(R.id.imageText);

        textHelp.setText(text);
        textCaption.setText(capt);

        dialog = alertDialog.setView(view).create();
        // The animation style is set on the created dialog's window attributes before the dialog
        // is first shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.Anim; //style id

    }

    @Override
    public void show() {

        dialog.show();
    }
}
