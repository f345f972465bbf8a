package com.melrazo.seekbarpreference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * Switch row view: inflates switch_preference, reads the styleable SwitchPreference attributes
 * and lets SwitchControll bind the row. Each change goes to the handler set with
 * getControll().EventHandler(...).
 */
public class SwitchPreference extends LinearLayout implements ChangeValueListenerSwitch {

    private SwitchControll controll;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        controll = new SwitchControll(context);
        controll.setChangeValueListener(this);
        controll.loadValuesFromXml(attrs);
        inflate(context, R.layout.switch_preference, this);
        controll.onBind(this);
    }

    public SwitchControll getControll() {
        return controll;
    }

    public boolean isChecked() {
        return ((Switch) findViewById(R.id.my_switch)).isChecked();
    }

    public void setChecked(boolean checked) {
        ((Switch) findViewById(R.id.my_switch)).setChecked(checked);
    }

    @Override
    public boolean onChange(boolean value) {
        if (controll.handler != null) controll.handler.OnClick(value);
        return true;
    }
}
