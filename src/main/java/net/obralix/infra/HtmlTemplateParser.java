/*
 * Splits an HTML string into three parts: a prefix ending with the start marker, a repeated fields
 * block, and a suffix beginning at the end marker. parse emits the block once per added name/value
 * pair, in insertion order, with the markers replaced. Example: html "<a>S[N=V]E</a>" with markers
 * S, E, N and V and items x→1 and y→2 gives "<a>S[x=1][y=2]E</a>".
 */
package net.obralix.infra;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class HtmlTemplateParser {

  private String prefix, fields, suffix;
  private String var_name_marker, var_value_marker;

  private Map<String, String> fields_list = new LinkedHashMap<>();

  public HtmlTemplateParser(@NonNull String html, @NonNull String start_marker, @NonNull String end_marker, @NonNull String var_name, @NonNull String var_value) {
    // Any empty argument makes the constructor return here, leaving prefix, fields, suffix and
    // both markers null.
    if(html.equals("") || start_marker.equals("") || end_marker.equals("") || var_name.equals("") || var_value.equals(""))
      return;
    this.var_name_marker = var_name;
    this.var_value_marker = var_value;

    int start = html.indexOf(start_marker) + start_marker.length(), end = html.indexOf(end_marker);

    prefix = html.substring(0, start);
    suffix = html.substring(end);
    fields = html.substring(start, end);
  }

  public void addItem(@NonNull String name, String value) {
    if(fields.length() == 0 || name == null)
      return;
    if(value == null)
      value = "";
    // Re-adding a name replaces its value but keeps its first position, because LinkedHashMap
    // preserves the original insertion order.
    fields_list.put(name, value);
  }

  public String parse() {
    StringBuilder sb = new StringBuilder();
    for (String key : fields_list.keySet())
      sb.append(fields.replace(var_name_marker, key).replace(var_value_marker, fields_list.get(key)));

    return prefix + sb + suffix;
  }
}
