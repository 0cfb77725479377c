package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

// Network and storage checks for the audio cache.
public final class ConnectivityUtils
{
    /**
     * True when the active network is connected now. The callers pass no context, so the
     * application is taken from the running process.
     */
    public static boolean isAvailable()
    {
        Context context;
        try {
            // The hidden ActivityThread.currentApplication is reached by reflection; any
            // reflective failure counts as offline.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException x) {
            return false;
        }
        // A null application also counts as offline.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Only a network that is connected counts, not one still connecting; no active network
        // gives false.
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
