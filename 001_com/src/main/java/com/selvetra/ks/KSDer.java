/*
 * Encodes and decodes DER tag-length-value items held in byte arrays. The encoders (setTypeLen and
 * wrappers such as SEQUENCE, OCTETSTRING and INTEGER) write a tag, then a length header chosen by
 * the same size ranges as setLen, then the content. The decoders whose names start with d check
 * the tag at the given offset and read the length with getLen. Each returns a KSDerType whose ret
 * is the number of bytes consumed, so a caller moves its offset forward by ret between calls.
 */
package com.selvetra.ks;

import java.io.Serializable;

/**
 * DER에 관련된 메소드가 Wrapping 되어 있는 클래스
 * 
 */
class KSDer implements Serializable
{
	private static final long serialVersionUID = 2108561220259057874L;

	public static final byte DERTYPE_BOOLEAN = 0x01;
	public static final byte DERTYPE_INTEGER = 0x02;
	public static final byte DERTYPE_BITSTRING = 0x03;
	public static final byte DERTYPE_OCTETSTRING = 0x04;
	public static final byte DERTYPE_NULL = 0x05;
	public static final byte DERTYPE_OBJECTIDENTIFIER = 0x06;

	public static final byte DERTYPE_PRINTABLESTRING = 0x13;
	public static final byte DERTYPE_T61STRING = 0x14;
	public static final byte DERTYPE_IA5STRING = 0x16;
	public static final byte DERTYPE_UTCTIME = 0x17;
	public static final byte DERTYPE_GENERALIZEDTIME = 0x18;

	public static final byte DERTYPE_UTF8STRING = 0x0c;

	public static final byte DERTYPE_SEQUENCE = 0x30;
	public static final byte DERTYPE_SET = 0x31;
	public static final byte DERTYPE_CONTEXTSPECIFIC = (byte)0xa0;

	/**
	 * Masks a byte to 0..255 so that header bytes such as 0x81 compare as unsigned values instead
	 * of as negative Java bytes.
	 */
	public static int cint(byte b)
	{
		return b & 0xff;
	}

	/**
	 * Returns 0 when the two ranges match; otherwise returns the 1-based index of the first
	 * differing byte, which does not show which side is larger.
	 */
	public static int byteCompare(byte[] data1, int off1, byte[] data2, int off2, int length)
	{
		for(int i = 0;i < length;i++)
		{
			if(data1[off1 + i] != data2[off2 + i])
			{
				return i+1;
			}
		}

		return 0;
	}

	/**
	 * Arrays of different lengths return the length difference, which may be negative, without
	 * comparing any content; arrays of equal length follow the 1-based mismatch rule above.
	 */
	public static int byteCompare(byte[] data1, byte[] data2)
	{
		if(data1.length != data2.length) return data1.length - data2.length;

		for(int i = 0;i < data1.length;i++)
		{
			if(data1[i] != data2[i])
			{
				return i+1;
			}
		}

		return 0;
	}

	/**
	 * Builds only the length header. Lengths below 0x80 use one byte; larger lengths use a byte
	 * 0x80+n followed by n big-endian length bytes, and dt.len is the header size. Example: 300 =
	 * 0x012C gives 82 01 2C with len 3.
	 */
	public static KSDerType setLen(int len)
	{
		KSDerType dt = new KSDerType();
		if(len < 0x80)
		{
			dt.len = 1;
			dt.dest = new byte[dt.len];
			dt.dest[0] = (byte)(len%0x100);
		}
		else if((len >= 0x80)&&(len < 0x100))
		{
			dt.len = 2;
			dt.dest = new byte[dt.len];
			dt.dest[0] = (byte)0x81;
			dt.dest[1] = (byte)(len%0x100);
		}
		else if((len >= 0x100)&&(len < 0x10000))
		{
			dt.len = 3;
			dt.dest = new byte[dt.len];
			dt.dest[0] = (byte)0x82;
			dt.dest[1] = (byte)(len / 0x100);
			dt.dest[2] = (byte)(len % 0x100);
		}
		else if((len >= 0x10000)&&(len < 0x1000000))
		{
			dt.len = 4;
			dt.dest = new byte[dt.len];
			dt.dest[0] = (byte)0x83;
			dt.dest[1] = (byte)((len >>> 16)&0xff);
			dt.dest[2] = (byte)((len >>> 8)&0xff);
			dt.dest[3] = (byte)(len & 0xff);
		}
		else
		{
			dt.len = 5;
			dt.dest = new byte[dt.len];
			dt.dest[0] = (byte)0x84;
			dt.dest[1] = (byte)((len >>> 24)&0xff);
			dt.dest[2] = (byte)((len >>> 16)&0xff);
			dt.dest[3] = (byte)((len >>> 8)&0xff);
			dt.dest[4] = (byte)(len & 0xff);
		}

		return dt;
	}

