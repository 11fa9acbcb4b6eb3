/*
 * Builds a registration request, sends it to a remote server over a KSNet connection and keeps two
 * values parsed from the reply. makeMSGIssue and makeMSGUpdate lay out '$'-separated fields from
 * fixed sample values, from timestamps given by dateParsing and from digits of the current
 * millisecond clock. Each puts a 29-byte header in front that carries ASCII decimal lengths.
 * sendRAmsg writes one such message, reads a 4-digit length-prefixed reply and stores ref_num and
 * auth_code for the getters. raProcIssue and raProcUpdateBill chain building and sending, and the
 * getters return null until one of them has completed.
 */
package com.selvetra.ks;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

class KSRmpYessign {
	/**
	 * Fixed sample field values. Both message builders write them unchanged, so every request
	 * carries the same subscriber data.
	 */
	private static String OPER_ID = "internet";

	private static String COMPANY = "company01";

	private static String USER_ID = "user01";
	private static String USER_NAME = "yessign";
	private static String E_USER_NAME = "Mobisign";
	private static String EMAIL = "user01@mails.example";
	private static String CELLPHONE = "010-1111-1111";
	private static String FAX = "123-1234";
	private static String ZIP_CODE = "123-123";
	private static String ADD = "가상시 가상구 가상동 가상빌딩";
	private static String PHONE = "1234-1234";
	/**
	 * Holds the 13 decimal digits of the current time in milliseconds, least significant first.
	 * Each builder rewrites it and uses it for the ID fields.
	 */
	private byte IDNum[] = new byte[13];

	/**
	 * Timestamps from dateParsing: CTime goes into the body and TTime into the header. Each
	 * builder overwrites both.
	 */
	private String CTime;
	private String TTime;

	/**
	 * Stays null until sendRAmsg has parsed a reply; each later call replaces it.
	 */
	private String ref_num = null;

	private String auth_code = null;
	/**
	 * A new connection is opened for each send.
	 */
	private KSNet ios;
	
