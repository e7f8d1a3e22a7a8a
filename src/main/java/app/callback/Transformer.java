package app.callback;

/**
 * Callback which maps data from a source type to a target type
 *
 */
public interface Transformer
{
    /**
     * Return the transformed object
     */
    Object transform(Source item);

    /**
     * Describes the source object
     */
    interface Source
    {
        /**
         * Get the object from the transform source
         */
        Object get();
    }
}