	/**
	 * Reverses setLen. dt.len is the content length and dt.ret is the number of header bytes read.
	 * A first byte of 0x80 or above other than 0x81 to 0x83 is read as four length bytes. Example:
	 * 82 01 2C gives len 300 and ret 3.
	 */
	public static KSDerType getLen(byte[] buf, int inOff)
	{
		KSDerType dt = new KSDerType();
		int pos = inOff;
		int tag;

		if(cint(buf[pos]) < 0x80)
		{
			dt.len = cint(buf[pos++]);
		}
		else
		{
			tag = cint(buf[pos++]);
			if(tag == 0x81)
			{
				dt.len = cint(buf[pos++]);
			}
			else if(tag == 0x82)
			{
				dt.len = cint(buf[pos++])*0x100;
				dt.len += cint(buf[pos++]);
			}
			else if(tag == 0x83)
			{
				dt.len = cint(buf[pos++])*0x10000;
				dt.len += cint(buf[pos++])*0x100;
				dt.len += cint(buf[pos++]);
			}
			else
			{
				dt.len = cint(buf[pos++])*0x1000000;
				dt.len += cint(buf[pos++])*0x10000;
				dt.len += cint(buf[pos++])*0x100;
				dt.len += cint(buf[pos++]);
			}
		}
		dt.ret = pos - inOff;
		return dt;
	}

	public static byte[] setTypeLen(byte type, byte[] in)
	{
		return setTypeLen(type, in, in.length);
	}

	/**
	 * Puts the tag, the header and the content in one buffer. Only the first len bytes of in are
	 * copied, and arraycopy throws if in is shorter than len. Example: tag 0x04 with three bytes
	 * gives 04 03 followed by those bytes.
	 */
	public static byte[] setTypeLen(byte type, byte[] in, int len)
	{
		int pos = 0;
		byte[] buf = null;

		if(len < 0x80)
		{
			buf = new byte[len + 2];
			buf[pos++] = type;
			buf[pos++] = (byte)(len % 0x100);
		}
		else if((len >= 0x80)&&(len < 0x100))
		{
			buf = new byte[len + 3];
			buf[pos++] = type;
			buf[pos++] = (byte)0x81;
			buf[pos++] = (byte)(len % 0x100);
		}
		else if((len >= 0x100)&&(len < 0x10000))
		{
			buf = new byte[len + 4];
			buf[pos++] = type;
			buf[pos++] = (byte)0x82;
			buf[pos++] = (byte)(len / 0x100);
			buf[pos++] = (byte)(len % 0x100);
		}
		else if((len >= 0x10000)&&(len < 0x1000000))
		{
			buf = new byte[len + 5];
			buf[pos++] = type;
			buf[pos++] = (byte)0x83;
			buf[pos++] = (byte)((len >>> 16)&0xff);
			buf[pos++] = (byte)((len >>> 8)&0xff);
			buf[pos++] = (byte)(len & 0xff);
		}
		else
		{
			buf = new byte[len + 6];
			buf[pos++] = type;
			buf[pos++] = (byte)0x84;
			buf[pos++] = (byte)((len >>> 24)&0xff);
			buf[pos++] = (byte)((len >>> 16)&0xff);
			buf[pos++] = (byte)((len >>> 8)&0xff);
			buf[pos++] = (byte)(len & 0xff);
		}

		System.arraycopy(in, 0, buf, pos, len);

		return buf;
	}

