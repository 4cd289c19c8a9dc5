package com.belvarex.ui.mysettings;

import com.belvarex.ui.Activity_protocol;

/**
 * Shows the page of the "URL" extra under the "title" extra.
 */
public class WebViewActivity extends Activity_protocol {
}
