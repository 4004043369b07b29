/*
 * Stand-in for ExoMedia 4.x's listener (the registry serves only 5.x, whose API differs).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
