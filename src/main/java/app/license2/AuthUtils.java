package app.license2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.unicef.cboardSER.R;

import d.a.a.a.h;

import app.license.TtsConfig;
import app.util.TextHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decides locally, without the network, whether this install may run. accountHash reduces an
 * account name to a 7-character hex fingerprint. isLicensed reads the serial line from the license
 * file. It builds a device string from the padded Android ID, that fingerprint and the hashParts
 * inserts, then compares its MD5 hex with the serial's first 32 characters. On a match it decrypts
 * the last 24 characters with an AES key derived from the same fingerprint to get an expiry date.
 * isLicensedOrPurchased falls back to matching a billing entry against lines of a second file.
 * Nothing is cached: every call rereads the files, accounts, preferences and clock.
 */
public class AuthUtils {

    /**
     * Five two-character pieces spliced into the device string in isLicensed. Changing any value,
     * length or count changes every expected hash.
     */
    public static final String hashParts[] = {"XX", "XX", "XX", "XX", "XX"};

    /**
     * Generates a 7-character fingerprint from the MD5 hash of the salted account name
     *
     * @param accountNameStrToHash string to hash
     * @return String of length 7 when ready. Or an empty string
     */
    public static String accountHash(String accountNameStrToHash) {
        // The account name is combined with a fixed salt string before hashing, so the fingerprint
        // depends on both.
        accountNameStrToHash = TextHelper.concatStrings(accountNameStrToHash, "SALT_PLACEHOLDER");

        byte accountNameBArr[];
        try {
            accountNameBArr = accountNameStrToHash.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Log.e("AuthUtils", "Cannot convert account name to byte array.");
            return "";
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("AuthUtils", "No MD5 algorithm");
            return "";
        }
        byte[] hash = digest.digest(accountNameBArr);

        StringBuilder hashStr = new StringBuilder();

        for (int i = 0; i < hash.length; i++) {
            // String.format %02X prints a Byte as its unsigned value, so each of the 16 MD5 bytes
            // gives exactly two uppercase hex digits and hashStrTmp is 32 characters long.
            hashStr.append(String.format("%02X", hash[i]));
        }

        // Now convert to 7-char string
        String hashStrTmp = hashStr.toString();
        hashStr.delete(0, hashStr.length());
        // Picks the digits at indexes 2, 6, 15, 11, 7, 17 and 23, all below 32, so the result is 7
        // uppercase hex characters. For example, "0123456789ABCDEF0123456789ABCDEF" gives
        // "26FB717".
        hashStr.append(hashStrTmp.charAt(2)).append(hashStrTmp.charAt(6)).append(hashStrTmp.charAt(15)).
                append(hashStrTmp.charAt(11)).append(hashStrTmp.charAt(7)).append(hashStrTmp.charAt(17)).append(hashStrTmp.charAt(23));

        return hashStr.toString();
    }

    /**
     * Returns android ID of the device, left-padded with '0' to 16 characters
     */
    public static String getAndroidId(Context context) {
        // A 15-character ID gains one leading '0'. IDs of 16 or more characters are returned
        // unchanged.
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder strbuiAndroidID = new StringBuilder(androidID);
        while (strbuiAndroidID.length() < 16) {
            strbuiAndroidID.insert(0, '0');
        }

        return strbuiAndroidID.toString();
    }

    /**
     * Validates license
     *
     * @return True: valid and not expired license, False: invalid license
     */
    public static boolean isLicensed(Context context) {
        // This is the preference file named by R.string.shared_pref, not the default preferences.
        // An empty "gmail_activated" lets any account on the device match.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_pref), Context.MODE_PRIVATE);
        String activatedGmail = sharedPref.getString("gmail_activated", "");

        String errorMsg = "";

        File f = new File(StorageUtils.getLicensePath(context));
        if (!f.exists()) {
            errorMsg = "No license file";
            Log.e("AuthUtils", errorMsg);
            return false;
        }

        String strSerialNum = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
        } catch (FileNotFoundException e) {
        }
        try {
            // Only the first line of the file is the serial. The reader is closed straight away
            // because the rest of the check uses no file access.
            strSerialNum = br.readLine();
            br.close(); // Here we close file and check it after.
        } catch (IOException e) {
            errorMsg = e.getMessage();
            Log.e("AuthUtils", errorMsg);
            return false;
        }
        if (strSerialNum == null) // Read null line
        {
            errorMsg = "License file is empty";
            Log.e("AuthUtils", errorMsg);
            return false;
        } else {
            // Trimming removes surrounding whitespace before the serial's length is checked
            // against 56.
            strSerialNum = strSerialNum.trim(); // Avoid of additional spaces or tabs
        }

        String strAndroidID = getAndroidId(context);
        StringBuilder strbuiAndroidID = new StringBuilder(strAndroidID);

