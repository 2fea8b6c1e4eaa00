// Replacement for the android-garden library (not served): thrown when a copy or another long
// operation stops because its CancelCondition says so.
package com.danikula.android.garden.io;

import java.io.IOException;

public class CancelException extends IOException {

    public CancelException(String message) {
        super(message);
    }
}
