/*
 * Supplies the RSA signature engines on top of oe: of fixes the key algorithm to "RSA", and each
 * nested class binds one JSAFE algorithm name to one JCE name and chooses how its module is found.
 * Classes that pass a module let it take precedence over the mode list, ones that pass null
 * resolve through the mode list, and p and q pass neither, so they need a
 * PKCS11SessionParameterSpec before init. am adds RSA-PSS handling: it keeps JCE PSS parameters in
 * h and library input parameters in i, rebuilds i on every engineSetParameter, pushes it to the
 * signature with reInit and reads it back in engineGetParameters. Its concrete subclasses seed h
 * with their digest and MGF1 digest.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public abstract class of extends oe {
    private static final String a = "RSA";

    @Override
    String a() {
        return a;
    }

    public of(String jsafeName, String jceName, cf config, List<ca> modeList, CryptoModule module) {
        super(jsafeName, jceName, config, modeList, module);
    }

    public static class ah extends of {
        /**
         * Accepts a module, as do aj, aa, x, r, b_2 and c_2.
         */
        public ah(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA512-256/RSA", "SHA512-256withRSA", config, modeList, module);
        }
    }

    public static class af extends of {
        public af(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA512-224/RSA", "SHA512-224withRSA", config, modeList, module);
        }
    }

    public static class aj extends of {
        public aj(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA512/RSA", "SHA512withRSA", config, modeList, module);
        }
    }

    public static class aa extends of {
        public aa(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA384/RSA", "SHA384withRSA", config, modeList, module);
        }
    }

    public static class x extends of {
        public x(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA256/RSA", "SHA256withRSA", config, modeList, module);
        }
    }

    public static class u extends of {
        /**
         * No module argument is accepted, so the signature always comes from the mode list; a_2
         * and all X931 classes work the same way.
         */
        public u(cf config, List<ca> modeList) {
            super("SHA224/RSA", "SHA224withRSA", config, modeList, null);
        }
    }

    public static class r extends of {
        public r(cf config, List<ca> modeList, CryptoModule module) {
            super("SHA1/RSA", "SHA1withRSA", config, modeList, module);
        }
    }

    public static class b_2 extends of {
        public b_2(cf config, List<ca> modeList, CryptoModule module) {
            super("MD5/RSA", "MD5withRSA", config, modeList, module);
        }
    }

    public static class a_2 extends of {
        public a_2(cf config, List<ca> modeList) {
            super("MD2/RSA", "MD2withRSA", config, modeList, null);
        }
    }

    public static class p extends of {
        /**
         * modeList is ignored and both mode list and module reach oe as null, so e and d stay null
         * until engineSetParameter gets a PKCS11SessionParameterSpec; init before that throws
         * IllegalStateException.
         */
        public p(cf config, List<ca> modeList) {
            super("NoDigest/RSA", "NONEwithRSAandPKCS11", config, null, null);
        }
    }

    public static class q extends of {
        /**
         * Same JSAFE name as r, but set up only through a PKCS11 session, as with p.
         */
        public q(cf config, List<ca> modeList) {
            super("SHA1/RSA", "SHA1withRSAandPKCS11", config, null, null);
        }
    }

    public static class c_2 extends of {
        public c_2(cf config, List<ca> modeList, CryptoModule module) {
            super("NoDigest/RSA", "NONEwithRSA", config, modeList, module);
        }
    }

    public static class o extends of {
        public o(cf config, List<ca> modeList) {
            super("NoDigest/X931RSA/SHA512", "NONEwithX931RSAwithSHA512", config, modeList, null);
        }
    }

    public static class n extends of {
        public n(cf config, List<ca> modeList) {
            super("NoDigest/X931RSA/SHA384", "NONEwithX931RSAwithSHA384", config, modeList, null);
        }
    }

    public static class m_2 extends of {
        public m_2(cf config, List<ca> modeList) {
            super("NoDigest/X931RSA/SHA256", "NONEwithX931RSAwithSHA256", config, modeList, null);
        }
    }

    public static class l_2 extends of {
        public l_2(cf config, List<ca> modeList) {
            super("NoDigest/X931RSA/SHA224", "NONEwithX931RSAwithSHA224", config, modeList, null);
        }
    }

    public static class k_2 extends of {
        public k_2(cf config, List<ca> modeList) {
            super("NoDigest/X931RSA/SHA1", "NONEwithX931RSAwithSHA1", config, modeList, null);
        }
    }

    public static class ae extends of {
        public ae(cf config, List<ca> modeList) {
            super("SHA512-256/X931RSA", "SHA512-256withX931RSA", config, modeList, null);
        }
    }

    public static class ad extends of {
        public ad(cf config, List<ca> modeList) {
            super("SHA512-224/X931RSA", "SHA512-224withX931RSA", config, modeList, null);
        }
    }

    public static class al extends of {
        public al(cf config, List<ca> modeList) {
            super("SHA512/X931RSA", "SHA512withX931RSA", config, modeList, null);
        }
    }

    public static class ac extends of {
        public ac(cf config, List<ca> modeList) {
            super("SHA384/X931RSA", "SHA384withX931RSA", config, modeList, null);
        }
    }

    public static class z extends of {
        public z(cf config, List<ca> modeList) {
            super("SHA256/X931RSA", "SHA256withX931RSA", config, modeList, null);
        }
    }

    public static class w extends of {
        public w(cf config, List<ca> modeList) {
            super("SHA224/X931RSA", "SHA224withX931RSA", config, modeList, null);
        }
    }

    public static class t extends of {
        public t(cf config, List<ca> modeList) {
            super("SHA1/X931RSA", "SHA1withX931RSA", config, modeList, null);
        }
    }

    /**
     * Every PSS engine passes a null module to oe, so its signature comes from the mode list.
     */
    public static abstract class am extends of {
        // Input parameters handed to the signature object
        private AlgInputParams i;
        // Current JCE PSS parameters
        PSSParameterSpec h;
        // Digest name used for the default salt length
        String a;

        /**
         * digestName goes to a for the default salt length lookup; h is left null here and must be
         * set by the subclass constructor, since c(), a(PSSParameterSpec) and engineGetParameters
         * all dereference it.
         */
        public am(String jsafeName, String jceName, String digestName, cf config, List<ca> modeList) {
            super(jsafeName, jceName, config, modeList, null);
            this.a = digestName;
        }

        private String a(PSSParameterSpec spec) {
            // Builds the rejection message from h and the offered spec; both MGF parameters are
            // cast to MGF1ParameterSpec to name their digests.
            return String.format("Invalid parameters: Inconsistent digest or MGF specified.\n\tCurrent Digest: %s Specified: %s.\n\tCurrent MGF: %s Specified: %s.\n\tCurrent MGF Digest: %s Specified: %s", this.h.getDigestAlgorithm(), spec.getDigestAlgorithm(), this.h.getMGFAlgorithm(), spec.getMGFAlgorithm(), ((MGF1ParameterSpec) this.h.getMGFParameters()).getDigestAlgorithm(), ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
        }

        // True when the spec carries the JCE default digest and MGF
        private boolean b(PSSParameterSpec spec) {
            // The non-short-circuit & evaluates all three comparisons. PSSParameterSpec.DEFAULT
            // names SHA-1 with MGF1 over SHA-1, so this matches specs naming those two algorithms
            // in any letter case and carrying equal MGF parameters.
            boolean good = PSSParameterSpec.DEFAULT.getDigestAlgorithm().equalsIgnoreCase(spec.getDigestAlgorithm()) & PSSParameterSpec.DEFAULT.getMGFAlgorithm().equalsIgnoreCase(spec.getMGFAlgorithm());
            return PSSParameterSpec.DEFAULT.getMGFParameters().equals(spec.getMGFParameters()) & good;
        }

        // True when the spec carries the current digest and MGF
        private boolean c(PSSParameterSpec spec) {
            // The reference is h, which changes whenever a JCE spec is accepted or parameters are
            // read, so it holds the last accepted digest and MGF rather than only the
            // constructor's.
            boolean good = this.h.getDigestAlgorithm().equalsIgnoreCase(spec.getDigestAlgorithm()) & this.h.getMGFAlgorithm().equalsIgnoreCase(spec.getMGFAlgorithm());
            return this.h.getMGFParameters().equals(spec.getMGFParameters()) & good;
        }

        @Override
        AlgInputParams b() {
            // Created lazily from d on first use; engineSetParameter replaces it, and later inits
            // through oe reuse whichever instance is current.
            if (this.i == null) {
                this.i = this.d.newAlgInputParams();
            }
            return this.i;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            try {
                // The mode list of the current module selects the provider from which the PSS
                // AlgorithmParameters are fetched.
                List<ca> modeList = dh.a(this.d);
                AlgorithmParameters ap = AlgorithmParameters.getInstance("PSS", com.rsa.jsafe.provider.b_2.a(this.b, modeList));
                AlgInputParams params = b();
                byte[] saltBytes = (byte[]) params.get("salt");
                Integer tf = (Integer) params.get("tfOption");
                // A missing tfOption means trailer field 1.
                int trailerField = tf != null ? tf.intValue() : 1;
                Integer saltLen = (Integer) params.get("saltLen");
                // Without a stored saltLen the length comes from bm.a for digest name a; for the
                // NODIGEST classes that name is NONE.
                int saltLength = saltLen != null ? saltLen.intValue() : bm.a(this.a);
                // Explicit salt bytes take precedence: the JSAFE spec then carries the bytes,
                // otherwise the length. The length put into h below still comes from saltLen or
                // the digest default either way.
                com.rsa.jsafe.provider.PSSParameterSpec jsafeSpec = saltBytes != null ? new com.rsa.jsafe.provider.PSSParameterSpec(saltBytes, trailerField) : new com.rsa.jsafe.provider.PSSParameterSpec(saltLength, trailerField);
                String digest = this.h.getDigestAlgorithm();
                String mgf = this.h.getMGFAlgorithm();
                AlgorithmParameterSpec mgfSpec = this.h.getMGFParameters();
                // h is rebuilt with the resolved salt length and trailer field while keeping its
                // digest and MGF, so reading parameters also updates h. Example: after a JCE spec
                // with salt length 32 and trailer 1, i holds saltLen 32 and tfOption 1 and no
                // salt, so both the JSAFE spec and the new h carry 32 and 1.
                this.h = new PSSParameterSpec(digest, mgf, mgfSpec, saltLength, trailerField);
                jsafeSpec.setJCEParameters(this.h);
                ap.init(jsafeSpec);
                return ap;
            } catch (Exception e) {
                // Any failure, including no PSS AlgorithmParameters in the selected provider,
                // yields null instead of an exception.
                return null;
            }
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
            if (spec == null) {
                // A null spec leaves i, h and the signature unchanged.
                return;
            }
            // A fresh parameter set on each call, so nothing from a previous spec carries over.
            // This override never calls oe's version, so oa and PKCS11 session specs fall to the
            // final branch and are rejected.
            this.i = this.d.newAlgInputParams();
            if (spec instanceof PSSParameterSpec) {
                PSSParameterSpec jceSpec = (PSSParameterSpec) spec;
                if (jceSpec.getSaltLength() >= 0) {
                    this.i.set("saltLen", jceSpec.getSaltLength());
                    // userSpecified is set only together with a salt length or salt bytes, marking
                    // them as caller-chosen.
                    this.i.set("userSpecified", Boolean.TRUE);
                }
                this.i.set("tfOption", jceSpec.getTrailerField());
                // Digest and MGF must match either the JCE default or the current h; salt length
                // and trailer field are not compared.
                if (!b(jceSpec) && !c(jceSpec)) {
                    throw new InvalidAlgorithmParameterException(a(jceSpec));
                }
                this.h = jceSpec;
            } else if (spec instanceof com.rsa.jsafe.provider.PSSParameterSpec) {
                com.rsa.jsafe.provider.PSSParameterSpec jsafeSpec = (com.rsa.jsafe.provider.PSSParameterSpec) spec;
                byte[] salt = jsafeSpec.getSalt();
                int saltLen = jsafeSpec.getSaltLength();
                int tfOption = jsafeSpec.getTrailerField();
                this.i.set("tfOption", tfOption);
                // For the JSAFE spec, salt bytes win over a length, a negative length with no salt
                // leaves only the trailer field set, and digest and MGF are neither checked nor
                // stored in h.
                if (salt != null) {
                    this.i.set("salt", salt);
                    this.i.set("userSpecified", Boolean.TRUE);
                } else if (saltLen >= 0) {
                    this.i.set("saltLen", saltLen);
                    this.i.set("userSpecified", Boolean.TRUE);
                }
            } else {
                throw new InvalidAlgorithmParameterException("Invalid parameters for RSA PSS.");
            }
            // The only point where new parameters reach the signature object; b() hands the same i
            // to later inits.
            this.e.reInit(this.i);
        }
    }

    public static class ai extends am {
        public ai(cf config, List<ca> modeList) {
            super("SHA512-256/RSAPSS/MGF1/SHA512-256", "SHA512-256withRSAandMGF1", "SHA512-256", config, modeList);
            // h starts with this engine's digest, MGF1 over the same digest, and the JCE default
            // salt length and trailer field, 20 and 1.
            this.h = new PSSParameterSpec("SHA512-256", "MGF1", new MGF1ParameterSpec("SHA512-256"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class ag extends am {
        public ag(cf config, List<ca> modeList) {
            super("SHA512-224/RSAPSS/MGF1/SHA512-224", "SHA512-224withRSAandMGF1", "SHA512-224", config, modeList);
            this.h = new PSSParameterSpec("SHA512-224", "MGF1", new MGF1ParameterSpec("SHA512-224"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class ak extends am {
        public ak(cf config, List<ca> modeList) {
            super("SHA512/RSAPSS/MGF1/SHA512", "SHA512withRSAandMGF1", "SHA512", config, modeList);
            // The SHA-512, SHA-384, SHA-256 and SHA-1 engines use the MGF1ParameterSpec constants;
            // the others build a new MGF1ParameterSpec from a digest name.
            this.h = new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class ab extends am {
        public ab(cf config, List<ca> modeList) {
            super("SHA384/RSAPSS/MGF1/SHA384", "SHA384withRSAandMGF1", "SHA384", config, modeList);
            this.h = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class y extends am {
        public y(cf config, List<ca> modeList) {
            super("SHA256/RSAPSS/MGF1/SHA256", "SHA256withRSAandMGF1", "SHA256", config, modeList);
            this.h = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class v extends am {
        public v(cf config, List<ca> modeList) {
            super("SHA224/RSAPSS/MGF1/SHA224", "SHA224withRSAandMGF1", "SHA224", config, modeList);
            // h names the digest SHA-224 while a holds SHA224, the form used for the default salt
            // lookup.
            this.h = new PSSParameterSpec("SHA-224", "MGF1", new MGF1ParameterSpec("SHA-224"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class s extends am {
        public s(cf config, List<ca> modeList) {
            super("SHA1/RSAPSS/MGF1/SHA1", "SHA1withRSAandMGF1", "SHA1", config, modeList);
            this.h = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class j_2 extends am {
        public j_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA512-256", "NONEwithRSAPSSwithSHA512-256", "NONE", config, modeList);
            // NODIGEST classes name the digest None in h and pass NONE as a, while MGF1 still uses
            // the named hash.
            this.h = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA512-256"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class i_2 extends am {
        public i_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA512-224", "NONEwithRSAPSSwithSHA512-224", "NONE", config, modeList);
            this.h = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA512-224"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class h_2 extends am {
        public h_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA512", "NONEwithRSAPSSwithSHA512", "NONE", config, modeList);
            this.h = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA512, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class g_2 extends am {
        public g_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA384", "NONEwithRSAPSSwithSHA384", "NONE", config, modeList);
            this.h = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA384, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class f_2 extends am {
        public f_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA256", "NONEwithRSAPSSwithSHA256", "NONE", config, modeList);
            this.h = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA256, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class e_2 extends am {
        public e_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA224", "NONEwithRSAPSSwithSHA224", "NONE", config, modeList);
            // Same pattern as v for the MGF1 digest, but with None as the message digest.
            this.h = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA-224"), PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class d_2 extends am {
        public d_2(cf config, List<ca> modeList) {
            super("NODIGEST/RSAPSS/MGF1/SHA1", "NONEwithRSAPSSwithSHA1", "NONE", config, modeList);
            // Like the SHA1 engine s, this uses the MGF1ParameterSpec.SHA1 constant.
            this.h = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA1, PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }
}
