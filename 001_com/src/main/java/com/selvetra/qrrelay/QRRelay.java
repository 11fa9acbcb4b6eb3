/*
 * Turns a scanned QR string into a certificate and private key fetched from a server. Each
 * constructor Base64-decodes the text, decrypts it natively, and parses it into the qrBaen record
 * of URL, auth number and key. It then runs requestServer, which posts the auth number and device
 * details over HTTPS and decrypts the reply with the QR key. The reply is split into certFileData
 * and keyFileData. A constructed object therefore already holds both arrays, and the getters and
 * save methods only read or store them.
 */
package com.selvetra.qrrelay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSPem;
import com.selvetra.ks.KSSeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class QRRelay {
	/**
	 * QRKey
	 */
	private QRByteDataBean qrBaen;

	private final String ver = "2.0.0";
	
	/**
	 * Filled only by requestServer on an APP0000 reply; any other outcome throws out of the
	 * constructor, so these are set on every constructed instance.
	 */
	private byte[] certFileData;
	private byte[] keyFileData;
	Context context = null; 
	
	/**
	 * 
	 * QRRelay 생성자
	 * @param qrEncodeTxt QR 인코딩 문자열
	 * @param certFile keystore 파일명
	 * @param context 안드로이드 컨텍스트
	 * @throws QRRelayException
	 */
	public QRRelay(String qrEncodeTxt, String certFile, Context context) throws QRRelayException{
		this.context = context;
		
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = KSBase64.decode(qrEncodeTxt.trim());
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new QRRelayException(-3113);

				}
		if(encryptedBytes == null) throw new QRRelayException(-3113); // not Base64
		// The native call writes at most into this fixed 1000-byte buffer and returns the used
		// length, or a negative value on failure.
		byte[] tmp_decBytes = new byte[1000];
		int decResult_length = KSNative.getInstance().qrdecrypt(tmp_decBytes, encryptedBytes, encryptedBytes.length);
		if((decResult_length == -1) || (decResult_length < 0)){
			throw new QRRelayException(-3113);
		}
		// Trims the plaintext to exactly the returned length so the parser never reads leftover
		// zero bytes.
		byte[] decBytes = new byte[decResult_length];
		System.arraycopy(tmp_decBytes, 0, decBytes, 0, decResult_length);

		qrBaen = getQRByteDataBeanFromQRImage(decBytes);
		// This constructor always loads the keystore from the app's assets; the four-argument form
		// lets the caller choose.
		requestServer(certFile, context, "assets");
	}	
	
	/**
	 * 
	 * QRRelay 생성자
	 * @param qrEncodeTxt QR 인코딩 문자열
	 * @param certFile keystore 파일명
	 * @param context 안드로이드 컨텍스트
	 * @param encoding 인코딩(assets, base64, hex, pem)
	 * @throws QRRelayException
	 */
	public QRRelay(String qrEncodeTxt, String certFile, Context context, String encoding) throws QRRelayException{
		this.context = context;
		
		byte[] encryptedBytes = null;		
		try {
			 encryptedBytes = KSBase64.decode(qrEncodeTxt.trim());
			 } catch (Exception ex) {
             ex.printStackTrace();
             throw new QRRelayException(-3113);

             }
		 if(encryptedBytes == null) throw new QRRelayException(-3113); // not Base64
		 byte[] tmp_decBytes = new byte[1000];
		 int decResult_length = KSNative.getInstance().qrdecrypt(tmp_decBytes, encryptedBytes, encryptedBytes.length);
		 if((decResult_length == -1) || (decResult_length < 0)){
			 throw new QRRelayException(-3113);
		 }
		 byte[] decBytes = new byte[decResult_length];
		 System.arraycopy(tmp_decBytes, 0, decBytes, 0, decResult_length);
		 
		 qrBaen = getQRByteDataBeanFromQRImage(decBytes);

		 // encoding picks how certFile is read in httpsConnection_SelfSign: an asset name, or
		 // keystore bytes as base64, hex or pem text.
		 requestServer(certFile, context, encoding);
	}
	
	/**
	 * 
	 * QRRelay의 버전정보 가져오기
	 * @return QRRelay의 버전정보
	 */
	public String getVersion(){
		return ver;
	}
	
	public byte[] getCertByte(){
		return certFileData; 
	}
	
	public byte[] getKeyByte(){
		return keyFileData;
	}
	
	/**
	 * Layout is type, version, service code, then three fields, each a one-byte unsigned length
	 * followed by that many bytes. Example: [t, v, s, 3, a, b, c, 2, x, y, 16, ...] gives URL
	 * "abc" from bytes 4 to 6, auth number from bytes 8 to 9, and a 16-byte key from byte 11. A
	 * short or malformed input throws ArrayIndexOutOfBounds rather than QRRelayException.
	 */
	private QRByteDataBean getQRByteDataBeanFromQRImage(byte[] bytes){
		int position = 0;
		int tmpLength = 0;
		byte[] data = null;
		QRByteDataBean bean = new QRByteDataBean();
		bean.setType(bytes[0]);
		bean.setVersion(bytes[1]);
		bean.setServiceCode(bytes[2]);
		position = 3;
		tmpLength = bytes[position] & 0xFF;
		data = new byte[tmpLength];
		System.arraycopy(bytes, position+1, data, 0, data.length);
		bean.setUrl(data);
		position = position + 1 + tmpLength;
		
		tmpLength = bytes[position] & 0xFF;
		data = new byte[tmpLength];
		System.arraycopy(bytes, position+1, data, 0, data.length);
		bean.setAuthNumber(data);
		position = position + 1 + tmpLength;
		
		tmpLength = bytes[position] & 0xFF;
		data = new byte[tmpLength];
		System.arraycopy(bytes, position+1, data, 0, data.length);
		bean.setKey(data);
		return bean;
	}
	
	/**
	 * 
	 * 감춤형 공인인증서 시스템에 사용되는 버전 조회
	 * @param context 안드로이드 컨텍스트
	 * @return 버전정보
	 */
	static public String getVersion(Context context){
		ApplicationInfo appInfo = context.getApplicationInfo();
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		String versionName = null;
		
		try {
			pkgInfo = pm.getPackageInfo(appInfo.packageName, 0);
			// Joins name and code, e.g. "1.2" and 12 give "1.2_12"; a missing package yields the
			// literal text "null".
			versionName = pkgInfo.versionName + "_" + pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "null";
		}
		
		return versionName;
	}
	
	/**
	 * 
	 * 해당 감춤형 공인인증서 시스템에 사용되는 앱명 조회
	 * @param context 안드로이드 컨텍스트
	 * @return 앱명
	 */
	static public String getAppName(Context context){
		ApplicationInfo appInfo = context.getApplicationInfo();
		PackageManager pm = context.getPackageManager();
		return (String) pm.getApplicationLabel(appInfo);
	}
	
	private void requestServer(String cert, Context context, String encoding) throws QRRelayException {
		// Only the address part of the parsed link is used, because the name and value are
		// overwritten on the next two lines.
		ReqInfoBean bean = parsingLink(new String(qrBaen.getUrl()));
		bean.setName("auth_num");
		bean.setValue(new String(qrBaen.getAuthNumber()));
		
		byte[] decResponseValue = null;
		
		@SuppressWarnings("rawtypes")
		HashMap<String, String> params = new HashMap<String, String>();

		// Always true here, since the name was just set, so the body always carries auth_num and
		// os_info.
		if (bean.getName()!=null) {
			params.put(bean.getName(),  bean.getValue());
			params.put("os_info", "android|"+Build.VERSION.RELEASE+"|"+Build.MODEL+"|"+getAppName(context)+"|"+getVersion(context)); // getQuery encodes it
		}
		
		String receiveValue = null;
		receiveValue = httpsConnection_SelfSign(bean.getAddress(), params, cert, encoding);
		if (receiveValue == null) {
			throw new QRRelayException(-3112);
		}
		// The reply is tab-separated: the first field is a status and the second is either hex
		// ciphertext or the error text. Fewer than two fields counts as a failed request.
		String[] receiveDividValue = receiveValue.split("\t");
		
		if((receiveDividValue != null) && (receiveDividValue.length >= 2)){
			if(receiveDividValue[0].equals("APP0000")){
				
				try{
					// A padding failure inside decryptE2E surfaces here as -3508, not as that
					// method's own code.
					decResponseValue = decryptE2E(KSHex.decode(receiveDividValue[1].trim()));
				}catch(KSException e){
					throw new QRRelayException(-3508);
				}
				
				// Two big-endian length bytes precede each blob. Example: 0x01 0x2C gives 300, so
				// the certificate is bytes 2 to 301, the key length sits at bytes 302 and 303, and
				// the key starts at byte 304. Any trailing padding after the key is ignored.
				int len = (decResponseValue[0] & 0xFF) * 256;
				len += (decResponseValue[1] & 0xFF);
				
				certFileData = new byte[len];
				System.arraycopy(decResponseValue, 2, certFileData, 0, certFileData.length);
				
				int firstLength = len;
				
				len = (decResponseValue[2 + firstLength] & 0xFF) * 256;
				len += (decResponseValue[2 + firstLength + 1] & 0xFF);
				keyFileData = new byte[len];
				System.arraycopy(decResponseValue, 2 + firstLength + 2, keyFileData, 0, keyFileData.length);
			}else{
				throw new QRRelayException(receiveDividValue[1]);
			}
			
		}else{
			throw new QRRelayException(-3112);
		}
	}
	
	public static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};	
	
	@SuppressWarnings("rawtypes")
	private String httpsConnection_SelfSign(String url, HashMap<String, String> params, String certFile, String encoding) throws QRRelayException{
		KeyStore keyStore = null;
		SSLContext sslContext = null;
		String result = null;
		InputStream inputStream = null;
		
		try {
			keyStore = KeyStore.getInstance("BKS");
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-3104);
		}

		// Every branch either sets inputStream or throws, so the load and close below always have
		// a stream.
		if(encoding.equals("assets")){
			AssetManager assetManager = context.getAssets();
			try {
				inputStream = assetManager.open(certFile);
			} catch (IOException e) {
				throw new QRRelayException(-3100);
			}
		}else if(encoding.equals("base64")){
			byte[] decodedKeyStore = KSBase64.decode(certFile);
	        if (decodedKeyStore == null) {
	            throw new QRRelayException(-3100);
	        }
	        inputStream = new ByteArrayInputStream(decodedKeyStore);
		}else if(encoding.equals("hex")){
			byte[] decodedKeyStore = null;
			try {
				decodedKeyStore = KSHex.decode(certFile);
				inputStream = new ByteArrayInputStream(decodedKeyStore);
			} catch (Exception e) {
				throw new QRRelayException(-3100);
			}
		}else if(encoding.equals("pem")){
			byte[] decodedKeyStore = null;
			try {
				decodedKeyStore = KSPem.decode(new String(certFile));
				inputStream = new ByteArrayInputStream(decodedKeyStore);
			} catch (Exception e) {
				throw new QRRelayException(-3100);
			}
		}else{
			throw new QRRelayException(-3100);
        }

		try {
			// Builds an SSLContext whose trust managers accept only server chains that validate
			// against the certificates in this loaded keystore.
			keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
			
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-3102);
		} catch (CertificateException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-3101);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new QRRelayException(-3100);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		try {
			inputStream.close();
		} catch (IOException e) {
		}

		try {
			
			URL urlURL = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) urlURL.openConnection();
			
			if(conn != null) {
				String strParams = getQuery(params);
				// Connect and read each wait up to 120 seconds.
				conn.setConnectTimeout(120 * 1000);
				conn.setReadTimeout(120 * 1000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setSSLSocketFactory(sslContext.getSocketFactory());

				OutputStream os = conn.getOutputStream();
				// getQuery output is URL-encoded ASCII, so the platform default charset cannot
				// alter it.
				os.write(strParams.getBytes());
				os.flush();

				int nResCode = conn.getResponseCode();
				// Any other status, and any exception in this block, leaves result null, which
				// requestServer turns into -3112.
				if (nResCode == 200 || nResCode == 201) {
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					int n = 0;
					char[] buffer = new char[4096];
					StringWriter writer = new StringWriter();

					while (-1 != (n = isr.read(buffer))) {
						writer.write(buffer, 0, n);
					}
					result = writer.toString();
					
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decrypts with KSSeed's CBCDecrypt using the QR key and a 16-byte all-zero IV. If the last
	 * plaintext byte is above 16 it throws -3506. Otherwise it returns the whole plaintext with
	 * the padding still attached, which the caller's length prefixes cut away.
	 */
	private byte[] decryptE2E(byte[] encBlock) throws KSException{
		byte[] decrypted = null;

		int length = 16;

		byte[] tmpIv = new byte[length];
		for (int i = 0; i < length; i++)
			tmpIv[i] = 0x00;

		KSSeed seed = new KSSeed();
		byte[] out = seed.CBCDecrypt(encBlock, tmpIv, qrBaen.getKey());
		int padLen = out[out.length - 1];
		if(padLen > 16){
			throw new KSException(-3506);
		}
		
		decrypted = new byte[out.length];
		System.arraycopy(out, 0, decrypted, 0, out.length);

		return decrypted;
	}
	
	private ReqInfoBean parsingLink(String address)
	{
		ReqInfoBean bean = new ReqInfoBean();
		if (address==null) { return null; }
		
		int pos = address.indexOf("?");
		if (pos < 0) {
			bean.setAddress(address);
		} else {
			bean.setAddress(address.substring(0, pos));
			String paramText = address.substring(pos);
			int pos_2 = paramText.indexOf("=");
			if (pos_2 != -1) {
				bean.setName(paramText.substring(0, pos_2));
				bean.setValue(paramText.substring(pos_2 + 1));
			}
			if (bean.getValue()==null) { bean.setValue(""); };
		} 
		return bean;
	}
	
	/**
	 * 
	 * 인증서와 키를 저장
	 * @param cert 인증서
	 * @param key 키
	 * @param context 안드로이드 컨텍스트
	 * @return 성공 여부
	 */
	public boolean saveCertAndKey(byte[] cert, byte[] key, Context context){
		// Unlike the path-taking overload below, this one turns an IOException into a false result
		// instead of propagating it.
		boolean isSaved = false;
		try {
			isSaved = KSCertificateManager.saveCertAndKey(cert, key, context);
		} catch (IOException e) {
			isSaved = false;
		}
		return isSaved;
	}
	
	/**
	 * 
	 * 경로를 지정해서 인증서와 키를 저장
	 * @param rootPath 경로 이름
	 * @param cert 인증서
	 * @param key 키
	 * @param context 안드로이드 컨텍스트
	 * @return 성공 여부
	 * @throws IOException
	 */
	public boolean saveCertAndKey(String rootPath, byte[] cert, byte[] key, Context context) throws IOException{
		return KSCertificateManager.saveCertAndKey(rootPath, cert, key, context);
	}
	
	@SuppressWarnings("rawtypes")
	public String getQuery(HashMap<String, String> param) throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		String hashKey = null;
		Iterator iter = null;
		boolean first = true;

		iter = param.keySet().iterator();

		while(iter.hasNext()){
			hashKey = (String) iter.next();
			if(first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(hashKey, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(param.get(hashKey), "UTF-8"));
		}

		return result.toString();
	}
}
