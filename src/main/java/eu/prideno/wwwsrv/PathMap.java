package eu.prideno.wwwsrv;

import eu.prideno.common.utils.StringUtils;

import java.util.TreeMap;

/**
 * Mapa kontekstów i ich obsługiwaczy. Klucze są zapisywane z ukośnikiem na końcu. Lookup odbywa się na zasadzie
 * "najdłuższego pasującego początku" zakończonego ukośnikiem, więc obsługiwacz na ścieżkę "/foo/bar" znajdzie się
 * po wywołaniu "get("/foo/bar/abcdef")". Obsługiwacz na ścieżkę "/foo" potraktuje także ścieżkę "/foo/bar/x".
 */
public class PathMap
{
  class LimitedString
  {
    String string;
    int limit;
  }

  TreeMap<LimitedString, GenericHandler> map = new TreeMap<>((a, b) -> compare(a, b));

  /**
   * Orders by limit first, then by the first limit characters only. A lookup key that is longer
   * than a stored key therefore matches it once its limit is cut to the stored length.
   */
  int compare(LimitedString a, LimitedString b)
  {
    if (a.limit != b.limit) return a.limit - b.limit;
    String as = a.string;
    String bs = b.string;
    for(int i = 0; i < a.limit; i++)
    {
      char ca = as.charAt(i);
      char cb = bs.charAt(i);
      if (ca != cb) return ca - cb; 
    }
    return 0;
  }
  
  public GenericHandler put(String key, GenericHandler value)
  {
    LimitedString ls = new LimitedString();
    // The trailing slash keeps "/foo" from matching "/foobar".
    ls.string = StringUtils.ensureEndsWith(key, "/");
    ls.limit = ls.string.length();
    return map.put(ls, value);
  }

  public GenericHandler get(Object key)
  {
    if (key == null) return null;
    String keyStr = StringUtils.ensureEndsWith(key.toString(), "/");
    
    LimitedString ls = new LimitedString();
    ls.string = keyStr;
    ls.limit = ls.string.length();
    
    GenericHandler obj = map.get(ls);
    if (obj != null) return obj;
    
    // Retries with ever shorter prefixes ending in "/". For "/foo/bar/x/" it tries "/foo/bar/x/",
    // "/foo/bar/", "/foo/", then "/".
    for(int li = keyStr.lastIndexOf("/"); li >= 0; li = keyStr.lastIndexOf("/", li - 1))
    {
      ls.limit = li + 1;
      obj = map.get(ls);
      
      if (obj != null) return obj;
    }
    return null;
  }

  @SuppressWarnings("unused")
  public GenericHandler findStarting(String document)
  {
    return get(document);
  }
}
