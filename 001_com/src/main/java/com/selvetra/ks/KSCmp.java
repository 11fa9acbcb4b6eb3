/*
 * Runs certificate issuance, renewal and revocation against a CMP server: each flow checks its
 * inputs, drives a fixed sequence of KSNative steps, and passes the bytes those steps produce to
 * and from the server over the KSNet connection kept in the ios field. Each message travels in a
 * five-byte frame written by tcpBasedSend and read by tcpBasedRecv. The frame holds a four-byte
 * big-endian length that counts the type byte, followed by the type byte itself. Results come back
 * as a Hashtable with CODE and MESSAGE entries, not as exceptions. After a successful final step,
 * the saveCert/saveKmCert family pulls the new certificate and keys out of the native layer and
 * writes them through KSCertificateManager. cmpStep and billFlag are static, so every instance
 * shares them, and a flow must set mCaName before anything is sent.
 */
package com.selvetra.ks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.dalronia.securedata.ProtectedData;
import com.dalronia.securedata.SecureData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Instances keep the current connection, the selected CA and the last fetched certificate material
 * in fields, so one instance should not run two flows at the same time.
 */
public class KSCmp {

	/**
	 * Passed to the native init calls as the isNew argument; the issue overloads that take no mode
	 * use NEW.
	 */
	public static final int NEW	 = 1;
	public static final int RECOVERY = 2;
	
	/**
	 * CA identifiers passed as caName; tcpBasedSend refuses to send for any value other than these
	 * three.
	 */
	public static final int CMP_CA_YESSIGN   = 200;
	public static final int CMP_CA_DALRONIA = 300;
	public static final int CMP_CA_SIGNGATE  = 400;
	
	/**
	 * Set by issue, update, updatePWD and revoke before their first send, because tcpBasedSend
	 * checks it on every frame.
	 */
	private int mCaName;
	/**
	 * Returned by getLastError; no method shown here assigns it.
	 */
	private int mErrCode;
	/**
	 * Connection for the flow in progress, replaced by a new KSNet on each issue, update or revoke
	 * and closed at the end of that flow.
	 */
	private KSNet ios;
	
	/**
	 * Values for the fifth frame byte; tcpBasedSend writes only CMP_TCPFLAG_PKIMSG.
	 */
	public static final byte CMP_TCPFLAG_PKIMSG        = 0;
	public static final byte CMP_TCPFLAG_POLLREP       = 1;
	public static final byte CMP_TCPFLAG_POLLREQ       = 2;
	public static final byte CMP_TCPFLAG_NEGPOLLREP    = 3;
	public static final byte CMP_TCPFLAG_PARTIALMSGREP = 4;
	public static final byte CMP_TCPFLAG_FINALMSGREP   = 5;
	public static final byte CMP_TCPFLAG_ERRORMSGREP   = 6;
	
	/**
	 * Progress markers stored in cmpStep during issue, so a caller can tell from getCmpStep how
	 * far a failed issuance got.
	 */
	public static final byte CMP_STEP_ISSUE_INIT  = 1;
	public static final byte CMP_STEP_ISSUE_1     = 2;
	public static final byte CMP_STEP_ISSUE_2     = 3;
	public static final byte CMP_STEP_ISSUE_3     = 4;
	public static final byte CMP_STEP_ISSUE_FINAL = 5;
	public static final byte CMP_STEP_ISSUE_SUCC  = 6;
	
	/**
	 * Static, so an issue on one instance overwrites the step seen by every other instance; update
	 * and revoke never change it.
	 */
	private static byte cmpStep = (byte) 0;
	/**
	 * Static and set only by setBillFlag, so the choice between the plain and the Bill init call
	 * holds for all instances until it is changed again.
	 */
	private static int billFlag = 0;
	
	/**
	 * Filled by the save methods with the material last fetched from the native layer; kmcert and
	 * kmkey are set only by the KM save paths.
	 */
	public byte[] kmcert, kmkey, cert;
	public byte[] key;
	public String certPath;
	
	public int getLastError() {
		return mErrCode;
	}
	
	/**
	 * Frames one outgoing message and writes it in a single call, so the header and body reach the
	 * stream together.
	 */
	private void tcpBasedSend(byte[] in) throws KSException, IOException {
		// The length field counts the body plus the one type byte. For a 300-byte body, len is 301
		// (0x0000012D) and the header becomes 00 00 01 2D 00.
		int len = in.length + 1;
		byte[] head = new byte[5];
		byte[] out = new byte[in.length + 5];
		
		// The CA check happens before anything is written, so an unsupported mCaName leaves the
		// stream untouched; issue maps this KSException to CE404.
		if(mCaName != CMP_CA_YESSIGN && mCaName != CMP_CA_SIGNGATE && mCaName != CMP_CA_DALRONIA) {
			throw new KSException("Not supported CA : " + mCaName);
		}
		
		/* message body length */
		head[0] = (byte) (len >>> 24 & 0xFF);
		// Bytes are taken from the most significant end down, giving the big-endian order that
		// tcpBasedRecv reassembles.
		head[1] = (byte) (len >>> 16 & 0xFF);
		head[2] = (byte) (len >>>  8 & 0xFF);
		head[3] = (byte) (len >>>  0 & 0xFF);
		
		/* message type */
		head[4] = CMP_TCPFLAG_PKIMSG;
		
		// out is laid out as the 5-byte header at offsets 0–4, followed by the body from offset 5.
		System.arraycopy(head, 0, out, 0, 5);
		System.arraycopy(in, 0, out, 5, in.length);
		
		// Write failures surface as IOException, which the callers map to IO501.
		ios.write(out);
	}
	
	/**
	 * Reads one framed reply and returns only its body, without the header and type byte.
	 */
	private byte[] tcpBasedRecv() throws KSException, IOException {
		byte[] head = new byte[5];
		// readFully blocks until all five header bytes arrive; a short stream surfaces as
		// IOException, which the callers map to IO502.
		ios.readFully(head);
		
		int len = 0;
		// Each byte is shifted, then masked, so the sign bits that Java adds to a negative byte
		// are cleared. For example, head bytes 00 00 01 2D rebuild len = 301.
		len  = head[0] << 24 & 0xFF000000;
		len += head[1] << 16 & 0x00FF0000;
		len += head[2] <<  8 & 0x0000FF00;
		len += head[3]       & 0x000000FF;
		
		// The length must cover at least the type byte and may be at most 32768, which bounds the
		// body to 0–32767 bytes. A header of 00 00 00 00 fails here, and the callers report LE600.
		if(len < 1 || len > 32768) {
			throw new KSException("Invalid data length : " + len);
		} else {
			// The type byte is already part of the header buffer, so only len - 1 body bytes
			// remain to read; for len 301 that is 300 bytes. The type value itself is not
			// examined.
			len = len - 1;
			byte[] data = new byte[len];
			ios.readFully(data);
			
			return data;
		}
	}
	
	/**
	 * Zero selects the plain init calls in issue and update; any other value selects the Bill
	 * variants. The field is static, so the setting is shared across instances.
	 */
	public void setBillFlag(int flag) {
		billFlag = flag;
	}
	
