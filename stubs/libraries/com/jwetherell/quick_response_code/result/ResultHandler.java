/*
 * Stand-in for the QR decoder library's ResultHandler (not served by any registry here): the
 * display contents come from zxing core's parsed result.
 */
package com.jwetherell.quick_response_code.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

public class ResultHandler {
    private final ParsedResult result;

    public ResultHandler(Activity activity, ParsedResult result) {
        this.result = result;
    }

    public CharSequence getDisplayContents() {
        return result.getDisplayResult().replace("\r", "");
    }
}
