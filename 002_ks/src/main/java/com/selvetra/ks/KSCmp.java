/*
 * Obtains and renews certificates over CMP. A native engine builds and reads each protocol
 * message, and a network session moves the framed bytes. issue and update each start with an init
 * call. They then alternate native step calls with sendMessage and receiveMessage, and end with a
 * final native call whose result, 1 or 2, decides whether saveCert writes only the signing pair or
 * saveKmCert also writes the km pair. Results come back as a Hashtable with "CODE" and "MESSAGE"
 * entries instead of exceptions. caType and connection must be set by issue or update before
 * sendMessage runs, and the static cmpStep records how far the latest issue got.
 */
package com.selvetra.ks;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class KSCmp {

	/**
	 * Passed as issueType to the native init call. issue_T and the overloads that take no
	 * issueType always pass NEW.
	 */
	public static final int NEW = 1;
	public static final int RECOVERY = 2;

	/**
	 * The only CA codes sendMessage accepts. Any other caType makes each send throw before a byte
	 * goes out.
	 */
	public static final int CMP_CA_YESSIGN = 200;
	public static final int CMP_CA_DALRONIA = 300;
	public static final int CMP_CA_SIGNGATE = 400;

	/**
	 * Flag byte that follows the 4-byte length in each frame header. This class only ever writes
	 * CMP_TCPFLAG_PKIMSG and does not inspect the flag it receives.
	 */
	public static final byte CMP_TCPFLAG_PKIMSG				= (byte)0;
	public static final byte CMP_TCPFLAG_POLLREP			= (byte)1;
	public static final byte CMP_TCPFLAG_POLLREQ			= (byte)2;
	public static final byte CMP_TCPFLAG_NEGPOLLREP			= (byte)3;
	public static final byte CMP_TCPFLAG_PARTIALMSGREP		= (byte)4;
	public static final byte CMP_TCPFLAG_FINALMSGREP		= (byte)5;	
	public static final byte CMP_TCPFLAG_ERRORMSGREP		= (byte)6;

	/**
	 * Values stored in cmpStep as issue moves forward, from init through the three message steps
	 * to final and success.
	 */
	public static final byte CMP_STEP_ISSUE_INIT			= (byte)1;
	public static final byte CMP_STEP_ISSUE_1				= (byte)2;
	public static final byte CMP_STEP_ISSUE_2				= (byte)3;
	public static final byte CMP_STEP_ISSUE_3				= (byte)4;
	public static final byte CMP_STEP_ISSUE_FINAL			= (byte)5;
	public static final byte CMP_STEP_ISSUE_SUCC			= (byte)6;
	
	/**
	 * Set by issue and update before the first send, because sendMessage checks it.
	 */
	private int caType;
	private int lastError;
	/**
	 * Static, so every instance shares it. It keeps the step of the latest issue call, and stays 0
	 * until one runs.
	 */
	private static byte cmpStep = (byte)0;	
	
	/**
	 * Opened by issue or update once init succeeds. It is closed either directly or through
	 * closeWithResult.
	 */
	private CrlSession connection;
	
	/**
	 * Filled by saveCert and saveKmCert from the native results, so callers can read the last
	 * issued material.
	 */
	public byte[] cert, key, kmcert, kmkey;
	public String certPath;
	
	public int getLastError()
	{
		return lastError;
	}	
	
	/**
	 * Frames a message as a 4-byte big-endian length, one flag byte, then the payload. The length
	 * counts the flag byte plus the payload. For a 300-byte payload, DataSize is 301 (0x12D), the
	 * header is 00 00 01 2D 00, and 305 bytes are sent.
	 */
	private void sendMessage(byte[] sendMessageBuffer) throws KSException, IOException
	{
		int DataSize = 1 + sendMessageBuffer.length;
		byte[] header = new byte[5];
		byte[] totalDataBuffer = new byte[5 + sendMessageBuffer.length];
		
		// The check runs before any bytes are built or sent. The issue flow maps the resulting
		// KSException to CE404.
		if( caType != KSCmp.CMP_CA_YESSIGN && 
			caType != KSCmp.CMP_CA_SIGNGATE && 
			caType != KSCmp.CMP_CA_DALRONIA)
		{
			throw new KSException("Not supported CA : " + caType);
		}

		header[0] = (byte)((DataSize >>> 24) & 0xff);
		header[1] = (byte)((DataSize >>> 16) & 0xff);
		header[2] = (byte)((DataSize >>> 8) & 0xff);
		header[3] = (byte)(DataSize & 0xff);
		header[4] = CMP_TCPFLAG_PKIMSG;

		System.arraycopy(header, 0, totalDataBuffer, 0, 5);
		System.arraycopy(sendMessageBuffer, 0, totalDataBuffer, 5, sendMessageBuffer.length);

		this.connection.send(totalDataBuffer);
	}

	/**
	 * Reads one frame and returns its payload without the flag byte. For example, the header 00 00
	 * 01 2D xx gives the length 301, and 300 bytes are read.
	 */
	private byte[] receiveMessage() throws KSException, IOException
	{
		byte[] header = new byte[5];
		this.connection.read(header);

		// Each byte is shifted and masked so that bytes of 0x80 or more do not sign-extend into
		// the higher bits.
		int recvDataLen = 	((header[0] << 24) & 0xff000000) + 
							((header[1] << 16) & 0x00ff0000) + 
							((header[2] << 8)  & 0x0000ff00) + 
							 (header[3] & 0x000000ff);

		// A header with its top bit set gives a negative int and is rejected here. The upper bound
		// caps the buffer at 32768 bytes.
		if(recvDataLen < 0 || recvDataLen > 32768)
		{
			throw new KSException("Invalid data length : " + recvDataLen);
		}
		
		// the length in the header includes the flag byte
		byte[] receiveMessageBuffer = new byte[recvDataLen - 1];

		this.connection.read(receiveMessageBuffer);

		return receiveMessageBuffer;
	}

	/**
	 * 보안키보드를 사용하는 발급 함수
	 */
	public Hashtable issue_T(String referenceNumber, String authCode, byte[] randomKeyEncryptedTranskeyEncData, byte[] tkEncryptedData,	String destIP, int destPort, int caType, int keyLength, Context context)	{
		// Turns the secure-keyboard data into a plain password, returning TR100 with the exception
		// text if that fails. It then runs a NEW issue into the default storage root.
		Hashtable retHash = new Hashtable();
		Hashtable returned = null;
		
		byte transkeyData[];
		try 
		{
			transkeyData = KSUtil.getPasswdFromTranskeyEncData(randomKeyEncryptedTranskeyEncData, tkEncryptedData);
		}
		catch (KSException e) 
		{
			retHash.put("CODE", "TR100");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}	
		String plainPassword = new String(transkeyData);
		// The decrypted byte array goes to removeBytes once the String copy exists. From then on
		// only the String carries the password.
		KSUtil.removeBytes(transkeyData);
		returned = issue(KSCertificateLoader.getDefaultStorageRoot(context), referenceNumber, authCode, plainPassword, destIP, destPort, caType, keyLength, KSCmp.NEW, context);
		plainPassword = null;
		
		return returned;
	}

	/**
	 * Same as the full issue, using the default storage root and issue type NEW.
	 */
	public Hashtable issue(String referenceNumber,
						   String authCode, 
						   String pwd, 
						   String destIP,
						   int destPort,
						   int caType,
						   int keyLength,
						   Context context)	
	{
		return issue(referenceNumber, authCode, pwd, destIP, destPort, caType, keyLength, KSCmp.NEW, context);
	}
	
	/**
	 * Same as the full issue with an explicit storage root and issue type NEW.
	 */
	public Hashtable issue(String certRoot, 
							  String referenceNumber,
							  String authCode, 
							  String pwd, 
							  String destIP,
							  int destPort,
							  int caType,
							  int keyLength,
							  Context context)  
	   {
		   return issue(certRoot, referenceNumber, authCode, pwd, destIP, destPort, caType, keyLength, KSCmp.NEW, context);
	   }
	   
	
	/**
	 * Same as the full issue with the default storage root and an explicit issue type.
	 */
	public Hashtable issue(String referenceNumber, 
			               String authCode, 
			               String pwd, 
			               String destIP,
			               int destPort,
			               int caType, 
			               int keyLength,
			               int issueType,
			               Context context	) {
		return issue(KSCertificateLoader.getDefaultStorageRoot(context), referenceNumber, authCode, pwd, destIP, destPort, caType, keyLength, issueType, context);
	}	
		
	/**
	 * Runs the whole issue exchange: init, three native steps with two request/response round
	 * trips plus a last send, then final, close, save. Failures return at once with a code: native
	 * step errors use the negative result itself, and network errors use NT, CE, LE or IO codes.
	 * Success gives CMP200.
	 */
	public Hashtable issue(String certRoot, 
						   String referenceNumber,
						   String authCode, 
						   String pwd, 
						   String destIP,
						   int destPort,
						   int caType,
						   int keyLength,
						   int issueType,
						   Context context) 
	{
		Hashtable retHash = new Hashtable();
		
		Integer nRet = null;
		Integer nCaType = null;
		Integer nPort = null;
		Integer nKeyLength = null;
		
		// The checks run in order: reference number, auth code, password, IP. An empty value
		// returns NL700 to NL703 before any native or network work starts. A null argument throws
		// NullPointerException instead.
		if(referenceNumber.equals("")) 
		{
			retHash.put("CODE", "NL700");
			retHash.put("MESSAGE", "참조번호가 없습니다.");
			
			return retHash; 
		}
		
		if(authCode.equals("")) 
		{
			retHash.put("CODE", "NL701");
			retHash.put("MESSAGE", "인가코드가 없습니다.");
			
			return retHash; 
		}
		
		if(pwd.equals("")) 
		{
			retHash.put("CODE", "NL702");
			retHash.put("MESSAGE", "인증서 비밀번호가 없습니다.");
			
			return retHash; 
		}
		
		if(destIP.equals("")){ 
			retHash.put("CODE", "NL703");
			retHash.put("MESSAGE", "ip is null");
			
			return retHash; 
		} else{
			nPort = new Integer(destPort);
			if(nPort==null){
				retHash.put("CODE", "NL704");
				retHash.put("MESSAGE", "port is null");
				
				return retHash; 
			}
		    nCaType = new Integer(caType);
			if(nCaType==null){
				retHash.put("CODE", "NL705");
				retHash.put("MESSAGE", "caName is null");
				
				return retHash; 
			}
		    nKeyLength = new Integer(keyLength);
			if(nKeyLength==null){
				retHash.put("CODE", "NL706");
				retHash.put("MESSAGE", "keySize is null");
				
				return retHash; 
			}
	    }
		
		// One 3072-byte output buffer serves every native step. Each step returns how many bytes
		// it filled, and only those bytes are copied into a fresh array that is sent.
		byte retCertData[] =  new byte[3072];
		
		/* CMP */
		cmpStep = CMP_STEP_ISSUE_INIT;
		this.caType = caType;
		
		// The native engine gets the credentials and issue type. A negative result is both the
		// CODE and the key for the native error text.
		nRet = KSNative.getInstance().cmpIssueInit(referenceNumber, authCode, pwd, caType, keyLength, issueType);   
		if (nRet < 0){
			retHash.put("CODE", Integer.toString(nRet));
			retHash.put("MESSAGE", cmpErrMsg(nRet, "CMP issue init failed"));
			return retHash;
		}
		
		// The step is set before connecting, so a failed connect leaves it at CMP_STEP_ISSUE_1.
		cmpStep = CMP_STEP_ISSUE_1;
		byte mesDataByte[] = null;
		
		try {
			// The session is opened only after init succeeds. From here on, each failure path goes
			// through closeWithResult so the connection gets closed.
			connection = new CrlSession(destIP, destPort);
		} catch (CrlConnectException e2) {
			e2.printStackTrace();
			retHash.put("CODE", "NT300");
			retHash.put("MESSAGE", e2.getMessage());
			
			return retHash; 
		}
		
		// 1. issue_1
		
		int availableLength = KSNative.getInstance().cmpIssue1(retCertData, issueType);
		if(availableLength < 0) {
			// A negative length is a native error code. It is reported as the CODE, with the
			// engine's own text when it has one.
			retHash = closeWithResult(Integer.toString(availableLength), cmpErrMsg(availableLength, "CmpIssue1_native failed"));
			
			return retHash; 
		}

		mesDataByte = new byte[availableLength];
		System.arraycopy(retCertData, 0, mesDataByte, 0, availableLength);
		
		try {
			// A KSException here means an unsupported caType and becomes CE404. An IOException
			// from the session becomes IO501.
			sendMessage(mesDataByte);
		} catch (KSException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("CE404", e1.getMessage());
			
			return retHash;
		} catch (IOException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("IO501", e1.getMessage());
			
			return retHash;
		}
			
		try
		{
			// A bad header length becomes LE600 and an IOException becomes IO502. The same mapping
			// is used after every receive in this method.
			mesDataByte = receiveMessage();
		}
		catch(KSException e)
		{
			e.printStackTrace();
			
			retHash = closeWithResult("LE600", e.getMessage());

			return retHash;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
			retHash = closeWithResult("IO502", e.getMessage());

			return retHash;
		}
		
		//2. issue_2
		cmpStep = CMP_STEP_ISSUE_2;
		
		// Step 2 reads the server's reply to step 1 and writes the next request into the same
		// buffer.
		availableLength = KSNative.getInstance().cmpIssue2(retCertData, mesDataByte, mesDataByte.length, issueType);
		
		if(availableLength < 0) {
			retHash = closeWithResult(Integer.toString(availableLength), cmpErrMsg(availableLength, "CmpIssue2_native failed"));
			
			return retHash;
		}
		
		mesDataByte = new byte[availableLength];
		System.arraycopy(retCertData, 0, mesDataByte, 0, availableLength);
		
		try {
			sendMessage(mesDataByte);
		} catch (KSException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("CE404", e1.getMessage());
			
			return retHash;
		} catch (IOException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("IO501", e1.getMessage());

			return retHash;

		}

		try
		{
			mesDataByte = receiveMessage();
		}
		catch(KSException e)
		{
			e.printStackTrace();
			retHash = closeWithResult("LE600", e.getMessage());

			return retHash;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			retHash = closeWithResult("IO502", e.getMessage());

			return retHash;
		}
		
		cmpStep = CMP_STEP_ISSUE_3;
		
		// Step 3 produces the last request. It is sent, but no reply is read before the final
		// call.
		availableLength = KSNative.getInstance().cmpIssue3(retCertData, mesDataByte, mesDataByte.length, issueType);
		if(availableLength < 0) {
			retHash = closeWithResult(Integer.toString(availableLength), cmpErrMsg(availableLength, "CmpIssue3_native failed"));
			
			return retHash;
		}
		
		mesDataByte = new byte[availableLength];
		System.arraycopy(retCertData, 0, mesDataByte, 0, availableLength);
		
		try {	
			sendMessage(mesDataByte);
		} catch (KSException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("CE404", e1.getMessage());
			
			return retHash;
		} catch (IOException e1) {
			e1.printStackTrace();
			retHash = closeWithResult("IO501", e1.getMessage());
			
			return retHash;
		}
		
		cmpStep = CMP_STEP_ISSUE_FINAL;
		
		// Negative means failure. 1 means only a signing pair was issued, and 2 means a km pair
		// was issued as well, which decides the save path below.
		nRet = KSNative.getInstance().cmpIssueFinal();
		if(nRet < 0){			     		
			retHash = closeWithResult(Integer.toString(nRet), cmpErrMsg(nRet, "cmpIssueFinal_native set failed"));
			
			return retHash;
		} 
		else{
			cmpStep = CMP_STEP_ISSUE_SUCC;
			
			try {
				// The session is closed before anything is saved. If the close fails, NT301 is
				// returned and no certificate is written.
				connection.close();
			} catch (CrlConnectException e) {
				e.printStackTrace();
				retHash.put("CODE", "NT301");
				retHash.put("MESSAGE", "Net Close failed");
				
				return retHash;
			}
			
			retHash = null;
			if(nRet.intValue() == 1) {
				retHash = saveCert(certRoot, context);
			} 
			else if(nRet.intValue() == 2) {
				retHash = saveKmCert(certRoot, context);
			}
			
			// The save helpers report success as CE400. Any other code and message are returned
			// unchanged, and only CE400 is replaced by CMP200.
			String saveResultCode = (String)retHash.get("CODE");
			String saveResultMessage = (String)retHash.get("MESSAGE");
			
			if(saveResultCode==null|saveResultCode.equals("CE400")!=true){			
				retHash.put("CODE", saveResultCode);
				retHash.put("MESSAGE", saveResultMessage);
				
				return retHash;
			}
			
			retHash.put("CODE", "CMP200");
			retHash.put("MESSAGE", "인증서 발급이 성공하였습니다.");

			return retHash;
		}
	}
	
	   /**
	    * Closes the session and wraps the given code and message. If the close itself fails, both
	    * keep the original failure and gain a suffix, so "LE600" becomes "LE600  (NT301)".
	    */
	   private Hashtable closeWithResult(String lastResultCode, String lastResultMessage)
	   {
		   Hashtable retHash = new Hashtable();
		   
		   try{
		       connection.close();
		   }catch(CrlConnectException e){
		   		e.printStackTrace();
				retHash.put("CODE", lastResultCode + "  (NT301)");
				retHash.put("MESSAGE", lastResultMessage + "  (Net Close failed)");
				
				return retHash;
		   }	  
		   retHash.put("CODE", lastResultCode);
		   retHash.put("MESSAGE", lastResultMessage);
		   
		   return retHash;
	   }	
	   
   public Hashtable update_T(String oldCertPath, byte[] randomKeyEncryptedTranskeyEncData, byte[] tkEncryptedData, String destIP, int destPort, int caType, int keyLength, Context context) {
	   
	   // Recovers the password from secure-keyboard data the same way issue_T does, with TR100 on
	   // failure, then renews into the default storage root.
	   Hashtable retHash = new Hashtable();
	   Hashtable returned = null;
	   
	   byte transkeyData[];
	   try {
		   transkeyData = KSUtil.getPasswdFromTranskeyEncData(randomKeyEncryptedTranskeyEncData, tkEncryptedData);
	   } catch (KSException e) {
	   		retHash.put("CODE", "TR100");
	   		retHash.put("MESSAGE", e.getMessage());
	   		
	   		return retHash;
	   }   	
	   String plainPassword = new String(transkeyData);
	   KSUtil.removeBytes(transkeyData);
	   returned = update(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, plainPassword, destIP, destPort, caType, keyLength, context);
   		
   		return returned;
   }
   
   /**
    * Same as the full update, using the default storage root.
    */
   public Hashtable update(String oldCertPath,String pwd,String destIP,int destPort,int caType,int keyLength,Context context){
	   
	   return update(KSCertificateLoader.getDefaultStorageRoot(context), oldCertPath, pwd, destIP, destPort, caType, keyLength, context);
   }

	/**
	 * Renews an existing certificate. It reads the old certificate and key from files derived from
	 * oldCertPath and runs init. It builds the first request before connecting, then does two
	 * request/response round trips and a last send before final. cmpStep is not changed here, so
	 * getCmpStep still reports the latest issue. Success gives CMP201.
	 */
	public Hashtable update(String certRoot, String oldCertPath, String accPassword, String destIP, int destPort,
							int caType, int keyLength, Context context)
   {
	   Hashtable retHash = new Hashtable();
	   
	   Integer nRet = null;
	   Integer nCaType=null;
	   Integer nPort=null;
	   Integer nKeyLength=null;
	   
	   // An empty old path, password or IP returns NL707, NL702 or NL703 before any file or
	   // network access.
	   if(oldCertPath.equals("")){
		   retHash.put("CODE", "NL707");
		   retHash.put("MESSAGE", "oldCertPath is null");
		   
		   return retHash;
	   }
	   if(accPassword.equals("")){
	   	   retHash.put("CODE", "NL702");
	   	   retHash.put("MESSAGE", "pwd is null");
		   
		   return retHash;
	   }	   
	   if(destIP.equals("")){
		   retHash.put("CODE", "NL703");
		   retHash.put("MESSAGE", "ip is null");
		   
		   return retHash;
	   }else{
		   nPort = new Integer(destPort);
		   if(nPort==null){
			   retHash.put("CODE", "NL704");
			   retHash.put("MESSAGE", "port is null");
			   
			   return retHash;
		   }
		   
		   nCaType = new Integer(caType);
		   if(nCaType==null){
			   retHash.put("CODE", "NL705");
			   retHash.put("MESSAGE", "caName is null");
			   
			   return retHash;
		   }
		   nKeyLength = new Integer(keyLength);
		   if(nKeyLength==null){
			   retHash.put("CODE", "NL706");
			   retHash.put("MESSAGE", "keySize is null");
			   
			   return retHash;
		   }
	   }
	   
	   // Shared 6144-byte output buffer for every native update step. Each result length tells how
	   // much of it to copy.
	   byte retCertData[] =  new byte[6144];
	   
	   byte[] mesDataByte = null;
	   byte[] inCert = null;		//old cert
	   byte[] inKey = null;		//old key

	   this.caType = caType; 
	   
	   try {
		// A failure reading the old certificate gives IO503, and a failure reading the old key
		// gives IO504.
		inCert = KSUtil.readFile( KSUtil.makeCertFilePath(oldCertPath) );
	   } catch (IOException e) {
		e.printStackTrace();
		
		retHash.put("CODE", "IO503");
		retHash.put("MESSAGE", e.getMessage());
		
		return retHash;
	   }
	   
	   try {
		inKey = KSUtil.readFile( KSUtil.makeKeyFilePath(oldCertPath) );
	   } catch (IOException e1) {
		e1.printStackTrace();
		
		retHash.put("CODE", "IO504");
		retHash.put("MESSAGE", e1.getMessage());
		
		return retHash;
	   }	   
    
	   // The old certificate, key and password go to the native engine. The error message is
	   // prefixed with "317" to mark where it came from.
	   nRet = KSNative.getInstance().cmpUpdateInit(accPassword, inCert, inCert.length, inKey, inKey.length, caType, keyLength);
	   
	   if(nRet < 0){
		   retHash.put("CODE", Integer.toString(nRet));
		   retHash.put("MESSAGE", "317" + cmpErrMsg(nRet, "CMP update init failed") );
		   
		   return retHash;
	   }

	   // Unlike issue, the first request is built before the session is opened, so a failure here
	   // returns with its "325"-prefixed text and no network work is done.
	   int availLength = KSNative.getInstance().cmpUpdate1(retCertData);
	   if(availLength < 0) {
		   retHash.put("CODE", Integer.toString(availLength));
		   retHash.put("MESSAGE", "325" + cmpErrMsg(availLength, "CmpUpdate1_native failed") );
		   
		   return retHash;
	   }
	   else {
		   mesDataByte = new byte[availLength];
		   System.arraycopy(retCertData, 0, mesDataByte, 0, availLength);
	   }

	   //2. update_1
	   
	   try {
		   // A connection failure gives NT300, as in issue.
		   connection = new CrlSession(destIP, destPort);
	   } catch (CrlConnectException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "NT300");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   
	   try {
		   sendMessage(mesDataByte);
	   } catch (KSException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "CE404");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   } catch (IOException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "IO501");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   
	   
	   try
	   {
		   mesDataByte = receiveMessage();
	   }
	   catch(KSException e)
	   {
		   e.printStackTrace();
		   retHash.put("CODE", "LE600");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   catch(IOException e)
	   {
		   e.printStackTrace();
		   retHash.put("CODE", "IO502");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   
	   // The first server reply feeds step 2, which writes the next request into retCertData.
	   availLength = KSNative.getInstance().cmpUpdate2(retCertData, mesDataByte, mesDataByte.length);
	   if(availLength < 0) {
		   retHash.put("CODE", Integer.toString(availLength));
		   retHash.put("MESSAGE", cmpErrMsg(availLength, "CmpUpdate2_native failed") );
		   
		   return retHash;
	   }
	   else {
		   mesDataByte = new byte[availLength];
		   System.arraycopy(retCertData, 0, mesDataByte, 0, availLength);
	   }

	   
	   try {	
		   sendMessage(mesDataByte);
	   } catch (KSException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "CE404");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   } catch (IOException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "IO501");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;		   
	   }
	   
	   try
	   {
		   mesDataByte = receiveMessage();
	   }
	   catch(KSException e)
	   {
		   e.printStackTrace();
		   retHash.put("CODE", "LE600");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   catch(IOException e)
	   {
		   e.printStackTrace();
		   retHash.put("CODE", "IO502");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   }
	   
	   // Step 3 reads the second reply and produces the last request, which is sent with no reply
	   // read.
	   availLength = KSNative.getInstance().cmpUpdate3(retCertData, mesDataByte, mesDataByte.length);
	   if(availLength < 0) {
		   retHash.put("CODE", Integer.toString(availLength));
		   retHash.put("MESSAGE", cmpErrMsg(availLength, "CmpUpdate3_native failed") );
		   
		   return retHash;
	   }
	   else {
		   mesDataByte = new byte[availLength];
		   System.arraycopy(retCertData, 0, mesDataByte, 0, availLength);
	   }


	   try {	
		   sendMessage(mesDataByte);
	   } catch (KSException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "CE404");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;
	   } catch (IOException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "IO501");
		   retHash.put("MESSAGE", e.getMessage());
		   
		   return retHash;		   
	   }	   
	   
	   // As in issue, 1 selects saving the signing pair only and 2 selects saving the km pair too.
	   availLength = KSNative.getInstance().cmpUpdateFinal();
	   if(availLength < 0) {
		   retHash.put("CODE", Integer.toString(availLength));
		   retHash.put("MESSAGE", cmpErrMsg(availLength, "CmpUpdateFinalSet_native failed") );
		   
		   return retHash;
	   }
	   
	   try {
		   // A close failure here reports NT303, not the NT301 used in issue.
		   connection.close();
	   } catch (CrlConnectException e) {
		   e.printStackTrace();
		   retHash.put("CODE", "NT303");
		   retHash.put("MESSAGE", "Net Close failed");
		   
		   return retHash;
	   }	    
	   
	   retHash = null;
	   if(availLength == 1) {
		   retHash = saveCert(certRoot, context);
	   } 
	   else if(availLength == 2) {
		   retHash = saveKmCert(certRoot, context);
	   }
	   
	   
		String saveResultCode = (String)retHash.get("CODE");
		String saveResultMessage = (String)retHash.get("MESSAGE");
		
		// CE400 from the save helper becomes CMP201. Any other save result is returned as is.
		if(saveResultCode==null|saveResultCode.equals("CE400")!=true){			
			retHash.put("CODE", saveResultCode);
			retHash.put("MESSAGE", saveResultMessage);
			
			return retHash;
		}
		retHash.put("CODE", "CMP201");
		retHash.put("MESSAGE", "인증서 갱신이 성공하였습니다.");
		
		return retHash;
   }
	   
   /**
    * Reads the signing certificate file derived from oldCertPath. An IOException is only printed,
    * so every read failure ends up as a KSException.
    */
   public byte[] getCertFromLocal(String oldCertPath) throws KSException {

	   byte[] getCert = null;
	   
	   try {
		getCert = KSUtil.readFile( KSUtil.makeCertFilePath(oldCertPath) ); // Sign Cert load
	   } catch (IOException e) {
		e.printStackTrace();
	   }
	   
	   if(getCert==null){
		   throw new KSException("Local_Sign_Cert is null");
	   }
    	   
	   return getCert;
   }
   
   /**
    * Reads the signing key file derived from oldCertPath. A read failure surfaces as a
    * KSException, not an IOException.
    */
   public byte[] getKeyFromLocal(String oldCertPath) throws KSException {
	   
	   byte[] getKey = null;
	   
	   try {
		getKey = KSUtil.readFile( KSUtil.makeKeyFilePath(oldCertPath) ); // Sign key load
	   } catch (IOException e) {
		e.printStackTrace();
	   }
		   
	   if(getKey==null){
		   throw new KSException("Local_Sign_Key is null");
	   }   
	   
	   return getKey;
   	}
   
   /**
    * The km certificate and key use fixed file names under certRoot: kmCert.der here and kmPri.key
    * below.
    */
   public byte[] getKmCertFromLocal(String certRoot) throws KSException {
	   
	   byte[] getKmCert = null;
	   
	   try {
		getKmCert = KSUtil.readFile( certRoot +"/kmCert.der" ); // kmCert load
	   } catch (IOException e) {
		e.printStackTrace();
	   }
	   
	   if(getKmCert==null){
		   throw new KSException("Local_Sign_Cert is null");
	   }
    	   
	   return getKmCert;
   }	   
   public byte[] getKmKeyFromLocal(String certRoot) throws KSException {
	   
	   byte[] getKmKey = null;
	   
	   try {
		getKmKey = KSUtil.readFile( certRoot + "/kmPri.key" ); // kmKey load
	   } catch (IOException e) {
		e.printStackTrace();
	   }
	   
	   if(getKmKey==null){
		   throw new KSException("Local_KmKey is null");
	   }
    	   
	   return getKmKey;
   }

   /**
    * Since cmpStep is static, this reflects the most recent issue by any instance, not just this
    * one.
    */
   public byte getCmpStep(){
	   
	   return cmpStep;	   
   }
	
   public void certRevocate() throws Exception {
	
   }
	
	/**
	 * Copies the issued user certificate out of the native engine into a 2048-byte buffer and
	 * returns only the reported length. A negative result is thrown as KSException. saveCert and
	 * saveKmCert call it only after a final step succeeded.
	 */
	public byte[] getUserCertFromServer() throws KSException {
		byte[] retData = new byte[2048];
		byte[] retByte = null;
		int ret = KSNative.getInstance().cmpGetUserCert(retData);
		
		if(ret<0){
			throw new KSException(ret);
		}else{
			retByte = new byte[ret];
			System.arraycopy(retData, 0, retByte, 0, ret);
		}
		
		return retByte;
	}
	
	/**
	 * Same pattern for the issued user key, with the same 2048-byte limit and negative-result
	 * handling.
	 */
	public byte[] getUserKeyFromServer() throws KSException {
		byte[] retData = new byte[2048];
		byte[] retByte = null;
		int ret = KSNative.getInstance().cmpGetUserKey(retData);
		
		if(ret<0){
			throw new KSException(ret);
		}else{
			retByte = new byte[ret];
			System.arraycopy(retData, 0, retByte, 0, ret);
		}
		
		return retByte;
	}
	
	
	/**
	 * Same pattern for the km certificate, used only on the km save path.
	 */
	public byte[] getKmCertFromServer() throws KSException {
		byte[] retData = new byte[2048];
		byte[] retByte = null;
		int ret = KSNative.getInstance().cmpGetKmCert(retData);
		
		if(ret<0){
			throw new KSException(ret);
		}else{
			retByte = new byte[ret];
			System.arraycopy(retData, 0, retByte, 0, ret);
		}
		
		return retByte;
	}
	
	/**
	 * Same pattern for the km key, used only on the km save path.
	 */
	public byte[] getKmKeyFromServer() throws KSException {
		byte[] retData = new byte[2048];
		byte[] retByte = null;
		int ret = KSNative.getInstance().cmpGetKmKey(retData);
		
		if(ret<0){
			throw new KSException(ret);
		}else{
			retByte = new byte[ret];
			System.arraycopy(retData, 0, retByte, 0, ret);
		}
		
		return retByte;
	}
	
    /**
     * Every path throws, so the method never returns normally.
     */
    public void cmpThrow(int errorCode, String message)
    throws KSException
	{
		// -1100 asks the native layer for its error text. If that text is empty, the message falls
		// back to the string "-1100". Every other code becomes message + " : " + errorCode.
		if(errorCode==(-1100))
		{
			byte[] retData = new byte[1024];
			int ret = KSNative.getInstance().cmpGetErrMsg(retData);
			
			if(ret==0){
				throw new KSException("-1100");
			}else{
				byte[] retByte = new byte[ret]; 
				System.arraycopy(retData, 0, retByte, 0, ret);
				throw new KSException(new String(retByte));
			}
		}
		else
		{
			throw new KSException(message + " : "+errorCode);
		}
			
	}

    /**
     * The native error text is decoded as EUC-KR. trim also strips the NUL bytes left in the
     * unused part of the 1024-byte buffer. Without a text, or if EUC-KR is not available, the
     * result is defaultMessage.
     */
    public String cmpErrMsg(int error, String defaultMessage)
	{
		byte[] retData = new byte[1024];
		KSNative.getInstance().cmpGetErrMsg(retData);
		
		String retMessage = null;
		try {
			retMessage = new String(retData,"euc-kr").trim();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();		
		}
		
		return (retMessage == null || retMessage.length() == 0) ? defaultMessage : retMessage;
	}	
	
	/**
	 * Saves the issued pair into the default storage root.
	 */
	public Hashtable saveCert(Context context){
		return saveCert(KSCertificateLoader.getDefaultStorageRoot(context), context);
	}

	/**
	 * Pulls the user certificate (CE401 on failure) and key (CE402 on failure) from the native
	 * engine and writes them under certRoot (IO505 on failure). It returns CE400 when done, which
	 * issue and update check for.
	 */
	public Hashtable saveCert(String certRoot, Context context) {
		
		Hashtable retHash = new Hashtable();
		
		byte[] _cert = null;
		byte[] _key = null;
		
		try {
			_cert = getUserCertFromServer();
			
			// cert gets its own copy, so it keeps the certificate data independently of _cert.
			cert = new byte[_cert.length];
			System.arraycopy(_cert, 0, cert, 0, cert.length);
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE401");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		try {
			_key = getUserKeyFromServer();
			
			key = new byte[_key.length];
			System.arraycopy(_key, 0, key, 0, _key.length);
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE402");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		try {			
			if(!saveCert(certRoot, _cert, _key, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			retHash.put("CODE", "IO505");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		// Clears the local key array only after a successful write. The key field holds a separate
		// copy, so it is not cleared.
		for(int i=0; i<_key.length; i++){
			_key[i] = 0x00;
		}
		
		retHash.put("CODE", "CE400");
		retHash.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		
		return retHash;
	}

	/**
	 * Pulls four items in order: user certificate (CE401), km certificate (CE403), user key
	 * (CE402) and km key (CE404). It then writes them and returns CE400. Here CE404 means a km key
	 * fetch failure, not the send failure it means in issue.
	 */
	public Hashtable saveKmCert(String certRoot, Context context) {
		
		Hashtable retHash = new Hashtable();
		
		byte[] _cert = null;
		byte[] _key = null;
		byte[] _kmcert = null;
		byte[] _kmkey = null;
		
		try {
			_cert = getUserCertFromServer();
			
			cert = new byte[_cert.length];
			System.arraycopy(_cert, 0, cert, 0, cert.length);
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE401");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		try {
			_kmcert = getKmCertFromServer();
			// Unlike saveCert, the fields here share the fetched arrays instead of holding copies.
			kmcert = _kmcert;
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE403");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;			
		}
		
		try {
			_key = getUserKeyFromServer();
			
			key = _key;
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE402");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		try {
			_kmkey = getKmKeyFromServer();
			
			kmkey = _kmkey;
		} catch (KSException e) {
			e.printStackTrace();
			retHash.put("CODE", "CE404");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
		
		try {
			// The km pair is written before the signing pair. A false result or an IOException
			// stops the flow, with IO506.
			if(!saveKmCert(certRoot, _cert, _key, _kmcert, _kmkey, context)
					|| !saveCert(certRoot, _cert, _key, context)) throw new IOException("인증서 저장이 실패하였습니다.");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			retHash.put("CODE", "IO506");
			retHash.put("MESSAGE", e.getMessage());
			
			return retHash;
		}
				
		retHash.put("CODE", "CE400");
		retHash.put("MESSAGE", "인증서 저장이 성공하였습니다.");
		
		return retHash;
	}
	
	/**
	 * Writes the signing certificate and key under certRoot through KSCertificateManager,
	 * returning its success flag.
	 */
	public boolean saveCert(String certRoot, byte[] certData, byte[] keyData, Context context) throws IOException {
		// save cert, key.
		return KSCertificateManager.saveCertAndKey(certRoot, certData, keyData, context);
	}

	/**
	 * Same write, into the default storage root.
	 */
	public boolean saveCert(byte[] certData, byte[] keyData, Context context) throws IOException {
		return saveCert(KSCertificateLoader.getDefaultStorageRoot(context), certData, keyData, context);
	}
		
	/**
	 * Writes the signing pair first, then the km pair into the default root. The && skips the km
	 * write when the first write returns false.
	 */
	public boolean saveKmCert(byte[] certData, byte[] keyData, byte[] kmcertData, byte[] kmkeyData, Context context) throws IOException {
		// save cert, key, kmcert, kmkey.
		return (
				KSCertificateManager.saveCertAndKey(certData, keyData, context) &&
				KSCertificateManager.savekmCertAndKey(KSCertificateLoader.getDefaultStorageRoot(context), kmcertData, kmkeyData, context)
		);
	}
	
	/**
	 * Writes the km pair first, then the signing pair, both under certRoot. If the km write
	 * returns false, the signing pair is not written.
	 */
	public boolean saveKmCert(String certRoot, byte[] certData, byte[] keyData, byte[] kmcertData, byte[] kmkeyData, Context context) throws IOException {
		// save cert, key, kmcert, kmkey.
		return (
				KSCertificateManager.savekmCertAndKey(certRoot, kmcertData, kmkeyData, context) &&
				KSCertificateManager.saveCertAndKey(certRoot, certData, keyData, context) 
		);
	}
}
