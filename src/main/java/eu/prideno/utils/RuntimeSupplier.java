package eu.prideno.utils;

/**
 * A regular supplier that may throw an
 * exception.
 * @param <T> Class of supplier
 */
@FunctionalInterface
public interface RuntimeSupplier<T> {
    
    /**
     * Supply item
     * @return Item to supply
     * @throws java.lang.Exception if the item was not synthesized
     */
    T get() throws Exception;
    
}