	/**
	 * Builds the issue request as a '$'-separated body in a 250-byte scratch buffer, then prepends
	 * a 29-byte header. With the default fields and a 14-character timestamp, the body length pos
	 * ends at 168, so the returned array is 197 bytes.
	 */
	public byte[] makeMSGIssue(){
		byte[] rabuf = new byte[250];
		int pos = 0;
		
		System.arraycopy(OPER_ID.getBytes(), 0, rabuf, pos, OPER_ID.length());
		pos += OPER_ID.length(); rabuf[pos++] = '$';
		
		CTime = dateParsing();
		System.arraycopy(CTime.getBytes(), 0, rabuf, pos, CTime.length());
		pos += CTime.length(); rabuf[pos++] = '$';
		// Writes an empty field followed by a field holding the literal 1.
		rabuf[pos++] = '$'; rabuf[pos++] = '1'; rabuf[pos++] = '$';
		
		System.arraycopy(COMPANY.getBytes(), 0, rabuf, pos, COMPANY.length());
		pos += COMPANY.length(); rabuf[pos++] = '$';
		
		// USER_NAME is measured in encoded bytes here, so a non-ASCII name would still be copied
		// whole. The English name follows in parentheses.
		System.arraycopy(USER_NAME.getBytes(), 0, rabuf, pos, USER_NAME.getBytes().length);
		pos += USER_NAME.getBytes().length; rabuf[pos++] = '(';
		System.arraycopy(E_USER_NAME.getBytes(), 0, rabuf, pos, E_USER_NAME.length());
		pos += E_USER_NAME.length(); rabuf[pos++] = ')';
		
		Date tempdate = new Date();
		long s = tempdate.getTime();
	    int j;
	    // Takes digits least significant first and adds 48 to make ASCII. A clock value ending in
	    // 123 gives IDNum[0..2] = '3','2','1'.
	    for( int i = 0 ; i < 13 ; i++){
	    	j = (int)(s%10)+48;
	    	s = s / 10;
	    	IDNum[i] = (byte)j;
	    }
	    
	    rabuf[pos++] = '$'; rabuf[pos++] = '0'; rabuf[pos++] = '4';
	    rabuf[pos++] = IDNum[5];
	    byte[] bid = new byte[12];
	    for( int i = 0 ; i < 12 ; i++){
	    	bid[i]=IDNum[i];
	    }
	    System.arraycopy(bid, 0, rabuf, pos, bid.length);
	    pos += USER_ID.length(); rabuf[pos++] = '$';
	    
	    // All 13 time digits form their own field, followed by a field holding the literal 04.
	    System.arraycopy(IDNum, 0, rabuf, pos, IDNum.length);
	    pos += IDNum.length; rabuf[pos++] = '$'; rabuf[pos++] = '0';
	    rabuf[pos++] = '4'; rabuf[pos++] = '$';
	    
	    System.arraycopy(EMAIL.getBytes(), 0, rabuf, pos, EMAIL.length());
	    pos += EMAIL.length(); rabuf[pos++] = '$';
	    
	    System.arraycopy(CELLPHONE.getBytes(), 0, rabuf, pos, CELLPHONE.length());
	    pos += CELLPHONE.length(); rabuf[pos++] = '$';
	    
	    System.arraycopy(FAX.getBytes(), 0, rabuf, pos, FAX.length());
	    pos += FAX.length(); rabuf[pos++] = '$';
		
	    System.arraycopy(ZIP_CODE.getBytes(), 0, rabuf, pos, ZIP_CODE.length());
	    pos += ZIP_CODE.length(); rabuf[pos++] = '$'; 
		
	    // Exactly 20 bytes of the address's default-charset encoding are copied, whatever its full
	    // length, so this field is always 20 bytes wide.
	    System.arraycopy(ADD.getBytes(), 0, rabuf, pos, 20);
	    pos += 20; rabuf[pos++] = '$';
	    System.arraycopy(PHONE.getBytes(), 0, rabuf, pos, PHONE.length());
	    pos += PHONE.length(); rabuf[pos++] = '$'; 
		
	    // Writes three empty fields. The final '$' is written without advancing pos, so pos, which
	    // is used for the header and the copy below, does not count it.
	    rabuf[pos++] = '$';	rabuf[pos++] = '$';	rabuf[pos++] = '$'; rabuf[pos] = '$';
	    int rsapos = 0;
	    int msglen = pos;
	    // 29 is the header size: 4 length digits, "20", the 14-character TTime, "0001", 4
	    // body-length digits and '$'. The post-decrement sizes ramsg as pos+29 but encodes pos+28.
	    // With pos 168, the array is 197 bytes and the length field reads 0196.
	    msglen += 29;
	    byte[] ramsg = new byte[msglen--];
	    
	    byte[] templen = new byte[4];
	    // Builds four ASCII digits, least significant first, which are written out in reverse
	    // below. For example, 196 becomes templen {'6','9','1','0'} and is written as "0196".
	    for( int i=0;i<4;i++ ){
	    	j = msglen%10+48;
	    	msglen/=10;
	    	templen[i] = (byte)j;
	    }
	    ramsg[rsapos++] = templen[3]; ramsg[rsapos++] = templen[2];
	    ramsg[rsapos++] = templen[1]; ramsg[rsapos++] = templen[0]; 
	    
	    ramsg[rsapos++] = '2'; ramsg[rsapos++] = '0';
	    
	    TTime = dateParsing();
	    System.arraycopy(TTime.getBytes(), 0, ramsg, rsapos, TTime.length());
	    rsapos += TTime.length();
	    
	    ramsg[rsapos++] = '0'; ramsg[rsapos++] = '0'; ramsg[rsapos++] = '0'; ramsg[rsapos++] = '1';
	    
	    // Encodes the body length the same way, so pos 168 becomes "0168".
	    int temppos = pos;
	    for( int i=0;i<4;i++ ){
	    	j = temppos%10+48;
	    	temppos/=10;
	    	templen[i] = (byte)j;
	    }
	    ramsg[rsapos++] = templen[3]; ramsg[rsapos++] = templen[2];
	    ramsg[rsapos++] = templen[1]; ramsg[rsapos++] = templen[0];
	    
	    ramsg[rsapos++] = '$';
		
	    // The body fills the rest of ramsg exactly, because ramsg is 29 + pos long and the header
	    // takes 29 bytes.
	    System.arraycopy(rabuf, 0, ramsg, rsapos, pos);
	    rsapos += pos;
		
	    return ramsg;
		
	}
	
