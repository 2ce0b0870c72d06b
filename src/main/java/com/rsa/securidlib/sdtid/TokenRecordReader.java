/*
 * Reads token fields from an AttributeSource after loading the raw file bytes into it. Most
 * numeric getters try a named attribute and fall back to its "Def"-prefixed counterpart when it is
 * missing or empty. They then map the text to a small set of codes, with 0, 9 or 30 for values
 * outside the accepted set. Numbers are read with Integer.parseInt, so non-numeric text raises
 * NumberFormatException. TokenImporter reads all fields through one instance.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class TokenRecordReader {

	private AttributeSource xml;
	private String encoding = "UTF-8";

	/**
	 * Any exception from loading or from reading the encoding becomes an XmlParseException, and
	 * the source's own encoding replaces the UTF-8 default.
	 */
	public TokenRecordReader(byte[] data, AttributeSource reader)
		throws InvalidParameterException, XmlParseException {
		if (data == null || reader == null) {
			throw new InvalidParameterException();
		}

		this.xml = null;
		try {
			this.xml = reader;
			this.xml.load(data);
			this.encoding = this.xml.getEncoding();
		} catch (Exception ex) {
			throw new XmlParseException();
		}
	}

	/**
	 * Gives 0 when neither attribute has a value or when the value lies outside 1 to 86400; for
	 * example, "30" gives 30 and "90000" gives 0.
	 */
	public int getInterval() {
		String sinterval = this.xml.getValue("Interval");
		if (sinterval == null || sinterval.length() == 0) {
			sinterval = this.xml.getValue("DefInterval");
		}

		int interval = 0;
		if (sinterval != null && sinterval.length() > 0) {
			interval = Integer.parseInt(sinterval);
			if (interval <= 0 || interval > 86400) {
				interval = 0;
			}
		}

		return interval;
	}

	public String getBatchCertificate() {
		return this.xml.getValue("BatchCertificate");
	}

	/**
	 * An empty AddPIN or PinType counts as -1. With PinType -1, AddPIN -1, 0, 1 and other values
	 * give 32, 31, 33 and 30. With PinType 0 they give 33, 31, 33 and 30. PinType 1 always gives
	 * 32, and any other PinType gives 30. If either string is still null after its fallback, the
	 * result is 30. For example, AddPIN "1" with PinType "0" gives 33.
	 */
	public int getAddPin() {
		int addPin = 32;
		String addPinString = this.xml.getValue("AddPIN");
		if (addPinString == null || addPinString.length() == 0) {
			addPinString = this.xml.getValue("DefAddPIN");
		}
		String pinTypeString = this.xml.getValue("PinType");
		if (pinTypeString == null || pinTypeString.length() == 0) {
			pinTypeString = this.xml.getValue("DefPinType");
		}

		if (addPinString != null && pinTypeString != null) {
			int addPinFlags = -1;
			if (addPinString.length() > 0) {
				addPinFlags = Integer.parseInt(addPinString);
			}
			int defaultPinFlags = -1;
			if (pinTypeString.length() > 0) {
				defaultPinFlags = Integer.parseInt(pinTypeString);
			}

			if (defaultPinFlags == -1) {
				if (addPinFlags == -1) {
					addPin = 32;
				} else if (addPinFlags == 0) {
					addPin = 31;
				} else if (addPinFlags == 1) {
					addPin = 33;
				} else {
					addPin = 30;
				}
			} else if (defaultPinFlags == 0) {
				if (addPinFlags == -1) {
					addPin = 33;
				} else if (addPinFlags == 0) {
					addPin = 31;
				} else if (addPinFlags == 1) {
					addPin = 33;
				} else {
					addPin = 30;
				}
			} else if (defaultPinFlags == 1) {
				addPin = 32;
			} else {
				// invalid value, it must be -1,0,1
				addPin = 30;
			}
		} else {
			// both the token and the default PIN attributes are missing
			addPin = 30;
		}

		return addPin;
	}

	public String getDest() {
		return this.xml.getValue("Dest");
	}

	/**
	 * Only 6 or 8 are kept; any other number, or no value at all, gives 0.
	 */
	public int getDigits() {
		String sdigits = this.xml.getValue("Digits");
		if (sdigits == null || sdigits.length() == 0) {
			sdigits = this.xml.getValue("DefDigits");
		}

		int digits = 0;
		if (sdigits != null && sdigits.length() > 0) {
			digits = Integer.parseInt(sdigits);
			if (6 != digits && 8 != digits) {
				digits = 0;
			}
		}

		return digits;
	}

	public String getHeaderMac() {
		return this.xml.getValue("HeaderMAC");
	}

	public String getNickname() {
		return this.xml.getValue("Nickname");
	}

	/**
	 * Values 0 to 3 pass through, any other number gives 9, and no value gives 0.
	 */
	public int getMode() {
		int mode = 0;
		String smode = this.xml.getValue("Mode");
		if (smode == null || smode.length() == 0) {
			smode = this.xml.getValue("DefMode");
		}
		if (smode != null && smode.length() > 0) {
			int tmpmode = Integer.parseInt(smode);
			mode = 0;
			if (tmpmode == 0) {
				mode = 0;
			} else if (tmpmode == 1) {
				mode = 1;
			} else if (tmpmode == 2) {
				mode = 2;
			} else if (tmpmode == 3) {
				mode = 3;
			} else {
				mode = 9;
			}
		}

		return mode;
	}

	/**
	 * Has no default attribute to fall back on; it is read only for alg 4 by TokenImporter.
	 */
	public int getMaxTxCounter() throws InvalidParameterException {
		int maxTxCounter = 0;
		String sMaxTxCounter = this.xml.getValue("MaxTxCounter");
		if (sMaxTxCounter == null) {
			throw new InvalidParameterException();
		} else {
			maxTxCounter = Integer.parseInt(sMaxTxCounter);
		}
		return maxTxCounter;
	}

	public String getDeviceSerialNumber() {
		return this.xml.getValue("DeviceSerialNumber");
	}

	public String getSn() {
		return this.xml.getValue("SN");
	}

	public String getBatchSignature() {
		return this.xml.getValue("BatchSignature");
	}

	/**
	 * The value falls back to DefBirth when Birth is shorter than the ten characters of
	 * yyyy/MM/dd. It is parsed in GMT and returned as epoch milliseconds at midnight of that day.
	 */
	public long getBirth() throws XmlParseException {
		try {
			String dateStr = this.xml.getValue("Birth");
			if (dateStr == null || dateStr.length() < 10) {
				dateStr = this.xml.getValue("DefBirth");
			}

			DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			Date date = formatter.parse(dateStr);
			return date.getTime();
		} catch (ParseException e) {
			throw new XmlParseException();
		}
	}

	public String getOrigin() {
		return this.xml.getValue("Origin");
	}

	public String getTokenMac() {
		return this.xml.getValue("TokenMAC");
	}

	/**
	 * Uses the same fallback and GMT parsing as getBirth, with Death and DefDeath.
	 */
	public long getDeath() throws XmlParseException {
		try {
			String dateStr = this.xml.getValue("Death");
			if (dateStr == null || dateStr.length() < 10) {
				dateStr = this.xml.getValue("DefDeath");
			}
			DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			Date date = formatter.parse(dateStr);
			return date.getTime();
		} catch (ParseException e) {
			throw new XmlParseException();
		}
	}

	public String getName() {
		return this.xml.getValue("Name");
	}

	public String getSecret() {
		return this.xml.getValue("Secret");
	}

	public String getSeed() {
		return this.xml.getValue("Seed");
	}

	/**
	 * Accepts only 0, 1 and 4; other numbers and an absent value both give 9.
	 */
	public int getAlg() {
		String salg = this.xml.getValue("Alg");
		if (salg == null || salg.length() == 0) {
			salg = this.xml.getValue("DefAlg");
		}

		int alg = 9;
		if (salg != null && salg.length() > 0) {
			int iAlg = Integer.parseInt(salg);
			if (iAlg == 0) {
				alg = 0;
			} else if (iAlg == 1) {
				alg = 1;
			} else if (iAlg == 4) {
				alg = 4;
			} else {
				alg = 9;
			}
		}

		return alg;
	}

	/**
	 * Gives 1 only when the text starts with "2", so "20" gives 1 and "1" or an absent value gives
	 * 2.
	 */
	public int getFormFactor() {
		String sformFactor = this.xml.getValue("FormFactor");
		if (sformFactor == null || sformFactor.length() == 0) {
			sformFactor = this.xml.getValue("DefFormFactor");
		}

		int formFactor = 2;
		if (sformFactor != null
			&& sformFactor.length() > 0
			&& sformFactor.startsWith("2")) {
			formFactor = 1;
		}

		return formFactor;
	}

	/**
	 * Returns the encoding reported by the source at construction.
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * Returns the nodes under the given root that match the given attribute
	 * names.
	 * 
	 * @param searchNodeRoot The ancestor attribute name under which to search
	 * @param searchArray An array of strings containing attribute names
	 * @param atLeastOneChild A flag indicating whether only one matching child
	 * is needed in order to mark the parent as a match
	 * @return List of nodes satisfying given criteria
	 * @exception InvalidParameterException If either of the parameters is null.
	 */
	public Vector findValues(
		String searchNodeRoot,
		String[] searchArray,
		boolean atLeastOneChild)
		throws InvalidParameterException {

		// The elements of searchArray are not checked here; they go as given to listAttributes,
		// whose untyped Vector is returned unchanged.
		if (searchNodeRoot == null || searchArray == null) {
			throw new InvalidParameterException();
		}

		return this.xml.listAttributes(
			searchNodeRoot,
			searchArray,
			atLeastOneChild);

	}
}
