/*
 * Provides certificate, CRL and certification path parsing for the Java CertificateFactory
 * framework, decoding through CertificateDecoder and CrlParser with the configuration and modes
 * given at construction. Single-item methods mark the stream and, when the first byte is 0x30,
 * parse one DER element. Otherwise they rewind and read the whole remainder before decoding.
 * Collection methods call the single-item method until available() reports nothing left. If the
 * very first item fails, they rewind and treat the input as PKCS #7 SignedData holding a
 * certificate or CRL set, whose ASN.1 type the static block registers.
 */
package com.rsa.cryptoj.cms;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class JavaCertificateFactory extends CertificateFactorySpi {
	private final static String CERT_GENERATE_ERROR = "Could not generate certificate: ";
	private final static String PATH_DECODE_ERROR = "Could not decode certificate path.";
	private final static String PKCS7_ENCODING = "PKCS7";
	private final static String PKIPATH_ENCODING = "PkiPath";
	private final static String PEM_ENCODING = "PEM";
	/**
	 * Bounds rewinding. A BufferedInputStream drops its mark once more than 8192 bytes are read
	 * past it, and a later reset then throws IOException, which callers report as a parse failure.
	 */
	private final static int MARK_LIMIT = 8 * 1024;

	/**
	 * PkiPath is listed first, the same default the single-argument engineGenerateCertPath uses.
	 */
	private final static Collection<String> ENCODINGS;

	static {
		final List<String> list = new ArrayList<String>(3);
		list.add(PKIPATH_ENCODING);
		list.add(PKCS7_ENCODING);
		list.add(PEM_ENCODING);
		ENCODINGS = Collections.<String>unmodifiableCollection(list);

		// ASN.1 definition of a PKCS #7 structure carrying certificates and CRLs.
		StringBuffer wire = new StringBuffer();
		wire.append("Pkcs7CertsCRLs ::= SEQUENCE {");
		wire.append("contentType OBJECT IDENTIFIER, ");
		wire.append("content [0] EXPLICIT SEQUENCE {");
		wire.append("version Version, ");
		wire.append("digestAlgorithms  SET OF AlgorithmIdentifier,");
		wire.append("contentInfo       SEQUENCE { type OBJECT IDENTIFIER, content [0] ANY OPTIONAL},");
		wire.append("certificates      [0] IMPLICIT SET OF ANY OPTIONAL,");
		wire.append("crls              [1] IMPLICIT SET OF ANY OPTIONAL,");
		wire.append("signerInfos       SET OF ANY } }");

		// Register the wire format.
		Asn1Definitions.register(TypeRegistry.INSTANCE, wire);
	}

	private final ProviderConfig config;
	private final List<ProviderMode> modes;

	public JavaCertificateFactory(ProviderConfig config, List<ProviderMode> modes) {
		this.config = config;
		this.modes = modes;
	}

	/**
	 * Requires a mark at the start of the item. The stream is rewound there, and everything after
	 * it is read and decoded. BER_ERROR becomes the message for a ReadException, while Asn1 and
	 * I/O failures keep their own message.
	 */
	private X509CertificateImpl parseCertificate(final InputStream is, final String BER_ERROR)
			throws CertificateException {
		try {
			is.reset();
			final byte[] DER = ByteStreamReader.readFully(is);
			return CertificateDecoder.decode(this.config, this.modes, ByteBuffer.wrap(DER));
		} catch (ReadException xReadEx) {
			throw new CertificateParsingException(CERT_GENERATE_ERROR + BER_ERROR);
		} catch (Asn1Exception xAsn1Ex) {
			throw new CertificateParsingException(CERT_GENERATE_ERROR + xAsn1Ex.getMessage());
		} catch (IOException xIoEx) {
			throw new CertificateParsingException(CERT_GENERATE_ERROR + xIoEx.getMessage());
		}
	}

	/**
	 * Parses the whole stream as Pkcs7CertsCRLs. A content type other than SignedData, or a
	 * missing content or certificates field, yields an empty list rather than an error. Each set
	 * element is re-encoded with copyBytes and decoded on its own.
	 */
	private List<Certificate> parseCertificates(final InputStream is) throws IOException, CertificateException {
		final Asn1Node2 NODE = Asn1Builder.parse("Pkcs7CertsCRLs", is);
		if (!NODE.getField("contentType").equals(AlgorithmOid.SIGNED_DATA.toObjectIdentifier())) {
			return new ArrayList<Certificate>();
		}
		final Asn1Node2 CONTENT = NODE.getField("content");
		if (CONTENT == null) {
			return new ArrayList<Certificate>();
		}
		final Asn1Node2 CERTIFICATE_LIST = CONTENT.getField("certificates");
		if (CERTIFICATE_LIST == null) {
			return new ArrayList<Certificate>();
		}
		final List<Certificate> CERTIFICATES = new ArrayList<Certificate>();

		for (int i = 0; i < CERTIFICATE_LIST.size(); ++i) {
			byte[] DER = ((Asn1Constructed) CERTIFICATE_LIST.getElement(i)).copyBytes();
			CERTIFICATES.add(CertificateDecoder.decode(this.config, this.modes, ByteBuffer.wrap(DER)));
		}
		return CERTIFICATES;
	}

	/**
	 * Same rewind-and-read steps as parseCertificate, applied to one CRL through CrlParser.
	 */
	private X509CrlImpl parseCrl(final InputStream is, final String BER_ERROR) throws CRLException {
		try {
			is.reset();
			final byte[] DER = ByteStreamReader.readFully(is);
			return CrlParser.parse(this.config, this.modes, ByteBuffer.wrap(DER));
		} catch (final ReadException xReadEx) {
			throw new CRLException(CERT_GENERATE_ERROR + BER_ERROR);
		} catch (final Asn1Exception xAsn1Ex) {
			throw new CRLException(CERT_GENERATE_ERROR + xAsn1Ex.getMessage());
		} catch (final IOException xIoEx) {
			throw new CRLException(CERT_GENERATE_ERROR + xIoEx.getMessage());
		}
	}

	/**
	 * Mirrors parseCertificates over the crls field, with the same empty-list outcomes.
	 */
	private List<CRL> parseCrls(final InputStream is) throws IOException, CRLException {
		final Asn1Node2 NODE = Asn1Builder.parse("Pkcs7CertsCRLs", is);

		if (!NODE.getField("contentType").equals(AlgorithmOid.SIGNED_DATA.toObjectIdentifier())) {
			return new ArrayList<CRL>();
		}

		final Asn1Node2 CONTENT = NODE.getField("content");
		if (CONTENT == null) {
			return new ArrayList<CRL>();
		}

		final Asn1Node2 CRL_LIST = CONTENT.getField("crls");
		if (CRL_LIST == null) {
			return new ArrayList<CRL>();
		}

		final List<CRL> CRLS = new ArrayList<CRL>();
		for (int i = 0; i < CRL_LIST.size(); ++i) {
			final Asn1Constructed CRL = (Asn1Constructed) CRL_LIST.getElement(i);
			CRLS.add(CrlParser.parse(this.config, this.modes, ByteBuffer.wrap(CRL.copyBytes())));
		}
		return CRLS;
	}

	/**
	 * Peeks at one byte without consuming it: 0x30 is the DER tag of a SEQUENCE, and an empty
	 * stream reads -1 and gives false. It replaces any earlier mark with one at the current
	 * position.
	 */
	private boolean isDerSequence(final InputStream is) throws IOException {
		is.mark(MARK_LIMIT);
		int tag = is.read();
		is.reset();
		return tag == 0x30;
	}

	@Override
	public CRL engineGenerateCRL(InputStream is_) throws CRLException {
		CRL crl = null;
		InputStream is = null;
		boolean fast = true;

		if (!is_.markSupported()) {
			// One byte is taken from is_ per fill, so the wrapper holds nothing past this CRL.
			is = new BufferedInputStream(new FilterInputStream(is_) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 1));
				}
			}, MARK_LIMIT);
		} else {
			is = is_;
		}

		try {
			// Marks the start of this CRL, so both isDerSequence and the fallback can rewind to
			// it.
			is.mark(MARK_LIMIT);
			if (this.isDerSequence(is)) {
				final Asn1ContentReader reader = Asn1ContentReader.of(is);
				if (reader.readNext()) {
					final Asn1Constructed DER =
							(Asn1Constructed) Asn1Builder.parse(AsnRc2Type.ANY, reader);
					crl = CrlParser.parse(this.config, this.modes, DER.toByteBuffer());
					fast = false;
				}
			}
			if (fast) {
				crl = this.parseCrl(is, "Invalid CRL encoding.");
			}
			if (fast) {
				ByteStreamReader.drain(is);
			}
		} catch (final Asn1Exception xAsn1Ex) {
			// A decode error in the DER path is not final. parseCrl re-reads the CRL from the
			// mark, using the Asn1Exception message if that read fails. I/O errors from draining
			// the caller's stream afterwards are ignored.
			crl = this.parseCrl(is, xAsn1Ex.getMessage());
			try {
				ByteStreamReader.drain(is_);
			} catch (final IOException xIoEx) {

			}
		} catch (final IOException xIoEx) {
			throw new CRLException(CERT_GENERATE_ERROR + xIoEx.getMessage());
		}
		return crl;
	}

	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream is_) throws CRLException {
		InputStream is;

		if (!is_.markSupported()) {
			is = new BufferedInputStream(is_, MARK_LIMIT);
		} else {
			is = is_;
		}
		// This mark serves the fallback. Each engineGenerateCRL call re-marks at its own start,
		// which is this same position only for the first item, and the fallback runs only when
		// that first item failed.
		is.mark(MARK_LIMIT);

		boolean first_crl = false;
		try {
			final List<CRL> result = new ArrayList<CRL>();
			while (is.available() > 0) {
				result.add(this.engineGenerateCRL(is));
				first_crl = true;
			}
			return result;
		} catch (final CRLException xCrlEx) {
			// Once at least one CRL has parsed, a later failure is reported as is rather than
			// retried as PKCS #7.
			if (first_crl) {
				throw xCrlEx;
			}
			try {
				is.reset();
				// A DER SEQUENCE is parsed straight from the stream; anything else is first read
				// fully through ByteStreamReader and parsed from those bytes.
				if (this.isDerSequence(is)) {
					return this.parseCrls(is);
				}
				final byte[] DER = ByteStreamReader.readFully(is);
				return this.parseCrls(new ByteArrayInputStream(DER));
			} catch (final ReadException xReadEx) {
				throw new CRLException(CERT_GENERATE_ERROR + xReadEx.getMessage());
			} catch (final Asn1Exception xAsn1Ex) {
				throw new CRLException(CERT_GENERATE_ERROR + xAsn1Ex.getMessage());
			} catch (final IOException xIoEx) {
				throw new CRLException(CERT_GENERATE_ERROR + xIoEx.getMessage());
			}
		} catch (final IOException xIoEx) {
			throw new CRLException(CERT_GENERATE_ERROR + xIoEx.getMessage());
		}

	}

	@Override
	public CertPath engineGenerateCertPath(final InputStream is) throws CertificateException {
		return this.engineGenerateCertPath(is, PKIPATH_ENCODING);
	}

	@Override
	public CertPath engineGenerateCertPath(final InputStream is_, final String tEncoding)
			throws CertificateException {
		InputStream is = null;
      if (!is_.markSupported()) {
         is = new BufferedInputStream(is_, MARK_LIMIT);
      } else {
      	is = is_;
      }

		if (tEncoding.equals(PKIPATH_ENCODING)) {
			try {
				return new CertPathHolder(this.config, this.modes, is);
			} catch (IOException xIoEx) {
				throw new CertificateException(PATH_DECODE_ERROR);
			} catch (Asn1Exception xAsn1Ex) {
				throw new CertificateException(PATH_DECODE_ERROR);
			}
		} else if (tEncoding.equals(PKCS7_ENCODING)) {
			try {
				final List<Certificate> LIST = this.parseCertificates(is_);
				return new CertPathHolder(LIST);
			} catch (IOException xIoEx) {
				throw new CertificateException(PATH_DECODE_ERROR);
			} catch (Asn1Exception xAsn1Ex) {
				throw new CertificateException(PATH_DECODE_ERROR);
			}
		} else if (tEncoding.equals(PEM_ENCODING)) {
			try {
				final List<Certificate> LIST = new ArrayList<Certificate>();
				while (is.available() > 0) {
					final byte[] DER = ByteStreamReader.readFully(is);
					ByteStreamReader.drain(is);
					final Certificate CERT =
							CertificateDecoder.decode(this.config, this.modes, ByteBuffer.wrap(DER));
					LIST.add(CERT);
				}
				return new CertPathHolder(LIST);
			} catch (IOException xIoEx) {
				throw new CertificateException(PATH_DECODE_ERROR);
			} catch (ReadException xReadEx) {
				throw new CertificateException(PATH_DECODE_ERROR);
			}
		}

		throw new CertificateException("Unsupported encoding: " + tEncoding);
	}

	@Override
	public CertPath engineGenerateCertPath(final List<? extends Certificate> certificates)
			throws CertificateException {
		return new CertPathHolder(certificates);
	}

	@Override
	public Certificate engineGenerateCertificate(final InputStream is_) throws CertificateException {

      Certificate cert = null;
      InputStream is = null;
      boolean fast = true;

      if (!is_.markSupported()) {
         // One byte is taken from is_ per fill, so the wrapper holds nothing past this certificate.
         is = new BufferedInputStream(new FilterInputStream(is_) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
               return super.read(b, off, Math.min(len, 1));
            }
         }, MARK_LIMIT);
      } else {
      	is = is_;
      }
      
      try {
         is.mark(MARK_LIMIT);
         if (this.isDerSequence(is)) {
            final Asn1ContentReader reader = Asn1ContentReader.of(is);
            if (reader.readNext()) {
               final Asn1Constructed DER = (Asn1Constructed)Asn1Builder.parse(AsnRc2Type.ANY, reader);
               cert = CertificateDecoder.decode(this.config, this.modes, DER.toByteBuffer());
               fast = false;
            }
         }
         if (fast) {
            cert = this.parseCertificate(is, "Invalid certificate encoding.");
         }
         if (fast) {
            ByteStreamReader.drain(is);
         }
      } catch (final Asn1Exception xAsn1Ex) {
         cert = this.parseCertificate(is, xAsn1Ex.getMessage());
         try {
            ByteStreamReader.drain(is_);
         } catch (final IOException xIoEx) {
            
         }
      } catch (final IOException xIoEx) {
         throw new CertificateException(CERT_GENERATE_ERROR + xIoEx.getMessage());
      }
      return cert;
	}

	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(final InputStream is_)
			throws CertificateException {
		InputStream is;

		if (!is_.markSupported()) {
			is = new BufferedInputStream(is_, MARK_LIMIT);
		} else {
			is = is_;
		}
		is.mark(MARK_LIMIT);

		boolean first_cert = false;
		try {
			final List<Certificate> result = new ArrayList<Certificate>();
			while (is.available() > 0) {
				result.add(this.engineGenerateCertificate(is));
				first_cert = true;
			}
			return result;
		} catch (final CertificateException xCertEx) {
			if (first_cert) {
				throw xCertEx;
			}
			try {
				is.reset();
				if (this.isDerSequence(is)) {
					return this.parseCertificates(is);
				}
				final byte[] DER = ByteStreamReader.readFully(is);
				return this.parseCertificates(new ByteArrayInputStream(DER));
			} catch (final ReadException xReadEx) {
				throw new CertificateException(CERT_GENERATE_ERROR);
			} catch (final Asn1Exception xAsn1Ex) {
				throw new CertificateException(CERT_GENERATE_ERROR);
			} catch (final IOException xIoEx) {
				throw new CertificateException(CERT_GENERATE_ERROR);
			}
		} catch (final IOException xIoEx) {
			throw new CertificateException(CERT_GENERATE_ERROR);
		}

	}

	@Override
	public Iterator<String> engineGetCertPathEncodings() {
		return ENCODINGS.iterator();
	}

}
