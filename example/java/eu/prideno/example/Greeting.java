/*
 * Example handler with two endpoints that build the same greeting: one writes it as plain text for
 * a name taken from the path, the other returns it in an answer object made from a request object.
 */
package eu.prideno.example;

import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.Route;

import java.io.IOException;

// Served under /action/greeting/
@Route("greeting")
public class Greeting extends BaseCodeHandler
{
	public static class Request
	{
		public String name;
	}

	public static class Answer
	{
		public String greeting;
	}

	@Action("hello/{name}")
	public void hello(String name) throws IOException
	{
		sendResponse(200, "OK", "text/plain", "Hello, " + name + "!");
	}

	@JsonApiCall
	public Answer greet(Request request)
	{
		Answer answer = new Answer();
		answer.greeting = "Hello, " + request.name + "!";
		return answer;
	}
}
