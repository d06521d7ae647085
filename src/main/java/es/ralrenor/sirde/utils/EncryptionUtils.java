/*
 * Computes SHA-256 and SHA-1 digests of strings and of row values. generateHash joins a set of
 * ContentValues fields into a single string and hashes it. checkHash reads the same fields from a
 * database cursor, runs them through generateHash and compares the result with the hash stored in
 * a column of that row. sha1_OLD and sha256 return lowercase hex digests and fall back to
 * returning the input unchanged if the algorithm is unavailable.
 */
package es.ralrenor.sirde.utils;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sqlcipher.Cursor;

public class EncryptionUtils {

    /**
     * Field values are joined in array order with no separator; a missing or null value adds
     * nothing. The raw digest bytes are decoded with the platform charset, so checkHash must
     * produce its value the same way to match.
     */
    public static String generateHash(String[] fields, ContentValues contentValues) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            Object objField = contentValues.get(fields[i]);
            String field = "";
            if (objField != null) {
                field = objField.toString();
            }
            all.append(field);
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(all.toString().getBytes("UTF-8"));
            byte[] digest = md.digest();
            return new String(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The cursor must already be on a row. Each field is copied with a getter chosen by the column
     * type, so that generateHash sees values of the same kind. Null and blob columns are skipped
     * and so hash as empty strings.
     */
    public static boolean checkHash(String[] fields, Cursor cursor, String columnHash) {
        String hash = cursor.getString(cursor.getColumnIndex(columnHash));

        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            int type = cursor.getType(cursor.getColumnIndex(fields[i]));
            switch (type) {
                case Cursor.FIELD_TYPE_FLOAT:
                    contentValues.put(fields[i], cursor.getDouble(cursor.getColumnIndex(fields[i])));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    contentValues.put(fields[i], cursor.getInt(cursor.getColumnIndex(fields[i])));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    contentValues.put(fields[i], cursor.getString(cursor.getColumnIndex(fields[i])));
                    break;
            }
        }

        String compareHash = generateHash(fields, contentValues);
        if (hash.equals(compareHash)) {
            return true;
        } else {
            return false;
        }
    }

    public static String sha1_OLD(String password) {
        MessageDigest crypt;

        try {
            crypt = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return password;
        }

        byte[] digest = crypt.digest(password.getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two; byte 0x0a
            // gives 266, "10a", then "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    public static String sha256(String input) {
        String sha256 = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset here, unlike the UTF-8 used in
            // generateHash.
            byte[] result = mDigest.digest(input.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
            }

            sha256 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            sha256 = input;
        }
        return sha256;
    }
}
