package quran.tilawatequran.Mahmoudkhasht;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, a new one each time.
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next()
    {
        // Starts at 1001 and counts up; atomic, so concurrent callers never get the same code.
        return last.incrementAndGet();
    }
}
