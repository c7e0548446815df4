/*
 * PrivacyActivity whose pageName hook returns "contact"; everything else is inherited.
 */
package com.caltafen.xljm.ui;

public class ContactActivity extends PrivacyActivity {

    @Override
    protected String pageName() {
        return "contact";
    }
}
