package com.selvetra.ks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class KSCertificateLoader implements CertManagerApi
{
	/**
	 * 안드로이드 OS에서 사용하는 ISP인증서 리스트 조회 API
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @param szCertPaths ISP인증서가 존재하는 디렉토리 리스트 설정 (예: "/mnt/sdcard/VCard")
	 * @return KSCertificate 배열 반환. ISP인증서 리스트가 반환
	 * @throws IOException 파일 읽기 과정에서의 에러
	 * @throws KSException 인증서가 사용못하게 변조된경우 에러
	 */
	public static Vector getISPCertificateList(Context context, String[] szCertPaths) throws IOException, KSException
	{
		// Initialize
		Vector vecCerts = new Vector();
		KSCertificate[] certs = null;

		// 각 경로에서 ISP인증서 로드
		for (String path : szCertPaths)
		{
			certs = loadCertificatesFromDir(path);
			if (certs == null)
				continue;
			for (KSCertificate cert : certs)
			{
				vecCerts.add(cert);
			}
		}

		return vecCerts;
	}

	/**
	 * 안드로이드 OS에서 사용하는 ISP인증서 리스트 조회 API
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스로, ISP인증서 탐색영역에 따라서 ISP인증서를 추출할 영역을 구분한다.
	 *            <br> 탐색하는 ISP인증서 영역 예시:
	 *            <li>/data/data/패키지명/VCard/
	 *            <li>/mnt/sdcard/VCard
	 * @return KSCertificate 배열 반환. ISP인증서 리스트가 반환
	 * @throws IOException 파일 읽기 과정에서의 에러
	 * @throws KSException 발견된 인증서가 사용할 수 없도록 변조된 경우에 발생
	 */
	public static Vector getISPCertificateList(Context context) throws IOException, KSException
	{
		String[] szCertPaths = new String[1];

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			szCertPaths[0] = "/data/data/" + context.getPackageName() + "/" + "VCard" + "/";
		}
		else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			szCertPaths[0] = sdCardRoot + "/" + "VCard" + "/";
		}
		return getISPCertificateList(context, szCertPaths);
	}

	private static KSCertificate[] loadCertificatesFromDir(String dirpath) throws IOException, KSException
	{
		byte[] certValuePEM = null;
		String[] fnames = new File(dirpath).list();

		if (fnames == null)
			return null;
		else if (fnames.length == 0)
			return null;

		Vector certs = new Vector();
		for (int i = 0; i < fnames.length; i++)
		{
			certValuePEM = null;

			if (fnames[i].contains(".cert"))
			{
				certValuePEM = KSUtil.readFile(dirpath + "/" + fnames[i]);
				certs.add(new KSCertificate(KSPem.decode(new String(certValuePEM)), dirpath, dirpath + "/" + fnames[i], dirpath + "/" + fnames[i].replace(".cert", ".priv")));
			}
		}

		KSCertificate[] certArray = new KSCertificate[certs.size()];
		for (int i = 0; i < certs.size(); i++)
		{
			certArray[i] = (KSCertificate) certs.get(i);
		}

		return certArray;
	}

	public static Vector cnCertFilter(Vector certs, String filter) throws KSException
	{
		Vector filteredCerts = new Vector();

		KSCertificate tempCert = null;
		String[] filterString = null;
		if (filter == null || filter.equals(""))
			return certs;
		filterString = filter.split("\\|");
		if (filterString == null || filterString.length == 0)
			return filteredCerts;

		for (int i = 0; i < certs.size(); i++)
		{
			tempCert = (KSCertificate) certs.get(i);
			for (int j = 0; j < filterString.length; j++)
			{
				if (tempCert.getIssuerCn().toLowerCase().equals(filterString[j].toLowerCase()))
				{
					filteredCerts.add(tempCert);
				}
			}
		}

		return filteredCerts;
	}
	public static Iterable cnCertFilter(Iterable certs, String filter)
	{
		List filteredCerts = new ArrayList();
		if ("".equals(filter)) return filteredCerts;
		if (filter == null) return filteredCerts;
		
		String[] filterStrings = filter.split("\\|");		
		if (filterStrings == null || filterStrings.length == 0)
			return filteredCerts;
		
		for (KSCertificate cert : (Iterable<KSCertificate>)certs){
			for (String filterstr : filterStrings){
				if (cert.getIssuerCn().toLowerCase().equals(filterstr.toLowerCase()))
				{
					filteredCerts.add(cert);
				}
			}
		}

		return filteredCerts;		
	}
	
	public static Iterable issuerCertFilter(Iterable certs, String filter)
	{
		List filteredCerts = new ArrayList();
		if ("".equals(filter)) return filteredCerts;
		if (filter == null) return filteredCerts;
		
		String[] filterStrings = filter.split("\\|");		
		if (filterStrings == null || filterStrings.length == 0)
			return filteredCerts;
		
		for (KSCertificate cert : (Iterable<KSCertificate>)certs){
			for (String filterstr : filterStrings){
				if (cert.getIssuerDn().toLowerCase().equals(filterstr.toLowerCase()))
				{
					filteredCerts.add(cert);
				}
			}
		}

		return filteredCerts;		
	}

	public static Vector issuerCertFilter(Vector certs, String filter) throws KSException
	{
		Vector filteredCerts = new Vector();

		KSCertificate tempCert = null;
		String[] filterString = null;
		if (filter == null || filter.equals(""))
			return certs;
		filterString = filter.split("\\|");
		if (filterString == null || filterString.length == 0)
			return filteredCerts;

		for (int i = 0; i < certs.size(); i++)
		{
			tempCert = (KSCertificate) certs.get(i);
			for (int j = 0; j < filterString.length; j++)
			{
				if (tempCert.getIssuerDn().toLowerCase().equals(filterString[j].toLowerCase()))
				{
					filteredCerts.add(tempCert);
				}
			}
		}

		return filteredCerts;
	}

	public static Iterable policyOidCertFilter(Iterable certs, String filter)
	{
		List filteredCerts = new ArrayList();
		if ("".equals(filter)) return filteredCerts;
		if (filter == null) return filteredCerts;
		
		String[] filterStrings = filter.split("\\|");		
		if (filterStrings == null || filterStrings.length == 0)
			return filteredCerts;
		
		for (KSCertificate cert : (Iterable<KSCertificate>)certs){
			for (String filterstr : filterStrings){
				if (cert.getOID().toLowerCase().equals(filterstr.toLowerCase()))
				{
					filteredCerts.add(cert);
				}
			}
		}

		return filteredCerts;		
	}
	public static Vector policyOidCertFilter(Vector certs, String filter) throws KSException
	{
		Vector filteredCerts = new Vector();

		KSCertificate tempCert = null;
		String[] filterString = null;
		if (filter == null || filter.equals(""))
			return certs;
		filterString = filter.split("\\|");
		if (filterString == null || filterString.length == 0)
			return filteredCerts;

		for (int i = 0; i < certs.size(); i++)
		{
			tempCert = (KSCertificate) certs.get(i);
			for (int j = 0; j < filterString.length; j++)
			{
				if (tempCert.getOID().toLowerCase().equals(filterString[j].toLowerCase()))
				{
					filteredCerts.add(tempCert);
				}
			}
		}

		return filteredCerts;
	}
	
	public static Vector FilterByExpiredTime(Vector certs)
	{
		Vector filteredCerts = new Vector();

		for (int i = 0; i < certs.size(); i++)
		{
			if (!((KSCertificate)certs.get(i)).isExpired())
				filteredCerts.add(certs.get(i));
		}

		return filteredCerts;
	}
	public static Iterable FilterByExpiredTime(Iterable certs)
	{
		List filteredCerts = new ArrayList();

		for (KSCertificate cert :(Iterable<KSCertificate>)certs){
			if (!cert.isExpired())
				filteredCerts.add(cert);
		}

		return filteredCerts;
	}

	/**
	 * 안드로이드 OS에서 사용하는 내장형 루트인증서 리스트 조회 API <br>
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스로, 내장형 루트인증서 탐색영역에 따라서 내장형 루트인증서를 추출할 영역을 구분한다.
	 *            <br> 탐색하는 내장형 루트인증서 영역 예시:
	 *            <li>/data/data/패키지명/NPKI/_래퍼런스CA명_/signCert.der
	 *            <li>/mnt/sdcard/NPKI/_래퍼런스CA명_/signCert.der
	 * @return KSCertificate 배열 반환. 기본 루트 인증서 리스트가 반환
	 */
	public static Vector getRootCertificateList(Context context)
	{
		Vector rootCertList = new Vector();
		String szCertPath = null;
		KSCertificate tmpCert = null;

		szCertPath = joinPath(getDefaultStorageRoot(context),"NPKI");
		
		ensureStorageLayout(context);
		for (String issuer : getCaDirectoryNames())
		{
			String path = joinPath(szCertPath, issuer);
			tmpCert = loadRootCertificate(path);
			if (null == tmpCert) continue;
			rootCertList.addElement(tmpCert);
		}
		return rootCertList;
	}

	/**
	 * getRootCertificateList(Context) 함수와 동일 기능
	 */
	public static Vector getCACertificateList(Context context)
	{
		Vector caCertList = new Vector();
		String szCertPath = null;
		KSCertificate tmpCert = null;

		szCertPath = joinPath(getDefaultStorageRoot(context),"NPKI");
		
		ensureStorageLayout(context);
		for (String issuer : getCaDirectoryNames())
		{
			String path = joinPath(szCertPath, issuer);
			tmpCert = loadRootCertificate(path);
			if (null == tmpCert) continue;
			caCertList.addElement(tmpCert);
		}
		return caCertList;
	}

	/**
	 * 안드로이드 OS에서 사용하는 공동인증서 리스트 조회 API <br>
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스로, 공동인증서 탐색영역에 따라서 공동인증서를 추출할 영역을 구분한다.
	 *            <br> 탐색하는 공동인증서 영역 예시:
	 *            <li>/data/data/패키지명/NPKI/_래퍼런스CA명_/USER
	 *            <li>/mnt/sdcard/NPKI/_래퍼런스CA명_/USER
	 * @return KSCertificate 배열 반환. 사용자 공동인증서 리스트가 반환 <br>
	 */
	public static Vector getUserCertificateList(Context context) throws KSException
	{
		Vector userCertList = new Vector();
		Vector tmpCertList = new Vector();
		String szCertPath = null;

		// SDCard 존재/미탑재 경우 모두 내부 저장소도 검색
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			KSCertificateLoader.ensureStorageDirectories("/data/data/" + context.getPackageName(), context);
			szCertPath = "/data/data/" + context.getPackageName() + "/" + "NPKI";
			
			String[] issuers = new File(szCertPath).list();
			int i = 0;
			
			for(i = 0; i < issuers.length; i++)
			{
				try 
				{
					tmpCertList = KSCertificateLoader.loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
					for (Object cert : tmpCertList)
					{
						userCertList.addElement(cert);
					}
				}
				catch (Exception e)
				{
					tmpCertList = new Vector();
					continue;
				}
			}	
		}
		else
		{
			int i = 0;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				KSCertificateLoader.ensureStorageDirectories(sdCardRoot, context);
				szCertPath = sdCardRoot + "/" + "NPKI";
			}
			else
				throw new KSException("Error : No Certificate Saving Place");
			
			String[] issuers = new File(szCertPath).list();
			for(i = 0; i < issuers.length; i++)
			{
				try 
				{
					tmpCertList = KSCertificateLoader.loadUserCertificates(sdCardRoot + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
					for (Object cert : tmpCertList)
					{
						userCertList.addElement(cert);
					}
				}
				catch (Exception e)
				{
					tmpCertList = new Vector();
					continue;
				}
			}
			
			File viewFile = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
			if(viewFile!=null)
			{
				KSCertificateLoader.ensureStorageDirectories("/data/data/" + context.getPackageName(), context);
				szCertPath = "/data/data/" + context.getPackageName() + "/" + "NPKI";
				
				issuers = viewFile.list();
				for(i = 0; i < issuers.length; i++)
				{
					try 
					{
						tmpCertList = KSCertificateLoader.loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
						for (Object cert : tmpCertList)
						{
							userCertList.addElement(cert);
						}
					}
					catch (Exception e)
					{
						tmpCertList = new Vector();
						continue;
					}
				}	
			}
		}

		return userCertList;
	}

	/**
	 * 안드로이드 OS에서 사용하는 공동인증서 및 GPKI 개인 인증서 리스트 조회 API <br>
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스로, 공동인증서 탐색영역에 따라서 공동인증서를 추출할 영역을 구분한다.
	 *            <br> 탐색하는 공동인증서 영역 예시:
	 *            <li>/data/data/패키지명/NPKI/_래퍼런스CA명_/USER
	 *            <li>/mnt/sdcard/NPKI/_래퍼런스CA명_/USER
	 *            <li>/data/data/패키지명/GPKI/Certificate/class2
	 *            <li>/mnt/sdcard/GPKI/Certificate/class2
	 * @return KSCertificate 배열 반환. 사용자 공동인증서 리스트가 반환 <br>
	 */
	public static Vector getUserCertificateListWithGpki(Context context) throws KSException
	{
		Vector userCertList = new Vector();
		Vector tmpCertList = new Vector();
		String szCertPath = null;

		// SDCard 존재/미탑재 경우 모두 내부 저장소도 검색
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			KSCertificateLoader.ensureStorageDirectories("/data/data/" + context.getPackageName(), context);
			szCertPath = "/data/data/" + context.getPackageName() + "/" + "NPKI";
				
			String[] issuers = new File(szCertPath).list();
			int i = 0;
			
			for(i = 0; i < issuers.length; i++)
			{
				try 
				{
					tmpCertList = KSCertificateLoader.loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
					for (Object cert : tmpCertList)
					{
						userCertList.addElement(cert);
					}
				}
				catch (Exception e)
				{
					tmpCertList = new Vector();
					continue;
				}
			}
			
			try
			{
				// GPKI 공동인증서 위치에서 개인인증서 탐색
				szCertPath = "/data/data/" + context.getPackageName() + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
				
				tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
				for (Object cert : tmpCertList)
				{
					userCertList.addElement(cert);
				}
			}
			catch (Exception e)
			{
				tmpCertList = new Vector();
			}
			
		}
		else
		{
			int i = 0;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				KSCertificateLoader.ensureStorageDirectories(sdCardRoot, context);
				szCertPath = sdCardRoot + "/" + "NPKI";
			}
			else
				throw new KSException("Error : No Certificate Saving Place");
				
			String[] issuers = new File(szCertPath).list();
			for(i = 0; i < issuers.length; i++)
			{
				try 
				{
					// 공동인증서 위치에서 개인인증서 탐색
					tmpCertList = KSCertificateLoader.loadUserCertificates(sdCardRoot + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
					for (Object cert : tmpCertList)
					{
						userCertList.addElement(cert);
					}
				}
				catch (Exception e)
				{
					tmpCertList = new Vector();
					continue;
				}
			}
			
			try
			{
				// GPKI 공동인증서 위치에서 개인인증서 탐색
				szCertPath = sdCardRoot + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
				
				tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
				for (Object cert : tmpCertList) {
					userCertList.addElement(cert);
				}
			}
			catch (Exception e)
			{
				tmpCertList = new Vector();
			}
			
			File viewFile = new File("/data/data/" + context.getPackageName() + "/" + "NPKI");
			if(viewFile!=null && viewFile.exists())
			{
				KSCertificateLoader.ensureStorageDirectories("/data/data/" + context.getPackageName(), context);
				szCertPath = "/data/data/" + context.getPackageName() + "/" + "NPKI";
			
				issuers = viewFile.list();
				for(i = 0; i < issuers.length; i++)
				{
					tmpCertList = KSCertificateLoader.loadUserCertificates("/data/data/" + context.getPackageName() + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
					for (Object cert : tmpCertList) {
						userCertList.addElement(cert);
					}
				}
			}
			File gpKiViewFile = new File("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
			if(gpKiViewFile.exists())
			{
				// GPKI 공동인증서 위치에서 개인인증서 탐색
				szCertPath = "/data/data/" + context.getPackageName() + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
				
				tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
				for (Object cert : tmpCertList) {
					userCertList.addElement(cert);
				}
			}
		}

		return userCertList;
	}

	/**
	 * 안드로이드 OS에서 사용하는 공동인증서 및 GPKI 개인 인증서 리스트 조회 API <br>
	 * 
	 * @param szRootPath 탐색위치 주어진 위치 모두 탐색.
	 *            <br> 탐색하는 인증서 영역 예시:
	 *            <li>basePath/NPKI/_래퍼런스CA명_/USER
	 *            <li>basePath/GPKI/Certificate/class2
	 * @return KSCertificate Vector 반환. 사용자 공동인증서 리스트가 반환 <br>
	 */
	public static Vector getUserCertificateListWithGpki(String szRootPath, Context context) throws KSException
	{
		Vector userCertList = new Vector();
		Vector tmpCertList = new Vector();
		String szCertPath = null;

		KSCertificateLoader.ensureStorageDirectories(szRootPath, context);

		// 공동인증서 위치
		szCertPath = szRootPath + "/" + "NPKI";
		String[] issuers = new File(szCertPath).list();
		int i = 0;
		for(i = 0; i < issuers.length; i++)
		{
			try 
			{
				tmpCertList = KSCertificateLoader.loadUserCertificates(szRootPath + "/" + "NPKI" + "/" + issuers[i] + "/" + "USER");
				for (Object cert : tmpCertList) {
					userCertList.addElement(cert);
				}
			}
			catch (Exception e)
			{
				tmpCertList = new Vector();
				continue;
			}
		}	
		
		
		try
		{
			// GPKI 공동인증서 위치에서 개인인증서 탐색
			szCertPath = szRootPath + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";

			tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
			for (Object cert : tmpCertList) {
				userCertList.addElement(cert);
			}
		}
		catch (Exception e)
		{
			tmpCertList = new Vector();
		}
			
		return userCertList;
	}
	
	/**
	 * 안드로이드 OS에서 사용하는 GPKI 개인 인증서 리스트 조회 API <br>
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스로, 공동인증서 탐색영역에 따라서 공동인증서를 추출할 영역을 구분한다.
	 *            <br> 탐색하는 공동인증서 영역 예시:
	 *            <li>/data/data/패키지명/GPKI/Certificate/class2
	 *            <li>/mnt/sdcard/GPKI/Certificate/class2
	 * @return KSCertificate 배열 반환. 사용자 공동인증서 리스트가 반환 <br>
	 */
	public static Vector getGpkiUserCertificateList(Context context) throws KSException
	{
		Vector userCertList = new Vector();
		Vector tmpCertList = new Vector();
		String szCertPath = null;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// GPKI 공동인증서(개인) 위치에서 개인인증서 탐색
			try
			{
				szCertPath = "/data/data/" + context.getPackageName() + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
				tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
				for (Object cert : tmpCertList) {
					userCertList.addElement(cert);
				}
			}
			catch (Exception e)
			{
				tmpCertList = new Vector();
			}
		}
		else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// GPKI 공동인증서(개인) 위치에서 개인인증서 탐색
			try
			{
				szCertPath = sdCardRoot + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
				
				tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
				for (Object cert : tmpCertList) {
					userCertList.addElement(cert);
				}
			}
			catch (Exception e)
			{
				tmpCertList = new Vector();
			}
			
			File gpKiViewFile = new File("/data/data/" + context.getPackageName() + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
			if(gpKiViewFile.exists())
			{
				// GPKI 공동인증서 위치에서 개인인증서 탐색
				try
				{
					szCertPath = "/data/data/" + context.getPackageName() + "/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
					
					tmpCertList = KSCertificateLoader.loadGpkiCertificates(szCertPath);
					for (Object cert : tmpCertList) {
						userCertList.addElement(cert);
					}
				}
				catch (Exception e)
				{
					tmpCertList = new Vector();
				}
			}
		}

		return userCertList;
	}

	/**
	 * 안드로이드 공동인증서가 위치한 곳에서 지정된 subjectDN이 포함된 인증서의 인덱스를 확인할 수 있습니다.
	 * 
	 * @param subjectDN 인덱스를 알고 싶은 인증서의 subjectDN
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return int 반환. 찾는 subjectDN의 인덱스가 반환<br>
	 *         실패시 예외가 발생하거나, 음수값(-3006)이 반환됨
	 */
	public static int getUserCertificate(String subjectDN, Context context) throws UnsupportedEncodingException, KSException
	{
		if (subjectDN == null)
			return -3006;

		// 사용자 인증서 로드
		Vector userCertList = KSCertificateLoader.getUserCertificateList(context);
		for (int i = 0; i < userCertList.size(); i++)
		{
			if (((KSCertificate) userCertList.elementAt(i)).getSubjectDn().toLowerCase().trim().equals(subjectDN.toLowerCase().trim())) return i;
		}

		return -3006;
	}

	// 디렉토리의 signCert.der 루트 인증서를 읽어 KSCertificate 오브젝트를 생성합니다.
	private static KSCertificate loadRootCertificate(String szCertPath)
	{
		// Initialize
		KSCertificate tmpCert = null;
		String szCertFile = szCertPath+"/signCert.der";
		
		if (new File(szCertFile).exists())
		{
			// Read certificate
			byte[] certValueDER = null;
			try {
				certValueDER = KSUtil.readFile(szCertFile);
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			// Parse certificate
			try {
				tmpCert = new KSCertificate(certValueDER, szCertPath, szCertFile, "null");
			} catch (KSException e) {
				e.printStackTrace();
			}
		}
		
		return tmpCert;
	}

	private static Vector loadUserCertificates(String szUser)
	{
		File user = null;
		KSCertificate tmpCert;
		Vector tmpList = new Vector();

		user = new File(szUser);
		if (!user.exists() || !user.isDirectory())
		{
			return tmpList;
		}
		// Load from file and add to certificate list
		String[] fnames = user.list();
		
		for (String item : fnames)
		{
			String certPath = szUser + "/" + item;
			try
			{
				String signCertDer = certPath + "/signCert.der";
				String signPriKey = certPath + "/signPri.key";
				byte[] certValueDER = KSUtil.readFile(signCertDer);
				tmpCert = new KSCertificate(certValueDER, certPath, signCertDer, signPriKey);
				tmpList.addElement(tmpCert);
			}
			catch (Exception e)
			{
				continue;
			}
		}
		return tmpList;
	}
	private static Vector loadGpkiCertificates(String szUser)
	{
		File user = null;
		KSCertificate tmpCert;
		Vector tmpList = new Vector();

		user = new File(szUser);
		if (!user.exists())
			return tmpList;

		// Load from file and add to certificate list
		String[] fnames = user.list();
		for (String item : fnames)
		{
			if (item.indexOf("_sig.cer")!=-1)
			{
				String signCertDer = szUser+"/" + item;
				String signPriKey = signCertDer.replace("_sig.cer", "_sig.key");
				try
				{
					byte[] certValueDER = KSUtil.readFile(signCertDer);
					tmpCert = new KSCertificate(certValueDER, szUser, signCertDer, signPriKey);
					tmpList.addElement(tmpCert);
				}
				catch (Exception e)
				{
					continue;
				}
			}
			else
			{
				continue;
			}
		}
		return tmpList;
	}

	static void ensureStorageDirectories(String basePath, Context c)
	{
		File test = new File(basePath + "/" + "NPKI");
		if (!test.exists())
			new File(basePath + "/" + "NPKI").mkdirs();

		String[] rootCAs = getCaDirectoryNames();
		for (String rootCA : rootCAs)
		{
			test = new File(basePath + "/" + "NPKI" + "/" + rootCA);
			if(!test.exists())
				new File(basePath + "/" + "NPKI" + "/" + rootCA).mkdirs();
			File certFile = new File(basePath + "/" + "NPKI" + "/" + rootCA + "/signCert.der");
			if (!certFile.exists()) 
			{
				copyAssetCertificate(c, basePath, "NPKI/"+rootCA);
			}
		}

		test = new File(basePath + "/" + "GPKI");		// GPKI/
		if(!test.exists())
			new File(basePath + "/" + "GPKI").mkdirs();
		
		test = new File(basePath + "/" + "GPKI" + "/" + "Certificate");		// GPKI/Certificate/
		if(!test.exists())
			new File(basePath + "/" + "GPKI" + "/" + "Certificate").mkdirs();
		
		test = new File(basePath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class1");	// GPKI/Certificate/class1/
		if(!test.exists())
			new File(basePath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class1").mkdirs();
		
		test = new File(basePath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");	// GPKI/Certificate/class2/
		if(!test.exists())
			new File(basePath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2").mkdirs();
	}
	
	private static void copyAssetCertificate(Context c, String basePath, String assetRootDirName)
	{
		AssetManager am = c.getResources().getAssets();		// assets/ 의 파일 추출 처리
		InputStream is = null;						
		byte[] oriBytes = null;
		
		try {
			is = am.open(assetRootDirName+"/signCert.der");
			int oriSize = is.available();

			oriBytes = new byte[oriSize];
			is.read(oriBytes);
															// basePath 하위 디렉토리에 파일 저장
			KSUtil.saveFileAppend(basePath + "/" + assetRootDirName + "/signCert.der", oriBytes, false);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if(is != null) is.close(); } catch (IOException e) { }
		}
	}

	public static String getAbsolutePath(String ISPPath, String Root, Context c)
	{
		// Root = / or /sub or / sub / or / sub1/ sub2/sub3 ..

		if (!Root.endsWith("/"))
		{
			Root += "/";
		}
		if (!Root.startsWith("/"))
		{
			Root = "/" + Root;
		}

		if (!Environment.MEDIA_MOUNTED.equals(ISPPath))
		{
			ISPPath = "/data/data/" + c.getPackageName() + Root;
		}
		else if (Environment.MEDIA_MOUNTED.equals(ISPPath))
		{
			ISPPath = Environment.getExternalStorageDirectory().getPath() + Root;
		}

		return ISPPath;
	}

	public static String getAbsolutePath(String ISPPath, Context c)
	{
		return getAbsolutePath(ISPPath, "/", c);
	}

	/**
	 * 안드로이드 기기 데이터(컨텍스트)영역에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>탐색 위치 : /data/data/패키지명/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Iterable 타입의 KSCertificate 리스트를 반환
	 * */
	public static Iterable getCertificateListfromApp(Context context) throws KSException, IOException
	{
		return getCertificateList(context, new String[] { getAbsolutePath("app", context) });
	}

	public static Iterable getCertificateListfromSDCard(Context context) throws KSException, IOException
	{
		return getCertificateList(context, new String[] { getAbsolutePath(Environment.MEDIA_MOUNTED, context) });
	}

	public static Iterable getCertificateList(Context context, String[] szRootCandidates) throws KSException, IOException
	{
		return getCertificateList(context, szRootCandidates, "NPKI"); // NPKI
	}

	
	/**
	 * 안드로이드 기기 데이터(컨텍스트)영역에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : /data/data/패키지명/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : /data/data/패키지명/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Iterable 타입의 KSCertificate 리스트를 반환
	 * */
	public static Iterable getCertificateListfromAppWithGpki(Context context) throws KSException, IOException
	{
		return getCertificateListWithGpki(context, new String[] { getAbsolutePath("app", context) });
	}

	/**
	 * 안드로이드 기기 외부 저장소에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : /mnt/sdcard/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : /mnt/sdcard/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Iterable 타입의 KSCertificate 리스트를 반환
	 * */
	public static Iterable getCertificateListfromSDCardWithGpki(Context context) throws KSException, IOException
	{
		return getCertificateListWithGpki(context, new String[] { getAbsolutePath(Environment.MEDIA_MOUNTED, context) });
	}

	/**
	 * 안드로이드 기기에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : 루트경로/NPKI/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : 루트경로/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context
	 *            현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @param szRootCandidates 탐색할 하부 경로 (루트경로). <br>
	 *        데이터 영역 예시 : getAbsolutePath("app", context)
	 * @return Iterable 타입의 KSCertificate 리스트를 반환
	 * */
	public static Iterable getCertificateListWithGpki(Context context, String[] szRootCandidates) throws KSException, IOException
	{
		List certs = new ArrayList();

		Iterable tmpNPKICerts;	// NPKI
		Iterable tmpGPKICerts;	// GPKI
		tmpNPKICerts = KSCertificateLoader.getCertificateList(context, szRootCandidates, "NPKI"); // NPKI
		tmpGPKICerts = KSCertificateLoader.getCertificateList(context, szRootCandidates, "GPKI"); // GPKI

		for (KSCertificate certificate : (Iterable<KSCertificate>)tmpNPKICerts)
		{
			certs.add(certificate);
		}
		for (KSCertificate certificate : (Iterable<KSCertificate>)tmpGPKICerts)
		{
			certs.add(certificate);
		}

		return certs;
	}

	/**
	 * 안드로이드 기기에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>탐색위치 : 루트경로/NPKI/ 하부의 *.der 파일 또는 루트경로/GPKI/Certificate/class2/ 하부의 *_sig.cer 파일을 검색하는 API
	 * 
	 * @param context
	 *            현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @param szRootCandidates
	 *            : 탐색할 하부 경로 (루트경로). e.g. getAbsolutePath("app", context)
	 * @param CertRootDir
	 *            : 탐색할 시작위치. e.g. "NPKI" or "GPKI"
	 * @return Iterable 타입의 KSCertificate 리스트를 반환
	 * */
	public static Iterable getCertificateList(Context context, String[] szRootCandidates, String CertRootDir) throws KSException, IOException
	{
		List certs = new ArrayList();
		String szCertPath;
		List tmpCerts;
		if("NPKI".equals(CertRootDir))
		{
			for (String item : szRootCandidates)
			{
				KSCertificateLoader.ensureStorageDirectories(item, context);
				
				for (String issuer : getCaDirectoryNames())
				{
					szCertPath = item + "/" + CertRootDir + "/"  + issuer + "/";		// NPKI/*/*.der
					tmpCerts = collectCertificates(szCertPath);
					if (tmpCerts != null)
					{
						for (KSCertificate certificate : (List<KSCertificate>)tmpCerts)
						{
							if (certificate.isValidFormat())
								certs.add(certificate);
						}
					}
				}
			}
		}
		else if("GPKI".equals(CertRootDir))
		{
			for (String item : szRootCandidates)
			{
				KSCertificateLoader.ensureStorageDirectories(item, context);	
				
				szCertPath = item+"/"+CertRootDir+"/"+"Certificate"+"/"+"class2";	// GPKI/Certificate/class2
				tmpCerts = loadGpkiCertificates(szCertPath);
				if (tmpCerts != null)
				{
					for (KSCertificate certificate : (List<KSCertificate>)tmpCerts)
					{
						if (certificate.isValidFormat())
							certs.add(certificate);
					}
				}
			}
		}

		return certs;
	}

	/**
	 * Iterable를 가져와 Vector에 담아서 돌려줍니다.
	 * */
	public static Vector getCertificateListAsVector(Context context, String[] szRootCandidates) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateList(context, szRootCandidates));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * 안드로이드 기기 데이터(컨텍스트)영역에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>탐색 위치 : /data/data/패키지명/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * 
	 * @param context
	 *            현재의 안드로이드 화면을 표시하는 클래스의 인스턴스 Vector로 반환된다.
	 * */
	public static Vector getCertificateListfromAppAsVector(Context context) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateList(context, new String[] { getAbsolutePath("app", context) }));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * 안드로이드 기기 외부 저장소에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>탐색 위치 : /mnt/sdcard/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Vector로 반환된다.
	 * */
	public static Vector getCertificateListfromSDCardAsVector(Context context) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateList(context, new String[] { getAbsolutePath(Environment.MEDIA_MOUNTED, context) }));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * Iterable&lt;KSCertificate&gt;를 가져와서 Vector&lt;KSCertificate&gt; 로 돌려줍니다. <br>
	 * 안드로이드 기기에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : 루트경로/NPKI/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : 루트경로/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context
	 *            현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @param szRootCandidates
	 *            : 탐색할 하부 경로 (루트경로). e.g. getAbsolutePath("app", context) 여러개 위치 가능.
	 * @return Vector KSCertificate 리스트를 반환
	 * */
	public static Vector getCertificateListWithGpkiAsVector(Context context, String[] szRootCandidates) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateListWithGpki(context, szRootCandidates));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * 안드로이드 기기 데이터(컨텍스트)영역에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : /data/data/패키지명/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : /data/data/패키지명/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Vector 타입의 KSCertificate 리스트를 반환
	 * */
	public static Vector getCertificateListfromAppWithGpkiAsVector(Context context) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateListWithGpki(context, new String[] { getAbsolutePath("app", context) }));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * 안드로이드 기기 외부 저장소에 위치한 인증서 리스트를 얻어옵니다. <br>
	 * <li>NPKI 검색 위치 : /mnt/sdcard/NPKI/_래퍼런스CA명_/ 하위의 *.der 파일
	 * <li>GPKI 검색 위치 : /mnt/sdcard/GPKI/Certificate/class2/ 하위의 *_sig.cer 파일
	 * 
	 * @param context 현재의 안드로이드 화면을 표시하는 클래스의 인스턴스
	 * @return Vector 타입의 KSCertificate 리스트를 반환
	 * */
	public static Vector getCertificateListfromSDCardWithGpkiAsVector(Context context) throws KSException
	{
		try
		{
			return IterableToVector(getCertificateListWithGpki(context, new String[] { getAbsolutePath(Environment.MEDIA_MOUNTED, context) }));
		}
		catch (IOException e)
		{
			throw new KSException(-3604);
		}

	}

	/**
	 * Vector의 형태로 바꿔줍니다.
	 * */
	public static Vector IterableToVector(Iterable iterable)
	{
		Vector vec = new Vector();
		if (iterable == null) return vec;
		for (KSCertificate cert : (Iterable<KSCertificate>) iterable)
		{
			vec.add(cert);
		}
		return vec;
	}
	

	private static String[] getCaDirectoryNames()
	{
		return new String[] { "KISA", "yessign", "DalroNia", "KICA", "CrossCert", "TradeSign", "NCASign" };
	}
	private static List collectCertificates(String DerFilePath) throws KSException, IOException
	{
		String[] fnames = new File(DerFilePath).list();

		if (fnames == null)
			return null;
		else if (fnames.length == 0)
			return null;

		String[] szCaEngNames = KSCertificateLoader.getCaDirectoryNames();

		List<KSCertificate> certificates = new ArrayList<KSCertificate>();
		for (String fname : fnames)
		{
			// Is it subdirectory?
			// then search in depth
			if (new File(DerFilePath + "/" + fname).isDirectory())
			{
				List<KSCertificate> tmpFromSubdir = collectCertificates(DerFilePath + "/" + fname);
				if (tmpFromSubdir != null)
				{
					for (KSCertificate certificate : tmpFromSubdir)
					{
						if (certificate.isValidFormat())
							certificates.add(certificate);
					}
				}
			}

			// Is it DER file?
			// then get certificate
			if (fname.contains(".der"))
			{
				// Is it Root certificate?
				boolean isRoot = false;
				String Parent = new File(DerFilePath + "/" + fname).getParentFile().getName();
				for (String szRootEngName : szCaEngNames)
				{
					isRoot |= ((Parent.equals(szRootEngName))? true : false);
				}

				if (!isRoot)
				{
					if(fname.contains("kmCert")) continue;	// kmCert.der 제외
					KSCertificate certificate = new KSCertificate(KSUtil.readFile(DerFilePath + "/" + fname), DerFilePath + "/");		// .der
					if (certificate.isValidFormat())
						certificates.add(certificate);
				}
			}
		}

		return certificates;
	}
	
	// 경로 조각들을 "/"로 이어 붙인다
	private static String joinPath(String... pathSteps)
	{
		String joinedPath = "";
		for (String step : pathSteps)
		{
			if(joinedPath.endsWith("/") == false) 
			{
				joinedPath +="/";
			}
			
			joinedPath +=step;
		}
		return joinedPath;		
	}

	// 기본 저장소 루트에 인증서 디렉토리를 생성
    private static void ensureStorageLayout(Context context)
    {
    	ensureStorageDirectories(getDefaultStorageRoot(context), context);
    }

    private static boolean isExternalStorageMounted()
    {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
	/**
	 * 인증서 루트 디렉토리를 반환하는 함수 <br>
	 * 외부 저장소가 마운트되어 있으면 sdCardRoot, 아니면 /data/data/패키지명
	 */	
	public static String getDefaultStorageRoot(Context context) {
        return isExternalStorageMounted() ? joinPath(sdCardRoot) : joinPath("/data/data", context.getPackageName());
    }


}
