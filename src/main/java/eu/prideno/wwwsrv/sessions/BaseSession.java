/*
 * Holds one visitor's state: string values, arbitrary objects, permission names and lazily created
 * recordsets, all keyed without regard to case. Putting a value or adding a permission saves the
 * whole session through Sessions.storeSession, which only acts once register has given the session
 * an id. Putting an object only calls the subclass hook. Subclasses react through the empty
 * protected hooks, and they back persistent values by overriding restorePersistentValue and
 * updatedPersistentValue. getSession finds the session id in the request cookie and asks Sessions
 * to resolve it.
 */
package eu.prideno.wwwsrv.sessions;

import eu.prideno.common.files.StringList;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.wwwsrv.BaseHttpExchange;
import eu.prideno.wwwsrv.annotations.Published;

import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class BaseSession {

	String id = null;
	String languageSymbol = null;

	/**
	 * Keys ignore case, so "Lang" and "lang" are one entry; put saves the session before the
	 * subclass hook sees the change.
	 */
	NavigableMap<String, String> sessionValues = new ConcurrentSkipListMap<String, String>(String::compareToIgnoreCase) {
		@Override
		public String put(String key, String value) {
			String result = super.put(key, value);
			Sessions.storeSession(BaseSession.this);
			BaseSession.this.sessionValueChanged(key, value);
			return result;
		}
	};

	/**
	 * Unlike sessionValues, a put here does not save the session to the cache; it only calls the
	 * hook.
	 */
	NavigableMap<String, Object> sessionObjects = new ConcurrentSkipListMap<String, Object>(String::compareToIgnoreCase) {
		@Override
		public Object put(String key, Object value) {
			Object result = super.put(key, value);
			BaseSession.this.sessionObjectChanged(key, value);
			return result;
		}
	};

	NavigableSet<String> sessionPermissions = new ConcurrentSkipListSet<String>(String::compareToIgnoreCase) {
		@Override
		public boolean add(String key) {
			boolean b = super.add(key);
			Sessions.storeSession(BaseSession.this);
			BaseSession.this.sessionPermissionAdded(key);
			return b;
		};
	};

	/**
	 * get never returns null: a missing key gets a new empty recordset, stored under that key.
	 * Because get is synchronized, two threads asking for the same missing key share one instance.
	 * A key that is not a String fails the cast.
	 */
	NavigableMap<String, DynamicRecordset> temporaryRecordsets = new ConcurrentSkipListMap<String, DynamicRecordset>(
			String::compareToIgnoreCase) {
		@Override
		public synchronized DynamicRecordset get(Object key) {
			DynamicRecordset v = super.get(key);
			if (v == null) {
				v = new DynamicRecordset();
				put((String) key, v);
			}
			return v;
		}
	};

	// Set session language
	public void changeLanguage(String symbol, boolean notify) {
		// Changing the language does not save the session, and notify false also skips the hook.
		this.languageSymbol = symbol;
		if (notify)
			languageChanged(symbol);
	}

	public String getLanguageSymbol() {
		return languageSymbol;
	}

	protected void languageChanged(String symbol) {

	}

	protected void sessionValueChanged(String key, String newValue) {

	}

	protected void sessionObjectChanged(String key, Object newObject) {

	}

	protected void sessionPermissionAdded(String key) {

	}

	public NavigableMap<String, String> getSessionValues() {
		return sessionValues;
	}

	public NavigableSet<String> getSessionPermissions() {
		return sessionPermissions;
	}

	public NavigableMap<String, Object> getSessionObjects() {
		return sessionObjects;
	}

	public NavigableMap<String, DynamicRecordset> getTemporaryRecordsets() {
		return temporaryRecordsets;
	}

	@Published
	public String getId() {
		return id;
	}

	// The following public final methods from this class can not be overridden in
	// derived session classes
	public final void register() {
		// An already registered session keeps its id rather than getting a new one.
		if (id != null)
			return;

		Sessions.registerSession(this);
	}

	public final void forget() {
		if (id == null)
			return;

		Sessions.forgetSession(this);
		// Clearing the id stops later value or permission changes from being saved, and it lets
		// register assign a fresh id.
		id = null;

	}

	public static BaseSession getSession(BaseHttpExchange he) {

		// The Cookie header is read as "; "-separated name=value pairs.
		StringList sl = new StringList();
		sl.setBreakLine("; ");

		String cookie = he.getRequestHeaders().get("Cookie");
		if (cookie != null) {
			sl.setText(cookie);
		}

		// The cookie name includes the local port, e.g. port 8080 reads session_id_8080, so
		// servers on different ports keep separate sessions.
		String sessionId = sl.getValue("session_id_" + he.getLocalAddress().getPort());
		if (sessionId == null || sessionId.isEmpty())
			return null;

		return Sessions.validateSession(sessionId, he.getWebServer());
	}

	String dialogMessageTitle = null;
	String dialogMessageText = null;
	String dialogMessageIcon = null;

	public void setMessageDialog(String title, String msg, String icon) {
		this.dialogMessageIcon = icon;
		this.dialogMessageText = msg;
		this.dialogMessageTitle = title;

	}

	public void resetMessageDialog() {
		this.dialogMessageIcon = null;
		this.dialogMessageText = null;
		this.dialogMessageTitle = null;

	}

	@Published
	public String getDialogMessageTitle() {
		return dialogMessageTitle;
	}

	@Published
	public String getDialogMessageText() {
		return dialogMessageText;
	}

	@Published
	public String getDialogMessageIcon() {
		return dialogMessageIcon;
	}

	@Override
	public String toString() {

		// Only the first and last four characters of the id are shown.
		return this.getClass().getSimpleName() + " " + (id == null ? "unregistered" : id.substring(0, 4) + "***" + id.substring(id.length() - 4));
	}

	public boolean hasPermission(String permissionPath) {
		return this.sessionPermissions.contains(permissionPath);
	}

	public boolean hasPermission(String permissionPath, String args) {
		// Either the bare path grants every argument, or the exact "path::args" entry grants one,
		// e.g. "report" or "report::42".
		return this.sessionPermissions.contains(permissionPath) || this.sessionPermissions
				.contains(permissionPath + "::" + args);
	}

	public boolean addPermission(String permissionPath) {
		return this.sessionPermissions.add(permissionPath);
	}

	/**
	 * Keys are "filePath::dataPath", matched without regard to case and guarded by locking on this
	 * map.
	 */
	private final TreeMap<String, String> persistentValues = new TreeMap<String, String>(String::compareToIgnoreCase);

	public void updatePersistentValue(String filePath, String dataPath, String value) {
		synchronized (persistentValues) {
			String previousValue = persistentValues.put(filePath + "::" + dataPath, value);

			// The hook runs only when the stored value actually changes, including from null to a
			// value.
			if (!Objects.equals(value, previousValue)) {
				this.updatedPersistentValue(filePath, dataPath, value);
			}
		}
	}

	public String getPersistentValue(String filePath, String dataPath) {
		synchronized (persistentValues) {
			String name = filePath + "::" + dataPath;

			if (persistentValues.containsKey(name))
				return persistentValues.get(name);
			
			// The restore runs under the lock, so concurrent first reads restore once. A null
			// result is cached too, so that key is not restored again.
			String value = restorePersistentValue(filePath, dataPath);			
			persistentValues.put(name, value);					
			return value;
		}
	}

	protected void updatedPersistentValue(String filePath, String dataPath, String value) {
	}

	protected String restorePersistentValue(String filePath, String dataPath) {
		return null;
	}
}
