package eu.prideno.wwwsrv;

import java.util.Map;

/**
 * String name/value pairs held by the current session.
 */
public interface PersistentSession
{
	/** Get persistent value from current session. */
	String getPersistent(String name);
	
	/** Put persistent value to current session. */
	void putPersistent(String name, String value);

  @SuppressWarnings("unused")
  /** Get map of persistent values from current session. */
	Map<String, String> getPersistentValues();

}
