package com.selvetra.ks;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * PEM 형식의 데이타를 구문하여 생성하고 파싱하는 클래스<br>
 * <br>
 * 1. encode : pemheader, input을 넣어 구문하여 PEM으로 반환한다.<br>
 * 2. decode : PEM 형식을 decode하고 byte[]로 반환한다.<br>
 * 3. encodePemFile : 바이너리 형식의 데이타가 저장된 fname에서 데이타를<br>
 * 읽어서 pemheader로 구문하여 PEM으로 반환한다.<br>
 * 4. decodePemFile : PEM 형식으로 저장된 데이타를 decode하여 fname에<br>
 * 바이너리 형식으로 변환하여 저장한다.<br>
 */
public class KSPem
{
    private static final String BEGIN = "-----BEGIN ";
    
    private static final String END = "-----END ";
    
    private static final String TAIL = "-----";
    
    private static final String NEWLINE = "\r\n";
    
    /**
     * 메소드 설명<br> 
     * input을 구문하여 PEM으로 구성하여 반환한다.
     * @param input : 입력 데이타
     * @param pemheader : PEM Header
     * @return String : PEM으로 구성된 데이타
     * @throws KSException 
     */
    public static String encode(String pemheader, byte[] input) throws KSException
    {
        if ( input == null )
            throw new KSException("input is null.");
        
        if ( pemheader == null )
            throw new KSException("pemheader is null.");
        
        byte[] buf = new byte[48];
        String output = BEGIN;
        output += pemheader;
        output += TAIL;
        output += NEWLINE;
        int i;
        for ( i = 0; i < input.length / 48; i++ )
        {
            System.arraycopy(input, i * 48, buf, 0, 48);
            
            String buf_enc = new String(KSBase64.encode(buf));
            output += buf_enc;
            output += NEWLINE;
        }
        
        if ( ( input.length % 48 ) > 0 )
        {
            buf = new byte[( input.length % 48 )];
            System.arraycopy(input, i * 48, buf, 0, ( input.length % 48 ));
            
            String buf_enc = new String(KSBase64.encode(buf));
            output += buf_enc;
            output += NEWLINE;
        }
        
        output += END;
        output += pemheader;
        output += TAIL;
        output += NEWLINE;
        
        return output;
    }    
    
    /**
     * 메소드 설명<br>
     * input을 PEM Decode하여 byte[]로 반환하는 메소드
     * @param input : 입력 PEM 인증서 데이타
     * @return byte[]
     * @throws KSException
     */
    public static byte[] decode(String input) throws KSException
    {
        if ( input == null )
            throw new KSException("input is null.");
        
        input = input.trim();
        String buf = "";
        StringTokenizer token = new StringTokenizer(input, "\r\n");
        
        //첫번째 라인 날림
        token.nextToken();
        
        //--END 로 끝나는 라인 날림
        while ( token.countTokens() > 1 )
        {
            buf = buf + token.nextToken();
        }
        
        return KSBase64.decode(buf);
    }
    
    /**
     * 메소드 설명<br>
     * fname의 바이너리 형태의 데이타를 pemheader를 붙여 PEM 형식으로 변환하여 반환한다.<br>
     * @param fname : 입력 File Path
     * @param pemheader : PEM Header
     * @return String : PEM 형식의 데이타 반환
     * @throws KSException
     * @throws IOException 
     */
    public static String encodePemFile(String fname, String pemheader) throws KSException, IOException
    {
        if ( fname == null )
            throw new KSException("file name is null.");
        
        if ( pemheader == null )
            throw new KSException("pemheader is null.");
        
        return encode(pemheader, KSUtil.readFile(fname));
    }
    
    /**
     * 메소드 설명<br>
     * input을 Decode하고 fname 에 바이너리 파일형태로 저장한다.
     * @param fname : 출력 File Path
     * @param input : 입력 PEM 데이타
     * @throws KSException
     * @throws IOException
     */
    public static void decodePemFile(String fname, String input) throws KSException, IOException
    {
        if ( fname == null )
            throw new KSException("file name is null.");
        
        if ( input == null )
            throw new KSException("input cert is null.");
        
        KSUtil.saveFileAppend(fname, decode(input), false);
    }
}
