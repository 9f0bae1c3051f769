package notification;

/** Guards the building of notification action bundles. */
public final class ActionBundles {

    public static final Object LOCK = new Object();

    private ActionBundles() {
    }
}
