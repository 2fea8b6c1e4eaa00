/*
 * Reads a boolean "result"; when the key is absent the value stays false.
 */
package by.obtevan.gifstory.transport.response;

import com.google.api.client.util.Key;

public class BooleanResponse extends Response {
    @Key("result")
    private boolean value;

    public boolean getValue() {
        return value;
    }
}
