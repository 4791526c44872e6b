package com.telnetia.telnetia_ble_ota;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to manage a firmware version control ID.
 *
 * This class relies on a ['prefix'-] decimal point separated version number where
 * the prefix is optional and records are in the format of:
 *     MAJOR.MINOR.PATCHLEVEL.BUILD
 */
public class FirmwareVersion {

    private String prefix;
    private int major;
    private int minor;
    private int patch;
    private int build;
    private String versionString;

    /**
     * @param version like "0.0.0.0"
     */
    public FirmwareVersion( String version )
    {
        boolean valid = true;

        version = sanitize(version);

        // A '#' followed by seven hex digits is kept as it is
        boolean isColor = version.matches("#[0-9a-fA-F]{7}");
        if (isColor)
        {
            // A colour-style string keeps all four numbers at zero.
            reset();
            this.versionString = version;
        }
        else {
            prefix = firstMatch(Pattern.compile("[a-zA-Z]{1,12}-"), version);
            versionString = firstMatch(Pattern.compile("[0-9]{1,4}.[0-9]{1,4}.[0-9]{1,4}.[0-9]{1,4}"), version);
            String[] tokens = versionString.split("[.]");

            // With no four-part match, versionString is empty, the split yields one token, and the
            // version resets to zero.
            if (tokens.length >= 4) {
                major = parsePart(tokens[0]);
                minor = parsePart(tokens[1]);
                patch = parsePart(tokens[2]);
                build = parsePart(tokens[3]);
            } else // invalid version
            {
                valid = false;
            }
        }

        if( !valid )
        {
            reset();
        }
    }

    /**
     * Constructs the version number from a ByteBuffer containing at least four bytes.
     *
     * The version number is contained in the first four bytes of the ByteBuffer. If the
     * Byte buffer contains less than four bytes then the version number will be zeroed.
     *
     * @param buffer
     */
    public FirmwareVersion( ByteBuffer buffer ) {
        // Reads bytes one to four as major, minor, patch and build, advancing the buffer's
        // position by four.
        if( buffer.remaining() >= 4 ) {
            major = byteToPart(buffer.get());
            minor = byteToPart(buffer.get());
            patch = byteToPart(buffer.get());
            build = byteToPart(buffer.get());

            versionString = "";
            prefix = "";
        } else {
            reset();
        }
    }

    public FirmwareVersion( int major, int minor, int patch, int build ) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
        versionString = "";
        prefix = "";
    }

    private void reset() {
        major = 0;
        minor = 0;
        patch = 0;
        build = 0;
        versionString = "";
        prefix = "";
    }

    /**
     * Sanitise function.
     *
     * Cuts the input string at the first character that is not one of
     *     letters
     *     digits
     *     . - #
     */
    private static String sanitize( String versionString )
    {
        int lim = versionString.length();
        Pattern p = Pattern.compile("[a-zA-Z0-9.\\-]");
        Pattern p2 = Pattern.compile("[#0-9a-fA-F]");
        for( int i = 0; i < versionString.length(); ++i )
        {
            String substr = versionString.substring(i,i+1);
            boolean match = p.matcher(substr).matches();
            if( !match )
            {
                match = p2.matcher(substr).matches();
            }
            if( !match )
            {
                lim = i;
                break;
            }
        }

        versionString = versionString.substring(0, lim);

        return versionString;
    }

    /**
     * Return the first matching string within another.
     */
    private static String firstMatch(Pattern pattern, String str) {
        Matcher matcher = pattern.matcher(str);
        return matcher.find() ? str.substring(matcher.start(), matcher.end()) : "";
    }

    /**
     * Compare the version numbers of two instance of this class
     * @param version FirmwareVersion instance to compare against
     * @return true for complete equality
     */
    public boolean isEqualTo( FirmwareVersion version )
    {
        // The prefix must match exactly, whereas isLessThan() ignores it.
        return version.prefix.contentEquals(prefix) &&
               version.major == major &&
               version.minor == minor &&
               version.patch == patch &&
               version.build == build;
    }

    /**
     * Only 1 to 99 are kept; 0, negatives and 100 or more become 0. Signed bytes from 128 to 255
     * read as negative, so they also become 0.
     */
    private static boolean isValidPart(int n) {
        return n > 0 && n < 100;
    }

    private static int parsePart(String str) {
        int n = Integer.parseInt(str);

        if( !isValidPart(n) )
        {
            n = 0;
        }
        return n;
    }

    private static int byteToPart(byte n) {
        if( !isValidPart(n) )
        {
            n = 0;
        }
        return n;
    }

    public boolean isLessThan( FirmwareVersion rhv ) {
        long lhsVersion = packedValue();
        long rhsVersion = rhv.packedValue();

        return lhsVersion < rhsVersion;
    }

    // Note: Version string can only have a maximum value of 4 x 99.
    //       0 is special-cased to treat 0.0.0.0 as a non-version
    private long packedValue() {
        long pack = 0;

        pack |= ((long) major << (15 * 3));
        pack |= ((long) minor << (15 * 2));
        pack |= ((long) patch << (15 * 1));
        pack |= ((long) build << (15 * 0));

        return pack;
    }

    @Override
    public String toString()
    {
        String version = "";

        boolean isColor = Pattern.matches("#[0-9a-fA-F]{7}", versionString);
        if( isColor )
        {
            version = versionString;
        }
        else if( packedValue() > 0 )
        {
            version = String.format("%s%d.%d.%d.%d", prefix, major, minor, patch, build);
        }

        return version;
    }
}