	/**
	 * Builds the update request with the same layout and fixed fields as makeMSGIssue, using fresh
	 * timestamps and ID digits. USER_NAME is measured by char count here, which matches its byte
	 * count only while the name is ASCII.
	 */
	public byte[] makeMSGUpdate()
	{
		byte[] rabuf = new byte[250];
		int pos = 0;
		
		System.arraycopy(OPER_ID.getBytes(), 0, rabuf, pos, OPER_ID.length());
		pos += OPER_ID.length(); rabuf[pos++] = '$';
		
		CTime = dateParsing();
		System.arraycopy(CTime.getBytes(), 0, rabuf, pos, CTime.length());
		pos += CTime.length(); rabuf[pos++] = '$';
		rabuf[pos++] = '$'; rabuf[pos++] = '1'; rabuf[pos++] = '$';
		
		System.arraycopy(COMPANY.getBytes(), 0, rabuf, pos, COMPANY.length());
		pos += COMPANY.length(); rabuf[pos++] = '$';
		
		System.arraycopy(USER_NAME.getBytes(), 0, rabuf, pos, USER_NAME.length());
		pos += USER_NAME.length(); rabuf[pos++] = '(';
		System.arraycopy(E_USER_NAME.getBytes(), 0, rabuf, pos, E_USER_NAME.length());
		pos += E_USER_NAME.length(); rabuf[pos++] = ')';
		
		Date tempdate = new Date();
		long s = tempdate.getTime();
	    int j;
	    for( int i = 0 ; i < 13 ; i++){
	    	j = (int)(s%10)+48;
	    	s = s / 10;
	    	IDNum[i] = (byte)j;
	    }
	    
	    rabuf[pos++] = '$'; rabuf[pos++] = '0'; rabuf[pos++] = '4';
	    rabuf[pos++] = IDNum[5];
	    byte[] bid = new byte[12];
	    for( int i = 0 ; i < 12 ; i++){
	    	bid[i]=IDNum[i];
	    }
	    System.arraycopy(bid, 0, rabuf, pos, bid.length);
	    pos += USER_ID.length(); rabuf[pos++] = '$';
	    
	    System.arraycopy(IDNum, 0, rabuf, pos, IDNum.length);
	    pos += IDNum.length; rabuf[pos++] = '$'; rabuf[pos++] = '0';
	    rabuf[pos++] = '4'; rabuf[pos++] = '$';
	    
	    System.arraycopy(EMAIL.getBytes(), 0, rabuf, pos, EMAIL.length());
	    pos += EMAIL.length(); rabuf[pos++] = '$';
	    
	    System.arraycopy(CELLPHONE.getBytes(), 0, rabuf, pos, CELLPHONE.length());
	    pos += CELLPHONE.length(); rabuf[pos++] = '$';
	    
	    System.arraycopy(FAX.getBytes(), 0, rabuf, pos, FAX.length());
	    pos += FAX.length(); rabuf[pos++] = '$';
		
	    System.arraycopy(ZIP_CODE.getBytes(), 0, rabuf, pos, ZIP_CODE.length());
	    pos += ZIP_CODE.length(); rabuf[pos++] = '$'; 
		
	    System.arraycopy(ADD.getBytes(), 0, rabuf, pos, 20);
	    pos += 20; rabuf[pos++] = '$';
	    System.arraycopy(PHONE.getBytes(), 0, rabuf, pos, PHONE.length());
	    pos += PHONE.length(); rabuf[pos++] = '$';  
		
	    rabuf[pos++] = '$';	rabuf[pos++] = '$';	rabuf[pos++] = '$'; rabuf[pos] = '$';
	    
	    int rsapos = 0;
	    int msglen = pos;
	    msglen += 29;
	    byte[] ramsg = new byte[msglen--];
	    
	    byte[] templen = new byte[4];
	    for( int i=0;i<4;i++ ){
	    	j = msglen%10+48;
	    	msglen/=10;
	    	templen[i] = (byte)j;
	    }
	    ramsg[rsapos++] = templen[3]; ramsg[rsapos++] = templen[2];
	    ramsg[rsapos++] = templen[1]; ramsg[rsapos++] = templen[0]; 
	    
	    ramsg[rsapos++] = '2'; ramsg[rsapos++] = '0';
	    
	    TTime = dateParsing();
	    System.arraycopy(TTime.getBytes(), 0, ramsg, rsapos, TTime.length());
	    rsapos += TTime.length();
	    
	    ramsg[rsapos++] = '0'; ramsg[rsapos++] = '0'; ramsg[rsapos++] = '0'; ramsg[rsapos++] = '1';
	    
	    int temppos = pos;
	    for( int i=0;i<4;i++ ){
	    	j = temppos%10+48;
	    	temppos/=10;
	    	templen[i] = (byte)j;
	    }
	    ramsg[rsapos++] = templen[3]; ramsg[rsapos++] = templen[2];
	    ramsg[rsapos++] = templen[1]; ramsg[rsapos++] = templen[0];
	    
	    ramsg[rsapos++] = '$';
		
	    System.arraycopy(rabuf, 0, ramsg, rsapos, pos);
	    rsapos += pos;
	    
	    return ramsg;
	    
	}
	 
