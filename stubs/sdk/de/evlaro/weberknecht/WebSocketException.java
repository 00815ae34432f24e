// Stand-in for the weberknecht client's WebSocketException: the checked exception that
// WebSocketConnection throws and WebSocketManager catches.
package de.evlaro.weberknecht;

public class WebSocketException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message)
	{
		super(message);
	}

	public WebSocketException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
