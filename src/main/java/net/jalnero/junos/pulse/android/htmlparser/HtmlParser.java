/*
 * Marker interface with no methods, implemented by XmlHtmlParser.
 */
package net.jalnero.junos.pulse.android.htmlparser;

public interface HtmlParser {
}
