package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

public class KSHsaNet extends KSHsa {
	
	private KSNet ksNet=null;


	private Context context;

	/** 해당번호 인증서 존재여부 */
	private boolean isReadable;

	/**
	 * HSA 인증서 읽기가 가능한지 여부 <br/>
	 * handshake 확인 후 변경됨
	 * @return
	 */
	public boolean isReadable() {
		return isReadable;
	}

	/**
	 * HSA 인증서 읽기가 가능한지 여부 세팅 <br/>
	 * @param isReadable
	 */
	public void setReadable(boolean isReadable) {
		this.isReadable = isReadable;
	}


	/** handshake */
	private boolean ishandshake;

	/** session alive flag */
	private boolean isAlive = false;

	private int resultCode;

	private String masterIP;
	private int masterPort;
	private String slaveIP;
	private int slavePort;

	/** 저장된 인증서 절대 경로 */
	private String savedCertAbsolutePath;

	/** 인증번호 */
	private String cnum;

	/** sofo용 - 인증서발급 브라우저 프로그램용 */
	private String usageFlag="normal";

	/** 전화번호 */
	private String idn ="";

	/**
	 * 기본 KSHsaNet 생성자.
	 * ksNet에서 사용할 masterIP, masterPort, slaveIP, slavePort 입력
	 * isAlive 변수는 초기값 false
	 * @param masterIP
	 * @param mastPort
	 * @param slaveIP
	 * @param slavePort
	 * @param c
	 * @throws KSException
	 */
	public KSHsaNet(String masterIP, int mastPort, String slaveIP, int slavePort,Context c) throws KSException{
		super(c);
		this.context = c;
		this.masterIP = masterIP;
		this.masterPort = mastPort;
		this.slaveIP = slaveIP;
		this.slavePort = slavePort;
		this.usageFlag ="normal";
	}
	public KSHsaNet(String idn, String masterIP, int mastPort,
			String slaveIP, int slavePort,Context c) {
		super(idn);
		this.idn = idn;
		this.context = c;
		this.masterIP = masterIP;
		this.masterPort = mastPort;
		this.slaveIP = slaveIP;
		this.slavePort = slavePort;
		this.usageFlag ="normal";
	}
	
	/**
	 * 웹에서 호출할 경우 생성자
	 * @param masterIP
	 * @param mastPort
	 * @param slaveIP
	 * @param slavePort
	 * @param idn
	 */
	public KSHsaNet(String masterIP, int mastPort, String slaveIP,
			int slavePort, String idn) {
		super(idn);
		this.idn = idn;
		this.masterIP = masterIP;
		this.masterPort = mastPort;
		this.slaveIP = slaveIP;
		this.slavePort = slavePort;
		this.usageFlag ="sofo";
	}

	/**
	 * 전송하고 있는 세션이 있는지 여부 설정
	 * @param isAlive
	 */
	public void setAlive(boolean isAlive){
		this.isAlive = isAlive;
	}

	/**
	 * 스트림으로 부터 전문을 read
	 * @return
	 */
	private byte[] read() throws KSException{
		byte[] head = new byte[3];

		try {
			ksNet.readFully(head);
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("-3207["+e.getMessage()+"]");
		}
		int len = (head[1]&0x00ff)*256 + (head[2]&0x00ff);

		if(len<0 || len>8192){
			throw new KSException("Invalid data length : " + len);
		}

		byte[] data = new byte[len];

		try{
			ksNet.readFully(data);
		}catch (IOException e) {
			e.printStackTrace();
			throw new KSException("-3207["+e.getMessage()+"]");
		}
		return data;
	}

	/**
	 * 스트림으로 부터 전문을 write
	 * @param data
	 * @param type
	 * @throws KSException
	 */
	private void write(byte[] data, int type) throws KSException{
		// 헤더: 타입(1byte) + 길이(2byte, big-endian)
		byte[] sendData = new byte[data.length+3];

		sendData[0] = (byte) type;
		int len = data.length;
		sendData[1] = (byte) ((len >>> 8) & 0xFF);
		sendData[2] = (byte) (len & 0xFF);

		System.arraycopy(data, 0, sendData, 3, data.length);

		try{
			ksNet.write(sendData);
		} catch(IOException e){
			e.printStackTrace();
			throw new KSException("-3208["+e.getMessage()+"]");
		}
	}

