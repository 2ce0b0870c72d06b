/*
 * Models an ASN.1 ANY element: a node that accepts whatever tag it meets and keeps the element's
 * full encoding as raw bytes instead of decoding it into fields. The shared ANY instance carries
 * tag -1. withTags makes tagged copies, and decoding puts the tag actually read into a new copy,
 * so the shared node is never altered.
 */
package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AsnRc2Type extends Asn1Node {
   /**
    * Untagged shared instance; because its tag is -1, matchesTag and isSameType accept every
    * input.
    */
   public static final AsnRc2Type ANY = new AsnRc2Type();

   private AsnRc2Type() {
      super(-1, -1, -1, (String)null);
   }

   private AsnRc2Type(int explicitTag, int implicitTag, String var) {
      super(explicitTag, implicitTag, -1, var);
   }

   @Override
   Asn1Node withTags(int explicitTag, int implicitTag, String var) {
      return new AsnRc2Type(explicitTag, implicitTag, var);
   }

   @Override
   boolean matchesTag(int tag) {
      // A tag of -1 matches anything; otherwise only the identical tag matches.
      return this.getTag() == -1 || tag == this.getTag();
   }

   @Override
   boolean isSameType(Asn1Node that) {
      // An untagged ANY counts as the same type as any node. A tagged one needs an equal explicit
      // tag and, unless its own implicit tag is -1, an equal implicit tag as well.
      return this.getTag() == -1?true:this.getExplicitTag() == that.getExplicitTag() && (this.getImplicitTag() == -1 || this.getImplicitTag() == that.getImplicitTag());
   }

   @Override
   public int getTagNumber() {
      return this.getTag();
   }

   @Override
   Asn1Value decodeImplicit(Asn1ContentReader reader) throws IOException {
      // Implicit and plain decoding share one path, since the element is kept whole either way.
      return this.decodeContent(reader);
   }

   @Override
   Asn1Value decodeContent(Asn1ContentReader reader) throws IOException {
      int tag = reader.getIdentifier();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTlv(out, reader);
      byte[] fullValueField = out.toByteArray();
      // The identifier read from the element becomes the implicit tag of a fresh copy, so the
      // resulting value records the tag it was found under.
      AsnRc2Type shadowType = (AsnRc2Type)this.withTags(this.getExplicitTag(), tag, null);
      return new Asn1Constructed(shadowType, false, fullValueField);
   }

   // Copies the current element, including any nested elements, to the stream.
   private static void writeTlv(OutputStream out, Asn1ContentReader in) throws IOException {
      out.write(in.getHeader());
      if(in.isConstructed()) {
         while(in.readNext()) {
            writeTlv(out, in);
         }

         out.write(in.getHeader());
      } else {
         out.write(in.readContent());
      }

   }

   @Override
   public String toString() {
      return super.toString() + "ANY";
   }
}
