/*
 * Holds one stored template action, made up of its key, hash, path, scope, code lines and message
 * lines, all set through setters. Only the hash and the code can be read back through getters.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

/**
 * A stored SQL action of a template (@sact), called later through ~/__saction/hash
 */
public class CachedAction
{
    private String key;
    private String hash;
    private String path;
    private String scope;
    private StringList code;
    private StringList message;

    public String getHash() { return hash; }
    public StringList getCode() { return code; }

    public void setKey(String key) { this.key = key; }
    public void setHash(String hash) { this.hash = hash; }
    public void setPath(String path) { this.path = path; }
    public void setScope(String scope) { this.scope = scope; }
    public void setCode(StringList code) { this.code = code; }
    public void setMessage(StringList message) { this.message = message; }
}
