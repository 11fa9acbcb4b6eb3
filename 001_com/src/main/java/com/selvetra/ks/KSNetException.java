/*
 * Network error raised by KSNet; the int constructor stores the number as decimal message text.
 */
package com.selvetra.ks;

public class KSNetException extends KSException
{
    private static final long serialVersionUID = 1L;
    
    public KSNetException()
    {
        super();
    }
    
    public KSNetException(String s)
    {
        super(s);
    }
    
    public KSNetException(int n)
    {
        super(Integer.toString(n));
    }
}
