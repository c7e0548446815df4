/*
 * Common superclass of the screens here; it adds nothing to AppCompatActivity.
 */
package com.caltafen.xljm.ui;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
