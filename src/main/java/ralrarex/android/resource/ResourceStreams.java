package ralrarex.android.resource;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/** The app's assets, read through the Context that the activity hands over. */
public final class ResourceStreams {
    private static Context context;

    private ResourceStreams() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /** The asset's stream, or null when there is none. */
    public static InputStream openStream(String name) {
        try {
            return context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean exists(String name) {
        InputStream stream = openStream(name);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        return true;
    }

    /** The names an entry may be stored under: as given, and without a leading "/". */
    public static String[] candidates(String name) {
        return name.startsWith("/") ? new String[] {name, name.substring(1)} : new String[] {name};
    }
}