	/**
	 * handshake 수행
	 * @return
	 * @throws KSException
	 */
	public int handshake() throws KSException{

		try {
			write(encode0(), 1);
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		}

		try {
			return decode0( read() );
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.getMessage());
		}

	}

	/**
	 * 서버에 KSNet을 생성한 후, Hand Shake 프로토콜 송/수신 수행
	 * @throws KSException
	 * @throws KSNetException
	 */
	public void makeHandshake() throws KSException, KSNetException {

		if(ksNet==null){

			try {
				ksNet=new KSNet(masterIP, masterPort, slaveIP, slavePort);
			} catch (KSNetException e) {
				e.printStackTrace();
				throw new KSNetException("[-3210]["+e.getMessage()+"]");
			}

			setAlive(true);

		}

		if(!ishandshake){

			try {
				resultCode = handshake();
			} catch (KSException e1) {
				e1.printStackTrace();
				throw new KSException("[-3210]"+e1.getMessage());
			}

			if(resultCode==-100){

				try {
					resultCode = handshake();
				} catch (KSException e1) {
					e1.printStackTrace();
					throw new KSException("[-3210]"+e1.getMessage());
				}
			}
			else if(resultCode>0){
				ishandshake = true;
			}
		}

		ishandshake = true;
	}

	/**
	 * 원격서버를 통해 생성자에서 지정한 전화번호를 보낸다.<br>
	 * 전화번호가 지정되지 않았으면 -3211을 반환한다
	 * @return
	 */
	public int putIdv(){
		cnum = null;
		if(idn==null || idn.equals("")){
			return -3211;
		}
		try{
			makeHandshake();
		} catch (KSNetException e) {
			return -3209;
		} catch (KSException e) {
			return -3210;
		}

		// send phone number.
		try {
			write(encode1(),101);
		} catch (KSException e) {
			return -3208;
		}

		// 인증번호 수신

		try {
			cnum = new String(decode1(read()));
		} catch (KSException e) {
			return -3207;
		}

		ishandshake = true;

		try {
			write(encode2(), 103);
		} catch (KSException e) {
			return -3208;
		}

		return 0;
	}
	/**
	 * 원격서버를 통해 전화번호를 보낸다.<br>
	 * @return
	 */
	public int putPhoneNumber(){
		cnum = null;

		try{
			makeHandshake();
		} catch (KSNetException e) {
			return -3209;
		} catch (KSException e) {
			return -3210;
		}

		// send phone number.
		try {
			write(encode1(),101);
		} catch (KSException e) {
			return -3208;
		}

		// 인증번호 수신

		try {
			cnum = new String(decode1(read()));
		} catch (KSException e) {
			return -3207;
		}

		ishandshake = true;

		try {
			write(encode2(), 103);
		} catch (KSException e) {
			return -3208;
		}

		return 0;
	}


	/**
	 * 원격서버로부터 인증번호를 받아오기 위한 함수.<br>
	 * handshake 후 전화번호를 보내고 인증번호를 받아온다
	 * @return
	 * @throws KSException
	 */
	public String getCnum() throws KSException{

		if(usageFlag.equals("normal"))
		{

			try{
				makeHandshake();
			} catch (KSNetException e) {
				e.printStackTrace();
				if(isAlive){
					isAlive = false;
					close();
				}
				throw new KSException("인증번호 요청을 위한 서버와의 통신에 문제가 있습니다."+e.getMessage());
			} catch (KSException e) {
				e.printStackTrace();
				if(isAlive){
					isAlive = false;
					close();
				}
				throw new KSException("인증번호 요청을 위한 서버와의 보안연결에 실패하였습니다."+e.getMessage());
			}
			// send phone number.

			try {
				write(encode1(),101);
			} catch (KSException e) {
				e.printStackTrace();
				if(isAlive){
					isAlive = false;
					close();
				}
				throw new KSException("인증번호 요청에 실패하였습니다."+e.getMessage());
			}


			// 인증번호 수신

			try {
				cnum = new String(decode1(read()));
			} catch (KSException e) {
				e.printStackTrace();
				if(isAlive){
					isAlive = false;
					close();
				}
				throw new KSException("인증번호를 받아오는데 실패하였습니다."+e.getMessage());
			}

			ishandshake = true;

			try {
				write(encode2(), 103);
			} catch (KSException e) {
				e.printStackTrace();
				if(isAlive){
					isAlive = false;
					close();
				}
				throw e;
			}
		}
		else if(usageFlag.equals("sofo"))
		{
		}
		return cnum;
	}

	/**
	 * 전자서명 인증서 및 개인키를 다운로드 하기 위한  함수 <br>
	 * handshake 과정부터 전자서명 인증서 및 개인키를 다운로드한 후 파일로 저장해줌
	 * @return
	 * @throws KSException
	 */
	public int getCertificate() throws KSException{
		resultCode = -3209;
		try {
			makeHandshake();
		} catch (KSNetException e) {
			throw new KSException(e.getMessage());
		} catch (KSException e) {
			throw e;
		}

		setReadable(true);

		try {
			decode2( read());
		} catch (KSException e) {
			throw e;
		}
		try {
			write(encode3(),105);
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.errorCode,"인증서 전송에 실패하였습니다."+e.getMessage());
		}
		try {
			resultCode = decode3( read() );
		} catch (KSException e) {
			e.printStackTrace();
			throw new KSException(e.errorCode,"인증서 전송에 실패하였습니다."+e.getMessage());
		}

		try {
			boolean isSaved = saveCert();

			if(!isSaved){
				throw new KSException("인증서 저장에 실패하였습니다.");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new KSException("인증서 저장에 실패하였습니다."+e.getMessage());
		}

		return resultCode;

	}
	/**
	 * sofo용 인증서 다운로드 함수.
	 * 인증서와 개인키를 받아오기만 하고 저장하지 않으며, 오류는 코드로 반환한다.
	 */
	public int getCertificateSofo(){
		try {
			makeHandshake();
		} catch (KSNetException e) {
			return -3209;
		} catch (KSException e) {
			return -3210;
		}

		setReadable(true);

		try {
			decode2( read());
		} catch (KSException e) {
			return -3207;
		}
		try {
			write(encode3(),105);
		} catch (KSException e) {
			return -3208;
		}
		try {
			resultCode = decode3( read() );
		} catch (KSException e) {
			return -3207;
		}
		finally{
			if(isAlive){
				isAlive = false;
				close();
			}
		}

		return resultCode;
	}

	/**
	 * 저장된 인증서 절대 경로 반환
	 * @return 저장된 인증서 절대 경로
	 */
	public String getSavedCertAbsolutePath() {
		return savedCertAbsolutePath;
	}

	/**
	 * HSA로 부터 다운로드 한 인증서 반환
	 * @return HSA로 부터 다운로드 한 인증서
	 */
	public byte[] getHsaCert(){
		return mCert;
	}
	/**
	 * HSA로 부터 다운로드 한 개인키 반환
	 * @return HSA로 부터 다운로드 한 개인키
	 */
	public byte[] getHsaKey(){
		return mP8Key;
	}
	/**
	 * 인증서 저장함수
	 * @throws IOException
	 */
	public boolean saveCert() throws IOException{

		boolean isSaved = KSCertificateManager.saveCertAndKey(mCert, mP8Key, context);
		if (isSaved) {
			// the certificate file saveCertAndKey has just written
			try {
				KSX509Util x509 = new KSX509Util(mCert);
				String root = KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(), "/", context);
				savedCertAbsolutePath = x509.isGPKI() ? root + "GPKI/Certificate/class2/" + new String(x509.subject.getCn()) + "_sig.cer"
						: root + "NPKI/" + KSCertificateManager.getSavepath(new String(x509.subject.getO()), x509.getSubjectDn()) + "/signCert.der";
			} catch (KSException e) {
				throw new IOException(e.getMessage());
			}
		}
		return isSaved;
	}


	public void close(){
		try{

			this.isAlive = false;

			if(ksNet != null) {
				ksNet.close();
			}

		} catch (KSNetException e) {
			e.printStackTrace();
		}
		finally
		{
			if(ksNet != null) {
				try {
					ksNet.close();
				} catch (KSNetException e) {
					e.printStackTrace();
				}
			}
			ksNet = null;
			ishandshake = false;
		}
	}

}
