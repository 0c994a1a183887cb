/*
 * An empty class with no fields or methods, so an instance carries meaning only through its type.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class CoverGridSrolledToBottomEvent {
}
