/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or null
 * if hashing fails.
 */
package net;

import java.security.MessageDigest;

/**
 * Md5 utils
 *
 */
public abstract class Md5Utils {

    /**
     * MD5 method
     *
     * @param str The string to encode.
     */
    public static String md5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            messageDigest.update(str.getBytes());
            byte[] byteDigest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteDigest.length; ++i) {
                int b = byteDigest[i];
                // Maps a signed byte back to 0–255, e.g. -1 becomes 255 and prints as "ff"; values
                // below 16 get a leading zero, so 10 prints as "0a".
                if (b < 0) {
                    b += 256;
                }
                if (b < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();

        } catch (Exception e) {
            // A null str throws NullPointerException inside the try and ends up here, so the
            // method returns null.
            e.printStackTrace();
        }
        return null;
    }

}
