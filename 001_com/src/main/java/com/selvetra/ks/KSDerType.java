package com.selvetra.ks;

/**
 * DER 클래스 하위 메소드용 구조체로 사용되는 클래스
 * 
 */
class KSDerType
{
	public int ret;
	public int len;
	public int num;
	public int spec;
	public int unusedBit;
	public byte[] dest;
	public boolean bool;

	public KSDerType()
	{

	}

	public KSDerType(int len)
	{
		dest = new byte[len];
	}
}
