/*
 * Carries a message text and whether to show it as an error.
 */
package by.obtevan.gifstory.event;

public class CroutonEvent {

    public final String text;
    public final boolean isError;

    public CroutonEvent(String text, boolean isError) {
        this.text = text;
        this.isError = isError;
    }

}
