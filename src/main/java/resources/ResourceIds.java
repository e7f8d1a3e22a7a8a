/*
 * Exposes one fixed integer resource id constant, iconResId.
 */
package resources;

public abstract class ResourceIds {
    public static final int iconResId = 2131165272;
}
