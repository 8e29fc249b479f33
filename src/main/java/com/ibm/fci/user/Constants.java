package com.ibm.fci.user;

/**
 * Constants shared by the classes of the user package.
 */
public class Constants
{
    /** The notice the classes of this package carry; none is given here. */
    public final static String COPYRIGHT = "";
}