        // The insert offsets below are counted on a 16-character ID, so longer IDs are rejected
        // instead of truncated.
        if (strbuiAndroidID.length() > 16) {
            errorMsg = "Wrong Android ID length";
            Log.e("AuthUtils", errorMsg);
            return false;
        }

        while (strbuiAndroidID.length() != 16) {
            strbuiAndroidID.insert(0, '0');
        }
        final String paddedAndroidId = strbuiAndroidID.toString();

        AccountManager am = AccountManager.get(context);
        Account[] accountsArr = am.getAccountsByType("com.google");

        ArrayList<String> accountNames = new ArrayList<String>();
        // When TtsConfig.speaking is true, a fixed stub account replaces the device's Google
        // accounts.
        if (!(false || TtsConfig.speaking)) {
            if (accountsArr != null) {
                for (Account account: accountsArr) {
                    accountNames.add(account.name);
                }
            }
        } else {
            // stub gmail account
            accountNames.add("stub_account@mail.example");
        }

        boolean activationIsSuccess = false;

        for (String accountNameStr : accountNames) {
            // Once an account is recorded as activated, only that account name is tried.
            if (!activatedGmail.equals("") && !activatedGmail.equals(accountNameStr)) {
                continue;
            }

            // Start every account from the padded Android ID
            strbuiAndroidID.replace(0, strbuiAndroidID.length(), paddedAndroidId);

            String accountNameStr7char = accountHash(accountNameStr);

            // accountHash returns an empty string only when encoding or MD5 fails. That ends the
            // whole check instead of moving to the next account.
            if (accountNameStr7char.length() != 7) {
                errorMsg = "Wrong account hash";
                Log.e("AuthUtils", errorMsg);
                return false;
            }

            strbuiAndroidID.append(accountNameStr7char);


            // Offsets are counted in the string as it grows. The 16-character ID plus the
            // 7-character fingerprint is 23 characters, and the five two-character pieces shown
            // bring it to 33.
            strbuiAndroidID.insert(4, hashParts[0]);
            strbuiAndroidID.insert(12, hashParts[1]);
            strbuiAndroidID.insert(15, hashParts[2]);
            strbuiAndroidID.insert(21, hashParts[3]);
            strbuiAndroidID.insert(23, hashParts[4]);

            // With the shown pieces the length is always 33, which is odd, so a '0' is prepended
            // to give 34.
            if (strbuiAndroidID.length() % 2 == 1) // Odd
            { // Adding '0' at the beginning if the device ID has odd length.
                strbuiAndroidID.insert(0, '0');
            }

            byte deviceIDToHashBArr[];

            try {
                // The string is uppercased before hashing, so lowercase letters in the Android ID
                // hash the same as uppercase ones.
                deviceIDToHashBArr = strbuiAndroidID.toString().toUpperCase().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                errorMsg = "Cannot convert Device ID string to byte array.";
                Log.e("AuthUtils", errorMsg);
                return false;
            }


            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                errorMsg = "No MD5 algorithm";
                Log.e("AuthUtils", errorMsg);
                return false;
            }
            byte[] hash = digest.digest(deviceIDToHashBArr);


            // The same builder is reused to hold the 32-digit hex MD5 of the device string.
            strbuiAndroidID.delete(0, strbuiAndroidID.length());


            for (int i = 0; i < hash.length; i++) {
                strbuiAndroidID.append(String.format("%02X", hash[i]));
            }

            // 32 hex hash characters + 24 Base64 characters of the encrypted expiration date = 56
            if (strSerialNum.length() != 56) {
                errorMsg = "Wrong serial number length in license file.";
                Log.e("AuthUtils", errorMsg);
                return false;
            }

            // Compares with the serial's first 32 characters, ignoring case. A mismatch moves on
            // to the next account, so a serial made for any one eligible account passes.
            if (strbuiAndroidID.toString().compareToIgnoreCase(strSerialNum.substring(0, 32)) != 0) {
                continue;
            }


            //
            // Extracting the encrypted part from serial number. [hint: first 32 are just a hash]
            //
            final String strEncExpDate = strSerialNum.substring(32, 56);

            byte pubKeyBArr[];

            // Base key string. Its first seven characters are replaced below by an XOR with the
            // account fingerprint, and the rest is kept.
            String sxPubKeyEnc = "AES_KEY_16_CHARS";
            StringBuilder aesKey = new StringBuilder();
            byte result;

            // Each fingerprint character is XORed with the key character at the same index.
            // Results 0-31 are raised by 32, and 127 becomes 'a', so every key character stays
            // printable. For example, '2' (0x32) XOR '3' (0x33) gives 1, which becomes 33, '!'.
            for (int i = 0; i < accountNameStr7char.length(); i++) {
                result = (byte) accountNameStr7char.charAt(i);

                result = (byte) (result ^ (byte) sxPubKeyEnc.charAt(i));

                if ((result >= 0 && result < 32) || result == 127) {
                    if (result >= 0 && result < 32) {
                        result += 32;
                    } else {
                        result = 97; // small 'a'
                    }
                }

                aesKey.append((char) result);
            }

