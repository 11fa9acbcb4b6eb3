package com.selvetra.ks;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class KSX509Util extends KSX509 {
    private String sep = ",";
    private String FCN = "cn=";
    private String FOU = "ou=";
    private String FO = "o=";
    private String FC = "c=";
    private byte[] certificate = null;

	public KSX509Util() {
	}

    /**
     * The issuer O must equal one of these four names exactly, with case and spacing as written.
     * An encoding failure counts as not GPKI.
     */
    public boolean isGPKI() {
        try {
            String o = getIssuerOrg();
            return "Private of Korea".equals(o)
                || "Government of Korea".equals(o)
                || "Republic of Korea".equals(o)
                || "Public of Korea".equals(o);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

	/**
	 * generate x509 class from binary certificate
	 * @param cert binary certificate
	 * @exception KSException
	 */
	public KSX509Util(byte[] cert) throws KSException {
		super(cert);

		// Keeps its own copy, so later changes to the caller's array do not reach getCert or
		// getPEMCert.
		certificate = new byte[cert.length];
		System.arraycopy(cert, 0, certificate, 0, cert.length);
	}

	/**
	 * Get version of certificate.
	 * @return version of certificate.
	 */
	public String getVersion(){
		return new String("V"+version);
	}

	/**
	 * Get serial number(String) of certificate.
	 * @return serial number(String)
	 */
	public String getSerialNumberHex(){
		return KSHex.encodeLowerSpace(serialNumberByte);
	}

	/**
	 * Get serial number(Integer) of certificate.
	 * @return serial number(Integer)
	 */
	public String getSerialNumberInt(){
		return new String(""+serialNumber);
	}

	/**
	 * Get singature algorithm of certificate.
	 * @return signature algorithm of certificate.
	 */
	public String getSignatureAlgorithm(){
		return signatureAlgorithm;
	}

	/**
	 * Expects ASCII YYMMDDHHMMSS at the start of the array. The year is read as 20YY, and the
	 * month is lowered by one because Calendar months are zero-based. The fields are set in UTC.
	 */
	private Calendar dateBytesToCalendar(byte[] date){
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String dateString = new String(date);
		int year = Integer.parseInt(dateString.substring(0,2))+2000;
		int month = Integer.parseInt(dateString.substring(2,4));
		int day = Integer.parseInt(dateString.substring(4,6));
		int hour = Integer.parseInt(dateString.substring(6,8));
		int minute = Integer.parseInt(dateString.substring(8,10));
		int second = Integer.parseInt(dateString.substring(10,12));
		calendar.set(year, month-1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Get validity.notBefore of certificate.
	 * @return Get validity.notBefore of certificate.
	 */
	public String getNotBefore(){
        		// The string form is in local time, while getIssuedDate returns the UTC calendar.
        		Calendar issuedDate = dateBytesToCalendar(notBefore);
		Calendar cal = convertToLocalTimeZone(issuedDate);
		return calendarToString(cal);
	}

	public Calendar getIssuedDate() {
		return dateBytesToCalendar(notBefore);
	}

	/**
	 * Get validity.notAfter of certificate.
	 * @return Get validity.notAfter of certificate.
	 */
	public String getNotAfter() {
		// The string form is in local time, while getExpirationDate returns the UTC calendar.
		Calendar expirationDate = dateBytesToCalendar(notAfter);
		Calendar cal = convertToLocalTimeZone(expirationDate);
		return calendarToString(cal);
	}

	public Calendar getExpirationDate() {
		return dateBytesToCalendar(notAfter);
	}

	private String calendarToString(Calendar cal) {
		return KSUtil.getTranslator().TranslateDate(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
		    (cal.get(Calendar.HOUR_OF_DAY)), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * Moves the UTC instant into a calendar of the default time zone, so the field reads in
	 * calendarToString give local time.
	 */
	private Calendar convertToLocalTimeZone(Calendar utcCal) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeInMillis(utcCal.getTimeInMillis());
		return localCal;
	}

	/**
	 * Get CN of the given name as String
	 * @return CN
	 */
	public String getCname(KSX501Name name) throws UnsupportedEncodingException{
		byte[] utfbuf = getCn(name);
		String uniSname = new String(utfbuf);
		return uniSname;
	}

	public byte[] getCn(KSX501Name name) throws UnsupportedEncodingException{
		return name.cn;
	}

	/**
	 * Get OU(depart,office) of subject
	 * @return OU of subject
	 */
	public String getSubjectOu(){
		// getOu ends every entry with ",", so the last character is dropped. A subject without OU
		// gives "".
		String temp=getOu(this.subject,",");
		if(temp.length() == 0) return "";
		return temp.substring(0,temp.length()-1);
	}

	/**
	 * Get OU(depart,office) of subject
	 * @return OU of subject
	 */
	public String getSubjectOu(String encode)throws UnsupportedEncodingException{
		return getOu(this.subject,encode,",");
	}

	/**
	 * Get OU(depart,office) of subject
	 * @return OU of subject
	 */
	public String getSubjectOu(String encode, String sep) throws UnsupportedEncodingException{
		return getOu(this.subject,sep);
	}

	public String getOu(KSX501Name name,String sep){
		StringBuffer s = new StringBuffer();
		String tmp = null;
		// OUs are emitted from the highest index down to 0, the reverse of their stored order.
		for (int i=name.ouCount-1;i>=0;--i){
			tmp="ou="+new String(name.ou[i])+sep;
			s.append(tmp);
		}
		return s.toString();
	}

	public String getOu(KSX501Name name,String encode, String sep) throws UnsupportedEncodingException{
		StringBuffer s = new StringBuffer();
		String tmp = null;
		for (int i=name.ouCount-1;i>=0;--i){
			tmp="ou="+new String(name.ou[i])+sep;
			s.append(tmp);
		}
		return s.toString();
	}

	/**
	 * Get subjectPublicKey as hex String
	 * @return subjectPublicKey
	 */
	public String getSubjectPublicKey() {
		return KSHex.encodeLowerSpace(subjectPublicKey);
	}

	/**
	 * Get public key
	 * @return public key
	 */
	public byte[] getSubjectPublicKey_ByteArray() {
		return subjectPublicKey;
	}

	/**
	 * Get subject public key in DER format
	 * @return subject public key
	 */
	public byte[] getSubjectPublicKeyDer() {
		return subjectPublicKey;
	}

	/**
	 * Get subject public key as PKCS#1 public key
	 * @return subject public key
	 */
	public KSPkcs1PublicKey getPkcs1PublicKey() throws KSException {
	    return new KSPkcs1PublicKey(this.subjectPublicKey);
	}

	/**
	 * Get policy's OID of certificate as hex style
	 * @return hexPolicyIdentifier OID
	 */
	public String getPolicyCode(){
		// Returns "" when the certificate has no certificatePolicies extension.
		if(extension.certificatePolicies == null) return "";
		return KSHex.encodeLowerSpace(extension.certificatePolicies.policyIdentifier);
	}

	/**
	 * Get policy's OID of certificate as byte array style
	 * @return Policy OID, or null if the certificate has no certificatePolicies extension
	 */
	public byte[] getOIDBytes(){
		if(extension.certificatePolicies == null) return null;
		return extension.certificatePolicies.policyIdentifier;
	}

	/**
	 * Get policy's OID of certificate
	 * @return Policy OID
	 */
	public String getOID(){
		// Returns "" when the certificate has no certificatePolicies extension.
		if(extension.certificatePolicies == null) return "";
		return getOID(this.extension.certificatePolicies.policyIdentifier);
	}

	/**
	 * Based on OID number, ex)2.16.410.1.1.2.1.1...
	 */
	public String getOID(byte[] bytes){
		// Decodes DER OID content bytes as base-128 arcs, where a set high bit means more bytes
		// follow. For example, 60 83 1A gives "2.16.410": 0x60 is 96, which splits into 2 and 16,
		// and 0x83 0x1A is 3*128+26, which is 410.
		StringBuffer objId = new StringBuffer();
		long value = 0;
		BigInteger bigValue = null;
		boolean first = true;
		for (int i = 0; i != bytes.length; i++) {
			int b = bytes[i]&0xff;
			// Below 2^55, one more multiply by 128 plus 127 still fits in a long. At or above
			// that, the arc continues in a BigInteger so it cannot overflow.
			if (value < 0x80000000000000L) {
				value *= 128;
				value += b & 0x7f;
				if ((b & 0x80) == 0) {
					if (first) {
						// The first arc packs two numbers as X*40+Y. Any value of 80 or more
						// belongs to arc 2, so Y can exceed 39 there.
						switch ((int) value / 40) {
						case 0:
							objId.append('0');
							break;
						case 1:
							objId.append('1');
							value -= 40;
							break;
						default:
							objId.append('2');
							value -= 80;
							break;
						}
						first = false;
					}
					objId.append('.');
					objId.append(value);
					value = 0;
				}
			} else {
				if (bigValue == null) {
					bigValue = BigInteger.valueOf(value);
				}
				bigValue = bigValue.shiftLeft(7);
				bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
				if ((b & 0x80) == 0) {
					objId.append('.');
					objId.append(bigValue);
					bigValue = null;
					value = 0;
				}
			}
		}
		return objId.toString();
	}

	/**
	 * Get policy OID translated into a readable name
	 */
	public String getPolicy() throws KSException {
		byte[] Policy = null;
		// Policy stays null when the extension is absent, and that null is passed to the
		// translator.
		if (extension.certificatePolicies != null)
			Policy = extension.certificatePolicies.policyIdentifier;

		return KSUtil.getTranslator().TranslatePolicy(Policy);
	}

	public String getPolicyNumString() throws KSException {
		String result = "1.2";

		if (extension.certificatePolicies == null) return "";

		byte[] src = extension.certificatePolicies.policyIdentifier;
		if (src == null) return "";

		int srcPos = 1;						// for src
		byte[] temp = new byte[64];				// for save oid
		int tmpPos = 0;						// for temp
		int oidInt = 0;
		int i = 0;

		while (srcPos != src.length) {
			tmpPos = 0;
			oidInt = 0;
			result += ".";
			// An arc is read as up to four 7-bit groups. After a fourth byte with the high bit
			// set, the next byte starts a new arc.
			temp[tmpPos++] = (byte) (src[srcPos] & 0x7F);
			if ((src[srcPos++] & 0x80) == 0x80) {
				temp[tmpPos++] = (byte) (src[srcPos] & 0x7F);
				if ((src[srcPos++] & 0x80) == 0x80) {
					temp[tmpPos++] = (byte) (src[srcPos] & 0x7F);
					if ((src[srcPos++] & 0x80) == 0x80) {
						temp[tmpPos++] = (byte) (src[srcPos] & 0x7F);
						if ((src[srcPos++] & 0x80) == 0x80) {
							// 5 OID is wrong format
						}
					}
				}
			}
			for (i = 0; i < tmpPos; i++)
				oidInt += (temp[tmpPos - (1 + i)] << (7 * i));
			result += Integer.toString(oidInt);
		}

		return result;
	}
	/**
	 * Get issuer Org
	 */
	public String getIssuerOrg() throws UnsupportedEncodingException{
		return getOrg(this.issuer);
	}

	/**
	 * Get subject Org
	 */
	public String getSubjectOrg() throws UnsupportedEncodingException{
		return getOrg(this.subject);
	}

	/**
	 * Get Org of the given name
	 */
	public String getOrg(KSX501Name name) throws UnsupportedEncodingException{
		return new String(name.o);
	}

	/**
	 * Get issuer DN as ASN1 Encoding Style
	 */
	public byte[] getIssuerDer(){
		return this.issuerDer;
	}

	/**
	 * Get subject DN as ASN1 Encoding Style
	 */
	public byte[] getSubjectDer(){
		return this.subjectDer;
	}

	/**
	 * Get serial number as ASN1 Encoding Style
	 */
	public byte[] getSerialNumberDer(){
		return this.serialNumberDer;
	}

	/**
	 * Get subject alternative name. You can get VID from it.
	 *
	 * @return subject alternative name, or null if absent
	 */
	public byte[] getSubjectAltName(){
		return this.extension.subjectAltName;
	}

	/**
	 * Get VID from the tail of the subject alternative name.
	 *
	 * @return VID, or an empty array if there is no subject alternative name
	 */
	public byte[] getVidMsg(){
		// The VID is taken from the last bytes of the subject alternative name: 20 for sha1RSA and
		// 32 for sha256RSA. For any other outcome vidLen stays 0 and an empty array is returned.
		int vidLen = 0;
		byte[] temp = getSubjectAltName();
		if(temp == null) return "".getBytes();
		if(getSignatureAlgorithm()== "sha1RSA"){
			vidLen = 20;
		}
		else if(getSignatureAlgorithm() == "sha256RSA"){
			vidLen = 32;
		}
		byte[] vid = new byte[vidLen];
		System.arraycopy(temp, temp.length-vidLen, vid, 0, vidLen);
		return vid;
	}

	/**
	 * Get issuer DN
	 *
	 * @return Issuer DN
	 *
	 */
	public String getIssuerDn(){
		return getDn(this.issuer);
	}

	/**
	 * Get subject DN
	 *
	 * @return Subject DN
	 *
	 */
	public String getSubjectDn(){
		return getDn(this.subject);
	}

	/**
	 * get Issuer DN
	 */
	public byte[] getIssuerDnByteArray(){
		try{
			return getDnByteArray(this.issuer);
		}catch(UnsupportedEncodingException e){
			return null;
		}
	}

	/**
	 * get Subject DN
	 */
	public byte[] getSubjectDnByteArray(){
		try{
			return getDnByteArray(this.subject);
		}
		catch(UnsupportedEncodingException e){
			return null;
		}
	}

	/**
	 * Get issuer DN UTF-8 encoded
	 */
	public String getIssuerDnUtf8(){
		try{
			return getDnUtf8(this.issuer);
		}catch(UnsupportedEncodingException e){
			return null;
		}
	}

	/**
	 * Get subject DN UTF-8 encoded
	 */
	public String getSubjectDnUtf8(){
		try{
			return getDnUtf8(this.subject);
		}catch(UnsupportedEncodingException e){
			return null;
		}
	}

	/**
	 * Get subjectName of certificate
	 *
	 * @return Name portion of subject DN
	 *
	 */
	public String getSubjectNameOnly(){
		String subjectName = null;
		// A missing CN yields "" rather than null.
		if (this.subject.cn == null) return "";
		subjectName = new String(this.subject.cn);
		return subjectName;
	}

	/**
	 * Get DN in KSX501Name Class
	 *
	 * @param name KSX501Name class
	 *
	 * @return Distinguished Name
	 */
	public String getDn(KSX501Name name){
		StringBuffer s = new StringBuffer();
		String tmp = null;
		tmp="cn="+new String(name.cn)+this.sep;
		s.append(tmp);
		// Builds the order cn, then OUs in reverse index order, then o, then c. No separator
		// follows c.
		for (int i = name.ouCount-1;i>=0;--i){
			tmp="ou="+new String(name.ou[i])+this.sep;
			s.append(tmp);
		}
		tmp="o="+new String(name.o)+this.sep;
		s.append(tmp);
		tmp="c="+new String(name.c);
		s.append(tmp);

		// Locality and state are added only when present. Each is preceded by the separator, and
		// state uses the label "s=".
		if( name.l != null)
			s.append(this.sep+"l="+new String(name.l));
                    
        if( name.st != null)
            s.append(this.sep+"s="+new String(name.st));

		return s.toString();
	}

	/**
	 * Get DN in KSX501Name Class as a byte array ("cn=...,ou=...,o=...,c=...")
	 *
	 * @param name KSX501Name
	 *
	 * @return Distinguished Name as bytes
	 */
	public byte[] getDnByteArray(KSX501Name name) throws UnsupportedEncodingException{
		// Assembles the name in a scratch buffer as long as the name's DER encoding, which is
		// always longer than this text form, and returns a copy trimmed to pos.
		// Unlike getDn, locality and state are not included.
		byte[] tmp = new byte[name.getNameLen()];
		int pos =0;

		System.arraycopy(this.FCN.getBytes(),0,tmp,pos,this.FCN.getBytes().length);
		pos+=this.FCN.getBytes().length;
		System.arraycopy(name.cn,0,tmp,pos,name.cn.length);
		pos+=name.cn.length;
		System.arraycopy(this.sep.getBytes(),0,tmp,pos,this.sep.getBytes().length);
		pos+=this.sep.getBytes().length;

		for (int i=name.ouCount-1;i>=0;--i){
			System.arraycopy(this.FOU.getBytes(),0,tmp,pos,this.FOU.getBytes().length);
			pos+=this.FOU.getBytes().length;
			System.arraycopy(name.ou[i],0,tmp,pos,name.ou[i].length);
			pos+=name.ou[i].length;
			System.arraycopy(this.sep.getBytes(),0,tmp,pos,this.sep.getBytes().length);
			pos+=this.sep.getBytes().length;
		}
		System.arraycopy(this.FO.getBytes(),0,tmp,pos,this.FO.getBytes().length);
		pos+=this.FO.getBytes().length;
		System.arraycopy(name.o,0,tmp,pos,name.o.length);
		pos+=name.o.length;
		System.arraycopy(this.sep.getBytes(),0,tmp,pos,this.sep.getBytes().length);
		pos+=this.sep.getBytes().length;
		System.arraycopy(this.FC.getBytes(),0,tmp,pos,this.FC.getBytes().length);
		pos+=this.FC.length();
		System.arraycopy(name.c,0,tmp,pos,name.c.length);
		pos+=name.c.length;

		byte[] res = new byte[pos];
		System.arraycopy(tmp,0,res,0,pos);
		return res;
	}

	// Decodes a name component as UTF-8; null stays null
	private static String utf8(byte[] b) throws UnsupportedEncodingException{
		// Only a null component maps to null; any other bytes are decoded as UTF-8.
		return b == null ? null : new String(b, "UTF-8");
	}

	/**
	 * Same layout as getDnUtf8's counterpart getDn without locality and state, but each component
	 * is decoded as UTF-8 instead of with the platform default.
	 */
	public String getDnUtf8(KSX501Name name) throws UnsupportedEncodingException{
		StringBuffer s = new StringBuffer();
		String tmp = null;
		tmp="cn="+utf8(name.cn)+this.sep;
		s.append(tmp);
		for (int i = name.ouCount-1;i>=0;--i){
			tmp="ou="+utf8(name.ou[i])+this.sep;
			s.append(tmp);
		}
		tmp="o="+utf8(name.o)+this.sep;
		s.append(tmp);
		tmp="c="+utf8(name.c);
		s.append(tmp);
		return s.toString();
	}

	/**
	 * Get certificate
	 * @return Certificate(ASN1 BER)
	 */
	public byte[] getCert(){
		return this.certificate;
	}

    /**
     * Label passed to KSPem.encode together with the stored certificate bytes.
     */
    private static final String PEMHEADER = "CERTIFICATE";

    public String getPEMCert() throws KSException{
		return KSPem.encode(PEMHEADER, this.certificate);
	}
}