	/**
	 * Formats the current default-zone time as yyyyMMddHHmmss, zero-padding every field but the
	 * year. A four-digit year gives the 14 characters both layouts assume.
	 */
	public String dateParsing(){
		Calendar cal = Calendar.getInstance ( );
		
		int yy = cal.get(Calendar.YEAR);
		int MM = cal.get(Calendar.MONTH) + 1;
		int dd = cal.get(Calendar.DAY_OF_MONTH);
		int hh = cal.get(Calendar.HOUR_OF_DAY);
		int mm = cal.get(Calendar.MINUTE);
		int ss = cal.get(Calendar.SECOND);
		
		String strMM  = (MM < 10)? "0"+Integer.toString(MM) : Integer.toString(MM);
		String strDD  = (dd < 10)? "0"+Integer.toString(dd) : Integer.toString(dd);
		String strHH  = (hh < 10)? "0"+Integer.toString(hh) : Integer.toString(hh);
		String strmm  = (mm < 10)? "0"+Integer.toString(mm) : Integer.toString(mm);
		String strSS  = (ss < 10)? "0"+Integer.toString(ss) : Integer.toString(ss);
		
		return Integer.toString(yy)+strMM+strDD+strHH+strmm+strSS;
	}
	
	/**
	 * Sends one prepared message and parses the reply: a 4-digit ASCII decimal length followed by
	 * that many body bytes. readFully blocks until each part has fully arrived.
	 */
	public void sendRAmsg(byte[] ramsg, String ip, int port)
		throws IOException, Exception {
		
		byte[] recvhead = new byte[4];
		byte[] recvbody = null;
		
		ios = new KSNet(ip, port);
		
		ios.write(ramsg);
		ios.readFully(recvhead);
		
		// 4자리 10진수 길이 헤더
		int bodylen = (recvhead[0]-48) * 1000;
		bodylen += (recvhead[1]-48) * 100;
		bodylen += (recvhead[2]-48) * 10;
		bodylen += (recvhead[3]-48);
		// A header of "0123" gives 0*1000 + 1*100 + 2*10 + 3 = 123. A non-digit byte yields a
		// wrong length, and a negative length makes this allocation throw.
		recvbody = new byte[bodylen];
		
		ios.readFully(recvbody);
		
		// The body is decoded with the platform default charset.
		String recvmsg = new String(recvbody);
		
		// Walks back over '$' separators from the end: auth_code is the 19 characters after the
		// third-to-last '$', and ref_num is the 8 after the fourth-to-last. With too few
		// separators, lastIndexOf returns -1 and the substring starts at 0. A body that is too
		// short makes substring throw.
		int index = recvmsg.lastIndexOf('$');
		index = recvmsg.lastIndexOf('$',index-1);
		index = recvmsg.lastIndexOf('$',index-1);
		auth_code = recvmsg.substring(index+1,index+20);
		index = recvmsg.lastIndexOf('$',index-1);
		ref_num = recvmsg.substring(index+1,index+9);
		
		// This is reached only when reading and parsing succeed. Any exception above leaves the
		// method before this line.
		ios.close();	
	}
	
	/**
	 * Builds and sends an issue request; afterwards the getters return the values parsed from its
	 * reply.
	 */
	public void raProcIssue(String ip, int port) throws IOException, Exception{
		sendRAmsg(makeMSGIssue(), ip, port);
	}
	
	/**
	 * Builds and sends an update request; afterwards the getters return the values parsed from its
	 * reply.
	 */
	public void raProcUpdateBill(String ip, int port) throws IOException, Exception{
		sendRAmsg(makeMSGUpdate(), ip, port);
		
	}
	
	/**
	 * Returns null until a send has completed.
	 */
	public String getRefNum() { 
		return this.ref_num; 
	}
	public String getAuthCode() { return this.auth_code; }
}
