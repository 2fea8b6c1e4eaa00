/*
 * Carries an e-mail, a nickname and a password, and on execute passes them unchanged to
 * WebClient.signUp, returning its Response.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class SignUpRequest extends TransportRequest {

    /**
     * All values are fixed at construction, so one request object always sends the same data.
     */
    private final String email;
    private final String nickName;
    private final String password;

    public SignUpRequest(String email, String nickName, String password) {
        this.email = email;
        this.nickName = nickName;
        this.password = password;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        // A TransportException from WebClient reaches the caller unchanged.
        return webclient.signUp(email, nickName, password);
    }

}