	public static byte[] OCTETSTRING(byte[] buf) {
	    return setTypeLen(DERTYPE_OCTETSTRING, buf);
	}

	/**
	 * Leading zero bytes of the four-byte form are dropped, but one is kept before a byte of 0x80
	 * or more so the value stays positive. Zero is handled separately because stripping would
	 * otherwise leave no content byte. Example: 0x1234 encodes as 02 02 12 34, 0x80 as 02 02 00 80.
	 */
	public static byte[] INTEGER(int value) {
		byte[] tmp = KSUtil.intToByte(value);
		if(value == 0) {
			byte[] buf = new byte[3];
			buf[0] = DERTYPE_INTEGER;
			buf[1] = 0x01;
			buf[2] = 0x00;
			return buf;
		}
		
		int i;
		// i stops at the first nonzero byte. Because value is nonzero here, at least one byte of
		// its four-byte form is nonzero.
		for(i = 0;i < 4;i++) {
			if(tmp[i] != 0) {
				break;
			}
		}
		// The i > 0 guard keeps all four bytes when the first byte is already nonzero, even if its
		// high bit is set.
		if(i > 0 && tmp[i] < 0) i--;
		
		// The buffer holds the tag, one short-form length byte and 4-i content bytes; one length
		// byte is enough because the content is never longer than four bytes.
		byte[] buf = new byte[6-i];
		buf[0] = DERTYPE_INTEGER;
		buf[1] = (byte) (4-i);
    	System.arraycopy(tmp, i, buf, 2, 4-i);
    	
    	return buf;
	}
	
	public static byte[] SEQUENCE(byte[] buf) {
	    return setTypeLen(DERTYPE_SEQUENCE, buf);
	}

	public static byte[] SET(byte[] buf) {
	    return setTypeLen(DERTYPE_SET, buf);
	}

    /**
     * Sets the constructed context tag 0xA0+spec, so spec 1 gives A1.
     */
    public static byte[] CONTEXTSPECIFIC(byte[] buf, byte spec) {
        return setTypeLen((byte) (DERTYPE_CONTEXTSPECIFIC + spec), buf);
    }

    /**
     * Sets the primitive context tag 0x80+spec, so spec 2 gives 82.
     */
    public static byte[] CONTEXTSPECIFIC0(byte[] buf, byte spec) {
        return setTypeLen((byte) (0x80 + spec), buf);
    }

    /**
     * Only a content length of 1 is accepted, and any nonzero content byte counts as true, so a
     * successful call always sets ret to 3.
     */
    public static KSDerType dBOOLEAN(byte[] buf, int inOff) throws KSException {
        KSDerType dt = new KSDerType();
        int pos = inOff;
        
        if (buf[pos++] != DERTYPE_BOOLEAN) {
            throw new KSException("Tag is not BOOLEAN (1)");
        }

        if (buf[pos++] != 1) {
            throw new KSException("Invalid boolean length");
        }

        if (buf[pos++] == 0) {
            dt.bool = false;
        } else {
            dt.bool = true;
        }

        dt.ret = pos - inOff;
        return dt;
    }

    /**
     * dest always gets the raw content. num is summed only when the content is four bytes or
     * fewer, reading each byte unsigned, so 02 01 FF gives 255, not -1. Longer integers leave num
     * at its default of 0, and the caller must use dest. Example: 02 02 01 2C gives num 300 and
     * ret 4.
     */
    public static KSDerType dINTEGER(byte[] buf, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;
		int i;
		int tmp = 0;

		if(buf[pos++] != DERTYPE_INTEGER)
		{
			throw new KSException("Tag is not INTEGER (2)");
		}
		dt = getLen(buf, pos);
		pos += dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(buf, pos, dt.dest, 0, dt.len);

		if(dt.len <= 4)
		{
			for(i = 1;i <= dt.len;i++)
			{
				tmp = cint(buf[pos++]) << (8*(dt.len - i));
				dt.num += tmp;
			}
		}
		else
		{
			pos += dt.len;
		}

		dt.ret = pos - inOff;
		return dt;
	}

