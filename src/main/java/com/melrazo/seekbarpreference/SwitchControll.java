/*
 * Controller behind a switch preference row. loadValuesFromXml reads the title, summary, initial
 * state, enabled flag and help texts, and onBind copies them into the bound view and then listens
 * to its Switch. Each user toggle and each setChecked call goes through onCheck, which reports the
 * state to the change listener and stores it so that the next bind restores it. A help icon
 * appears only when the help text is non-empty, and tapping it opens a Help dialog with that text
 * and caption.
 */
package com.melrazo.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

public class SwitchControll implements CompoundButton.OnCheckedChangeListener {

    private String caption, comment, textHelp, textHelpCaption;
    private boolean checkState, isEnable;
    private TextView title, summary;
    private Context context;
    private Switch MySwitch;
    private ImageView helpImage;
    private ViewStateListener viewStateListener;
    private ChangeValueListenerSwitch changeValueListener;

    SwitchControll(Context context) {
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        onCheck(b);
    }

    /**
     * Stores and reports the state but does not touch the bound Switch, which shows the new value
     * only after the next onBind.
     */
    void setChecked(boolean check) {
        this.checkState = check;
        onCheck(this.checkState);
    }

    /**
     * A change listener must be set before the first toggle or setChecked call, because it is
     * called without a null check; its result is not used.
     */
    private void onCheck(boolean isChecked) {
        changeValueListener.onChange(isChecked);
        checkState = isChecked;
    }

    void setViewStateListener(ViewStateListener viewStateListener) {
        this.viewStateListener = viewStateListener;
    }

    void setChangeValueListener(ChangeValueListenerSwitch changeValueListener) {
        this.changeValueListener = changeValueListener;
    }

    void loadValuesFromXml(AttributeSet attrs) {
        // Without attributes the switch is enabled, as sw_enabled defaults to true.
        if (attrs == null) {
            // The help texts are not reset in this branch, so values set earlier through
            // setHelpText remain.
            isEnable = true;
            checkState = false;
            caption = "";
            comment = "";
        } else {
            // Attributes that are not set come back as null strings, so the caption, comment and
            // help texts can be null. The recycle in finally releases the array even if a lookup
            // throws.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.SwitchPreference);
            try {
                caption = styledAttrs.getString(R.styleable.SwitchPreference_sw_title);
                comment = styledAttrs.getString(R.styleable.SwitchPreference_sw_summary);
                checkState = styledAttrs.getBoolean(R.styleable.SwitchPreference_sw_value, false);
                isEnable = styledAttrs.getBoolean(R.styleable.SwitchPreference_sw_enabled, true);
                textHelp = styledAttrs.getString(R.styleable.SwitchPreference_sw_help);
                textHelpCaption = styledAttrs.getString(R.styleable.SwitchPreference_sw_helpCaptHelp);
            } finally {
                styledAttrs.recycle();
            }
        }
    }

    void onBind(View view) {
        MySwitch = (Switch) view.findViewById(R.id.my_switch);
        title = (TextView) view.findViewById(R.id.title);
        summary = (TextView) view.findViewById(R.id.comment);
        helpImage = (ImageView) view.findViewById(R.id.helpImage);

        title.setText(caption);
        summary.setText(comment);
        MySwitch.setEnabled(isEnable);
        // The listener of a controller that bound this view before is cleared and this one is
        // attached only afterwards, so applying the stored state reports no change.
        MySwitch.setOnCheckedChangeListener(null);
        MySwitch.setChecked(checkState);

        // Null and empty help text both hide the icon; the click listener is attached either way.
        if (getHelpText()==null || getHelpText().equals(""))
            helpImage.setVisibility(View.GONE);
        else
            helpImage.setVisibility(View.VISIBLE);

        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are read at click time, so setHelpText or setHelpCaptionText after
                // binding still changes what the dialog shows.
                new Help(context, getHelpText (), getHelpCaptionText ()).show();
            }
        });

        MySwitch.setOnCheckedChangeListener(this);
    }

    interface ViewStateListener {
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    public void setHelpText(String Text){
        textHelp = Text;
    }

    private String getHelpText(){
        return textHelp;
    }

    public void setHelpCaptionText(String Text){
        textHelpCaption = Text;
    }
    private String getHelpCaptionText(){
        return textHelpCaption;
    }

    public void EventHandler(Event eventHandler) {
        handler = eventHandler;
    }

    Event handler;

    public interface Event {
        int OnClick(boolean isChecked);
    }
}
