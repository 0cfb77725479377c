package quran.tilawatequran.Mahmoudkhasht;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to a bound client; the client takes the service from serviceRef.
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so a client holding the binder doesn't keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
