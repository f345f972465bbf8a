/*
 * Callback for reporting a new integer value, returning a boolean result.
 */
package com.melrazo.seekbarpreference;

interface ChangeValueListenerSeekBar {

    boolean onChange(int value);
}
