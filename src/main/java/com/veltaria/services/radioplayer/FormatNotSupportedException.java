/*
 * Checked exception that IRadioPlayer.setUrl declares for a rejected stream format.
 */
package com.veltaria.services.radioplayer;

public class FormatNotSupportedException extends Exception {

    public FormatNotSupportedException(String message) {
        super(message);
    }
}
