/*
 * PrivacyActivity whose pageName hook returns "help"; everything else is inherited.
 */
package com.caltafen.xljm.ui;

public class HelpActivity extends PrivacyActivity {

    @Override
    protected String pageName() {
        return "help";
    }
}
