/*
 * Empty Activity that adds no behaviour to the platform Activity.
 */
package by.obtevan.gifstory.ui;

import android.app.Activity;

public class TestingSupportActivity extends Activity {
}
