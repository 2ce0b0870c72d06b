/*
 * Gives a read-only view over a decoded extension list, with queries for particular extensions.
 * The constructor sorts each entry's OID string into a critical or non-critical set. It sets
 * criticalFlag when a critical entry's OID reports setsCriticalFlag(). Each getter looks up one
 * extension by OID in the inherited entries map. It returns null when the extension is absent, or
 * -1 in the case of the path length.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CrlExtensions extends EncodedExtensions {
   static final int MASK_4 = 4;
   static final int MASK_8 = 8;
   static final int MASK_16 = 16;
   static final int MASK_32 = 32;
   
   private boolean criticalFlag;
   private final Set<String> criticalNames;
   private final Set<String> nonCriticalNames;

   public CrlExtensions(Asn1Node2 asn1node2, int i) {
      super(asn1node2, i);
      criticalNames = new HashSet<String>();
      nonCriticalNames = new HashSet<String>();
      // Walks the entries the superclass constructor just filled, so the two name sets cover
      // exactly the decoded extensions.
      Object[] aobj = entries.keySet().toArray();
      for (int j = 0; j < aobj.length; j++) {
         ParsedExtension parsedextension = entries.get(aobj[j]);
         if (parsedextension.isCritical()) {
            criticalNames.add(parsedextension.getOid().toString());
            if (parsedextension.getOid().setsCriticalFlag())
               criticalFlag = true;
         } else {
            nonCriticalNames.add(parsedextension.getOid().toString());
         }
      }

   }

   public boolean hasCriticalFlag() {
      return this.criticalFlag;
   }
   
   /**
    * Resolves the name s to an OID through AlgorithmRegistry2 in this object's mode, then returns
    * that extension's value bytes, or null when the extension is not present.
    */
   public byte[] getValueBytes(String s) {
      AlgorithmOid s2 = AlgorithmRegistry2.lookup(this.mode, s);
      ParsedExtension parsedextension = super.getEntry(s2);
      if (parsedextension == null)
         return null;
      else
         return parsedextension.getValueBytes();
   }

   /**
    * Builds a new set on each call, so callers can change the result without touching this object.
    */
   public Set getCriticalNames() {
      return new HashSet<String>(criticalNames);
   }

   public Set getNonCriticalNames() {
      return new HashSet<String>(nonCriticalNames);
   }
   
   /**
    * Reads basicConstraints. The result is -1 when the extension or its cA field is absent, or
    * when cA is false. It is Integer.MAX_VALUE when cA is true with no pathLenConstraint.
    * Otherwise it is the constraint itself, e.g. cA true with pathLenConstraint 2 gives 2.
    */
   public int getPathLength() {
      ParsedExtension parsedextension = entries.get(AlgorithmOid.BASIC_CONSTRAINTS);
      if (parsedextension == null)
         return -1;
      Asn1Node2 asn1node2 = parsedextension.getParsedValue();
      AsnBoolean asnboolean = (AsnBoolean) asn1node2.getField("cA");
      if (asnboolean == null)
         return -1;
      if (asnboolean.booleanValue()) {
         Asn1Integer algorithminteger = (Asn1Integer) asn1node2
               .getField("pathLenConstraint");
         if (algorithminteger == null) {
            return Integer.MAX_VALUE;
         } else {
            int i = algorithminteger.toInt();
            return i;
         }
      } else {
         return -1;
      }
   }

   /**
    * Collects the extended key usage OIDs, in encoded order, in their toString() form.
    */
   public List getObjectIdentifiers() {
      ParsedExtension parsedextension = this.entries
            .get(AlgorithmOid.EXTENDED_KEY_USAGE);
      if (parsedextension == null)
         return null;
      ArrayList arraylist = new ArrayList();
      Asn1Node2 asn1node2 = parsedextension.getParsedValue();
      for (int i = 0; i < asn1node2.size(); i++) {
         ObjectIdentifier algorithmoid = (ObjectIdentifier) asn1node2.getElement(i);
         arraylist.add(algorithmoid.toString());
      }

      return arraylist;
   }

   /**
    * Returns one boolean per bit of the key usage bit string, as produced by toBooleanArray.
    */
   public boolean[] getKeyUsage() {
      ParsedExtension parsedextension = this.entries
            .get(AlgorithmOid.KEY_USAGE);
      if (parsedextension == null)
         return null;
      Asn1BitString asnbitstring = (Asn1BitString) parsedextension.getParsedValue();
      return asnbitstring.toBooleanArray();
   }

   public Collection getPermittedNames() {
      return getNameEntries(AlgorithmOid.PERMITTED_NAMES);
   }

   public Collection getExcludedNames() {
      return getNameEntries(AlgorithmOid.EXCLUDED_NAMES);
   }

   /**
    * Each GeneralName becomes a two-element list [type, value]. Lists compare by content, so
    * identical names collapse to one entry in the set. The result is an unmodifiable view.
    */
   private Collection getNameEntries(AlgorithmOid algorithmoid) {
      ParsedExtension parsedextension = this.entries
            .get(algorithmoid);
      if (parsedextension == null)
         return null;
      Asn1Node2 asn1node2 = parsedextension.getParsedValue();
      HashSet hashset = new HashSet();
      int i = asn1node2.size();
      for (int j = 0; j < i; j++) {
         GeneralName2 generalname = new GeneralName2(asn1node2.getElement(j));
         Integer integer = generalname.getType();
         ArrayList arraylist = new ArrayList();
         arraylist.add(integer);
         arraylist.add(generalname.getNameValue());
         hashset.add(arraylist);
      }

      return Collections.unmodifiableCollection(hashset);
   }
}
