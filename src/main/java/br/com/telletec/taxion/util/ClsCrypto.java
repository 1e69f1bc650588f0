/*
 * Turns a Base64 session string into a token salt, an RSA exponent and an RSA modulus, then uses
 * those to RSA-encrypt text and return it as lowercase hex. getEncryptRSA reads the modulus and
 * exponent that inicialize stores, so inicialize must run first.
 */
package br.com.telletec.taxion.util;

import android.util.Log;

import com.sveinungkb.Base64;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class ClsCrypto implements Serializable {

    private static final long serialVersionUID = 4512112L;
    private String session;
    private String sessionDecoded;
    private final String TAG = "ClsCrypto";

    private String tokenSalt;
    private String encryptionExponent;
    private String modulus;

    public String getTokenSalt() {
        return tokenSalt;
    }

    public void inicialize(String session){

        try {
            this.session = session;
            // The session is Base64 text without line breaks, and it decodes to UTF-8 text.
            sessionDecoded = new String(Base64.decode(this.session, Base64.NO_WRAP), "UTF-8");

            // Session layout: tokenSalt|exponent|modulus
            String[] values = sessionDecoded.split("\\|");

            // If the text has fewer than three pipe-separated parts, the missing index throws and
            // the catch below logs it. For example, "a|b" sets the salt and exponent but leaves
            // the modulus as it was.
            tokenSalt           = values[0];
            encryptionExponent  = values[1];
            modulus             = values[2];

        } catch (Exception e) {
            Log.e(TAG, "inicialize - "+e.getMessage());
        }

    }

    public String getEncryptRSA(String code){

        // The modulus and exponent are hex strings, so they are parsed in base 16.
        BigInteger mod  = new BigInteger(modulus, 16);
        BigInteger exp  = new BigInteger(encryptionExponent, 16);
        String result = null;
        RSAPublicKey publicKey;

        try {

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(mod, exp);
            publicKey = (RSAPublicKey)keyFactory.generatePublic(pubKeySpec);
            // The text is encoded with the platform default charset. If encrypt returns null,
            // convertToHex throws, the catch prints the stack trace, and the method returns null.
            result = convertToHex(encrypt(code.getBytes(),publicKey));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] encrypt(byte[] original, PublicKey key) {
        Cipher c;
        byte[]b=null;
        try {

            c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            b= c.doFinal(original);

        } catch (Exception e) {
        }
        return b;
    }


    public String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The unsigned shift plus the mask gives the correct high nibble even for negative
            // bytes. For example, (byte)0xA3 gives 10, then 'a', and its low nibble gives '3', so
            // the output is "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

}
