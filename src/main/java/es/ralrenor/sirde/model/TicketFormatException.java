/*
 * Checked exception with the four usual constructors, passing any message and cause straight to
 * Exception unchanged.
 */
package es.ralrenor.sirde.model;

public class TicketFormatException extends Exception {

    public TicketFormatException() {
    }

    public TicketFormatException(String message) {
        super(message);
    }

    public TicketFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public TicketFormatException(Throwable cause) {
        super(cause);
    }


}
