/*
 * Groups unrelated static helpers that share no state: hashing a string to lowercase hexadecimal
 * SHA-1, asking ActivityManager whether a given service class is running, and handing a list to a
 * callback in consecutive slices. Only SHA1 uses the private hex conversion.
 */
package com.evravan.pilotagepwa;

import android.app.ActivityManager;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Each byte becomes two lowercase hex characters, high nibble first; the do-while runs twice
     * per byte, the second pass using the low nibble. The mask after the shift drops
     * sign-extension bits, so byte -1 gives "ff".
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count;
            // getBytes turns characters outside that set into '?'. The 20-byte digest yields 40
            // hex characters. Null text throws.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when SHA-1 or the charset is unavailable.
        return null;
    }

    /**
     * Détermine si un service donné est déjà démarré
     */
    public static boolean isServiceRunning(Context context, Class<?> c) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many services are returned; each is matched by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (c.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static class BatchExecutor {
        public static <T> void execute(ArrayList<T> objects, Executor<T> executor, int chunkSize) {
            // With 5 objects and chunkSize 2 the slices are [0,2), [2,4) and [4,5); an empty list
            // gives no call. chunkSize must be above zero, since i grows by it. Slices are subList
            // views backed by objects.
            for (int i = 0; i < objects.size(); i += chunkSize) {
                executor.execute(objects.subList(i, Math.min(i + chunkSize, objects.size())));
            }
        }

        public interface Executor<T> {
            void execute(List<T> objects);
        }
    }

    public interface Tester<T> {
        boolean test(T object);
    }
}
