/*
 * Manages certificate and private-key file pairs on Android storage through static calls: it
 * locates the native core library, deletes, reads and saves sign and km certificate/key files in
 * NPKI or GPKI directory layouts, and hands password, identity and random operations to
 * KSPkcs8Util. File paths come either from a KSCertificate's getters or from a directory turned
 * into file paths by KSUtil.makeCertFilePath/makeKeyFilePath. Save calls parse the certificate
 * with KSX509Util to build an issuer and subject-DN folder, then use isInsideDir to confirm the
 * folder stays under its storage root before writing. The _T variants recover a password from
 * encrypted input and wipe it after use. crlVerify runs a key exchange over a CrlSession, then
 * sends the encrypted certificate and reads back a status.
 */
package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KSCertificateManager implements CertManagerApi {

	/**
	 * Shared static state written by the libInitialize overloads just before they call
	 * KSNative.getInstance(); the no-argument overload resets it to null.
	 */
	public static String InnerNativeLibraryPath = null;
	
	/**
	 * Looks for the library under the app's private data directory. The field is assigned before
	 * the existence check, so it keeps that path even when -3703 is returned and KSNative is never
	 * touched. Each overload returns its own code (-3700, -3701, -3702), so the caller can tell
	 * which one ran.
	 */
	public static int libInitialize(Context ctx)
	{
		InnerNativeLibraryPath = "/data/data/"+ctx.getPackageName()+"/lib/libKeySharp_Android_Core.so";
		File f = new File(InnerNativeLibraryPath);
		if(!f.exists())
			return -3703;
			
		KSNative.getInstance();
		return -3700;
	}
	
	public static int libInitialize()
	{
		InnerNativeLibraryPath = null;
		
		KSNative.getInstance();
		return -3701;
	}
	
	/**
	 * Appends the fixed library file name to the given directory, e.g. "/x/lib" gives
	 * "/x/lib/libKeySharp_Android_Core.so". Unlike the Context overload, the field is only
	 * assigned after the file is found, so a -3703 result leaves the earlier value in place.
	 */
	public static int libInitialize(String libraryPath)
	{
		String libPath = libraryPath + "/libKeySharp_Android_Core.so";
		File f = new File(libPath);
		if(!f.exists())
			return -3703;
		
		InnerNativeLibraryPath = libPath;
		KSNative.getInstance();
		return -3702;
	}

	/**
	 * A getPath containing "GPKI" selects the GPKI case. There the cert file is deleted before the
	 * key file, and a cert failure returns -3007 before the key is tried. Otherwise, if either
	 * stored path names a directory, the call falls back to the directory overload with getPath.
	 */
	public static int deleteCert(KSCertificate cert)
	{
		String certDir = cert.getPath();
		if(certDir.contains("GPKI"))
		{
			String certPath = KSUtil.makeCertFilePath(cert.getCertPath());
			String keyPath = KSUtil.makeKeyFilePath(cert.getKeyPath());

			if(!(new File(certPath).delete()))
				return -3007;
			if(!(new File(keyPath).delete()))
				return -3008;

			return 0;
		}
		
		File certFile = new File(cert.getCertPath());
		File keyFile = new File(cert.getKeyPath());

		if(certFile.isDirectory() || keyFile.isDirectory()){
			return deleteCert(certDir);
		}
		
		// The && short-circuits, so the key file is left alone when the certificate delete fails;
		// either failure gives -3008.
		if(certFile.delete() && keyFile.delete())
			return 0;

		return -3008;
	}

	/**
	 * Deletes recursively. A missing path gives false. A plain file is deleted directly. For a
	 * directory, only entries accepted by CertFileFilter are visited, and the directory itself is
	 * kept.
	 */
	public static boolean DeleteCerts(String path)
	{
		File file = new File(path);
		if(!file.exists())
			return false;

		if(!file.isDirectory()){
			return file.delete();
		}
		else
		{
			boolean ret = true;
			String[] list = file.list(new CertFileFilter());

			for(String filePath : list)
				ret &= DeleteCerts(new File(file, filePath).getPath());
			return ret;
		}
	}

	/**
	 * A null or empty argument returns -3007. The argument may be a directory or a path ending in
	 * the signCert.der or signPri.key file name. For example, "/a/b/signCert.der" is trimmed to
	 * "/a/b" for the km files and the directory removal.
	 */
	public static int deleteCert(String certDirectory)
	{
		if(certDirectory == null || certDirectory.equals(""))
		    return -3007;

		String path = null;

		if(certDirectory.contains("/signCert.der"))
			path = certDirectory.replace("/signCert.der", "");
		else if(certDirectory.contains("/signPri.key"))
			path = certDirectory.replace("/signPri.key", "");
		else
			path = certDirectory;

		// Both file paths are derived from the untrimmed argument by KSUtil.
		String certPath = KSUtil.makeCertFilePath(certDirectory);
		String keyPath = KSUtil.makeKeyFilePath(certDirectory);

		// Cert failure gives -3007 and key failure gives -3008. The km files below are only
		// reached once both sign files are deleted.
		if(!(new File(certPath).delete()))
			return -3007;
		if(!(new File(keyPath).delete()))
			return -3008;

		// The km pair is optional: each file is removed only if present, and a failed delete is
		// ignored.
		File file1 = new File(path + "/kmCert.der");
		if(file1.exists())
			file1.delete();

		file1 = new File(path + "/kmPri.key");
		if(file1.exists())
			file1.delete();

		// Outside GPKI the directory itself is removed as well. File.delete removes a directory
		// only when it is empty, so any leftover file keeps the directory in place.
		if(!certDirectory.contains("GPKI"))
		{
			file1 = new File(path);
			if(file1.exists())
				file1.delete();
		}
		return 0;
	}

	/**
	 * Resolves the key file from the directory and returns KSPkcs8Util's result code unchanged.
	 */
	public static int changePwd(String dirPath, String oldPasswd, String newPasswd) 
	{
		String keyPath = KSUtil.makeKeyFilePath(dirPath);
		KSPkcs8Util util = new KSPkcs8Util();
		return util.changePwd(keyPath, oldPasswd, newPasswd);
	}
	
	public static int changePwd(KSCertificate cert, String oldPasswd, String newPasswd) 
	{
		// Converts both passwords with String.getBytes, which uses the platform default charset,
		// so the bytes match what the byte-array path receives.
		return changeBytePwd(cert, oldPasswd.getBytes(), newPasswd.getBytes());
	}
	
	public static int changeBytePwd(KSCertificate cert, byte[] oldPasswd, byte[] newPasswd) {
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		return util.changeBytePwd(keyPath, oldPasswd, newPasswd);
	}
	
	/**
	 * Both passwords are recovered before the key file is touched. A KSException from either
	 * decryption returns -3501.
	 */
	public static int changeBytePwd_T(KSCertificate cert, byte[] oldPasswdSec, byte[] oldPasswdSecureKey, byte[] newPasswdSec, byte[] newPasswdSecureKey) {
		byte[] oldPasswd = null;
		byte[] newPasswd = null;
		int ret = 0;
		
		try {
			oldPasswd = KSUtil.getPasswdFromTranskeyEncData(oldPasswdSec, oldPasswdSecureKey);
			newPasswd = KSUtil.getPasswdFromTranskeyEncData(newPasswdSec, newPasswdSecureKey);
		} catch (KSException e) {
			return -3501;
		}
		
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		ret = util.changeBytePwd(keyPath, oldPasswd, newPasswd);
		
		// The plain-text passwords are cleared through KSUtil.removeBytes once the key is
		// rewritten, whatever code it returned.
		KSUtil.removeBytes(oldPasswd);
		KSUtil.removeBytes(newPasswd);
		oldPasswd = newPasswd = null;
		
		return ret;
	}

	public static boolean checkPwd(String dirPath, String passwd) 
	{
		String keyPath = KSUtil.makeKeyFilePath(dirPath);
		KSPkcs8Util  util = new KSPkcs8Util();
		return util.checkPwd(keyPath, passwd);
	}
	
	public static boolean checkPwd(KSCertificate cert, String passwd) 
	{
		String keyPath = cert.getKeyPath();
		KSPkcs8Util  util = new KSPkcs8Util();
		return util.checkPwd(keyPath, passwd);
	}
	
	public static boolean checkBytePwd(KSCertificate cert, byte[] passwd) 
	{
		String keyPath = cert.getKeyPath();
		KSPkcs8Util  util = new KSPkcs8Util();
		return util.checkBytePwd(keyPath, passwd);
	}
	
	/**
	 * A decryption failure returns false, the same result as a wrong password.
	 */
	public static boolean checkBytePwd_T(KSCertificate cert, byte[] passwdSec, byte[] passwdSecureKey) 
	{
		byte[] passwd = null;
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(passwdSec, passwdSecureKey);
		} catch (KSException e) {
			return false;
		}
		
		boolean ret = false;
		
		String keyPath = cert.getKeyPath();
		KSPkcs8Util  util = new KSPkcs8Util();
		ret = util.checkBytePwd(keyPath, passwd);
		
		// Wipes the recovered password after the check, whatever the check returned.
		KSUtil.removeBytes(passwd);
		passwd = null;
		
		return ret;
	}

	/**
	 * Passes both the cert and key paths so KSPkcs8Util.selfUserVerify can check the ID against
	 * the certificate using the password-protected key; its code is returned as is.
	 */
	public static int userVerify(String dirPath, String ID, String passwd) 
	{
		String certPath = KSUtil.makeCertFilePath(dirPath);
		String keyPath = KSUtil.makeKeyFilePath(dirPath);
		KSPkcs8Util util = new KSPkcs8Util();
		return util.selfUserVerify(certPath, keyPath, ID, passwd);
	}
	
	public static int userVerify(KSCertificate cert, String ID, String passwd) 
	{
		String certPath = cert.getCertPath();
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		return util.selfUserVerify(certPath, keyPath, ID, passwd);
	}
	
	public static int userByteVerify(KSCertificate cert, byte[] idn, byte[] passwd) 
	{
		String certPath = cert.getCertPath();
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		return util.selfUserByteVerify(certPath, keyPath, idn, passwd);
	}
	
	/**
	 * Returns -3501 when the password can't be recovered, before any file is read.
	 */
	public static int userByteVerify_T(KSCertificate cert, byte[] idn, byte[] passwdSec, byte[] passwdSecureKey) 
	{
		byte[] passwd = null;
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(passwdSec, passwdSecureKey);
		} catch (KSException e) {
			return -3501;
		}
		int ret = 0;
		String certPath = cert.getCertPath();
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		
		ret = util.selfUserByteVerify(certPath, keyPath, idn, passwd);
		
		KSUtil.removeBytes(passwd);
		passwd = null;
		
		return ret;
	}

	/**
	 * Returns whatever byte array KSPkcs8Util.getRandom extracts from the key file with the
	 * password.
	 */
	public static byte[] getRandom(String dirPath, String passwd) 
	{
		String keyPath = KSUtil.makeKeyFilePath(dirPath);
		KSPkcs8Util util = new KSPkcs8Util();
		return util.getRandom(keyPath, passwd);
	}
	
	public static byte[] getRandom(KSCertificate cert, String passwd) 
	{
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		return util.getRandom(keyPath, passwd);
	}
	
	public static byte[] getRandom(KSCertificate cert, byte[] passwd) 
	{
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		return util.getRandom(keyPath, passwd);
	}
	
	/**
	 * Returns null on decryption failure. Otherwise the recovered password is wiped after the key
	 * is read.
	 */
	public static byte[] getRandom_T(KSCertificate cert, byte[] passwdSec, byte[] passwdSecureKey) 
	{
		byte[] passwd = null;
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(passwdSec, passwdSecureKey);
		} catch (KSException e) {
			return null;
		}
		byte[] ret = null;
		
		String keyPath = cert.getKeyPath();
		KSPkcs8Util util = new KSPkcs8Util();
		ret = util.getRandom(keyPath, passwd);
		
		KSUtil.removeBytes(passwd);
		passwd = null;
		
		return ret;
	}
	
	// Sends the client's key-init message and completes the exchange with the server's reply.
	private static int exchangeKeys(CrlSession session, KSClient client) throws Exception
	{
		// The order is fixed: keyInit is sent with message type 0x01 first, then the call blocks
		// on receive and hands the reply to keyFinal, whose code is returned. Exceptions go to the
		// caller.
		session.send(client.keyInit(), (byte) 0x01); 
		return client.keyFinal(session.receive());
	}

	/**
	 * Each stage (reading the file, connecting, key exchange, send, receive) returns its own fixed
	 * message string instead of throwing. The cert file is resolved from dirPath through
	 * KSUtil.makeCertFilePath.
	 */
	public static String crlVerify(String dirPath, String ip, int port) 
	{
		byte[] result = null;
		KSClient client = new KSClient();
		String certPath = KSUtil.makeCertFilePath(dirPath);
		byte[] certBytes = null;
		try {
			certBytes = KSUtil.readFile(certPath);
		} catch (IOException e) {
			return "인증서를 로드할 수 없습니다.";
		}
		
		CrlSession session = null;
		try {
			session = new CrlSession(ip, port);
		} catch (CrlConnectException e) {
			return "CRL 검증 서버와 연결할 수 없습니다.";
		}
		
		try {
			int ret = exchangeKeys(session, client);
			
			// A -100 result gets one more full exchange on the same session. Any other negative
			// code, or a second negative result, returns the failure message with the code
			// appended.
			if(ret < 0)
			{
				if(ret != -100)
					return "CRL 검증 서버와 키교환을 실패하였습니다.[" + ret + "]";
				ret = exchangeKeys(session, client);
				if(ret < 0)
					return "CRL 검증 서버와 키교환을 실패하였습니다.[" + ret + "]";
			}
		} catch (Exception e) {
			return "CRL 검증 서버와 키교환을 실패하였습니다.";
		}
		try {
			// 2-byte big-endian length prefix followed by the certificate
			byte[] buffer = new byte[certBytes.length + 2];
			// Only the low 16 bits of the length are sent. For example, a 300-byte certificate
			// gives the prefix bytes 0x01, 0x2C.
			buffer[0] = (byte) ((certBytes.length >>> 8) & (0xFF));
			buffer[1] = (byte) ((certBytes.length) & (0xFF));
            System.arraycopy(certBytes, 0, buffer, 2, certBytes.length);
            // The whole prefixed buffer is encrypted with the key set up by the exchange and sent
            // as message type 0xF0.
            session.send(client.encrypt(buffer), (byte) 0xF0);
            		
		} catch (Exception e) {
			return "CRL 검증 서버로 메시지를 전송할 수 없습니다.";
		}
		
		try {
			// A valid certificate is answered with a sealed record holding the status 0; a revoked
			// one with an empty reply.
			if((result = session.receive()) != null && client.decrypt(result)[0] == 0)
				return "해당 인증서는 유효한 인증서입니다.";
			else
				return "해당 인증서는 유효하지 않은 인증서입니다.";
		} catch (Exception e) {
			e.printStackTrace();
			return "CRL 검증 서버로부터 메시지를 수신할 수 없습니다.";
		}
	}
	
	public static String crlVerify(KSCertificate cert, String ip, int port) 
	{
		return crlVerify(cert.getCertPath(), ip, port);
	}

	/**
	 * Reads the fixed km certificate file name inside the given directory; any IOException gives
	 * null.
	 */
	public static byte[] getKmCert(String dirPath) {
		byte[] data = null;
		try {
			data = KSUtil.readFile(dirPath+"/kmCert.der");
		} catch (IOException e) {
			return null;
		}
		
		if(data == null)
			return null;

		return data;
	}

	/**
	 * Same as the directory overload, using the certificate's getDirPath.
	 */
	public static byte[] getKmCert(KSCertificate cert) {
		byte[] data = null;
		String dirPath = cert.getDirPath();
		try {
			data = KSUtil.readFile(dirPath+"/kmCert.der");
		} catch (IOException e) {
			return null;
		}
		
		if(data == null)
			return null;

		return data;
	}

	/**
	 * Reads the fixed km key file name in the directory; IOException gives null.
	 */
	public static byte[] getKmPri(String dirPath) {
		byte[] data = null;

		try{
			data = KSUtil.readFile(dirPath+"/kmPri.key");
		}
		catch(IOException e)
		{
			return null;
		}

		return data;
	}

	public static byte[] getKmPri(KSCertificate cert) {
		byte[] data = null;

		String dirPath = cert.getDirPath();

		try{
			data = KSUtil.readFile(dirPath+"/kmPri.key");
		}
		catch(IOException e)
		{
			return null;
		}

		return data;
	}

	/**
	 * Unlike the km getters, the file name comes from KSUtil.makeCertFilePath; a read failure
	 * gives null.
	 */
	public static byte[] getCert(String dirPath) {
		String certPath = KSUtil.makeCertFilePath(dirPath);
		byte[] data = null;
		try
		{
			data = KSUtil.readFile(certPath);
		}catch(IOException e)
		{
			return null;
		}

		return data;
	}

	public static byte[] getCert(KSCertificate cert) {
		String certPath = cert.getCertPath();
		byte[] data = null;

		try
		{
			data = KSUtil.readFile(certPath);
		}catch(IOException e)
		{
			return null;
		}

		return data;
	}

	/**
	 * The key file path comes from KSUtil.makeKeyFilePath; a read failure gives null.
	 */
	public static byte[] getPri(String dirPath) {
		String keyPath = KSUtil.makeKeyFilePath(dirPath);
		byte[] data = null;

		try{
			data = KSUtil.readFile(keyPath);
		}catch(IOException e)
		{
			return null;
		}

		return data;
	}

	public static byte[] getPri(KSCertificate cert) {
		String keyPath = cert.getKeyPath();
		byte[] data = null;

		try{
			data = KSUtil.readFile(keyPath);
		}
		catch(IOException e){
			return null;
		}

		return data;
	}
	
	/**
	 * Builds root/NPKI/<issuer organization>/USER/<subject DN>. For example, "/s" becomes
	 * "/s/NPKI/<org>/USER/<dn>", after a trailing slash is added if missing. Any exception,
	 * including a parse failure, gives false.
	 */
	public static boolean savekmCertAndKey(String dirPath, byte[] kmcert, byte[] kmkey, Context ctx)
	{
		try{
			if(dirPath == null)
				return false;

			if(!dirPath.endsWith("/"))
				dirPath += "/";

			KSX509Util X509Util = new KSX509Util(kmcert);
			String subjectName = new String(X509Util.issuer.getOrganization());
			String subjectDn = X509Util.getSubjectDn();

			KSCertificateLoader.ensureStorageDirectories(dirPath, ctx);
			String npkiRoot = dirPath+"NPKI";
			dirPath+="NPKI"+"/"+buildUserCertDir(subjectName, subjectDn);
			// The subject DN comes from the certificate, so a DN containing ".." could lead
			// outside NPKI. The canonical-path check refuses such a path before any directory is
			// created.
			if(!isInsideDir(npkiRoot, dirPath))
				return false;
			File f = new File(dirPath);
			f.mkdirs();
			KSUtil.saveFileAppend(dirPath+"/kmCert.der", kmcert, false);
			KSUtil.saveFileAppend(dirPath+"/kmPri.key", kmkey, false);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The IOException in the signature is never thrown from the body, because every exception is
	 * caught and turned into false.
	 */
	public static boolean saveCertAndKey(String dirPath, byte[] cert, byte[] key, Context ctx)
			throws IOException{
		try{

			if(dirPath == null)
				return false;

			if(!dirPath.endsWith("/"))
				dirPath += "/";
			KSX509Util X509Util = new KSX509Util(cert);
			// The GPKI case stores flat files named after the issuer common name, <cn>_sig.cer and
			// <cn>_sig.key, in GPKI/Certificate/class2. Both names are checked against that
			// directory before mkdirs runs.
			if(X509Util.isGpki())
			{
				String subjectName = new String(X509Util.issuer.getCommonName());
				String gpkiDir = dirPath+"/GPKI/Certificate/class2/";
				if(!isInsideDir(gpkiDir, gpkiDir+subjectName+"_sig.cer") || !isInsideDir(gpkiDir, gpkiDir+subjectName+"_sig.key"))
					return false;
				(new File(dirPath+"/GPKI/Certificate/class2/")).mkdirs();
				KSUtil.saveFileAppend(dirPath+"/GPKI/Certificate/class2/"+subjectName+"_sig.cer", cert, false);
				KSUtil.saveFileAppend(dirPath+"/GPKI/Certificate/class2/"+subjectName+"_sig.key", key, false);
			}
			else {
				// The non-GPKI case uses the same NPKI organization/USER/DN layout and containment
				// check as savekmCertAndKey.
				String subjectName = new String(X509Util.issuer.getOrganization());
				String subjectDn = X509Util.getSubjectDn();
				KSCertificateLoader.ensureStorageDirectories(dirPath, ctx);
				String npkiRoot = dirPath + "NPKI";
				dirPath += "NPKI" + "/" + buildUserCertDir(subjectName, subjectDn);
				if(!isInsideDir(npkiRoot, dirPath))
					return false;
				File f = new File(dirPath);
				f.mkdirs();
				KSUtil.saveFileAppend(dirPath + "/signCert.der", cert, false);
				KSUtil.saveFileAppend(dirPath + "/signPri.key", key, false);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean saveCertAndKey(byte[] cert, byte[] key, Context ctx)
			throws IOException{
        // The storage root comes from KSCertificateLoader.getAbsolutePath using the current
        // external storage state.
        String extPath = KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(), "/", ctx);

        return saveCertAndKey(extPath, cert, key, ctx);
    }

    public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, Context ctx)
            throws IOException{
        // The state token "app" is passed to getAbsolutePath to pick the root; the sibling methods
        // pass "mounted".
        String state = "app";
        String extPath = KSCertificateLoader.getAbsolutePath(state ,ctx);

        return saveCertAndKey(extPath, cert, key, ctx);

    }

    public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, Context ctx)
            throws IOException{
        String state = "mounted";
        String extPath = KSCertificateLoader.getAbsolutePath(state ,ctx);

        return saveCertAndKey(extPath, cert, key, ctx);

    }
	
	public static boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context ctx)
			throws IOException{
		// The sign pair is saved first, and && skips the km save if that fails. If the km save
		// fails afterwards, the sign files already written stay on disk.
		return (saveCertAndKey(KSCertificateLoader.getDefaultStorageRoot(ctx), cert, key, ctx) && savekmCertAndKey(KSCertificateLoader.getDefaultStorageRoot(ctx), kmcert, kmkey, ctx)) ? true : false;
	}

    public static boolean saveCertAndKeytoSDCard(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context ctx)
            throws IOException{
        String state = "mounted";
        String extPath = KSCertificateLoader.getAbsolutePath(state ,ctx);
        // Same order and short-circuit as the default-root version, under the "mounted" root.
        return (saveCertAndKey(extPath, cert, key, ctx) && savekmCertAndKey(extPath, kmcert, kmkey, ctx)) ? true : false;
    }

    public static boolean saveCertAndKeytoApp(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context ctx)
            throws IOException{
        String state = "app";
        String extPath = KSCertificateLoader.getAbsolutePath(state ,ctx);
        return (saveCertAndKey(extPath, cert, key, ctx) && savekmCertAndKey(extPath, kmcert, kmkey, ctx)) ? true : false;
    }

	/**
	 * A certificate that fails to parse gives false. Write failures are rethrown as a new
	 * IOException without the cause. The given cert and key are written under the km file names.
	 */
	public static boolean saveCertAndKey_Km(byte[] cert, byte[] key, Context ctx)
			throws IOException{

		KSX509Util X509Util = null;
		try {
			X509Util = new KSX509Util(cert);
		} catch (KSException e) {
			e.printStackTrace();
			return false;
		}
		String subjectName = new String(X509Util.issuer.getOrganization());
		String subjectDn = X509Util.getSubjectDn();
		// When external storage is not mounted, the private /data/data/<package> tree is used;
		// otherwise the tree under externalRoot.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			try{
				KSCertificateLoader.ensureStorageDirectories("/data/data/"+ctx.getPackageName(), ctx);
				String certPath = getInternalUserDir(subjectName, subjectDn, ctx);
				KSUtil.saveFileAppend(certPath+"/kmCert.der", cert, false);
				KSUtil.saveFileAppend(certPath+"/kmPri.key", key, false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}
		else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			try{
				KSCertificateLoader.ensureStorageDirectories(externalRoot, ctx);
				String certPath = getExternalUserDir(subjectName, subjectDn, ctx);
				KSUtil.saveFileAppend(certPath+"/kmCert.der", cert, false);
				KSUtil.saveFileAppend(certPath+"/kmPri.key", key, false);

			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}

		return true;
	}

	/**
	 * The folder is derived from the sign certificate only. All four files are written into that
	 * one folder, sign pair first.
	 */
	public static boolean saveCertAndKey_Sign_Km(byte[] signCert, byte[] signPri, byte[] kmCert, byte[] kmPri, Context ctx)
			throws IOException{
		KSX509Util X509Util = null;
		try {
			X509Util = new KSX509Util(signCert);
		} catch (KSException e) {
			e.printStackTrace();
			return false;
		}
		String subjectName = new String(X509Util.issuer.getOrganization());
		String subjectDn = X509Util.getSubjectDn();
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			try{

                KSCertificateLoader.ensureStorageDirectories("/data/data/"+ctx.getPackageName(), ctx);
				String certPath = getInternalUserDir(subjectName, subjectDn, ctx);
				KSUtil.saveFileAppend(certPath+"/signCert.der", signCert, false);
				KSUtil.saveFileAppend(certPath+"/signPri.key", signPri, false);
				KSUtil.saveFileAppend(certPath+"/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(certPath+"/kmPri.key", kmPri, false);

			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}
        else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
			try{

                KSCertificateLoader.ensureStorageDirectories(externalRoot, ctx);
				String certPath = getExternalUserDir(subjectName, subjectDn, ctx);
				KSUtil.saveFileAppend(certPath+"/signCert.der", signCert, false);
				KSUtil.saveFileAppend(certPath+"/signPri.key", signPri, false);
				KSUtil.saveFileAppend(certPath+"/kmCert.der", kmCert, false);
				KSUtil.saveFileAppend(certPath+"/kmPri.key", kmPri, false);			

			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}

		return true;
	}

	/**
	 * Each named branch builds the same string as the fallback, so the result is always
	 * <root>/NPKI/<caName>. Only the root changes with the mount state. caName must not be null.
	 */
	public static String getCaCertPath(String caName, Context ctx) {

        String caCertDir = null;

        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(caName.equals("yessign"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"yessign";
            else if(caName.equals("DalroNia"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"DalroNia";
            else if(caName.equals("KICA"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"KICA";
            else if(caName.equals("CrossCert"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"CrossCert";
            else if(caName.equals("TradeSign"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"TradeSign";
            else if(caName.equals("NCASign"))
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"NCASign";
            else
                caCertDir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+caName;
        } else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(caName.equals("yessign"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"yessign";
            else if(caName.equals("DalroNia"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"DalroNia";
            else if(caName.equals("KICA"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"KICA";
            else if(caName.equals("CrossCert"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"CrossCert";
            else if(caName.equals("TradeSign"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"TradeSign";
            else if(caName.equals("NCASign"))
                caCertDir = externalRoot+"/"+"NPKI"+"/"+"NCASign";
            else
                caCertDir = externalRoot+"/"+"NPKI"+"/"+caName;
        }
		return caCertDir;
	}

	/**
	 * Relative folder "<org>/USER/<dn>", appended below an NPKI root.
	 */
	private static String buildUserCertDir(String subjectName, String subjectDn) {
		return subjectName+"/"+"USER"+"/"+subjectDn;
	}

	/**
	 * Both paths are resolved canonically, so ".." and symbolic links are followed before
	 * comparing. For example, base "/s/NPKI" and path "/s/NPKI/../x" resolve to "/s/x", which is
	 * rejected. The appended separator stops "/s/NPKIx" from matching. An I/O error gives false.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Named issuers and the fallback give the same NPKI path. The four government organization
	 * names map to the shared GPKI class2 directory, with no DN folder.
	 */
	private static String getExternalUserDir(String subjectName, String subjectDn, Context ctx) {
		String dir = null;
		if(subjectName.equals("yessign"))
			dir = externalRoot+"/"+"NPKI"+"/"+"yessign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("DalroNia"))
			dir = externalRoot+"/"+"NPKI"+"/"+"DalroNia"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("KICA"))
			dir = externalRoot+"/"+"NPKI"+"/"+"KICA"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("CrossCert"))
			dir = externalRoot+"/"+"NPKI"+"/"+"CrossCert"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("TradeSign"))
			dir = externalRoot+"/"+"NPKI"+"/"+"TradeSign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("NCASign"))
			dir = externalRoot+"/"+"NPKI"+"/"+"NCASign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("Government of Korea") || "Republic of Korea".equals(subjectName) || "Public of Korea".equals(subjectName) || "Private of Korea".equals(subjectName))
			dir = externalRoot+"/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
		else
			dir = externalRoot+"/"+"NPKI"+"/"+subjectName+"/"+"USER"+"/"+subjectDn;
		
		String gpkiDir = externalRoot+"/"+"GPKI"+"/"+"Certificate"+"/"+"class2";
		// Any non-GPKI result must stay under externalRoot/NPKI, otherwise
		// IllegalArgumentException is thrown. The directory is then created, and the mkdirs result
		// is not checked.
		if(!dir.equals(gpkiDir) && !isInsideDir(externalRoot+"/"+"NPKI", dir))
			throw new IllegalArgumentException("invalid certificate directory");
		File f = new File(dir);
		f.mkdirs();
		return dir;
	}
	
	/**
	 * Mirrors getExternalUserDir for the private tree. The GPKI case maps to
	 * /data/data/GPKI/Certificate/class2, which is not under the package directory, so it is
	 * exempted from the NPKI containment check.
	 */
	private static String getInternalUserDir(String subjectName, String subjectDn, Context ctx) {
		String dir = null;
		if(subjectName.equals("yessign"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"yessign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("DalroNia"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"DalroNia"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("KICA"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"KICA"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("CrossCert"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"CrossCert"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("TradeSign"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"TradeSign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("NCASign"))
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+"NCASign"+"/"+"USER"+"/"+subjectDn;
		else if(subjectName.equals("Government of Korea") || "Republic of Korea".equals(subjectName) || "Public of Korea".equals(subjectName) || "Private of Korea".equals(subjectName))
			dir = "/data/data/GPKI"+"/"+"Certificate"+"/"+"class2";
		else
			dir = "/data/data/"+ctx.getPackageName()+"/"+"NPKI"+"/"+subjectName+"/"+"USER"+"/"+subjectDn;
		
		String gpkiDir = "/data/data/GPKI"+"/"+"Certificate"+"/"+"class2";
		if(!dir.equals(gpkiDir) && !isInsideDir("/data/data/"+ctx.getPackageName()+"/"+"NPKI", dir))
			throw new IllegalArgumentException("invalid certificate directory");
		File f = new File(dir);
		f.mkdirs();
		return dir;
	}

	public static int verifyChainCert(byte[] subCert, byte[] superCert){
		// Passes each array with its length to the native chain check and returns the native code.
		// A null array throws before the native call.
		return KSNative.getInstance().KSVerifyChain(subCert, subCert.length, superCert, superCert.length);

	}

	private static String md5Hex (String message) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md.update(message.getBytes());
		byte[] hash = md.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<hash.length;i++) {
			// Adding 0x100 and dropping the first character keeps a leading zero. For example,
			// byte 0x0A becomes 0x10A, then "10a", then "0a", so the digest gives 32 lower-case
			// hex characters.
			hexString.append(Integer.toString((0xFF & hash[i]) + 0x100,16).substring(1));
		}
		return hexString.toString();
	}

	public static boolean saveCertAndKey_ISP(String cert, String key, String dirPath, Context ctx) throws IOException{
		try{
			String hexBig;
			String hex;
			byte[] certBytes = KSPem.decode(cert);

			// substring(24) keeps the last 8 hex characters, and the loop below reverses them in
			// pairs, e.g. "a1b2c3d4" becomes "d4c3b2a1". If md5Hex returns null, the
			// NullPointerException is caught below and false is returned.
			hex = md5Hex(new KSX509Util(certBytes).getSubjectDn()).substring(24);
			// reverse the byte order of the last four digest bytes
			hexBig = "";
			for (int i = hex.length() - 2;i >= 0; i -= 2) {
				hexBig = hexBig + hex.substring(i,i+2);
			}

			File tempf = new File(dirPath);
			if(!tempf.exists()) {
				tempf.mkdirs();
			}

			// Returns false when the path exists but is not a directory, for example a regular
			// file with that name.
			if (!tempf.isDirectory())
				return false;

			// The original PEM strings, not the decoded bytes, are written to <hex>.cert and
			// <hex>.priv.
			KSUtil.saveFileAppend(dirPath+"/"+hexBig+".cert", cert.getBytes(), false);
			KSUtil.saveFileAppend(dirPath+"/"+hexBig+".priv", key.getBytes(), false);

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean saveCertAndKey_ISP(String cert, String key, Context ctx) throws IOException{
		// Files go to a VCard folder under KSCertificateLoader's default storage root.
		String dirPath = KSCertificateLoader.getDefaultStorageRoot(ctx);
		dirPath+="/VCard";
		return (saveCertAndKey_ISP(cert, key, dirPath, ctx));
	}
}
