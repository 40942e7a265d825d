/*
 * Two choices, Normal and Json, for an error response format.
 */
package eu.prideno.wwwsrv;

public enum ErrorResponseType
{
    Normal, Json
}
