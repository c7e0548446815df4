/*
 * PrivacyActivity whose pageName hook returns "agreement"; everything else is inherited.
 */
package com.caltafen.xljm.ui;

public class UserAgreementActivity extends PrivacyActivity {

    @Override
    protected String pageName() {
        return "agreement";
    }
}
