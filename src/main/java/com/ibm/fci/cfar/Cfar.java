/*
 * Holds a file's name, type, directory and unique name as public fields. The four-argument
 * constructor also splits the name at its last dot into a base name and an extension, while the
 * other two constructors leave the remaining fields null. Accessors without a get prefix return
 * each field.
 */
package com.ibm.fci.cfar;

import com.ibm.fci.rest.DataImpl;

/**
 * Bean
 */
public class Cfar extends DataImpl
{
    private static final long serialVersionUID = 1L;
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";
    public String name;
    public String type;
    public String fileName;
    public String fileExtension;
    public String directory;
    public String uniqueName;

    public Cfar(String name, String type, String directory, String uniqueName)
    {
        this.name = name;
        this.type = type;
        this.directory = directory;
        this.uniqueName = uniqueName;

        // Searching back from the end finds the last dot, so "a.b.cfar" gives fileName "a.b" and
        // fileExtension "cfar". A name with no dot gives -1, and the next substring then throws
        // StringIndexOutOfBoundsException; a null name throws NullPointerException.
        int extPos = name.lastIndexOf(".", name.length()); 
        this.fileName = name.substring(0, name.lastIndexOf(".", name.length()));
        this.fileExtension = name.substring(extPos + 1, name.length());
    }

    public Cfar()
    {
    }

    public Cfar(String type)
    {
        this.type = type;
    }

    public String name()
    {
        return name;
    }

    public String type()
    {
        return type;
    }

    public String uniqueName()
    {
        return uniqueName;
    }

    public String directory()
    {
        return directory;
    }

    public String fileName()
    {
        return fileName;
    }

    public String fileExtension()
    {
        return fileExtension;
    }

    public String toString()
    {
        return "Cfar [" + "name=" + name + " type=" + type + "]";
    }
}
