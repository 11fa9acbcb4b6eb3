/*
 * Converts bytes to hex text and back. encode walks the input in rows of 16 bytes; dir picks lower
 * or upper case, and space 1 adds single spaces between bytes. The four encode wrappers fix those
 * two flags, and decode parses pairs of hex digits back into bytes.
 */
package com.selvetra.ks;

/**
 * 16진수 데이터를 다루기 위한 static 함수를 가진 클래스
 * 
 */
public class KSHex
{
	/**
	 * The rows are joined with no line break, so the result is one continuous string. When the
	 * length is a multiple of 16 the final pass has column 0 and appends nothing. dir 0 gives
	 * lowercase and any other value gives uppercase. Example: {0x0A, 0xFF} with dir 1 and space 1
	 * gives "0A FF".
	 */
	public static String encode(byte[] input, int dir, int space)
	{
		int length = input.length;
		int line = length/16;

		StringBuffer out = new StringBuffer(256);

		for(int i = 0;i <= line;i++)
		{
			StringBuffer d = new StringBuffer(83);
			char hi, lo;
			int column = Math.min(16, length - (i * 16));

			for(int j = 0;j < column;j++)
			{
				hi = KSUtil.forDigit(input[i*16+j]>>4 & 0xF, 16);
				lo = KSUtil.forDigit(input[i*16+j] & 0xF, 16);

				if(dir == 0)
				{
					d.append(Character.toLowerCase(hi));
					d.append(Character.toLowerCase(lo));
				}
				else
				{
					d.append(Character.toUpperCase(hi));
					d.append(Character.toUpperCase(lo));
				}

				// Comparing against length-1 keeps a space from being added after the very last
				// byte.
				if((space == 1) && (i*16+j != length-1))
				{
					d.append(" ");
				}
			}
			out.append(d.toString());
		}

		return out.toString();
	}

	public static String encodeUpper(byte[] input)
	{
		return encode(input, 1, 0);
	}

	public static String encodeLower(byte[] input)
	{
		return encode(input, 0, 0);
	}

	public static String encodeUpperSpace(byte[] input)
	{
		return encode(input, 1, 1);
	}

	public static String encodeLowerSpace(byte[] input)
	{
		return encode(input, 0, 1);
	}

	/**
	 * Odd-length input returns null. Each digit is classified only by range: at or above 'a' it is
	 * a lowercase letter, at or above 'A' an uppercase letter, and otherwise a decimal digit.
	 * Characters that are not hex go through the same arithmetic and are not rejected. Example:
	 * "1f" gives 0x1F.
	 */
	public static byte[] decode(byte[] buf)
	{
		int len = buf.length;
		if(len % 2 == 1)
		{
			return null;
		}
		byte[] ret = new byte[len/2];

		int temp = 0;
		for(int i = 0;i < len;i+=2)
		{
			if(buf[i] >= 'a')
			{
				temp = (buf[i]-'a'+10) << 4;
			}
			else if(buf[i] >= 'A')
			{
				temp = (buf[i]-'A'+10) << 4;
			}
			else
			{
				temp = (buf[i]-'0') << 4;
			}

			if(buf[i+1] >= 'a')
			{
				temp += buf[i+1]-'a'+10;
			}
			else if(buf[i+1] >= 'A')
			{
				temp += buf[i+1]-'A'+10;
			}
			else
			{
				temp += buf[i+1]-'0';
			}

			ret[i/2] = (byte)temp;
		}

		return ret;
	}

	/**
	 * Converts the string with the platform default charset before decoding.
	 */
	public static byte[] decode(String buf)
	{
		return decode(buf.getBytes());
	}
}
