package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayEncoder;

import java.util.Random;

public class MoneyRequestFactory {
	/**
	 * Each field is a two-byte id, then a two-byte length, both high byte first, then the value.
	 * The length is the value's char count, and only its low 16 bits are kept. Example: id 0x0301
	 * with a 2-char value starts 03 01 00 02.
	 */
	private static void appendField(ByteArray array, int fieldId, String value) {
		// 1. Append field id 
		array.appendByte((fieldId >> 8) & 0xFF); // hi byte
		array.appendByte(fieldId & 0xFF); // lo byte
		// 2. Append field length
		array.appendByte((value.length() >> 8) & 0xFF); // hi byte
		array.appendByte(value.length() & 0xFF); // lo byte
		// 3. Finally append value
		array.append(value);
	}

	/**
	 * Concatenates the credentials in the order given, then encodes the result. Every caller
	 * passes userName, clientId, secret, so changing that order changes the signature.
	 */
	private static String buildSignature(String... credentials) {
		ByteArray joined = new ByteArray();
		for (String element : credentials) {
			joined.append(element);
		}

		ByteArray encoded = new ByteArray();
		ByteArrayEncoder.encode(encoded, joined);

		return encoded.toString();
	}

	/**
	 * The header is 0x04 0x82 plus the total length. With an empty userName only the client id
	 * field is sent. A null userName throws at length().
	 */
	public static byte[] buildLoginRequest(String clientId, String secret, String userName) {
		ByteArray array = new ByteArray();
		// 1. Write request header (Family and subfamily plus two bytes to be filled later, by actual request length) 
		array.appendByte(0x04);
		array.appendByte(0x82);
		// Reserves bytes 2 and 3, which are patched with the packet length once every field is
		// written.
		array.append(0).append(0); // Placeholder
		// 2. Write prerequested info
		appendField(array, 0x0301, clientId);
		// If a user name is given, add its signature and the user name also.
		if (userName.length() != 0) {
			appendField(array, 0x0302, buildSignature(userName, clientId, secret));
			appendField(array, 0x0481, userName);
		}
		// 3. After we know the length, lets fill it in
		byte[] arr = array.arr;
		// The length covers the whole packet, including the 4 header bytes. Example: 300 is
		// written as 0x01 0x2C. A packet over 65535 bytes keeps only the low 16 bits.
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte
		// 4. Finally return generated packet
		return array.getBytes();
	}

	public static byte[] buildCountryListRequest(String clientId) {
		ByteArray array = new ByteArray();
		// 1. Write request header (Family and subfamily plus two bytes to be filled later, by actual request length)
		array.appendByte(0x01);
		array.appendByte(0x0A);
		array.append(0).append(0); // Placeholder
		// 2. Write prerequested info
		appendField(array, 0x0301, clientId);
		// 3. After we know length lets fill it in
		byte[] arr = array.arr;
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte
		// 4. Finally return generated packet
		return array.getBytes();
	}

	/**
	 * The signature and user name are always sent, then one 0x048D field per transfer id in array
	 * order. An empty array gives a packet with no id fields.
	 */
	public static byte[] buildStatusRequest(String[] transferIds, String clientId, String secret,
			String userName) {
		ByteArray array = new ByteArray(1500);
		// 1. Write request header (Family and subfamily plus two bytes to be filled later, by actual request length)
		array.appendByte(0x01);
		array.appendByte(0x0E);
		array.append(0).append(0); // Placeholder
		// 2. Write prerequested info
		appendField(array, 0x0301, clientId);
		appendField(array, 0x0302, buildSignature(userName, clientId, secret));
		appendField(array, 0x0481, userName);
		for (final String transferId : transferIds) {
			appendField(array, 0x048D, transferId);
		}
		// 3. After we know length lets fill it in
		byte[] arr = array.arr;
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte
		// 4. Finally return generated packet
		return array.getBytes();
	}

