package binding;

import android.content.ServiceConnection;

/** The state of one binding of a service: which service, through which connection. */
public final class ServiceBindingHelper {

    public final Class<?> serviceClass;

    public final ServiceConnection connection;

    /**
     * Both flags start false. This class only holds them and never changes them itself.
     */
    public boolean bound;

    public boolean destroyed;

    public ServiceBindingHelper(final Class<?> serviceClass, final ServiceConnection connection) {
        this.serviceClass = serviceClass;
        this.connection = connection;
    }
}
