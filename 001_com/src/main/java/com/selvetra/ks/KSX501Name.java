/*
 * Parses a DER-encoded X.501 name that starts at a given offset in a certificate byte array: an
 * outer SEQUENCE of SETs, each holding one attribute SEQUENCE. The constructor reads the outer
 * header, then dRelativeDistinguishedName calls dRdnSequence once per SET until the SEQUENCE
 * contents are used up, and each call reports how many bytes it consumed. Recognized attribute
 * values are stored as raw bytes in the public fields. The total length is recorded afterwards,
 * and encodeDn must run last because it reads the fields that parsing filled.
 */
package com.selvetra.ks;

class KSX501Name
{
    public static final int OUMAX = 10;

    private byte[] dn;
    public byte[] cn;
    /**
     * Has OUMAX slots, but only the first ouCount are filled, in the order they appear in the
     * name.
     */
    public byte[][] ou = new byte[OUMAX][];
    public byte[] o;
    public byte[] c;
    public byte[] s;
    public byte[] l;
    public byte[] st;
    public byte[] street;
    public byte[] rdn;
    public byte[] dc;
    public byte[] e;
    public int ouCount;

    /**
     * Byte length of the whole name including the outer SEQUENCE header, so a caller can skip past
     * it from inOff.
     */
    private int nameLen;

    public KSX501Name(byte[] cert, int inOff) throws KSException
    {
        KSDerType dt = null;
        int totLen;
        int pos = inOff;

        dt = KSDer.dSEQUENCE(cert, pos);
        totLen = dt.len;
        pos += dt.ret;

        pos += dRelativeDistinguishedName(cert, pos, totLen);

        // For example, a 2-byte header and 60 bytes of contents give a nameLen of 62.
        setNameLen(pos - inOff);

        encodeDn();
    }

    public int dRelativeDistinguishedName(byte[] cert, int inOff, int totLen) throws KSException
    {
        int pos = 0;
        int depth = 0;

        // Stops once the consumed count reaches the SEQUENCE content length, or if it goes
        // negative.
        while(true) {
            pos += dRdnSequence(cert, inOff + pos);
            if (!((pos < totLen) && (pos >= 0))) {
                break;
            }
            depth++;
        }

        return pos;
    }

    public int dRdnSequence(byte[] cert, int inOff) throws KSException
    {
        KSDerType dt = null;
        int totLen;
        int pos = inOff;

        dt = KSDer.dSET(cert, pos);
        pos += dt.ret;
        // SET header plus SET contents; this is the amount returned to skip a SET whose attribute
        // type is not recognized.
        totLen = dt.ret + dt.len;
        dt = KSDer.dSEQUENCE(cert, pos);
        pos += dt.ret;

        // Each branch compares the bytes at pos with a stored OID byte pattern and decodes the
        // value that follows it. A repeated attribute of the same kind overwrites the earlier
        // value, except ou, which is appended.
        if(KSDer.byteCompare(KSOid.country, 0, cert, pos, KSOid.country.length) == 0) {
            pos += KSOid.country.length;
            c = dRdnVal(cert, pos);
            // The extra 2 covers the one-byte tag and one-byte length that dRdnVal reads before
            // the value.
            pos += (c.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.organizationName, 0, cert, pos, KSOid.organizationName.length) == 0) {
            pos += KSOid.organizationName.length;
            o = dRdnVal(cert, pos);
            pos += (o.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.organizationalUnit, 0, cert, pos, KSOid.organizationalUnit.length) == 0) {
            pos += KSOid.organizationalUnit.length;
            // An eleventh ou attribute throws instead of writing past the array.
            if(ouCount >= OUMAX) {
                throw new KSException("ou count is larger than " + OUMAX);
            }
            ou[ouCount] = dRdnVal(cert, pos);
            pos += (ou[ouCount].length + 2);
            ouCount++;
        }
        else if(KSDer.byteCompare(KSOid.commonName, 0, cert, pos, KSOid.commonName.length) == 0) {
            pos += KSOid.commonName.length;
            cn = dRdnVal(cert, pos);
            pos += (cn.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.serialNumber, 0, cert, pos, KSOid.serialNumber.length) == 0) {
            pos += KSOid.serialNumber.length;
            s = dRdnVal(cert, pos);
            pos += (s.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.localityName, 0, cert, pos, KSOid.localityName.length) == 0) {
            pos += KSOid.localityName.length;
            l = dRdnVal(cert, pos);
            pos += (l.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.stateOrProvinceName, 0, cert, pos, KSOid.stateOrProvinceName.length) == 0) {
            pos += KSOid.stateOrProvinceName.length;
            st = dRdnVal(cert, pos);
            pos += (st.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.streetAddress, 0, cert, pos, KSOid.streetAddress.length) == 0) {
            pos += KSOid.streetAddress.length;
            street = dRdnVal(cert, pos);
            pos += (street.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.dnQualifier, 0, cert, pos, KSOid.dnQualifier.length) == 0) {
            pos += KSOid.dnQualifier.length;
            rdn = dRdnVal(cert, pos);
            pos += (rdn.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.domainComponent, 0, cert, pos, KSOid.domainComponent.length) == 0) {
            pos += KSOid.domainComponent.length;
            dc = dRdnVal(cert, pos);
            pos += (dc.length + 2);
        }
        else if(KSDer.byteCompare(KSOid.emailAddress, 0, cert, pos, KSOid.emailAddress.length) == 0) {
            pos += KSOid.emailAddress.length;
            e = dRdnVal(cert, pos);
            pos += (e.length + 2);
        }
        else {
            return totLen;
        }

        // The bytes consumed are the SET header, the SEQUENCE header, the OID and the tagged
        // value.
        return pos - inOff;
    }