	/**
	 * Same layout as login with header 0x04 0x84, always signed, plus the amount field.
	 */
	public static byte[] buildBalanceRequest(String clientId, String secret, String userName,
			String amount) {
		ByteArray array = new ByteArray();
		// 1. Write request header (Family and subfamily plus two bytes to be filled later, by actual request length)
		array.appendByte(0x04);
		array.appendByte(0x84);
		array.append(0).append(0); // Placeholder
		// 2. Write prerequested info
		appendField(array, 0x0301, clientId);
		appendField(array, 0x0302, buildSignature(userName, clientId, secret));
		appendField(array, 0x0481, userName);
		appendField(array, 0x031F, amount);
		// 3. After we know length lets fill it in
		byte[] arr = array.arr;
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte
		// 4. Finally return generated packet
		return array.getBytes();
	}

	/**
	 * Field order follows the call order. This is the only request here that carries the 0x0305
	 * currency field.
	 */
	public static byte[] buildConfirmTransferRequest(String clientId, String secret, String userName,
			String amount, String rTel, String rName, String currency, String country, String reference) {
		ByteArray array = new ByteArray();

		array.appendByte(0x04);
		array.appendByte(0x88);
		array.append(0).append(0); // Placeholder

		appendField(array, 0x0301, clientId);
		appendField(array, 0x0302, buildSignature(userName, clientId, secret));
		appendField(array, 0x0481, userName);
		appendField(array, 0x031F, amount);
		appendField(array, 0x044C, rTel);
		appendField(array, 0x0263, rName);
		appendField(array, 0x0305, currency);
		appendField(array, 0x0306, country);
		appendField(array, 0x032A, reference);

		byte[] arr = array.arr;
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte

		return array.getBytes();
	}
	
	/**
	 * Same fields as the confirm request except currency, under header 0x04 0x86.
	 */
	public static byte[] buildTransferRequest(String clientId, String secret, String userName,
			String amount, String rTel, String rName, String country, String reference) {
		ByteArray array = new ByteArray();

		array.appendByte(0x04);
		array.appendByte(0x86);
		array.append(0).append(0); // Placeholder

		appendField(array, 0x0301, clientId);
		appendField(array, 0x0302, buildSignature(userName, clientId, secret));
		appendField(array, 0x0481, userName);
		appendField(array, 0x031F, amount);
		appendField(array, 0x044C, rTel);
		appendField(array, 0x0263, rName);
		appendField(array, 0x0306, country);
		appendField(array, 0x032A, reference);

		byte[] arr = array.arr;
		int length = array.length;
		arr[2] = (byte) ((length >> 8) & 0xFF); // hi byte
		arr[3] = (byte) (length & 0xFF); // lo byte

		return array.getBytes();
	}

    /**
     * Returns the key followed by the data XORed with it, so the output is 10 to 15 bytes longer
     * than the input. The first two key bytes are overwritten with the key length, so a reader can
     * find where the data starts.
     */
    public static byte[] xorWithRandomKey(byte[] bytes) {
        // Generate Random Number 10~15
        int minRange = 10;
        int maxRange = 15;
        // (15 - 10) + 1 = 6, so nextInt returns 0..5 and adding 10 gives 10..15 inclusive.
        int randomNumber = new Random().nextInt((maxRange - minRange) + 1) + minRange;

        // Generate Random key with size randomNumber
        byte[] keyArray = new byte[randomNumber];
        Random random = new Random();
        random.nextBytes(keyArray);

        // Output holds the key followed by the xored data
        byte[] dataArray = new byte[bytes.length + keyArray.length];

        // The first two key bytes carry the key length (lo byte first)
        keyArray[0] = (byte) (keyArray.length & 0xFF);
        // The key length is at most 15, so this high byte is always 0.
        keyArray[1] = (byte) ((keyArray.length >> 8) & 0xFF);
        System.arraycopy(keyArray, 0, dataArray, 0, keyArray.length);

        for (int i = 0; i < bytes.length; i++) {
            // The two length bytes take part in the XOR as well. Example: with key length 12, data
            // byte 12 is XORed with 12 and data byte 13 with 0.
            dataArray[i + keyArray.length] = (byte) (bytes[i] ^ keyArray[i % keyArray.length]);
        }

        return dataArray;
    }
}
