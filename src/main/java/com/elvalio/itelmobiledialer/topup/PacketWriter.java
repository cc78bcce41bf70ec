/*
 * Builds outgoing protocol messages in a fixed 8192-byte buffer. Each message is a 4-byte header
 * (a 2-byte big-endian type and a 2-byte total length) followed by fields. Each field is a 2-byte
 * id, a 2-byte value length and the value bytes. writeHeader must come first, because every field
 * writer reads the current length from bytes 2–3 to find where to append, then rewrites it.
 * copyOfMessage then trims the buffer to that length for sending.
 */
package com.elvalio.itelmobiledialer.topup;

public class PacketWriter {
  private byte[] buffer;
  
  private int messageType;
  
  private int fieldCount;
  
  public PacketWriter(int messageType) {
    buffer = new byte[8192];
    this.messageType = messageType;
    fieldCount = 0;
  }
  
  public static int readLength(byte[] message) {
    return readShort(message, 2);
  }
  
  /**
   * Copies only the first readLength bytes, so a header plus one int field gives a 10-byte array.
   */
  public static byte[] copyOfMessage(byte[] message) {
    int messageLength = readLength(message);
    byte[] copy = new byte[messageLength];
    for (int i = 0; i < messageLength; i++)
      copy[i] = message[i];
    
    return copy;
  }
  
  public static int readShort(byte[] message, int offset) {
    return ((message[offset] & 0xFF) << 8) | (message[(offset + 1)] & 0xFF);
  }
  
  /**
   * Int fields always carry a 2-byte value, so only the low 16 bits of fieldValue are sent; after
   * the header this field takes the length from 4 to 10.
   */
  public void writeIntField(int fieldNo, int fieldValue) {
    int index = readLength(buffer);
    buffer[(index++)] = ((byte) (fieldNo >> 8 & 0xFF));
    buffer[(index++)] = ((byte) (fieldNo >> 0 & 0xFF));
    
    buffer[(index++)] = 0;
    buffer[(index++)] = 2;
    
    buffer[(index++)] = ((byte) (fieldValue >> 8 & 0xFF));
    buffer[(index++)] = ((byte) (fieldValue >> 0 & 0xFF));
    
    // the stored length covers the whole message, header included
    int length = index;
    buffer[2] = ((byte) (length >> 8 & 0xFF));
    buffer[3] = ((byte) (length >> 0 & 0xFF));
    
    fieldCount += 1;
  }
  
  public void writeStringField(int fieldNo, String fieldValue) {
    int index = readLength(buffer);
    buffer[(index++)] = ((byte) (fieldNo >> 8 & 0xFF));
    buffer[(index++)] = ((byte) (fieldNo >> 0 & 0xFF));
    
    // The length counts chars, and each char is written as its low byte only, so "abc" adds 2 + 2
    // + 3 = 7 bytes.
    int fieldLength = fieldValue.length();
    buffer[(index++)] = ((byte) (fieldLength >> 8 & 0xFF));
    buffer[(index++)] = ((byte) (fieldLength >> 0 & 0xFF));
    
    for (int i = 0; i < fieldValue.length(); i++) {
      char ch = fieldValue.charAt(i);
      buffer[(index++)] = ((byte) (ch & 0xFF));
    }
    
    // the stored length covers the whole message, header included
    int length = index;
    buffer[2] = ((byte) (length >> 8 & 0xFF));
    buffer[3] = ((byte) (length >> 0 & 0xFF));
    
    fieldCount += 1;
  }
  
  public byte[] getBytes() {
    return buffer;
  }
  
  public void writeHeader() {
    int index = 0;
    buffer[(index++)] = ((byte) (messageType >> 8 & 0xFF));
    buffer[(index++)] = ((byte) (messageType >> 0 & 0xFF));
    
    buffer[(index++)] = 0;
    buffer[(index++)] = 4;
  }
}