    public byte[] dRdnVal(byte[] cert, int pos) throws KSException
    {
        byte tag = cert[pos++];

        // PrintableString, UTF8String, IA5String, T61String
        if (tag != KSDer.DERTYPE_PRINTABLESTRING && tag != KSDer.DERTYPE_UTF8STRING
                && tag != KSDer.DERTYPE_IA5STRING && tag != KSDer.DERTYPE_T61STRING) {
            throw new KSException("Invalid RDN tag");
        }

        // The length comes from the single byte after the tag, so only the short one-byte length
        // form is handled here.
        int len = cert[pos++];
        byte[] tmp = new byte[len];

        System.arraycopy(cert, pos, tmp, 0, len);

        return tmp;
    }


    public void setNameLen(int len)
    {
        nameLen = len;
    }

    public int getNameLen()
    {
        return nameLen;
    }

    public byte[] getDn()
    {
        return dn;
    }

    public byte[] getCn()
    {
        return cn;
    }

    /**
     * Returns the internal array itself, trailing null slots included; iterate only up to ouCount.
     */
    public byte[][] getOu()
    {
        return ou;
    }

    public byte[] getO()
    {
        return o;
    }

    public byte[] getC()
    {
        return c;
    }

    public byte[] getS()
    {
        return s;
    }

    public byte[] getL()
    {
        return l;
    }

    public byte[] getSt()
    {
        return st;
    }

    public byte[] getStreet()
    {
        return street;
    }

    public byte[] getRdn()
    {
        return rdn;
    }

    public byte[] getDc()
    {
        return dc;
    }

    public byte[] getE()
    {
        return e;
    }

    /**
     * Builds the text as cn, then each ou, then o, then c, and leaves out any of these that is
     * absent. For example, cn=user, ou=A, o=B, c=KR gives "cn=user,ou=A,o=B,c=KR". Other
     * attributes such as serial number or email are never included, and the bytes are converted to
     * and from strings with the platform default charset.
     */
    public void encodeDn() throws KSException {
        StringBuffer eDn = new StringBuffer();

        // cn, o and c are optional in a name; an absent one is left out.
        if(cn != null) {
            eDn.append("cn="); eDn.append(new String(cn)); eDn.append(',');
        }

        for(int i = 0; i < ouCount; i++) {
            eDn.append("ou="); eDn.append(new String(ou[i])); eDn.append(',');
        }

        if(o != null) {
            eDn.append("o="); eDn.append(new String(o)); eDn.append(',');
        }
        if(c != null) {
            eDn.append("c="); eDn.append(new String(c));
        }

        dn = eDn.toString().getBytes();
    }
}
