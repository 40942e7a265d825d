/*
 * Creates new sessions, letting the application choose which BaseSession subclass to use.
 */
package eu.prideno.wwwsrv.sessions;

public interface SessionFactory {
	BaseSession createSession();
}
