package net.obralix.psui;

/**
 * Marker interface implemented by list items.
 */
public interface ItemMarker {
}
