/*
 * Encrypts and decrypts strings with DESede in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. The constructor builds the cipher, key and IV once. cript and decript
 * then re-init that same cipher on every call. The Parcelable path writes and reads only mData, so
 * an instance rebuilt from a Parcel has no cipher, key or IV. Its cript and decript then hit the
 * exception path and return their input unchanged.
 */
package br.com.telletec.taxion.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClsCryptoAux implements Serializable, Parcelable {

    private static final long serialVersionUID = 324543L;

    private int mData;

    public static final Parcelable.Creator<ClsCryptoAux> CREATOR = new Parcelable.Creator<ClsCryptoAux>() {
        @Override
        public ClsCryptoAux createFromParcel(Parcel in) {
            return new ClsCryptoAux(in);
        }

        @Override
        public ClsCryptoAux[] newArray(int size) {
            return new ClsCryptoAux[size];
        }
    };

    Cipher cifrador ;
    SecretKeySpec chave ;
    IvParameterSpec iv;


    public ClsCryptoAux(String key, String initializationVector){

        try {
            this.cifrador = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            this.chave = new SecretKeySpec(GetKeyAsBytes(key), "DESede");
            // Only the first 8 bytes of the IV string are used. If the string encodes to fewer
            // than 8 bytes, IvParameterSpec throws, and iv stays null.
            this.iv = new IvParameterSpec(initializationVector.getBytes(), 0, 8);

        }catch(Exception e){


        }

    }

    // On failure the input text is returned unchanged
    public String cript(String texto){
        String txt_texto_criptografado = texto;

        if (texto == null) {
            return null;
        }

        try {
            byte[] plaintext = texto.getBytes("UTF8");
            // The cipher is re-initialised before each use, so one shared instance can switch
            // between encrypt and decrypt mode.
            cifrador.init(Cipher.ENCRYPT_MODE , chave, iv);
            byte[] cipherText = cifrador.doFinal(plaintext);

            // The ciphertext is Base64-encoded so that it can travel as a String.
            txt_texto_criptografado = new String(ClsBase64Coder.encode(cipherText));

        }catch(Exception e){
        }

        return txt_texto_criptografado;
    }

    /**
     * Each char is cast to a byte, keeping its low 8 bits, and the result is always 24 bytes long.
     * For example, "abc" fills 3 bytes and leaves 21 zero bytes, and characters past the 24th are
     * dropped.
     */
    public byte[] GetKeyAsBytes(String key) {
        byte[] keyBytes = new byte[24];
        for (int i = 0; i < key.length() && i < keyBytes.length; i++) {
            keyBytes[i] = (byte) key.charAt(i);
        }
        return keyBytes;
    }

    // On failure the input text is returned unchanged
    public String decript(String texto){
        String newPlainText = texto;

        if (texto == null) {
            return null;
        }
        try {
            byte[] hiddentext = ClsBase64Coder.decode(texto.toCharArray());
            cifrador.init(Cipher.DECRYPT_MODE, chave, iv);
            byte[] originalText = cifrador.doFinal(hiddentext);
            // This decodes with the platform default charset, while cript encodes with UTF-8.
            newPlainText = new String(originalText);

        }catch(Exception e){
        }
        return newPlainText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only mData crosses a Parcel. The cipher state is not written.
        out.writeInt(mData);
    }

    private ClsCryptoAux(Parcel in) {
        mData = in.readInt();
    }

}
