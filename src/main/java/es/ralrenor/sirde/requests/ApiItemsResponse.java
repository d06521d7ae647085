/*
 * Holds a status code and message, defaulting to 200 and "OK", plus two lists of item strings;
 * both constructors leave both lists empty and non-null.
 */
package es.ralrenor.sirde.requests;

import java.util.ArrayList;

public class ApiItemsResponse {
    public int statusCode = 200;
    public String statusMessage = "OK";
    public ArrayList<String> okItems;
    public ArrayList<String> errorItems;

    public ApiItemsResponse() {
        okItems = new ArrayList<>();
        errorItems = new ArrayList<>();
    }

    public ApiItemsResponse(int _statusCode, String _statusMessage) {
        this();

        statusCode = _statusCode;
        statusMessage = _statusMessage;
    }
}
