// Replacement for the android-garden library (not served): one-value Bundles and required values.
package com.danikula.android.garden.utils;

import android.os.Bundle;

public final class Bundles {

    private Bundles() {
    }

    public static Bundle newStringValueBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static Bundle newLongValueBundle(String key, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong(key, value);
        return bundle;
    }

    public static Bundle newBooleanValueBundle(String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    public static String getRequiredStringValue(Bundle bundle, String key) {
        checkContains(bundle, key);
        return bundle.getString(key);
    }

    public static void checkContains(Bundle bundle, String key) {
        if (bundle == null || !bundle.containsKey(key)) {
            throw new IllegalArgumentException("Bundle must contain value for key " + key);
        }
    }
}
