package com.dalronia.securedata;

import com.selvetra.ks.KSException;

public interface ProtectedData
{
	/**
	 * 데이터를 반출한다.
	 * 
	 * @return 평문 데이터
	 * @throws KSException -3801 : 암호문 데이터가 없음.
	 * @throws KSException -3802 : 암호문 반출 오류.
	 */
	public byte[] getData() throws KSException;

	/**
	 * 해당 데이터를 삭제한다.
	 */
	public void clear();
}
