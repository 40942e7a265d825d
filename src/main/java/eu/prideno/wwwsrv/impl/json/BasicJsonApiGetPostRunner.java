/*
 * Callback that receives a parsed JSON request and returns the response.
 */
package eu.prideno.wwwsrv.impl.json;

public interface BasicJsonApiGetPostRunner<T>
{
	public Object run(T request) throws Exception;
}
