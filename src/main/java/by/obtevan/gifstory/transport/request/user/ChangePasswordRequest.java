/*
 * Carries the old and the new password, and on execute passes them, in that order, to
 * WebClient.changePassword and returns its Response.
 */
package by.obtevan.gifstory.transport.request.user;

import android.content.Context;

import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.WebClient;
import by.obtevan.gifstory.transport.request.TransportRequest;
import by.obtevan.gifstory.transport.response.Response;

public class ChangePasswordRequest extends TransportRequest {

    private final String oldPassword;
    private final String newPassword;

    /**
     * The old password comes first, matching the order WebClient.changePassword takes.
     */
    public ChangePasswordRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected Response execute(Context context, WebClient webclient) throws TransportException {
        return webclient.changePassword(oldPassword, newPassword);
    }

}
