/*
 * Callback that takes no request body and returns the response.
 */
package eu.prideno.wwwsrv.impl.json;

public interface BasicJsonApiGetRunner<T>
{
	public Object run() throws Exception;
}
