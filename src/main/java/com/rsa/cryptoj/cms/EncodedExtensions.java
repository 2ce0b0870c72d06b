/*
 * Holds a decoded extension list as a map from OID to ParsedExtension; the LinkedHashMap keeps the
 * encoded order. The mode given at construction is passed to each ParsedExtension and kept for
 * subclasses' name lookups. Lookups return null for an absent OID.
 */
package com.rsa.cryptoj.cms;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EncodedExtensions {
   public static final int FLAG_NONE = 0;
   public static final int FLAG_1 = 1;
   public static final int FLAG_2 = 2;
   public static final int FLAG_4 = 4;
   
   Map<AlgorithmOid, ParsedExtension> entries;
   final int mode;

   public EncodedExtensions(Asn1Node2 asn1node2, int i) {
      entries = new LinkedHashMap<AlgorithmOid, ParsedExtension>();
      mode = i;
      int j = 0;

      // A repeated OID keeps the position of its first occurrence but the later entry's value,
      // since put on an existing key replaces only the value.
      for (j = 0; j < asn1node2.size(); j++) {
         ParsedExtension parsedextension = new ParsedExtension(asn1node2.getElement(j), i);
         entries.put(parsedextension.getOid(), parsedextension);
      }
   }

   /**
    * The caller's map becomes the entries map itself, so its iteration order and any later changes
    * to it are what this object sees.
    */
   public EncodedExtensions(Map<AlgorithmOid, ParsedExtension> map, int i) {
      entries = new LinkedHashMap<AlgorithmOid, ParsedExtension>();
      mode = i;
      entries = map;
   }

   ParsedExtension getEntry(AlgorithmOid algorithmoid) {
      return entries.get(algorithmoid);
   }

   public byte[] getValueBytes(AlgorithmOid algorithmoid) {
       ParsedExtension e = getEntry(algorithmoid);
       return e == null ? null : e.getValueBytes();
   }

   public Asn1Node2 getNode(AlgorithmOid algorithmoid) {
      ParsedExtension parsedextension = getEntry(algorithmoid);
      return parsedextension != null ? parsedextension.getParsedValue() : null;
   }
   
   /**
    * Returns the live key set, not a copy; removing a key through it removes that extension.
    */
   public Set<AlgorithmOid> getOids() {
      return entries.keySet();
   }

   @Override
   public String toString() {
      // Writes the count, then each extension in brackets; the loop's update clause adds the line
      // separator after each one.
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append(entries.size());
      stringbuffer.append(" present");
      stringbuffer.append(ArrayUtil.LINE_SEPARATOR);
      ParsedExtension parsedextension;
      for (Iterator<ParsedExtension> iterator = entries.values().iterator(); iterator.hasNext(); stringbuffer
            .append(ArrayUtil.LINE_SEPARATOR)) {
         parsedextension = iterator.next();
         stringbuffer.append("  [ ");
         stringbuffer.append(ArrayUtil.LINE_SEPARATOR);
         stringbuffer.append(parsedextension.toString());
         stringbuffer.append("  ]");
      }

      return stringbuffer.toString();
   }


}
