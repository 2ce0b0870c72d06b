package net.obralix.psui.lines;

/**
 * Marks interactive lines.
 */
public interface Interactive {
}
