/*
 * Stores HTTP headers in a map whose lookups ignore letter case, and keeps lazily built, cached
 * MimeHeader views of single header values.
 */
package eu.prideno.wwwsrv;

import java.util.TreeMap;

public class Headers extends TreeMap<String, String> {
	public Headers(){
		super(String.CASE_INSENSITIVE_ORDER);
	}
	TreeMap<String, MimeHeader> mimeHeaders = null;
	
	public MimeHeader getMimeHeader(String name){
		if(mimeHeaders == null) mimeHeaders = new TreeMap<>();
		MimeHeader mh = mimeHeaders.get(name);
		if(mh == null){
			// The MimeHeader is built once from the value present on the first request for it, so
			// later changes to that header do not update the cached object. The keys of this cache
			// compare by exact case.
			mh = new MimeHeader(get(name));
			mimeHeaders.put(name, mh);
		}
		return mh;
	}
	
	//@formatter:off
	public String getLocation(){return get("Location");}
	public String getCookie(){return get("Cookie");}
	public String getHost(){return get("Host");}
	public String getUserAgent(){return get("User-Agent");}
	//@formatter:on
	
	void add(String name, String newValue){
		// A repeated name gets "&" appended until it no longer clashes. A second "Set-Cookie" is
		// therefore stored as "Set-Cookie&", and a third as "Set-Cookie&&".
		for(String value = get(name); value != null; value = get(name)) name += "&";
		put(name, newValue);
	}
}
