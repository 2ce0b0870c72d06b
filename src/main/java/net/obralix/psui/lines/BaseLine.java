package net.obralix.psui.lines;

import net.obralix.psui.ListItem;

/**
 * A base class for line items.
 */
abstract public class BaseLine extends ListItem {

}
