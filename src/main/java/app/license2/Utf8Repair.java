/*
 * Works on the string's bytes in the default charset and decodes the result the same way. A
 * four-byte window slides over the bytes. A match consumes four bytes and emits two; otherwise one
 * byte is copied and the window moves by one. Any tail shorter than a window is copied unchanged.
 */
package app.license2;

import java.util.ArrayList;

/**
 * Replaces byte sequences { 0xC3 0x97 0xC2 0xXX } with { 0xD7 0xXX }
 */
public class Utf8Repair {



    public static String fixEncoding(String s) {
        if (s.length() == 0) {
            return "";
        }
        ArrayList<Byte> byteList = new ArrayList<Byte>();

        byte[] bytes = s.getBytes();

        byte[] testBytesArr = new byte[4];

        int i = 0;

        // Inputs under four bytes skip the loop and are copied whole by the tail loop below.
        if (bytes.length >= 4) { // To not occur out of range in second cycle
            testBytesArr[0] = bytes[0];
            testBytesArr[1] = bytes[1];
            testBytesArr[2] = bytes[2];
            testBytesArr[3] = bytes[3];

            do {

                // Looking for value { 0xC3 0x97 0xC2 0xXX } and replacing it with { 0xD7 0xXX }
                if (testBytesArr[0] == (byte) 195 && testBytesArr[1] == (byte) 151 &&
                        testBytesArr[2] == (byte) 194) {
                    byteList.add((byte) -41);
                    byteList.add(testBytesArr[3]);
                    // For example, bytes C3 97 C2 90 41 become D7 90 41, where -41 is 0xD7 as a
                    // signed byte.
                    i += 4;
                } else {
                    byteList.add(testBytesArr[0]);
                    i++;
                }
                // The loop continues only while i+3 is inside the array, so all four slots are
                // refilled before any iteration reads them.
                if (i < bytes.length) {
                    testBytesArr[0] = bytes[i];
                }
                if (i + 1 < bytes.length) {
                    testBytesArr[1] = bytes[i + 1];
                }
                if (i + 2 < bytes.length) {
                    testBytesArr[2] = bytes[i + 2];
                }
                if (i + 3 < bytes.length) {
                    testBytesArr[3] = bytes[i + 3];
                }

            } while (i <= bytes.length - 4);
        }
        // Copies the bytes left after the window stops, fewer than four of them.
        for (int k = i; k < bytes.length; k++) {
            byteList.add(bytes[k]);
        }

        byte[] fixedBytes = new byte[byteList.size()];

        for (int k = 0; k < byteList.size(); k++) {
            fixedBytes[k] = byteList.get(k);
        }

        return new String(fixedBytes);
    }


}
