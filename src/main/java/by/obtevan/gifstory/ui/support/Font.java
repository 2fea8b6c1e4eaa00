/*
 * Loads four font files from the app's assets and writes them into Typeface's static fields by
 * reflection. The constructor only keeps the asset paths, and nothing is read until install is
 * called with an activity, whose asset manager supplies the files. All four typefaces are loaded
 * before any field is written.
 */
package by.obtevan.gifstory.ui.support;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Four font files from the assets made the default typefaces of the whole app. Views read the
 * static typefaces of Typeface (DEFAULT, DEFAULT_BOLD, SANS_SERIF, and sDefaults by style), so
 * those fields are replaced by reflection.
 */
public class Font {

    private static final String LOG_TAG = Font.class.getName();

    private final String regular;
    private final String bold;
    private final String italic;
    private final String boldItalic;

    public Font(String regular, String bold, String italic, String boldItalic) {
        this.regular = regular;
        this.bold = bold;
        this.italic = italic;
        this.boldItalic = boldItalic;
    }

    public void install(Activity activity) {
        AssetManager assets = activity.getAssets();
        Typeface regularTypeface = Typeface.createFromAsset(assets, regular);
        Typeface boldTypeface = Typeface.createFromAsset(assets, bold);
        Typeface italicTypeface = Typeface.createFromAsset(assets, italic);
        Typeface boldItalicTypeface = Typeface.createFromAsset(assets, boldItalic);

        try {
            // Fields are written in this order, so if one is missing, the fields before it stay
            // replaced and the rest keep their old values; the error is only logged.
            setStaticField("DEFAULT", regularTypeface);
            setStaticField("DEFAULT_BOLD", boldTypeface);
            setStaticField("SANS_SERIF", regularTypeface);
            // indexed by style: NORMAL, BOLD, ITALIC, BOLD_ITALIC
            setStaticField("sDefaults", new Typeface[]{regularTypeface, boldTypeface, italicTypeface, boldItalicTypeface});
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(LOG_TAG, "Error installing fonts", e);
        }
    }

    private void setStaticField(String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at Typeface itself, not its superclasses; setAccessible
        // opens fields that are not public, and set with a null target writes a static field.
        Field field = Typeface.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

}
