/*
 * Builds the infNFeSupl element with the consumer QR code URL and the key lookup URL. The URL
 * joins the state's QR base URL, pipe-separated parameters and an uppercase SHA-1 of those
 * parameters followed by the CSC. The parameters are the access key, version, environment code,
 * day of emission, CSC id, hex digest and CSC id value. The identification, CSC and CSC id value
 * must be set before getUrl or writeXml is called.
 */
package nfe.group;

import cfe.util.HashUtil;
import cfe.util.XmlBuilder;
import cfe.util.XmlUtil;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.TimeZone;
import org.w3c.dom.CDATASection;

public class QrCodeSection extends XmlGroup {

	private final String version;
	private final Identification identification;
	private final String cscId;

	private String digest;
	private String cscIdValue;
	private String csc;

	public QrCodeSection(String version, Identification identification, String cscId) {
		this.version = version;
		this.identification = identification;
		this.cscId = cscId;
	}

	public QrCodeSection(Identification identification, String cscId) {
		// Uses version "2" and passes the CSC id through XmlUtil.formatAmount before storing it.
		this("2", identification, XmlUtil.formatAmount(cscId));
	}

	public String getUrl() throws ParseException {

		// With no identification the URL is empty, and writeXml then leaves out urlChave.
		if (getIdentification() == null) {
			return "";
		}

		String baseUrl = getIdentification().getUf().getQrCodeUrl(getIdentification().getEnvironment());
		String hash = computeHash();

		// Resulting shape: base URL, "?p=", the parameters, then "|" and the hash.
		return baseUrl + "?p=" + buildParams() + "|" + hash;
	}

	// Hexadecimal form of the digest's bytes
	public String getDigest() {
		// "%040x" pads the hex text with leading zeros to at least 40 digits.
		return String.format("%040x", new BigInteger(1, this.digest.getBytes()));
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	private String computeHash() throws ParseException {

		// The secret is appended to the same parameter string that goes into the URL, so the hash
		// changes if any parameter changes.
		String hash = HashUtil.sha1Hex(buildParams() + getCsc());

		return hash.toUpperCase();
	}

	public String getVersion() {
		return version;
	}

	public String getCscIdValue() {
		// Parsing to int and back drops leading zeros, so "000001" becomes "1"; a non-numeric
		// value throws NumberFormatException.
		return String.valueOf(Integer.parseInt(cscIdValue));
	}

	public void setCscIdValue(String cscIdValue) {
		this.cscIdValue = cscIdValue;
	}

	public String getCsc() {
		return csc;
	}

	public void setCsc(String csc) {
		this.csc = csc;
	}

	public Identification getIdentification() {
		return identification;
	}

	public String getCscId() {
		return cscId;
	}

	// Pipe-separated QR code parameters; the day of month comes from the emission date
	private String buildParams() throws ParseException {

		SimpleDateFormat format = new SimpleDateFormat("dd");
		SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		java.util.Date emission = parse.parse(getIdentification().getEmissionDate());
		// The formatter uses the emission string's own offset, so a time of 23:30-03:00 keeps its
		// day instead of moving to the JVM zone's date.
		format.setTimeZone(TimeZone.getTimeZone(OffsetDateTime.parse(getIdentification().getEmissionDate()).getOffset()));

		return getIdentification().getAccessKey() + "|" + getVersion() + "|" + getIdentification().getEnvironment().getCode() + "|" + format.format(emission) + "|" + getCscId() + "|" + getDigest() + "|" + getCscIdValue();
	}

	@Override
	public boolean validate() throws Exception {

		XmlUtil.requireNotNull(getIdentification(), "a identificacao da nota fiscal");
		XmlUtil.requireText(getCscIdValue(), "o identificador CSCToken da nota fiscal");
		XmlUtil.requireText(getDigest(), "o DigestValue da nota fiscal");

		XmlUtil.isEmptyNode(getIdentification());

		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("infNFeSupl");

		XmlBuilder qrCode = createTag("qrCode");
		// The URL is stored as a CDATA section inside qrCode rather than as escaped text.
		CDATASection section = getDocument().createCDATASection(getUrl());
		qrCode.getElement().appendChild(section);

		this.getCurrentElement().appendChild(qrCode.getElement());

		if (getIdentification() != null) {
			writeValue("urlChave", getIdentification().getUf().getUrlChave(getIdentification().getEnvironment()));
		}
	}

}
