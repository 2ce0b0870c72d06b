package net.jalnero.junos.pulse.android.htmlparser;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class XmlHtmlParser implements HtmlParser {

  private HtmlCleaner cleaner;
  private CleanerProperties properties;

  public XmlHtmlParser() {
    this.cleaner = new HtmlCleaner();
    this.properties = cleaner.getProperties();
    properties.setOmitComments(true);
  }

  /**
   * Synchronized because every call shares the one HtmlCleaner instance held in this object.
   */
  synchronized public TagNode cleanHtml(String html) {
    TagNode node = cleaner.clean(html);
    return node;
  }

  /*
   * Returns all results matching the xpath query, or an empty array
   * when there is no starting node or no query
   */
  public Object[] evaluateXPath(TagNode startingNode, String xpathQuery) throws XPatherException {
    // A null query throws here; only an empty query returns the empty array.
    if(startingNode == null || xpathQuery.length() < 1) {
      return new Object[0];
    }
    return startingNode.evaluateXPath(xpathQuery);
  }
}
