/*
 * Callback for reporting a new switch state; SwitchControll ignores the boolean it returns.
 */
package com.melrazo.seekbarpreference;

interface ChangeValueListenerSwitch {

    boolean onChange(boolean value);
}
