package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * A model parsed from HAL JSON that copies the hrefs of its "_links" into its own URL fields.
 */
public interface JsonHalCompatible {

    /**
     * Throws, naming the link, when a link the model needs is absent from "_links".
     */
    void initUrlsFromJsonHalLinks() throws LinkNotInJsonException;
}
