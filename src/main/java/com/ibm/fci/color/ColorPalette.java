/*
 * Maps a "#RRGGBB" color string to the nearest entry of a fixed 70-row palette; each row holds a
 * name and an uppercase hex code, and only the code is read. convert parses the input into red,
 * green and blue and walks the palette in order. It keeps the entry with the smallest weighted
 * distance and stops early on a case-insensitive exact match. Null input, input without the
 * leading "#", or input not seven characters long yields null. Each call is bracketed by entry and
 * exit trace records through the shared logger.
 */
package com.ibm.fci.color;

import com.ibm.fci.logger.CommonLogger;
import com.ibm.fci.logger.ISSLogger;

/**
 * Utility class that converts arbitrary RGB colors to the 70 colors in the 10x7 palette
 *
 */
public class ColorPalette
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" 
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    /* Standard ISS Logger */
    private final static ISSLogger logger = CommonLogger.singleton();
    /**
     * Passed as the source class on every trace call below.
     */
    private static final Class<ColorPalette> thisClass = ColorPalette.class;

    // 10x7 palette colors
    public static final String[][] PALETTE_10X7 = { 
        { "White", "#FFFFFF" },
        { "Seashell", "#FFF5EE" }, 
        { "Cornsilk", "#FFF8DC" }, 
        { "LemonChiffon", "#FFFACD" }, 
        { "LightYellow", "#FFFFE0" },
        { "PaleGreen", "#98FB98" },
        { "PaleTurquoise", "#AFEEEE" }, 
        { "LightCyan", "#E0FFFF" }, 
        { "Lavender", "#E6E6FA" }, 
        { "Plum", "#DDA0DD" },
        { "LightGray", "#D3D3D3" }, 
        { "Pink", "#FFC0CB" }, 
        { "Bisque", "#FFE4C4" }, 
        { "Moccasin", "#FFE4B5" }, 
        { "Khaki", "#F0E68C" },
        { "LightGreen", "#90EE90" },
        { "LightSeaGreen", "#20B2AA" },
        { "LightSkyBlue", "#87CEFA" },
        { "CornflowerBlue", "#6495ED" },
        { "Violet", "#EE82EE" }, 
        { "Silver", "#C0C0C0" }, 
        { "LightCoral", "#F08080" }, 
        { "SandyBrown", "#F4A460" }, 
        { "Orange", "#FFA500" }, 
        { "PaleGoldenrod", "#EEE8AA" }, 
        { "Chartreuse", "#7FFF00" }, 
        { "MediumTurquoise", "#48D1CC" }, 
        { "SkyBlue", "#87CEEB" }, 
        { "MediumSlateBlue", "#7B68EE" },
        { "Orchid", "#DA70D6" }, 
        { "Gray", "#808080" }, 
        { "Red", "#FF0000" }, 
        { "OrangeRed", "#FF4500" }, 
        { "DarkOrange", "#FF8C00" }, 
        { "Yellow", "#FFFF00" }, 
        { "LimeGreen", "#32CD32" }, 
        { "DarkSeaGreen", "#8FBC8F" },  
        { "RoyalBlue", "#4169E1" }, 
        { "SlateBlue", "#6A5ACD" }, 
        { "MediumOrchid", "#BA55D3" }, 
        { "DimGray", "#696969" }, 
        { "Crimson", "#DC143C" }, 
        { "Chocolate", "#D2691E" }, 
        { "Coral", "#FF7F50" }, 
        { "Gold", "#FFD700" }, 
        { "ForestGreen", "#228B22" },
        { "SeaGreen", "#2E8B57" },  
        { "Blue", "#0000FF" }, 
        { "BlueViolet", "#8A2BE2" }, 
        { "DarkOrchid", "#9932CC" }, 
        { "DarkSlateGray", "#2F4F4F" }, 
        { "Firebrick", "#B22222" }, 
        { "SaddleBrown", "#8B4513" }, 
        { "Sienna", "#A0522D" }, 
        { "Olive", "#808000" },
        { "Green", "#008000" }, 
        { "DarkCyan", "#008B8B" }, 
        { "MediumBlue", "#0000CD" }, 
        { "DarkSlateBlue", "#483D8B" }, 
        { "DarkMagenta", "#8B008B" },
        { "Black", "#000000" }, 
        { "DarkRed", "#8B0000" }, 
        { "Maroon", "#B03060" }, 
        { "Brown", "#A52A2A" }, 
        { "DarkOliveGreen", "#556B2F" }, 
        { "DarkGreen", "#006400" }, 
        { "MidnightBlue", "#191970" }, 
        { "Navy", "#000080" }, 
        { "Indigo", "#4B0082" }, 
        { "Purple", "#800080" }, };

    /** 
     * Convert an arbitrary RGB color to a color in the 10x7 palette
     * @param color The color to be converted
     * @return The color in the 10x7 palette that most closely matches the arbitrary color.
     */
    public static String convert(String color)
    {
        // Label written into the trace records for convert.
        final String methodName = "convertColor";
        // Read once so the trace strings below are built only when tracing is on.
        final boolean isTraceEnabled = logger.isTraceEnabled();

        try
        {
            logger.traceEntry(thisClass, methodName);
            if (isTraceEnabled)
            {
                logger.trace(thisClass, methodName, "color=" + color);
            }

            String result = null;
            // Only the prefix and the length are checked. A non-hex digit, as in "#GG0000", makes
            // parseInt throw NumberFormatException, and the finally block still traces the exit.
            if (color != null && color.startsWith("#") && color.length() == "#RRGGBB".length())
            {
                int r0 = Integer.parseInt(color.substring(1, 3), 16);
                int g0 = Integer.parseInt(color.substring(3, 5), 16);
                int b0 = Integer.parseInt(color.substring(5, 7), 16);
                
                // Starts above any reachable distance. The weights sum to 1.0, so the largest
                // possible distance is sqrt(255² × 1.0) = 255. The first palette entry therefore
                // always replaces both this value and the "#000000" default below.
                double distance = 200000D;

                result = "#000000";
                for (int i = 0; i < PALETTE_10X7.length; i++)
                {
                    String paletteColor = PALETTE_10X7[i][1];

                    // On a match the input is returned as given, so "#ffffff" comes back lowercase
                    // rather than as the palette's "#FFFFFF".
                    if (paletteColor.toLowerCase().equals(color.toLowerCase()))
                    {
                        // Exact match found
                        result = color;
                        break;
                    }
                    
                    int r1 = Integer.parseInt(paletteColor.substring(1, 3), 16);
                    int g1 = Integer.parseInt(paletteColor.substring(3, 5), 16);
                    int b1 = Integer.parseInt(paletteColor.substring(5, 7), 16);
                    
                    // Weighted difference between the two colors
                    int r = r1 - r0;
                    int g = g1 - g0;
                    int b = b1 - b0;
                    // Green weighs most and blue least. For "#010101" against Black each
                    // difference is -1, giving sqrt(.241 + .691 + .068) = 1.0.
                    double d = Math.sqrt((Math.pow(r, 2) * .241) + (Math.pow(g, 2) * .691) + (Math.pow(b, 2) * .068));
                    // Strict less-than keeps the earlier palette entry on a tie, so palette order
                    // decides between equally close colors.
                    if (d < distance)
                    {
                        distance = d;
                        result = paletteColor;
                    }                    
                }
            }

            if (isTraceEnabled)
            {
                logger.trace(thisClass, methodName, "result=" + result);
            }

            return result;
        }
        finally
        {
            // Runs on every exit, including a null result and a parse exception.
            logger.traceExit(thisClass, methodName);
        }
    }
}
