package eu.prideno.wwwsrv;

/** Represents a request filter.
 */
public interface RequestFilter
{
  /** Performs filtering of request HTTP requests. 
   * @param req Exchange object for specified request.
   * @param completion Object to call completion handler to proceed request after filtering. 
   */
  void filterRequest(HttpExchangeBasis req, RequestFilterAction completion);
}
