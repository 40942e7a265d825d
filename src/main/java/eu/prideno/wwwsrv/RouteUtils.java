package eu.prideno.wwwsrv;

/**
 * Pomocnicza klasa ze statycznymi metodami przydatnymi podczas budowania adresów zasobów API.
 */
public class RouteUtils
{
  /** Łączy adresy do w jeden, usuwając ukośniki z końca i początku adresu.
   * @param elements Zbiór adresów do połączenia.
   * @return Adres złożony.
   */
  public static String join(String... elements)
  {
    StringBuilder sb = new StringBuilder();
    // Strips every leading and trailing slash and skips empty parts. join("/api/", "", "v1/")
    // gives "api/v1", with no leading slash.
    for(String el : elements)
    {
      while (el.startsWith("/")) el = el.substring(1);
      while (el.endsWith("/")) el = el.substring(0, el.length() - 1);
      if (el.isEmpty()) continue;
      if (sb.length() != 0) sb.append("/");
      sb.append(el);
    }
    return sb.toString();
  }
}
