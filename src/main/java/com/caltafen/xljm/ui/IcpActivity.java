/*
 * PrivacyActivity whose pageName hook returns "icp"; everything else is inherited.
 */
package com.caltafen.xljm.ui;

public class IcpActivity extends PrivacyActivity {

    @Override
    protected String pageName() {
        return "icp";
    }
}
