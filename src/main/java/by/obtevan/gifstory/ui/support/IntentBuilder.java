/*
 * Every call changes the one Intent made in the constructor. The arg overloads and newTask add to
 * it and return the builder for chaining, and build, start, startClearTop or startForResult end
 * the chain. The intent is never reset, so a second start after more calls carries everything
 * added so far.
 */
package by.obtevan.gifstory.ui.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds an explicit intent for an activity, puts its extras and starts it.
 */
public class IntentBuilder {

    private final Context context;
    private final Intent intent;

    public IntentBuilder(Context context, Class<?> activityClass) {
        this.context = context;
        this.intent = new Intent(context, activityClass);
    }

    public static void startActivityClearTop(Context context, Class<?> activityClass) {
        new IntentBuilder(context, activityClass).startClearTop();
    }

    public IntentBuilder arg(String name, String value) {
        // putExtra under a name already used replaces the earlier value.
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder arg(String name, Bundle value) {
        intent.putExtra(name, value);
        return this;
    }

    /**
     * An enum travels as its name, so the receiver reads a String extra and parses it with valueOf.
     */
    public IntentBuilder arg(String name, Enum<?> value) {
        intent.putExtra(name, value.name());
        return this;
    }

    public IntentBuilder newTask() {
        // Starting an activity from a context that is not an activity needs this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return this;
    }

    /**
     * The same intent object is returned, so later calls on the builder still change it.
     */
    public Intent build() {
        return intent;
    }

    public void start() {
        context.startActivity(intent);
    }

    /**
     * An instance of the activity already in the task is finished with everything above it and
     * created again with this intent.
     */
    public void startClearTop() {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        start();
    }

    public void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

}
