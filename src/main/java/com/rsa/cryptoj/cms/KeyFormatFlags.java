package com.rsa.cryptoj.cms;

/** Holds integer constants and an immutable pairing of an integer value
 with a boolean flag.
 */
public class KeyFormatFlags
{
    /**
     * These values are opaque integer codes; nothing in this class checks or relates them, and the
     * value field below accepts any int.
     */
    public static final int ALGORITHM_RSA = 0x107;
    
    public static final int ALGORITHM_EC = 0x106;
    
    public static final int ALGORITHM_DH = 0x105;
    
    public static final int ALGORITHM_DSA = 0x104;
    
    public static final int FORMAT_PKCS8 = 0x10b;
    
    public static final int FORMAT_X509 = 0x109;
    
    public static final int FORMAT_RAW = 0x10a;
    
    public static final int FORMAT_DER = 0x108;
    
    
    public static final int FLAG_EXTENDED = 0x162;
    
    public static final int FLAG_DEFAULT = 0x1;
    
    
    /**
     * Both fields are final and set only in the constructor, so an instance never changes after
     * construction.
     */
    private final int value;
    private final boolean enabled;
    
    /** Constructor
     
     @param value
     The integer value.
     
     @param enabled
     The boolean flag.
     */
    public KeyFormatFlags(int value, boolean enabled)
    {
        this.value = value;
        this.enabled = enabled;
    }
    
    /** Returns the integer value.
     
     @return int
     The integer value given to the constructor.
     */
    public int getValue()
    {
        return value;
    }
    
    /** Returns the boolean flag.
     
     @return The flag given to the constructor.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    
}
