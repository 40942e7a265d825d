/*
 * Callback that receives a parsed JSON request and returns nothing.
 */
package eu.prideno.wwwsrv.impl.json;

public interface BasicJsonApiPostRunner<T>
{
	public void run(T request) throws Exception;
}