	/**
	 * Turns the KSException thrown by ProtectedData.getData or SecureData.getData into a result
	 * table for the two known codes.
	 */
	private Hashtable<String, Object> createCMPResultFromKSException(KSException e) {
		// Only -3802 maps to TR100 and only -3801 maps to PE800.
		switch(e.errorCode) {
		case -3802: // password decryption failed
			return createCMPResult("TR100", "Cert password decryption error");
		case -3801: // invalid password
			return createCMPResult("PE800", "Invalid Password");
		}
		// Any other errorCode escapes the wrapper that called this as an
		// UnsupportedOperationException, not as a result table.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Fixed CA endpoint on port 4099, with isTest choosing between the two addresses; the CA is
	 * always DalroNia and the mode always NEW.
	 */
	public Hashtable<String, Object> issue(String refNum, String authCode, ProtectedData password, int keySize, Context context, boolean isTest) {
		// Both branches use port 4099 and a fixed caName; only the address depends on isTest. The
		// call goes through the ProtectedData overload, so the password is cleared after the
		// issuance.
		String ip;
		int port;
		int caName = CMP_CA_DALRONIA;
		if(isTest) {
			ip = "203.0.113.11";
			port = 4099;
		} else {
			ip = "203.0.113.10";
			port = 4099;
		}
		// Saves under the default storage root of the context.
		return issue(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, password, ip, port, caName, keySize, NEW, context);
	}
	
	/**
	 * Uses the default storage root and the NEW mode.
	 */
	public Hashtable<String, Object> issue(String refNum, String authCode, ProtectedData password, String ip, int port, int caName, int keySize, Context context) {
		return issue(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, password, ip, port, caName, keySize, NEW, context);
	}
	
	/**
	 * Fills in NEW as the mode for callers that give a save path.
	 */
	public Hashtable<String, Object> issue(String savePath, String refNum, String authCode, ProtectedData password, String ip, int port, int caName, int keySize, Context context) {
		return issue(savePath, refNum, authCode, password, ip, port, caName, keySize, NEW, context);
	}
	
	/**
	 * Same as the save-path overload, with the default storage root.
	 */
	@SuppressWarnings("deprecation")
	public Hashtable<String, Object> issue(String refNum, String authCode, ProtectedData certPassword, String ip, int port, int caName, int keySize, int isNew, Context context) {
		return issue(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, certPassword, ip, port, caName, keySize, isNew, context);
	}
	
	/**
	 * Unwraps the ProtectedData once and passes the raw bytes to the byte-array issue.
	 */
	@SuppressWarnings("deprecation")
	public Hashtable<String, Object> issue(String savePath, String refNum, String authCode, ProtectedData password, String ip, int port, int caName, int keySize, int isNew, Context context) {
		// getData may throw KSException before any network work starts;
		// createCMPResultFromKSException handles that case.
		try {
			return issue(savePath, refNum, authCode, password.getData(), ip, port, caName, keySize, isNew, context);
		} catch (KSException e) {
			return createCMPResultFromKSException(e);
		} finally {
			// Runs on success, on a mapped error and on an escaping exception, so the password
			// wrapper is cleared in every case.
			password.clear();
		}
	}
	
	/**
	 * Core issuance. It checks the inputs, runs native init, then makes three request rounds over
	 * one connection: issue-1 sends and receives, issue-2 sends and receives, and issue-3 only
	 * sends. It then finalises, closes the connection and saves the result. After the connection
	 * opens, every failure goes through cmpClose so the socket is closed.
	 */
	@SuppressWarnings("deprecation")
	public Hashtable<String, Object> issue(String savePath, String refNum, String authCode, byte[] pwd, String ip, int port, int caName, int keySize, int isNew, Context context) {
		// Each early return fills this table with a CODE and MESSAGE; the NL7xx codes mark a
		// missing input, checked in order.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		// refNum, authCode and ip are compared with equals, so a null value raises
		// NullPointerException and does not produce an NL code; only pwd is checked for null.
		if(refNum.equals("")) {
			resultHashtable.put("CODE", "NL700");
			resultHashtable.put("MESSAGE", "참조번호가 없습니다.");
			return resultHashtable;
		}
		
		if(authCode.equals("")) {
			resultHashtable.put("CODE", "NL701");
			resultHashtable.put("MESSAGE", "인가코드가 없습니다.");
			return resultHashtable;
		}
		
		if(pwd == null) {
			resultHashtable.put("CODE", "NL702");
			resultHashtable.put("MESSAGE", "인증서 비밀번호가 없습니다.");
			return resultHashtable;
		}
		
		if(ip.equals("")) {
			resultHashtable.put("CODE", "NL703");
			resultHashtable.put("MESSAGE", "ip is null");
			return resultHashtable;
		}
		
		if(new Integer(port) == null) {
			resultHashtable.put("CODE", "NL704");
			resultHashtable.put("MESSAGE", "port is null");
			return resultHashtable;
		}
		
		if(new Integer(caName) == null) {
			resultHashtable.put("CODE", "NL705");
			resultHashtable.put("MESSAGE", "caName is null");
			return resultHashtable;
		}
		
		if(new Integer(keySize) == null) {
			resultHashtable.put("CODE", "NL706");
			resultHashtable.put("MESSAGE", "keySize is null");
			return resultHashtable;
		}
		
		// in holds the body of the last server reply, and out holds the request trimmed to the
		// length the native step reported.
		byte[] in = null;
		byte[] out = null;
		// Shared output buffer for cmpIssue1–3; each call writes its request here and returns the
		// number of bytes used, or a negative error.
		byte[] tmp = new byte[3072];
		
		// Must be set before the first tcpBasedSend, which checks this value on every frame.
		mCaName = caName;
		
		int ret = 0;
		// Marks the start of a new issuance, so a failure inside init leaves cmpStep at
		// CMP_STEP_ISSUE_INIT.
		cmpStep = CMP_STEP_ISSUE_INIT;
		
		// billFlag decides which init variant runs. Both take the same arguments, including the
		// raw password bytes.
		if(billFlag == 0) {
			ret = KSNative.getInstance().cmpIssueInit(refNum, authCode, pwd, caName, keySize, isNew);
		} else {
			ret = KSNative.getInstance().cmpIssueInitBill(refNum, authCode, pwd, caName, keySize, isNew);
		}
		// A negative init result is returned as the CODE text, for example "-1100", with the
		// message from the native layer. No connection exists yet, so cmpClose is not used.
		if(ret < 0) {
			resultHashtable.put("CODE", String.valueOf(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		// Advanced before connecting, so a connection failure still reports CMP_STEP_ISSUE_1
		// through getCmpStep.
		cmpStep = CMP_STEP_ISSUE_1;
		
		/* socket connect */
		try {
			// The connection opens only after native init succeeds, so a rejected init never
			// touches the network.
			ios = new KSNet(ip, port);
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT300");
			resultHashtable.put("MESSAGE", e2.getMessage());
			return resultHashtable;
		}
		
		/* issue-1 */
		ret = KSNative.getInstance().cmpIssue1(tmp, isNew);
		if(ret < 0) {
			// From this point the socket is open, so failures return through cmpClose, which
			// closes it and reports close trouble in the same result.
			return cmpClose(Integer.toString(ret), cmpErrMsg());
		}
		
		/* recvive data trim */
		out = new byte[ret];
		// Copies only the first ret bytes of tmp, because the rest of the 3072-byte buffer is
		// unused space. For ret 850, out holds tmp[0..849].
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			// The send errors are IO501 for a stream failure and CE404 for an unsupported mCaName;
			// receive errors map to IO502 and LE600.
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();			
			return cmpClose("IO501" , e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return cmpClose("CE404", e1.getMessage());
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();			
			return cmpClose("IO502" , e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return cmpClose("LE600", e1.getMessage());
		}
		
		// cmpIssue2 needs the reply to issue-1 as its input, so the steps must run in this order
		// on the same connection.
		cmpStep = CMP_STEP_ISSUE_2;
		/* issue-2 */
		ret = KSNative.getInstance().cmpIssue2(tmp, in, in.length, isNew);
		if(ret < 0) {
			return cmpClose(Integer.toString(ret), cmpErrMsg());
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();			
			return cmpClose("IO501" , e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return cmpClose("CE404", e1.getMessage());
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();			
			return cmpClose("IO502" , e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return cmpClose("LE600", e1.getMessage());
		}
		
		// The reply to issue-2 feeds cmpIssue3. Its request is sent, but no reply is read before
		// the final step.
		cmpStep = CMP_STEP_ISSUE_3;
		/* issue-3 */
		ret = KSNative.getInstance().cmpIssue3(tmp, in, in.length, isNew);
		if(ret < 0) {
			return cmpClose(Integer.toString(ret), cmpErrMsg());
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		// This is the last frame of the exchange; after it, only native work and the close remain.
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();			
			return cmpClose("IO501", e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return cmpClose("CE404", e1.getMessage());
		}
		
		// cmpIssueFinal takes no arguments and works on the state left by the earlier native
		// steps.
		cmpStep = CMP_STEP_ISSUE_FINAL;
		/* issue-final */
		ret = KSNative.getInstance().cmpIssueFinal();
		// A non-negative result is kept in ret and chooses the save path below: 1 saves a user
		// pair, 2 saves a user pair plus a KM pair.
		if(ret < 0) {
			return cmpClose(Integer.toString(ret), cmpErrMsg());	
		}
		
		// Recorded as success before the close and the save, so a later close or save failure
		// still shows CMP_STEP_ISSUE_SUCC.
		cmpStep = CMP_STEP_ISSUE_SUCC;
		// The connection is closed directly here, and a close failure is reported as NT301 without
		// anything being saved.
		try {
			ios.close();
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT301");
			resultHashtable.put("MESSAGE", "Net Close failed");
			return resultHashtable;
		}
		
		// The save methods fetch the new material from the native layer and write it under
		// savePath.
		Hashtable<String, Object> saveResult = null;
		
		// ret 1 stores one certificate and key; ret 2 also fetches and stores the KM certificate
		// and key.
		if(ret == 1) { // user certificate
			saveResult = saveCert(savePath, context);
		} else if(ret == 2) { // KM certificate
			saveResult = saveKmCert(savePath, context);
		}
		
		// The save methods report success as CE400; any other code is passed through unchanged as
		// the overall result.
		String saveResultCode = (String) saveResult.get("CODE");
		String saveResultMessage = (String) saveResult.get("MESSAGE");
		
		// A save result of CE400 becomes CMP200; for example, an IO505 from saveCert is returned
		// as IO505.
		if(saveResultCode == null | !saveResultCode.equals("CE400")) {
			resultHashtable.put("CODE", saveResultCode);
			resultHashtable.put("MESSAGE", saveResultMessage);
			return resultHashtable;
		} else {
			resultHashtable.put("CODE", "CMP200");
			resultHashtable.put("MESSAGE", "인증서 발급이 성공하였습니다.");
			return resultHashtable;
		}
	}
	
	/**
	 * Builds a failure result and closes ios. On a close error, it appends the NT301 marker to
	 * both the code and the message, so "-1100" becomes "-1100  (NT301)".
	 */
	private Hashtable<String, Object> cmpClose(String code, String msg) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		try {
			// Assumes ios was opened by the current flow; issue calls this only after its KSNet
			// connection was created.
			ios.close();
			result.put("CODE", code);
			result.put("MESSAGE", msg);
			return result;
		} catch (KSNetException e) {
			e.printStackTrace();
			// Keeps the original failure code first, so a caller checking the code prefix still
			// sees the step that failed.
			result.put("CODE", code + "  (NT301)");
			result.put("MESSAGE", msg + "  (Net Close failed)");
			return result;
		}
	}
	
	/**
	 * Transkey variants decode the password from random and encTransKeyData, then reuse the
	 * byte-array issue.
	 */
	@Deprecated
	public Hashtable<String, Object> issue_T(String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return issue_T(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, NEW, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue_T(String savePath, String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return issue_T(savePath, refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, NEW, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue_T(String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, int isNew, Context context) {
		return issue_T(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, isNew, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue_T(String savePath, String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, int isNew, Context context) {
		// A decoding failure is reported as TR100 with the exception message, before any native or
		// network work starts.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] passwd = null;
		
		try {
			// KSUtil produces the plain password bytes from the transkey data.
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		// The decoded bytes are passed straight to the core issue and wiped afterwards with
		// KSUtil.removeBytes.
		resultHashtable = issue(savePath, refNum, authCode, passwd, ip, port, caName, keySize, isNew, context);
		// Runs after issue returns, whatever result it produced, since the core issue reports
		// errors in the table and does not throw them.
		KSUtil.removeBytes(passwd);
		
		return resultHashtable;
	}
	
	@Deprecated
	public Hashtable<String, Object> issueWithComplexity_T(String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return issueWithComplexity_T(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, NEW, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issueWithComplexity_T(String savePath, String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return issueWithComplexity_T(savePath, refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, NEW, context);
	}

	@Deprecated
	public Hashtable<String, Object> issueWithComplexity_T(String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, int isNew, Context context) {
		return issueWithComplexity_T(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, random, encTransKeyData, ip, port, caName, keySize, isNew, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issueWithComplexity_T(String savePath, String refNum, String authCode, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, int isNew, Context context) {
		// Same as issue_T, with an extra KSUtil.isValidPassword check between decoding and
		// issuing.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		int err;
		byte[] passwd = null;
		
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		try {
			// isValidPassword signals a rejected password by throwing KSException; its errorCode
			// is passed to the caller in the ERROR entry.
			KSUtil.isValidPassword(passwd);
		} catch (KSException e) {
			err = e.errorCode;
			KSUtil.removeBytes(passwd);
			passwd = null;
			resultHashtable.put("CODE", "PE800");
			resultHashtable.put("MESSAGE", "Invalid password");
			// ERROR holds an Integer, unlike CODE and MESSAGE, which hold strings.
			resultHashtable.put("ERROR", err);
			return resultHashtable;
		}
		
		// Runs only for a password that isValidPassword accepted; the bytes are wiped after the
		// issue returns.
		resultHashtable = issue(savePath, refNum, authCode, passwd, ip, port, caName, keySize, isNew, context);
		KSUtil.removeBytes(passwd);
		
		return resultHashtable;
	}
	
	@Deprecated
	public Hashtable<String, Object> issue(String refNum, String authCode, String pwd, String ip, int port, int caName, int keySize, Context context) {
		return issue(refNum, authCode, pwd, ip, port, caName, keySize, NEW, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue(String savePath, String refNum, String authCode, String pwd, String ip, int port, int caName, int keySize, Context context) {
		return issue(savePath, refNum, authCode, pwd, ip, port, caName, keySize, NEW, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue(String refNum, String authCode, String pwd, String ip, int port, int caName, int keySize, int isNew, Context context) {
		return issue(KSCertificateLoader.getDefaultStorageRoot(context), refNum, authCode, pwd, ip, port, caName, keySize, isNew, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> issue(String savePath, String refNum, String authCode, String pwd, String ip, int port, int caName, int keySize, int isNew, Context context) {
		return issue(savePath, refNum, authCode, pwd.getBytes(), ip, port, caName, keySize, isNew, context);
	}
	
	/**
	 * Renews the certificate in oldCertPath, using the default storage root as the save location;
	 * the password wrapper is cleared in finally.
	 */
	public Hashtable<String, Object> update(String oldCertPath, ProtectedData pwd, String ip, int port, int caName, int keySize, Context context) {
		try {
			// getData may throw KSException; the known codes -3801 and -3802 become PE800 and
			// TR100 results.
			return update(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, pwd.getData(), ip, port, caName, keySize, context);
		} catch (KSException e) {
			return createCMPResultFromKSException(e);
		} finally {
			pwd.clear();
		}
	}
	
	/**
	 * Core renewal. It reads the old certificate and key, runs native init and update-1, then
	 * connects. The exchange is two send/receive rounds followed by a final send, after which
	 * cmpUpdateFinal runs and the result is saved under rootPath. Unlike issue, failures after
	 * connecting return their table directly, without going through cmpClose.
	 */
	public Hashtable<String, Object> update(String rootPath, String oldCertPath, byte[] pwd, String ip, int port, int caName, int keySize, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		int ret		= 0;
		byte[] in = null;
		byte[] out = null;
		// Output buffer for cmpUpdate1–3, twice the size of the buffer used by issue.
		byte[] tmp = new byte[6144];
		
		byte[] oldCert = null;
		byte[] oldKey  = null;
		
		if(oldCertPath.equals("")) {
			resultHashtable.put("CODE", "NL707");
			resultHashtable.put("MESSAGE", "oldCertPath is null");
			return resultHashtable;
		}
		
		if(pwd == null) {
			resultHashtable.put("CODE", "NL702");
			resultHashtable.put("MESSAGE", "pwd is null");
			return resultHashtable;
		}
		
		if(ip.equals("")) {
			resultHashtable.put("CODE", "NL703");
			resultHashtable.put("MESSAGE", "ip is null");
			return resultHashtable;
		}
		
		if(new Integer(port) == null) {
			resultHashtable.put("CODE", "NL704");
			resultHashtable.put("MESSAGE", "port is null");
			return resultHashtable;
		}
		
		if(new Integer(caName) == null) {
			resultHashtable.put("CODE", "NL705");
			resultHashtable.put("MESSAGE", "caName is null");
			return resultHashtable;
		}
		
		if(new Integer(keySize) == null) {
			resultHashtable.put("CODE", "NL706");
			resultHashtable.put("MESSAGE", "keySize is null");
			return resultHashtable;
		}
		
		// Set before the first send, because tcpBasedSend checks it.
		mCaName = caName;
		
		try {
			// The signing certificate path is built from oldCertPath by
			// KSUtil.makeSignCertFilePath; a read failure is IO503.
			oldCert = KSUtil.readFile(KSUtil.makeSignCertFilePath(oldCertPath));
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO503");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			// The private key file is located the same way with makeKeyFilePath; a read failure is
			// IO504.
			oldKey = KSUtil.readFile(KSUtil.makeKeyFilePath(oldCertPath));
		} catch (IOException e4) {
			e4.printStackTrace();
			resultHashtable.put("CODE", "IO504");
			resultHashtable.put("MESSAGE", e4.getMessage());
			return resultHashtable;
		}
		
		// billFlag chooses between the plain and the Bill init. Both receive the old certificate
		// and key as read from disk.
		if(billFlag == 0) {
			ret = KSNative.getInstance().cmpUpdateInit(pwd, oldCert, oldKey, caName, keySize);
		} else {
			ret = KSNative.getInstance().cmpUpdateInitBill(pwd, oldCert, oldKey, caName, keySize);
		}
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		// update-1 runs before the connection opens, unlike issue, so its request is already built
		// when KSNet connects.
		ret = KSNative.getInstance().cmpUpdate1(tmp);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		// Trims the request to the ret bytes that cmpUpdate1 reported.
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			// NT300 is returned if the connection cannot be made; the native state from init stays
			// as it is.
			ios = new KSNet(ip, port);
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT300");
			resultHashtable.put("MESSAGE", e2.getMessage());
			return resultHashtable;
		}

		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO502");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "LE600");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		// The reply to update-1 is the input to update-2, so these calls must stay in this order.
		ret = KSNative.getInstance().cmpUpdate2(tmp, in, in.length);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO502");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "LE600");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		// The reply to update-2 feeds update-3, whose request is the last frame sent.
		ret = KSNative.getInstance().cmpUpdate3(tmp, in, in.length);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			// No reply is read after this send; cmpUpdateFinal follows directly.
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		// A non-negative result is kept for the save choice below, with the same meaning as in
		// issue: 1 for a user pair, 2 for a user pair plus a KM pair.
		ret = KSNative.getInstance().cmpUpdateFinal();
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		// A close failure here is reported as NT303, whereas issue uses NT301 for the same case.
		try {
			ios.close();
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT303");
			resultHashtable.put("MESSAGE", "Net Close failed");
			return resultHashtable;
		}
		
		Hashtable<String, Object> saveResult = null;
		
		// Saved under rootPath, not under oldCertPath, so the renewed certificate may land in a
		// different folder from the one it was read from.
		if(ret == 1) { // user certificate
			saveResult = saveCert(rootPath, context);
		} else if(ret == 2) { // KM certificate
			saveResult = saveKmCert(rootPath, context);
		}
		
		String saveResultCode = (String) saveResult.get("CODE");
		String saveResultMessage = (String) saveResult.get("MESSAGE");
		
		// CE400 from the save becomes CMP201; any other save code is returned as is.
		if(saveResultCode == null | !saveResultCode.equals("CE400")) {
			resultHashtable.put("CODE", saveResultCode);
			resultHashtable.put("MESSAGE", saveResultMessage);
			return resultHashtable;
		} else {
			// Renewal success uses CMP201, where issuance uses CMP200.
			resultHashtable.put("CODE", "CMP201");
			resultHashtable.put("MESSAGE", "인증서 갱신이 성공하였습니다.");
			return resultHashtable;
		}
	}
	
	/**
	* 공인인증서를 갱신하고 새 비밀번호로 저장합니다. 
	* @param rootPath 인증서 저장 폴더 경로
	* @param oldCertPath 인증서 폴더
	* @param pwd 이전 인증서 패스워드 
	* @param newPWD 변경할 인증서 패스워드
	* @param ip   CMP 서버
	* @param port CMP 포트
	* @param caName 공인인증기관 명칭
	* @param keySize 키 사이즈
	* @param context 컨텍스트정보
	* @return 성공시 CMP201 코드를 반환한다 
	*/
	public Hashtable<String, Object> updatePWD(String rootPath, String oldCertPath, byte[] pwd, byte[] newPWD, String ip, int port, int caName, int keySize, Context context) {
		// Follows the same network sequence as update. It always calls the plain cmpUpdateInit,
		// ignoring billFlag, and its save step re-encrypts the private keys from pwd to newPWD.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		int ret		= 0;
		byte[] in = null;
		byte[] out = null;
		byte[] tmp = new byte[6144];
		
		byte[] oldCert = null;
		byte[] oldKey  = null;
		
		if(oldCertPath.equals("")) {
			resultHashtable.put("CODE", "NL707");
			resultHashtable.put("MESSAGE", "oldCertPath is null");
			return resultHashtable;
		}
		
		if(pwd == null) {
			resultHashtable.put("CODE", "NL702");
			resultHashtable.put("MESSAGE", "pwd is null");
			return resultHashtable;
		}
		
		if(ip.equals("")) {
			resultHashtable.put("CODE", "NL703");
			resultHashtable.put("MESSAGE", "ip is null");
			return resultHashtable;
		}
		
		if(new Integer(port) == null) {
			resultHashtable.put("CODE", "NL704");
			resultHashtable.put("MESSAGE", "port is null");
			return resultHashtable;
		}
		
		if(new Integer(caName) == null) {
			resultHashtable.put("CODE", "NL705");
			resultHashtable.put("MESSAGE", "caName is null");
			return resultHashtable;
		}
		
		if(new Integer(keySize) == null) {
			resultHashtable.put("CODE", "NL706");
			resultHashtable.put("MESSAGE", "keySize is null");
			return resultHashtable;
		}
		
		mCaName = caName;
		
		try {
			oldCert = KSUtil.readFile(KSUtil.makeSignCertFilePath(oldCertPath));
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO503");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			oldKey = KSUtil.readFile(KSUtil.makeKeyFilePath(oldCertPath));
		} catch (IOException e4) {
			e4.printStackTrace();
			resultHashtable.put("CODE", "IO504");
			resultHashtable.put("MESSAGE", e4.getMessage());
			return resultHashtable;
		}

		// The old password is what the native init needs here; newPWD is used only when saving.
		ret = KSNative.getInstance().cmpUpdateInit(pwd, oldCert, oldKey, caName, keySize);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		ret = KSNative.getInstance().cmpUpdate1(tmp);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			ios = new KSNet(ip, port);
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT300");
			resultHashtable.put("MESSAGE", e2.getMessage());
			return resultHashtable;
		}

		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO502");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "LE600");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		ret = KSNative.getInstance().cmpUpdate2(tmp, in, in.length);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		try {
			in = tcpBasedRecv();
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO502");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "LE600");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		ret = KSNative.getInstance().cmpUpdate3(tmp, in, in.length);
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		/* recvive data trim */
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			resultHashtable.put("CODE", "IO501");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		} catch (KSException e1) {
			e1.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e1.getMessage());
			return resultHashtable;
		}
		
		ret = KSNative.getInstance().cmpUpdateFinal();
		if(ret < 0) {
			resultHashtable.put("CODE", Integer.toString(ret));
			resultHashtable.put("MESSAGE", cmpErrMsg());
			return resultHashtable;
		}
		
		try {
			ios.close();
		} catch (KSNetException e2) {
			e2.printStackTrace();
			resultHashtable.put("CODE", "NT303");
			resultHashtable.put("MESSAGE", "Net Close failed");
			return resultHashtable;
		}
		
		Hashtable<String, Object> saveResult = null;
		
		if(ret == 1) { // user certificate
			// saveCertPWD and saveKmCertPWD use pwd and newPWD to re-protect the fetched keys
			// before writing them.
			saveResult = saveCertPWD(rootPath, pwd, newPWD, context);
		} else if(ret == 2) { // KM certificate
			saveResult = saveKmCertPWD(rootPath, pwd, newPWD, context);
		}
		
		String saveResultCode = (String) saveResult.get("CODE");
		String saveResultMessage = (String) saveResult.get("MESSAGE");
		
		if(saveResultCode == null | !saveResultCode.equals("CE400")) {
			resultHashtable.put("CODE", saveResultCode);
			resultHashtable.put("MESSAGE", saveResultMessage);
			return resultHashtable;
		} else {
			resultHashtable.put("CODE", "CMP201");
			resultHashtable.put("MESSAGE", "인증서 갱신이 성공하였습니다.");
			return resultHashtable;
		}
	}
	
	/**
	 * Transkey variant of update that uses the default storage root.
	 */
	@Deprecated
	public Hashtable<String, Object> update_T(String oldCertPath, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return update_T(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, random, encTransKeyData, ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> update_T(String rootPath, String oldCertPath, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		// Decodes the password, turns it into a String, wipes the decoded bytes, and calls the
		// deprecated String update. That update converts the String back with getBytes() in the
		// platform default charset.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] passwd = null;
		String pwd = null;
		
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		// new String(passwd) also uses the platform default charset, so bytes that are not valid
		// in it may not survive the round trip back through getBytes.
		pwd = new String(passwd);
		
		KSUtil.removeBytes(passwd);
		
		// The String overload takes the full path through the byte-array update, including the
		// billFlag choice.
		resultHashtable = update(rootPath, oldCertPath, pwd, ip, port, caName, keySize, context);
		
		pwd = null;
		
		return resultHashtable;
	}
	
	@Deprecated
	public Hashtable<String, Object> updatePWD_T(String oldCertPath, byte[] random, byte[] encTransKeyData, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		return updatePWD_T(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, random, encTransKeyData, newPWD, ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> updatePWD_T(String rootPath, String oldCertPath, byte[] random, byte[] encTransKeyData, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] passwd = null;
		String pwd = null;
		
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		pwd = new String(passwd);
		
		KSUtil.removeBytes(passwd);
		
		resultHashtable = updatePWD(rootPath, oldCertPath, pwd, newPWD, ip, port, caName, keySize, context);
		
		pwd = null;
		
		return resultHashtable;
	}
	
	@Deprecated
	public Hashtable<String, Object> updateWithComplexity_T(String oldCertPath, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		return updateWithComplexity_T(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, random, encTransKeyData, ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> updateWithComplexity_T(String rootPath, String oldCertPath, byte[] random, byte[] encTransKeyData, String ip, int port, int caName, int keySize, Context context) {
		// Same as update_T, with KSUtil.isValidPassword run on the decoded bytes; a rejection
		// returns PE800 with ERROR set to the exception code.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		int err;
		byte[] passwd = null;
		String pwd = null;
		
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		try {
			// The check runs on the raw bytes before the String conversion, and the bytes are
			// wiped on the rejection path too.
			KSUtil.isValidPassword(passwd);
		} catch (KSException e) {
			err = e.errorCode;
			KSUtil.removeBytes(passwd);
			passwd = null;
			resultHashtable.put("CODE", "PE800");
			resultHashtable.put("MESSAGE", "Invalid password");
			resultHashtable.put("ERROR", err);
			return resultHashtable;
		}
		
		pwd = new String(passwd);
		
		KSUtil.removeBytes(passwd);
		
		resultHashtable = update(rootPath, oldCertPath, pwd, ip, port, caName, keySize, context);
		
		pwd = null;
		
		return resultHashtable;
	}
	
	@Deprecated
	public Hashtable<String, Object> updateWithComplexityPWD_T(String oldCertPath, byte[] random, byte[] encTransKeyData, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		return updateWithComplexityPWD_T(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, random, encTransKeyData, newPWD, ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> updateWithComplexityPWD_T(String rootPath, String oldCertPath, byte[] random, byte[] encTransKeyData, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		int err;
		byte[] passwd = null;
		String pwd = null;
		
		try {
			passwd = KSUtil.getPasswdFromTranskeyEncData(random, encTransKeyData);
		} catch (KSException e) {
			resultHashtable.put("CODE", "TR100");
			resultHashtable.put("MESSAGE", e.getMessage());
			return resultHashtable;
		}
		
		try {
			KSUtil.isValidPassword(passwd);
		} catch (KSException e) {
			err = e.errorCode;
			KSUtil.removeBytes(passwd);
			passwd = null;
			resultHashtable.put("CODE", "PE800");
			resultHashtable.put("MESSAGE", "Invalid password");
			resultHashtable.put("ERROR", err);
			return resultHashtable;
		}
		
		pwd = new String(passwd);
		
		KSUtil.removeBytes(passwd);
		
		resultHashtable = updatePWD(rootPath, oldCertPath, pwd, newPWD, ip, port, caName, keySize, context);
		
		pwd = null;
		
		return resultHashtable;
	}
	
	/**
	 * String-password renewal using the default storage root.
	 */
	@Deprecated
	public Hashtable<String, Object> update(String oldCertPath, String pwd, String ip, int port, int caName, int keySize, Context context) {
		return update(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, pwd, ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> update(String rootPath, String oldCertPath, String pwd, String ip, int port, int caName, int keySize, Context context) {
		// Converts with getBytes() in the default charset and forwards to the byte-array update.
		return update(rootPath, oldCertPath, pwd.getBytes(), ip, port, caName, keySize, context);
	}
	
	@Deprecated
	public Hashtable<String, Object> updatePWD(String oldCertPath, String pwd, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		return updatePWD(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, pwd, newPWD, ip, port, caName, keySize, context);
	}
	
	/**
	 * SecureData variant. Both wrappers are unwrapped, and both are cleared in finally whether the
	 * renewal succeeds, fails or throws.
	 */
	@Deprecated
	public Hashtable<String, Object> updatePWD(String oldCertPath, SecureData pwd, SecureData newPWD, String ip, int port, int caName, int keySize, Context context) {
		try {
			return updatePWD(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, pwd.getData(), newPWD.getData(), ip, port, caName, keySize, context);
		} catch (KSException e) {
			return createCMPResultFromKSException(e);
		} finally {
			// Clears both wrappers even when the first getData threw, because finally runs in
			// every case.
			pwd.clear();
			newPWD.clear();
		}
	}
	
	@Deprecated
	public Hashtable<String, Object> updatePWD(String rootPath, String oldCertPath, String pwd, String newPWD, String ip, int port, int caName, int keySize, Context context) {
		return updatePWD(rootPath, oldCertPath, pwd.getBytes(), newPWD.getBytes(), ip, port, caName, keySize, context);
	}
	
	/**
	 * Shared builder for the two-entry result table; revoke and the exception mapper use it.
	 */
	private Hashtable<String, Object> createCMPResult(String code, String message) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("CODE", code);
		result.put("MESSAGE", message);
		return result;
	}
	
	/**
	 * Uses the address picked for a false isTestCA.
	 */
	public Hashtable<String, Object> revoke(@NonNull KSCertificate certificate, @NonNull ProtectedData pwd) {
		return revoke(certificate, pwd, false);
	}
	
	/**
	 * Fixed DalroNia endpoint on port 4099, with isTestCA choosing between the two addresses.
	 */
	public Hashtable<String, Object> revoke(@NonNull KSCertificate certificate, @NonNull ProtectedData pwd, boolean isTestCA) {
		// Both branches use port 4099 and a fixed caName; only the address changes with isTestCA.
		String ip;
		int port;
		int caName = CMP_CA_DALRONIA;
		if(isTestCA) {
			ip = "203.0.113.11";
			port = 4099;
		} else {
			ip = "203.0.113.10";
			port = 4099;
		}
		return revoke(certificate, pwd, ip, port, caName);
	}
	
	/**
	 * Unwraps the ProtectedData, delegates to the private revoke and clears the wrapper in
	 * finally.
	 */
	public Hashtable<String, Object> revoke(@NonNull KSCertificate certificate, @NonNull ProtectedData pwd, String ip, int port, int caName) {
		try {
			return revoke(certificate, pwd.getData(), ip, port, caName);
		} catch (KSException e) {
			return createCMPResultFromKSException(e);
		} finally {
			// Clears the password whatever the outcome, including an exception from
			// createCMPResultFromKSException.
			pwd.clear();
		}
	}
	
	/**
	 * Revocation makes one round trip. It reads the local material, runs native init and revoke-1
	 * before connecting, sends the request, passes the reply to revoke-2, then finalises, closes
	 * and deletes the local certificate.
	 */
	private Hashtable<String, Object> revoke(@NonNull KSCertificate certificate, @NonNull byte[] pwd, String ip, int port, int caName) {
		int ret = 0;
		byte[] in = null;
		byte[] out = null;
		byte[] tmp = new byte[6144];
		
		mCaName = caName;
		
		// A null certificate is reported as IO503, before any native or network work starts.
		byte[] userCert = KSCertificateManager.getCert(certificate);
		if(userCert == null) {
			return createCMPResult("IO503", "Failed to read certificate");
		}
		
		byte[] priKey   = KSCertificateManager.getPri(certificate);
		if(priKey == null) {
			return createCMPResult("IO504", "Failed to read privatekey");
		}
		
		// A missing KM certificate is not an error: an empty array is passed instead, so the
		// native init always receives a non-null value.
		byte[] kmCert   = KSCertificateManager.getKmCert(certificate);
		if(kmCert == null) {
			kmCert = new byte[0];
		}
		
		// The argument order here (caName first, password last) differs from the issue and update
		// init calls.
		ret = KSNative.getInstance().cmpRevokeInit(caName, userCert, priKey, kmCert, pwd);
		if(ret < 0) {
			return createCMPResult(Integer.toString(ret), cmpErrMsg());
		}
		
		// Like update, the request is built before the connection exists.
		ret = KSNative.getInstance().cmpRevoke1(tmp);
		if(ret < 0) {
			return createCMPResult(Integer.toString(ret), cmpErrMsg());
		}
		
		out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);
		
		// socket connect
		try {
			// Failures from here on return without closing ios.
			ios = new KSNet(ip, port);
		} catch (KSNetException e2) {
			e2.printStackTrace();
			return createCMPResult("NT300", e2.getMessage());
		}
		
		try {
			tcpBasedSend(out);
		} catch (IOException e) {
			e.printStackTrace();
			return createCMPResult("IO501", e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return createCMPResult("CE404", e1.getMessage());
		}
		
		try {
			in = tcpBasedRecv();
			// The received body is also logged in Base64 under the "Revoke" tag.
			Log.d("Revoke", new String(Base64.encode(in, 0)));
		} catch (IOException e) {
			e.printStackTrace();
			return createCMPResult("IO502", e.getMessage());
		} catch (KSException e1) {
			e1.printStackTrace();
			return createCMPResult("LE600", e1.getMessage());
		}
		
		// cmpRevoke2 takes only the reply array, with no output buffer or length.
		ret = KSNative.getInstance().cmpRevoke2(in);
		if(ret < 0) {
			return createCMPResult(Integer.toString(ret), cmpErrMsg());
		}
		
		// revoke-Final
		KSNative.getInstance().cmpRevokeFinal();
		
		// Reached only after revoke-2 succeeds; the return value of cmpRevokeFinal is not
		// examined.
		try {
			ios.close();
		} catch (KSNetException e2) {
			e2.printStackTrace();
			return createCMPResult("NT303", "Net Close failed");
		}
		
		// The local certificate is deleted only after the server exchange and the close succeed; a
		// negative result becomes the CODE text.
		ret = KSCertificateManager.deleteCert(certificate);
		if(ret < 0) {
			return createCMPResult(String.valueOf(ret), "인증서를 삭제하지 못했습니다.");
		}
		
		// CMP202 marks a completed revocation; issue and update use CMP200 and CMP201.
		return createCMPResult("CMP202", "인증서가 폐기되었습니다.");
	}
	
	/**
	 * A read IOException is printed and swallowed, so the caller sees it only as the KSException
	 * thrown below.
	 */
	public byte[] getCertFromLocal(String certPath) throws KSException {
		byte[] cert = null;
		try {
			cert = KSUtil.readFile(KSUtil.makeSignCertFilePath(certPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null result, whether from a failed read or from readFile itself, becomes a
		// KSException.
		if(cert == null) throw new KSException("Local_Sign_Cert is null");
		return cert;
	}
	
	public byte[] getKeyFromLocal(String keyPath) throws KSException {
		byte[] key = null;
		try {
			key = KSUtil.readFile(KSUtil.makeKeyFilePath(keyPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(key == null) throw new KSException("Local_Sign_Key is null");
		return key;
	}
	
	/**
	 * The KM files use fixed names appended to the given folder, unlike the user files, whose
	 * paths come from KSUtil.
	 */
	public byte[] getKmCertFromLocal(String certPath) throws KSException {
		byte[] cert = null;
		try {
			// For certPath "/a/b" the file read is "/a/b/kmCert.der".
			cert = KSUtil.readFile((certPath + "/kmCert.der"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(cert == null) throw new KSException("Local_Sign_Cert is null");
		return cert;
	}
	
	/**
	 * Looks for kmPri.key directly inside keyPath.
	 */
	public byte[] getKmKeyFromLocal(String keyPath) throws KSException {
		byte[] key = null;
		try {
			key = KSUtil.readFile((keyPath + "/kmPri.key"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(key == null) throw new KSException("Local_KmKey is null");
		return key;
	}
	
	/**
	 * Reports the shared static step, so after a failed issue it shows the last step started, for
	 * example CMP_STEP_ISSUE_2 when issue-2 or its send or receive failed.
	 */
	public byte getCmpStep() {
		return cmpStep;
	}

	public void certRevocate() throws Exception {
	}
	
	/**
	 * Copies out the user certificate that the native layer holds after a completed issue or
	 * update; the save methods call this after the final step.
	 */
	public byte[] getUserCertFromServer() throws KSException {
		byte[] tmp = new byte[2048];

		// The native call fills tmp and returns the byte count, or a negative code, which is
		// thrown as a KSException.
		int ret = KSNative.getInstance().cmpGetUserCert(tmp);

		if (ret < 0)
			throw new KSException(ret);

		// Trims the 2048-byte buffer to the reported size, so callers get exactly the certificate
		// bytes.
		byte[] out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);

		return out;
	}
	
	/**
	 * Same pattern for the user private key, which the PWD save paths then re-encrypt.
	 */
	public byte[] getUserKeyFromServer() throws KSException {
		byte[] tmp = new byte[2048];

		int ret = KSNative.getInstance().cmpGetUserKey(tmp);

		if (ret < 0)
			throw new KSException(ret);

		byte[] out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);

		return out;
	}
	
	/**
	 * Same pattern for the KM certificate, used only when the final step returned 2.
	 */
	public byte[] getKmCertFromServer() throws KSException {
		byte[] tmp = new byte[2048];

		int ret = KSNative.getInstance().cmpGetKmCert(tmp);

		if (ret < 0)
			throw new KSException(ret);

		byte[] out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);

		return out;
	}
	
	/**
	 * Same pattern for the KM private key.
	 */
	public byte[] getKmKeyFromServer() throws KSException {
		byte[] tmp = new byte[2048];

		int ret = KSNative.getInstance().cmpGetKmKey(tmp);

		if (ret < 0)
			throw new KSException(ret);

		byte[] out = new byte[ret];
		System.arraycopy(tmp, 0, out, 0, ret);

		return out;
	}
	
	public void cmpThrow(int errorCode, String message)
	throws KSException
	{
		// -1100 asks the native layer for its error text, the EUC-KR bytes before the first zero
		// byte. If that text is empty, the message falls back to the string "-1100". Every other
		// code becomes message + " : " + errorCode.
		if(errorCode==(-1100))
		{
			// 1024 bytes is the room given to the native layer for the message text.
			byte[] retData = new byte[1024];
			KSNative.getInstance().cmpGetErrMsg(retData);
			int ret = 0;
			while(ret < retData.length && retData[ret] != 0) ret++;
			
			if(ret==0){
				throw new KSException("-1100");
			}else{
				byte[] retByte = new byte[ret]; 
				System.arraycopy(retData, 0, retByte, 0, ret);
				throw new KSException(new String(retByte, Charset.forName("euc-kr")));
			}
		}
		else
		{
			throw new KSException(message + " : "+errorCode);
		}
	}
	
	/**
	 * Ignores both arguments and returns the native error text.
	 */
	public String cmpErrMsg(int errCode, String message) {
		return cmpErrMsg();
	}
	
	/**
	 * Reads the current native error text into a 1024-byte buffer and decodes the whole buffer.
	 */
	private String cmpErrMsg() {
		byte[] tmp = new byte[1024];

		KSNative.getInstance().cmpGetErrMsg(tmp);

		String result = null;
		try {
			// trim removes leading and trailing characters up to U+0020, which includes the zero
			// bytes filling the buffer after the message; a buffer of only zeros gives "". If
			// EUC-KR is unsupported, the result stays null.
			result = new String(tmp, "euc-kr").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Saves under the default storage root of the context.
	 */
	public Hashtable<String, Object> saveCert(Context context) {
		return saveCert(KSCertificateLoader.getDefaultStorageRoot(context), context);
	}
	
	/**
	 * Fetches the user certificate and key from the native layer and writes them under rootPath.
	 * It returns CE400 on success, CE401 or CE402 when a fetch fails, and IO505 when the write
	 * fails.
	 */
	public Hashtable<String, Object> saveCert(String rootPath, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] mCert = null;
		byte[] mKey  = null;
		
		try {
			mCert = getUserCertFromServer();
			byte[] cert = new byte[mCert.length];
			System.arraycopy(mCert, 0, cert, 0, cert.length);
			// this.cert gets its own copy, separate from the mCert array that is passed to the
			// write.
			this.cert = cert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE401");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			mKey = getUserKeyFromServer();
			// this.key is a separate copy of the key, so zeroing mKey below leaves this.key
			// intact.
			key = new byte[mKey.length];
			System.arraycopy(mKey, 0, key, 0, mKey.length);
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE402");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			// A false return from the write is turned into an IOException so it shares the IO505
			// handling with real I/O errors.
			if(!saveCert(rootPath, mCert, mKey, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO505");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		// Zeroes the fetched key array after a successful write; the early returns above skip this
		// step.
		for(int i=0, e=mKey.length; i<e; i++)mKey[i] = 0;
		
		// CE400 is the code that issue, update and updatePWD check to report overall success.
		resultHashtable.put("CODE", "CE400");
		resultHashtable.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return resultHashtable;
	}
	
	/**
	 * Fetches four items from the native layer: the user certificate (CE401), the KM certificate
	 * (CE403), the user key (CE402) and the KM key (CE404). It stops at the first fetch that
	 * fails, then writes both pairs, and a write failure gives IO506.
	 */
	public Hashtable<String, Object> saveKmCert(String rootPath, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] mCert = null;
		byte[] mKey  = null;
		byte[] kmCert = null;
		byte[] kmKey = null;
		
		try {
			mCert = getUserCertFromServer();
			byte[] cert = new byte[mCert.length];
			System.arraycopy(mCert, 0, cert, 0, cert.length);
			this.cert = cert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE401");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			kmCert = getKmCertFromServer();
			// The KM certificate is stored by reference, without a copy.
			kmcert = kmCert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE403");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			mKey = getUserKeyFromServer();
			// key shares the array with mKey, and nothing here zeroes it.
			key = mKey;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE402");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			kmKey = getKmKeyFromServer();
			kmkey = kmKey;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			// The KM pair is written before the user pair. If the first write fails, the second
			// is not attempted.
			if(!saveKmCert(rootPath, mCert, mKey, kmCert, kmKey, context)
					|| !saveCert(rootPath, mCert, mKey, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO506");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		resultHashtable.put("CODE", "CE400");
		resultHashtable.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return resultHashtable;
	}
	/**
	 * 
	 * @param context 컨텍스트정보
	 * @param oldPWD 비밀번호변경전에 비밀번호
	 * @param newPWD 비밀번호변경후에 요구되는 비밀번호
	 * @return 성공이면 CE400 , 실패이면 각 Error Code를 리턴한다. 
	 */
	public Hashtable<String, Object> saveCertPWD(byte[] oldPWD, byte[] newPWD, Context context) {
		return saveCertPWD(KSCertificateLoader.getDefaultStorageRoot(context), oldPWD, newPWD, context);
	}
	/**
	 * 
	 * @param rootPath 인증서가 있는 위치
	 * @param oldPWD 비밀번호변경전에 비밀번호
	 * @param newPWD 비밀번호변경후에 요구되는 비밀번호
	 * @return 성공이면 CE400 , 실패이면 각 Error Code를 리턴한다. 
	 */
	public Hashtable<String, Object> saveCertPWD(String rootPath, byte[] oldPWD, byte[] newPWD, Context context) {
		// The user key is re-encrypted from oldPWD to newPWD with KSPkcs8Util before it is
		// written, so the stored key opens with newPWD.
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] mCert = null;
		byte[] mKey  = null;
		
		// One KSPkcs8Util is used for the re-encryption of the key.
		KSPkcs8Util pkcs8Util = new KSPkcs8Util();

		try {
			mCert = getUserCertFromServer();
			byte[] cert = new byte[mCert.length];
			System.arraycopy(mCert, 0, cert, 0, cert.length);
			this.cert = cert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE401");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			mKey = getUserKeyFromServer();
			key = new byte[mKey.length];
			System.arraycopy(mKey, 0, key, 0, mKey.length);
			// Replaces the copy made just above with the re-encrypted key. A KSException from the
			// re-encryption, such as a wrong oldPWD, is reported as CE402.
			key = pkcs8Util.changedPwdPrivateKey(mKey, oldPWD, newPWD);
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE402");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			// Writes the re-encrypted key, not the mKey array fetched from the native layer.
			if(!saveCert(rootPath, mCert, key, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO505");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		// Zeroes the key as fetched; the re-encrypted copy stays in the key field.
		for(int i=0, e=mKey.length; i<e; i++)mKey[i] = 0;
		
		resultHashtable.put("CODE", "CE400");
		resultHashtable.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return resultHashtable;
	}
	
	/**
	 * Same as saveKmCert, except that both the user key and the KM key are re-encrypted from
	 * oldPWD to newPWD before the write. A re-encryption failure is reported with the fetch code
	 * of that key: CE402 for the user key, CE404 for the KM key.
	 */
	public Hashtable<String, Object> saveKmCertPWD(String rootPath, byte[] oldPWD, byte[] newPWD, Context context) {
		Hashtable<String, Object> resultHashtable = new Hashtable<String, Object>();
		
		byte[] mCert = null;
		byte[] mKey  = null;
		byte[] kmCert = null;
		byte[] kmKey = null;
		
		KSPkcs8Util pkcs8Util = new KSPkcs8Util();
		
		try {
			mCert = getUserCertFromServer();
			byte[] cert = new byte[mCert.length];
			System.arraycopy(mCert, 0, cert, 0, cert.length);
			this.cert = cert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE401");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			kmCert = getKmCertFromServer();
			kmcert = kmCert;
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE403");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			mKey = getUserKeyFromServer();
			key = mKey;
			// key first points at the fetched array and is then replaced by the re-encrypted one,
			// leaving mKey as fetched.
			key = pkcs8Util.changedPwdPrivateKey(mKey, oldPWD, newPWD);
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE402");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			kmKey = getKmKeyFromServer();
			kmkey = kmKey;
			// kmkey ends up holding the re-encrypted KM key, which is the array passed to the
			// write.
			kmkey = pkcs8Util.changedPwdPrivateKey(kmKey, oldPWD, newPWD);
		} catch (KSException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "CE404");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		try {
			// store the keys re-encrypted with the new password
			if(!saveKmCert(rootPath, mCert, key, kmCert, kmkey, context)
					|| !saveCert(rootPath, mCert, key, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} catch (IOException e3) {
			e3.printStackTrace();
			resultHashtable.put("CODE", "IO506");
			resultHashtable.put("MESSAGE", e3.getMessage());
			return resultHashtable;
		}
		
		resultHashtable.put("CODE", "CE400");
		resultHashtable.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		return resultHashtable;
	}
	
	/**
	 * Delegates the write to KSCertificateManager; false or IOException signals failure to the
	 * callers above.
	 */
	public boolean saveCert(String rootPath, byte[] cert, byte[] key, Context context) throws IOException {
		return KSCertificateManager.saveCertAndKey(rootPath, cert, key, context);
	}
	
	public boolean saveCert(byte[] cert, byte[] key, Context context) throws IOException {
		return saveCert(KSCertificateLoader.getDefaultStorageRoot(context), cert, key, context);
	}
	
	/**
	 * Unlike the rootPath overload, this writes the user pair first, using the default-root
	 * saveCertAndKey, and the KM pair second, under the default storage root. The && skips the
	 * second write if the first fails.
	 */
	public boolean saveKmCert(byte[] cert, byte[] key, byte[] kmcert, byte[] kmkey, Context context) throws IOException {
		return KSCertificateManager.saveCertAndKey(cert, key, context)
				&& KSCertificateManager.savekmCertAndKey(KSCertificateLoader.getDefaultStorageRoot(context), kmcert, kmkey, context);
	}
	
	/**
	 * Writes the KM pair first and the user pair second, both under rootPath; the && skips the
	 * user write if the KM write fails.
	 */
	public boolean saveKmCert(String rootPath, byte[] cert, byte[] key,
							  byte[] kmcert, byte[] kmkey, Context context) throws IOException {
		return KSCertificateManager.savekmCertAndKey(rootPath, kmcert, kmkey, context)
				&& KSCertificateManager.saveCertAndKey(rootPath, cert, key, context);
	}
}
