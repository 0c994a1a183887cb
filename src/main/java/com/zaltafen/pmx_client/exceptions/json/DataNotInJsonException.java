package com.zaltafen.pmx_client.exceptions.json;

/**
 * Thrown when a part the client needs is missing from a JSON response; the message names it.
 */
public class DataNotInJsonException extends Exception {

    /**
     * name is the missing JSON key or part, e.g. "promoted_covers", and ends up in the message.
     */
    public DataNotInJsonException(String name) {
        super("Not in the JSON: " + name);
    }
}
