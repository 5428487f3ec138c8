/*
 * Common base for the activities, adding nothing to FragmentActivity.
 */
package com.telvafen.dabaoapp.base;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
