/*
 * Names the four handler kinds and gives each its annotation class and two flags: whether it
 * always runs on the local thread and whether it needs the connection terminated. The two flags
 * are exact opposites for every constant.
 */
package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.JsonApiCall;

public enum HandlerType {
	DataHandler,
	FragmentHandler,
	ActionHandler,
	JsonApiHandler;
	
	public boolean isAlwaysLocalThread(){
		return this == DataHandler || this == FragmentHandler;
	}
	
	public boolean isNeedingConnectionTermination(){
		return this != DataHandler && this != FragmentHandler;
	}
	
	public Class getAnnotationType(){
		switch(this){
			case DataHandler:	return Data.class;
			case FragmentHandler: return Fragment.class;
			case ActionHandler: return Action.class;
			case JsonApiHandler: return JsonApiCall.class;
		}
		// Reached only by a constant that has no case above.
		return null;
	}
}
