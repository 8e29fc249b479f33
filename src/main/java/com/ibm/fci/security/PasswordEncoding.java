package com.ibm.fci.security;

import java.util.Base64;

public class PasswordEncoding {
    private static final String magic = "{xor}";
    public static final String encode(final String source)
    {
        String result = null;
        if (null == source) { ; } // do nothing, return will be null.
        else if (source.startsWith(magic)) { result = source; } // already encoded, or looks like it at a glance ;)
        else 
        {
           byte[] xored = source.getBytes();
           for (int i = 0; i < xored.length; i++) {
               int temp = (int) (xored[i]);
               temp = temp ^ '_';  // '_' is the xor reference character
               xored[i] = (byte)temp;
           }
           Base64.Encoder encoder = Base64.getEncoder();
           result = magic + encoder.encodeToString(xored);
        }
        return result;
    }

    public static final String decode(final String source)
    {
        String result = null;
        if (null == source) { ; } // do nothing, return will be null.
        else if (source.startsWith(magic)) 
        {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] xored = decoder.decode(source.substring(magic.length()));
            for (int i = 0; i < xored.length; i++) 
            {
               int temp = (int) (xored[i]);
               temp = temp ^ '_';  // '_' is the xor reference character
               xored[i] = (byte)temp;
            }
            result = new String(xored);
        }                       
        else { result = source; } // not encoded, just return the source.
        return result;
    }

}
