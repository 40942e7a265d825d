/*
 * Gates every request to a subclass behind a shared access token: authenticate refuses with HTTP
 * 403 when the API is disabled, when no token comes with the request, when the configured token is
 * missing or shorter than 16 characters, or when the two tokens differ, logging the reason each
 * time.
 */
package eu.prideno.wwwsrv;

import eu.prideno.common.logging.Log;

import java.net.HttpURLConnection;

/**
 * Base class for all Token Authenticated APIs
 */
public abstract class TokenAuthenticatedAPI extends BaseCodeHandler
{
  /** Returns true, if the API is enabled. */
  protected abstract boolean isEnabled();
  
  /** Returns the access token that is accepted by the API. */
  protected abstract String getToken();

  private static final String ACCESS_TOKEN_HEADER = "Access-Token";

  @Override
  protected boolean authenticate() throws Exception
  {
    if (!isEnabled())
    {
      Log.warning("API request for " + " " + getClass().getSimpleName() + " " + "rejected, because it is not enabled in the config file.");
      throw new ErrorResult(HttpURLConnection.HTTP_FORBIDDEN, "This API is not enabled");
    }
    
    // The token URL parameter takes precedence; an empty one counts as absent, so the Access-Token
    // header is tried next.
    String tokenInRequest = getUrlParam("token");
    if ((tokenInRequest != null) && tokenInRequest.isEmpty()) tokenInRequest = null;
    
    if (tokenInRequest == null)
    {
      tokenInRequest = getRequestHeaders().get(ACCESS_TOKEN_HEADER);
    }
    if (tokenInRequest == null)
    {
      Log.warning("API request for " + " " + getClass().getSimpleName() + " " + "rejected, because there was no access token provided.");
      throw new ErrorResult(HttpURLConnection.HTTP_FORBIDDEN, "Valid API access token required");
    }
    
    String token = getToken();
    // A configured token that is unset or shorter than 16 characters refuses every request, even
    // one that sends exactly that token.
    if ((token == null) || (token.length() < 16))
    {
      Log.warning("API request for " + " " + getClass().getSimpleName() + " " + "rejected, because the token is null or shorter than 16 characters.");
      throw new ErrorResult(HttpURLConnection.HTTP_FORBIDDEN, "This API is not configured for accepting requests");
    }
    
    if (!token.equals(tokenInRequest))
    {
      Log.warning("API request for " + " " + getClass().getSimpleName() + " " + "rejected, because the token provided was not matching.");
      throw new ErrorResult(HttpURLConnection.HTTP_FORBIDDEN, "Valid API access token required");
    }
    return true;
  }
}
