package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;

// Names of the app's screens.
public final class ActivityHelper
{
    /**
     * The class name at the index of the screens that lead to an episode screen, or "" when there
     * is none there.
     */
    public static String getActivityName(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < classNames.length ? classNames[index] : "";
    }
}
