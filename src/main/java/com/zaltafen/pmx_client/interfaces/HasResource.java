package com.zaltafen.pmx_client.interfaces;

/**
 * A model whose file lives on the device.
 */
public interface HasResource {

    boolean hasResourceOnDisk();

    /**
     * Implementations narrow the exceptions to the lookups their file path needs.
     */
    void deleteResources() throws Exception;
}
