/*
 * Shows a help dialog built from the helper_dialog layout: a help text, a caption, an
 * HTML-rendered link that opens a URL in a browser, and a checkbox that records a "remember"
 * choice in the shared preferences. The constructor stores every string before calling init, which
 * copies them into the views and builds a separate dialog from an AlertDialog.Builder. show()
 * displays that inner dialog, not this AlertDialog itself.
 */
package com.pritatec.instaflow.Classes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.Calendar;

public class Helper  extends AlertDialog {
    private String text;
    private String url;
    private String checkBoxText;
    private Dialog  dialog;
    private TextView textHelp, textURL, textCaption;
    private CheckBox checkBox;
    private String captionURL,capt;


    public Helper(@NonNull Context context, String Text, String caption, String CaptionURL, String URL, String checkBoxText){
        super(context);
        text = Text;
        this.capt=caption;
        this.captionURL=CaptionURL;
        url = URL;
        this.checkBoxText = checkBoxText;
        // init must run after the fields are assigned because it copies text, capt, captionURL and
        // checkBoxText into the views when the dialog is built.
        init(new AlertDialog.Builder(context));
    }


    private void init(final AlertDialog.Builder dialogBuilder){
         View wnd = LayoutInflater.from(dialogBuilder.getContext())
                .inflate(R.layout.helper_dialog, null);

        textHelp = wnd.findViewById(R.id.helpText);
        textCaption=wnd.findViewById(R.id.imageText);
        textURL = wnd.findViewById(R.id.helpUrl);
        checkBox = wnd.findViewById(R.id.remember);

        textHelp.setText(text);
        textCaption.setText(capt);
        textURL.setText(Html.fromHtml(captionURL));

        dialog = dialogBuilder.setView(wnd).create();
        // The window belongs to the dialog made by create(), so the animation style can only be
        // set after that call.
        dialog.getWindow().getAttributes().windowAnimations = R.style.Anim;

        textURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                dialogBuilder.getContext().startActivity(browserIntent);
            }
        });

        checkBox.setText(checkBoxText);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = Util.getSharedPrefs().edit();
                if (checkBox.isChecked()){
                    // When checked, this stores Date.getDate(), the day of the month (1 to 31), so
                    // checking it on the 17th writes 17; unchecking writes 0.
                    editor.putInt("TimeTaskErrorDialog", Calendar.getInstance().getTime().getDate());
                } else {
                    editor.putInt("TimeTaskErrorDialog",0);
                }
                editor.apply();
            }
        });
    }


    @Override
    public void show(){
        dialog.show();
    }

}
