/*
 * Maps the "result" array to LinkedUser objects; the list starts empty, so a missing key yields an
 * empty list rather than null.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.LinkedUser;

import com.google.api.client.util.Key;
import com.google.common.collect.Lists;

import java.util.List;

public class LinkedUsersResponse extends Response {
    @Key("result")
    private List<LinkedUser> users = Lists.newArrayList();

    public List<LinkedUser> getUsers() {
        return users;
    }
}
