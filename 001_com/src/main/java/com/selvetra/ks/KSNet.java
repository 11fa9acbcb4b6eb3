/*
 * Opens a TCP connection to a server and exchanges framed messages over it. Each frame is a
 * one-byte type, a two-byte big-endian length, then that many body bytes. The four-argument
 * constructor tries a main host first and falls back to a secondary host when the main connect
 * fails with an I/O error, then sets a read timeout; the two-argument constructor sets no timeout.
 * readToken and writeToken unwrap and wrap frames, while read, write and readFully move raw bytes
 * on the same streams. close releases the socket and both streams and nulls each field.
 */
package com.selvetra.ks;

import com.selvetra.kslog.KSLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class KSNet
{
	/**
	 * Passed to setSoTimeout in milliseconds, so a blocking read fails after 300000 ms (five
	 * minutes).
	 */
	public static final int TIMEOUT = 300000;	// 300초 
	
	/**
	 * Set by the constructors and nulled by close; both streams below wrap this socket's output
	 * and input.
	 */
	protected Socket cs = null;
    protected DataOutputStream outBound = null;
    protected DataInputStream inBound = null;    

    // 패킷 형식 시 패킷 타입 저장
    protected byte type;
    
    // 소켓 상태값
    private boolean serverState = false;
    
    // 생성자
    public KSNet(String IP, int port) throws KSNetException
    {
    	try 
    	{
    		// A failed name lookup is reported as "UnknownHost Error" and any other connect
    		// failure as "Socket Create Error", so callers can tell them apart only by the
    		// message.
    		InetAddress serverAddr = InetAddress.getByName(IP);
			cs = new Socket(serverAddr, port);
		} 
    	catch (UnknownHostException e1) 
    	{
			e1.printStackTrace();
			throw new KSNetException("UnknownHost Error");
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
			throw new KSNetException("Socket Create Error");
		}
    	
    	try 
    	{
			outBound = new DataOutputStream(cs.getOutputStream());
			
		} 
    	catch (IOException e1) 
    	{
			e1.printStackTrace();
			throw new KSNetException("onBound Create Error");
		}
    	
    	try 
    	{
			inBound = new DataInputStream(cs.getInputStream());
		}
    	catch (IOException e1) 
    	{
			e1.printStackTrace();
			throw new KSNetException("inBound Create Error");
		}
    }
    
    // 생성자 2
    public KSNet(String mIP, int mPort, String sIP, int sPort) throws KSNetException
    {
    	try 
    	{
    		// An unknown main host still aborts construction. Only other IOExceptions leave cs
    		// null and fall through to the secondary server.
    		InetAddress serverAddr = InetAddress.getByName(mIP);
			cs = new Socket(serverAddr, mPort);
		} 
    	catch (UnknownHostException e1)    	
    	{
			e1.printStackTrace();
			throw new KSNetException("UnknownHost Error");
		} 
    	catch (IOException e) 
    	{
			// 주 서버에 연결할 수 없으면 아래에서 보조 서버로 연결
			e.printStackTrace();
		}
    	
    	// cs is non-null here only if the main connect succeeded, because the Socket constructor
    	// either returns a socket or throws.
    	if ( cs != null )
    	{
        	try 
        	{
    			outBound = new DataOutputStream(cs.getOutputStream());
    		}
        	catch (IOException e1) 
        	{
    			e1.printStackTrace();
    			throw new KSNetException("Create onBound Error");
    		}
        	
        	try 
        	{
    			inBound = new DataInputStream(cs.getInputStream());
    		}
        	catch (IOException e1)
        	{
    			e1.printStackTrace();
    			throw new KSNetException("Create inBound Error");
    		}
        	
        	// Marks the main connection as usable, so the secondary branch below is skipped.
        	serverState = true;
    	}
    	
    	// 주 서버 접속 상태가 아니면 보조 서버로 연결
        if ( serverState == false )
        {
        	try 
        	{
        		InetAddress serverAddr = InetAddress.getByName(sIP);
    			cs = new Socket(serverAddr, sPort);
    		} 
        	catch (UnknownHostException e1)    	
        	{
    			e1.printStackTrace();
    			throw new KSNetException("UnknownHost Error");
    		} 
        	catch (IOException e) 
        	{
    			e.printStackTrace();
    			throw new KSNetException("Create Socket Error");
    		}
        	
        	try 
        	{
    			outBound = new DataOutputStream(cs.getOutputStream());
    		}
        	catch (IOException e1) 
        	{
    			e1.printStackTrace();
    			throw new KSNetException("Create onBound Error");
    		}
        	
        	try 
        	{
    			inBound = new DataInputStream(cs.getInputStream());
    		}
        	catch (IOException e1)
        	{
    			e1.printStackTrace();
    			throw new KSNetException("Create inBound Error");
    		}
        }
        
        // cs now holds whichever server connected, because every failed path above has already
        // thrown.
        try 
        {
            // 소켓 IO 블럭 타임아웃 시간
            cs.setSoTimeout(TIMEOUT);
        } 
        catch (SocketException e) 
        {
        	e.printStackTrace();
            throw new KSNetException("Set Timeout error");
        }
    }
    
    /**
     * 연결을 닫기 위한 메소드
     * @throws KSNetException
     */
    public void close() throws KSNetException
    {
        // The streams are closed before the socket. A failure throws at once and leaves the later
        // fields non-null.
        if ( inBound != null )
        {
            try 
            {
                inBound.close();
                inBound = null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                throw new KSNetException("inBound Close Error" + e.getMessage());
            }
        }
        
        if ( outBound != null )
        {
            try 
            {
                outBound.close();
                outBound = null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                throw new KSNetException("outBound Close Error" + e.getMessage());
            }
        }
        
        if ( cs != null )
        {
            try 
            {
                cs.close();
                cs = null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                throw new KSNetException("socket Close Error" + e.getMessage());
            }
        }
    }
    
    

	/**
	 * 서버로부터 받은 데이타 읽는 메소드
	 * @return	수신된 byte[] 데이타
	 * @throws KSNetException
	 */
	public byte[] readToken() throws KSNetException
	{
		// Byte 0 is kept in the type field. Bytes 1 and 2 hold the body length, high byte first.
		byte[] head = new byte[3];
		try
		{
	        // 헤더 정보 3byte 수신
			inBound.readFully(head);
			
			// 수신한 헤더 정보 세팅
			type = head[0];
			KSLog.printHex("recv header", head);
			
			// 수신된 전체 사이즈 읽기
			int len = (head[1] & 0x000000ff) *256;
			len += (head[2] & 0x000000ff);
			if(len < 0 || len > 0x10000)
			{
				throw new KSNetException("Invalid data length : " + len);
			}
			
			// 사이즈가 0이면 데이타가 없으므로 null 처리
			if(len == 0)
				return null;
			
			// len 만큼 읽어 들임
			byte[] token = new byte[len];
			// Blocks until len bytes arrive. End of stream or a socket timeout surfaces as an
			// IOException, which is rethrown as "readToken error".
			inBound.readFully(token);
			KSLog.printHex("recv body", token);
			return token;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new KSNetException("readToken error ");
		}
	}
	
	public void writeToken(byte[] token, byte sendType) throws KSNetException
	{
		try
		{
			// Header and body go into one buffer, so they are sent in a single write.
			byte[] sendData = new byte[token.length + 3];
			
			// 데이타 타입 저장
			sendData[0] = sendType;
			
			// 데이타 사이즈 저장
			sendData[1] = (byte)((token.length >> 8) & 0xff);
			// Only the low 16 bits of the length are stored; for example, a 300-byte token gives
			// 0x01 0x2C.
			sendData[2] = (byte)(token.length & 0xff);
			
			// 실제 데이타 저장
			System.arraycopy(token, 0, sendData, 3, token.length);
			
			// 데이타 전송
			outBound.write(sendData);
		}
		catch(IOException e)
		{
			throw new KSNetException("writeToken error ");
		}
	}
	
	/**
	 * 데이타 읽어 들임
	 * @param in
	 * @throws IOException
	 */
	public void read(byte[] in) throws IOException 
	{
		// No header is parsed, so the caller must already know how many bytes to expect.
		inBound.readFully(in);
	}
	
	/**
	 * 데이타 전송
	 * @param in
	 * @throws IOException
	 */
	public void write(byte[] in) throws IOException
	{
		// Sends bytes without a type or length header.
		outBound.write(in);
	}
	
	/**
	 * Each read may return fewer bytes than requested, so pos advances and len shrinks until the
	 * array is full.
	 */
	public void readFully(byte[] in) throws IOException
	{
		int len = in.length;
		int pos = 0;
		while(len > 0)
		{
			int ret = inBound.read(in, pos, len);
			// -1 means the peer closed the stream before all the bytes arrived.
			if(ret == -1)
				throw new EOFException();
			len -= ret;
			pos += ret;
		}
	}
	
}
