/*
 * Asks the server to start password recovery for the given login and returns its response as is.
 * No local state changes.
 */
package by.obtevan.gifstory.transport.request.auth;

import android.content.Context;

import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class PasswordRecoveryRequest extends TransportRequest {

    private final String login;

    public PasswordRecoveryRequest(String login) {
        // Passes true as deliverResult to the base Request constructor, unlike most requests here,
        // which use the no-argument constructor.
        super(true);
        this.login = login;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        return webclient.recoverPassword(login);
    }

}
