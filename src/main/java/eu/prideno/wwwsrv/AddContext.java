package eu.prideno.wwwsrv;

/**
 * Functional interface for an override function to fill a handler context when
 * initializing
 * 
 *
 */
public interface AddContext
{
	/**
	 * Override function to fill a handler context when initializing
	 * 
	 * @param context
	 *            - the generic handler to add
	 */
	public void add(GenericHandler context);
}
