/*
 * Static helpers for the top-up wire protocol: two MD5 hex encoders, a byte-range copier and
 * senders for logout and operator-list requests. Each sender builds a PacketWriter packet (message
 * code, header, then tagged fields) and writes it to the socket's output stream. On failure it
 * only logs, so callers receive no error signal.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TopUpProtocol
{
    
    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or null for null input.
     */
    public static String md5(String s)
    {
        String digest = null;
        if (s != null)
        {
            try
            {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(s.getBytes());
                byte[] digestByte = m.digest();
                // Signum 1 reads the digest as a positive number, so a high first byte never
                // yields a minus sign.
                BigInteger bigInt = new BigInteger(1, digestByte);
                digest = bigInt.toString(16);
                // BigInteger drops leading zeros, so the loop pads back to 32 characters; a digest
                // starting with byte 0x0a gives 31 characters and gets one '0'.
                while (digest.length() < 32)
                {
                    digest = "0" + digest;
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
        return digest;
    }
    
    /**
     * Gives the same lowercase 32-character hex as md5, but builds it nibble by nibble, so leading
     * zeros need no padding; a null message throws NullPointerException instead of returning null.
     */
    public static String md5Hex(String message)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());
            byte[] bytes = md.digest();
            int i = bytes.length;
            // Two hex characters per byte: 16 digest bytes give capacity 32.
            StringBuilder sb = new StringBuilder(i << 1);
            for (i = 0; i < bytes.length; i++)
            {
                // Masking with 0xf0 before the shift discards sign extension, so byte 0xA3 yields
                // 'a' then '3'.
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0xf, 16));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }
    
    /**
     * Copies size bytes of arr from index start into a new array; start + size must not exceed
     * arr.length or the copy throws. Example: {1,2,3,4}, start 1, size 2 gives {2,3}; size 0 gives
     * an empty array.
     */
    public static byte[] copyBytes(byte[] arr, int start, int size)
    {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
        {
            bytes[i] = arr[start++];
        }
        
        return bytes;
    }
    
    /**
     * Puts accessKey into field 770 exactly as passed, while the operator-list request puts an MD5
     * hash there.
     */
    public static void sendLogoutRequest(Socket socket, String userName, String accessKey)
    {
        Log.v("TopUpEngine", "sendLogoutRequest ");
        
        PacketWriter writer = new PacketWriter(258);
        writer.writeHeader();
        writer.writeStringField(769, userName);
        writer.writeStringField(770, accessKey);
        
        try
        {
            OutputStream os = socket.getOutputStream();
            
            os.write(PacketWriter.copyOfMessage(writer.getBytes()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TopUpEngine", "while writing socket closed!!");
        }
    }
    
    /**
     * keyData is hashed here, so callers pass the unhashed password, user name and access key
     * string.
     */
    public static void sendOperatorListRequest(Socket socket,
            String keyData, int countryId, String userName)
    {
        Log.v("TopUpEngine", "sendTopupOperatorListRequest ");
        
        PacketWriter writer = new PacketWriter(267);
        writer.writeHeader();
        writer.writeStringField(769, userName);
        writer.writeStringField(770, md5(keyData));
        writer.writeIntField(799, countryId);
        
        try
        {
            OutputStream os = socket.getOutputStream();
            
            os.write(PacketWriter.copyOfMessage(writer.getBytes()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }
    
}
