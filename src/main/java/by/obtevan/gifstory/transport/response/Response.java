/*
 * The base that the other responses here extend: it maps the common status, error, errno and
 * reason keys, and each subclass adds a typed "result" field.
 */
package by.obtevan.gifstory.transport.response;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Response implements Serializable {

	@Key("status")
	private boolean success;
	
	@Key("error")
	private String error;

    @Key("errno")
    private int errorCode;

    @Key("reason")
    private String reason;

    public Response() {
	}
	
	public Response(boolean success)
	{
	    this.success = success;
	}

    /**
     * Builds a failure locally with no server reply: only the reason is set, so errorCode stays 0
     * and error stays null.
     */
    public static Response newErrorResponse(String userFriendlyMessage)
    {
        Response response = new Response(false);
        response.reason = userFriendlyMessage;
        return response;
    }

	public boolean isSuccessful()
	{
	    return this.success;
	}

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    public String getReason() {
        return reason;
    }
}
