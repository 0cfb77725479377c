/*
 * Repeats the given Runnable on the main looper every 500 ms: loop runs it and then posts itself
 * again, and stop removes the pending post.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.os.Handler;
import android.os.Looper;

// Runs the tick on the main thread twice a second between start and stop.
public class BlinkTimer
{
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // Clearing first keeps a repeated start from running two loops at once; the first tick
        // comes one interval after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
