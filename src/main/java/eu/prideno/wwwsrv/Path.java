/*
 * Pairs a context path string with the GenericHandler that serves it.
 */
package eu.prideno.wwwsrv;

public class Path
{
  String path;
  GenericHandler handler;

  public Path(String path, GenericHandler handler)
  {
    this.path = path;
    this.handler = handler;
  }
}