	/**
	 * The first content byte is the unused-bit count. It is moved into unusedBit, and len is
	 * reduced by one so that dest holds only the bits. Example: 03 03 00 AB CD gives unusedBit 0,
	 * dest AB CD and ret 5.
	 */
	public static KSDerType dBITSTRING(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_BITSTRING)
		{
			throw new KSException("Tag is not BITSTRING (3)");
		}
		dt = getLen(buf, pos);
		pos += dt.ret;
		dt.unusedBit = buf[pos++];
		dt.len--;
		dt.dest = new byte[dt.len];
		System.arraycopy(buf, pos, dt.dest, 0, dt.len);
		pos += dt.len;

		dt.ret = pos - inOff;
		return dt;
	}

	/**
	 * ret covers the tag, the length header and the content, so the offset lands on the next item.
	 */
	public static KSDerType dOCTETSTRING(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_OCTETSTRING)
		{
			throw new KSException("Tag is not OCTETSTRING (4)");
		}

		dt = getLen(buf, pos);
		pos += dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(buf, pos, dt.dest, 0, dt.len);
		pos += dt.len;

		dt.ret = pos - inOff;
		return dt;
	}

	/**
	 * The object identifier content is returned undecoded in dest, as its raw subidentifier bytes.
	 */
	public static KSDerType dOBJECTIDENTIFIER(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_OBJECTIDENTIFIER)
		{
			throw new KSException("Tag is not OBJECTIDENTIFIER (6)");
		}
		dt = getLen(buf, pos);
		pos += dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(buf, pos, dt.dest, 0, dt.len);
		pos += dt.len;

		dt.ret = pos - inOff;
		return dt;
	}

	/**
	 * The content is returned as raw bytes in dest, with no conversion to characters.
	 */
	public static KSDerType dIA5STRING(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_IA5STRING)
		{
			throw new KSException("Tag is not IA5STRING (22)");
		}

		dt = getLen(buf, pos);
		pos += dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(buf, pos, dt.dest, 0, dt.len);
		pos += dt.len;

		dt.ret = pos - inOff;
		return dt;
	}

	/**
	 * ret counts only the tag and the header, so offset+ret points at the first element inside.
	 * len gives the content size for finding where the sequence ends, and nothing is copied.
	 */
	public static KSDerType dSEQUENCE(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_SEQUENCE)
		{
			throw new KSException("Tag is not SEQUENCE (assumed " + DERTYPE_SEQUENCE + ", but " + buf[pos] + " in offset " + pos + ")");
		}
		dt = getLen(buf, pos);
		dt.ret++;

		return dt;
	}

	/**
	 * Behaves like dSEQUENCE but checks for tag 0x31; ret covers only the tag and header, so the
	 * caller steps into the elements.
	 */
	public static KSDerType dSET(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;

		if(buf[pos++] != DERTYPE_SET)
		{
			throw new KSException("Tag is not SET (49)");
		}
		dt = getLen(buf, pos);
		dt.ret++;

		return dt;
	}

	/**
	 * Accepts any tag whose top two bits are 10, the context class. If tag>>>5 is 4, the
	 * constructed bit is clear and spec is tag-0x80; otherwise spec is tag-0xA0. Example: A3 gives
	 * spec 3 and 82 gives spec 2. As in dSEQUENCE, ret covers only the header.
	 */
	public static KSDerType dCONTEXTSPECIFIC(byte[] buf, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		int tag = cint(buf[pos++]);
		int spec = 0;

		if((tag >>> 6) != 2)
		{
			throw new KSException("Tag >> 6 is not 0x02");
		}

		if((tag >>> 5) == 4)
		{
			spec = tag - 0x80;
		}
		else
		{
			spec = tag - 0xa0;
		}

		dt = getLen(buf, pos);
		dt.ret++;
		dt.spec = spec;

		return dt;
	}
	
}
