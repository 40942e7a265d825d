/*
 * Groups handler classes by named scope, keeping one list per scope in a map ordered
 * case-insensitively. add and addAll append to whichever list setCurrentScope last selected,
 * starting with "api". Callers therefore switch scope before registering the classes that belong
 * to it.
 */
package eu.prideno.wwwsrv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

public final class HandlerClassRepository {
	/**
	 * Scope names that differ only in letter case share one list.
	 */
	Map<String, List<Class<? extends BaseCodeHandler>>> classList = new TreeMap<>(String::compareToIgnoreCase);
	List<Class<? extends BaseCodeHandler>> currentList;
	String currentScope;
	
	public HandlerClassRepository() {
		setCurrentScope("api");
	}
	
	public boolean add(Class<? extends BaseCodeHandler> e) {return currentList.add(e);}
	public boolean addAll(Collection<? extends Class<? extends BaseCodeHandler>> c) {return currentList.addAll(c);}
	
	public void forEach(BiConsumer<String, ? super Class<? extends BaseCodeHandler>> action){
		classList.forEach((scope, list) -> {
			// Visits scopes in case-insensitive name order and, within each scope, classes in the
			// order they were added.
			list.forEach(c -> action.accept(scope, c));
		});
	}
	
	public void setCurrentScope(String currentScope) {
		this.currentScope = currentScope;
		// Selecting an existing scope again appends to its list rather than replacing it.
		currentList = classList.get(currentScope);
		if(currentList == null){
			currentList = new ArrayList<>();
			classList.put(currentScope, currentList);
		}
	}
}
