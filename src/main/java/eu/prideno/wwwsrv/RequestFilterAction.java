package eu.prideno.wwwsrv;

/** Represents the completion handler, that performs action on request filtering.
 * This completion handler should be called exactly once. */
public interface RequestFilterAction
{
  /** Accept the request processing. */
  void accept();

  /** Reject request with specified code and content. */
  void rejectWithStatus(int code, String content);

  /** Disconnect connection. */
  void disconnect();
}