            aesKey.append(sxPubKeyEnc.substring(accountNameStr7char.length())); // Adding the remaining characters of the AES key
            // getBytes uses the default charset. Cipher.init below fails unless this comes to 16,
            // 24 or 32 bytes, and that failure is caught and logged.
            pubKeyBArr = aesKey.toString().getBytes();

            byte[] strDecryptedValueBArr = null;

            try {
                Key aesKeySpec = new SecretKeySpec(pubKeyBArr, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
                // 24 Base64 characters decode to at most 18 bytes, and AES/ECB decryption needs a
                // whole number of 16-byte blocks. Any exception leaves the array null, which is
                // rejected below.
                strDecryptedValueBArr = cipher.doFinal(Base64.decode(strEncExpDate, Base64.DEFAULT));

            } catch (Exception ex) {
                errorMsg = ex.toString();
                Log.e("AuthUtils", errorMsg);
            }

            String strDecryptedValue = null;
            if (strDecryptedValueBArr != null) {
                strDecryptedValue = new String(strDecryptedValueBArr);
            }

            // The plaintext must be six characters: a two-digit year, then day, then month, in
            // that order.
            if (strDecryptedValue == null || strDecryptedValue.length() != 6) {
                errorMsg = "Wrong expiration date length.";
                Log.e("AuthUtils", errorMsg);
                return false;
            }

            int licedYear, licedDay, licedMonth;

            try {
                licedYear = Integer.parseInt(strDecryptedValue.substring(0, 2));
                licedDay = Integer.parseInt(strDecryptedValue.substring(2, 4));
                licedMonth = Integer.parseInt(strDecryptedValue.substring(4, 6));
            } catch (NumberFormatException ne) {
                errorMsg = "Wrong expire date number format - " + ne.getMessage();
                Log.e("AuthUtils", errorMsg);
                return false;

            }

            // A year of "00" is read as 100, so it means 2100 rather than 2000.
            if (licedYear == 0) {
                licedYear = 100;
            }
            // add the '20' at the beginning of year
            int licensedY = 2000 + licedYear;

            // Calendar.getInstance is lenient by default, so an out-of-range day or month rolls
            // over instead of failing. For example, month 13 becomes January of the following
            // year.
            Calendar expClndr = Calendar.getInstance();
            expClndr.set(Calendar.YEAR, licensedY);
            expClndr.set(Calendar.MONTH, licedMonth - 1); // Calendar month is 0-11, but we have 1-12
            expClndr.set(Calendar.DAY_OF_MONTH, licedDay);
            expClndr.set(Calendar.HOUR_OF_DAY, 0);
            expClndr.set(Calendar.MINUTE, 0);
            expClndr.set(Calendar.SECOND, 0);

            Date licDate = expClndr.getTime();

            Date currDate = new Date();

            // The license is valid only while now is strictly before midnight at the start of the
            // expiry day, in the default time zone. A matched but expired serial returns false at
            // once, without trying other accounts.
            if (!currDate.before(licDate)) {
                return false;
            } else {
                activationIsSuccess = true;
                break;
            }

        }

        // True only after a hash match with a future expiry. False if no eligible account matched.
        return activationIsSuccess;
    }

    /**
     * A valid local license wins. Otherwise, and only when TtsConfig.paused is true, the first
     * entry of the list obtained from billingClient is checked against the license_google file.
     * Without a list entry, result stays false.
     */
    public static boolean isLicensedOrPurchased(Context context, d.a.a.a.c_2 billingClient) {
        boolean result = false;
        if (isLicensed(context)) {
            result = true;
        } else {
            if (!(false || TtsConfig.paused)) {
                result = false;
            }
            else {
            d.a.a.a.h purchase;
            String productId;
            String licensePurchaseToken = "";

            List<h> purchasesHistoryList = billingClient.a("inapp").a();

            if (purchasesHistoryList != null && purchasesHistoryList.size() != 0) {
                purchase = purchasesHistoryList.get(0);

                licensePurchaseToken = purchase.a();
                productId = purchase.c.optString("productId");

                File file = new File(StorageUtils.getLicenseGooglePath(context));
                if (!file.exists()) {
                    Log.e("AuthUtils",  "No license file");
                    return false;
                }

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException e) {
                    // ignore
                }

                try {
                    String strLine = "";
                    String[] line;

                    // Each line is split on ':'. Field 0 must equal the entry's productId and
                    // field 1 its token, and the first matching line ends the search with true.
                    while ((strLine = reader.readLine()) != null) {
                        line = strLine.split(":");

                        if (line[0].equals(productId) && line[1].equals(licensePurchaseToken)) {
                            result = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e("AuthUtils", e.getMessage());
                    return false;
                }
            }
            }
        }

        return result;
    }
}
