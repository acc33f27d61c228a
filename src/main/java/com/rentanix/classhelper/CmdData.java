/*
 * Base class and binary codec for typed messages: each encoding is a CLST_ type byte followed by
 * fields in the order a subclass writes them. Encoding calls cmddata_open(null), appends with the
 * put methods, collects bytes with cmddata_getClassData and ends with cmddata_close; decoding
 * opens the received array and reads the same fields in the same order. Numbers are big-endian,
 * and strings and byte arrays carry a four-byte length prefix. cmddata_toCmdData picks the
 * subclass from the first byte.
 */
package com.rentanix.classhelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CmdData
{
  public static final byte CLST_BYTES     = 1;
  public static final byte CLST_CURSOR    = 2;
  public static final byte CLST_FINFO     = 3;
  public static final byte CLST_LOGIN     = 4;
  public static final byte CLST_RCCAP     = 5;
  public static final byte CLST_RCKEY     = 6;
  public static final byte CLST_RCMOUSE   = 7;
  public static final byte CLST_RCRBM     = 8;
  public static final byte CLST_SCRIMG    = 9;
  public static final byte CLST_STATE     = 10;
  public static final byte CLST_STRING    = 11;
  public static final byte CLST_BITMAP    = 12;

  public static final byte CLST_FINFOA    = 13;

  /**
   * State of one encode or decode: ms collects output bytes, ba and bai are the input array and
   * read position, and Fixed marks a buffer lent by a container so nested items neither replace
   * nor close it.
   */
  public static class CmdDataBuff
  {
    public boolean Fixed = false;
    public ArrayList<Byte> ms = null;
    public byte ba[] = null;
    public int bai = 0;
  }

  protected CmdDataBuff cmddata_buff = null;

  public byte cmddata_CLSTYPE = 0;


  /**
   * Creates the subclass named by data[0] and fills it from the whole array; an unknown type byte
   * gives null.
   */
  public static CmdData cmddata_toCmdData(byte[] data)
  {
      CmdData cd = null;
      switch(data[0])
      {
          case CLST_BYTES: cd   = new CmdBytes(); break;
          case CLST_STATE: cd   = new CmdState(); break;
          case CLST_BITMAP: cd  = new CmdBitmap(); break;
          case CLST_FINFO: cd   = new CmdFInfo(); break;
          case CLST_FINFOA: cd  = new CmdFInfoA(); break;
          case CLST_CURSOR: cd  = new CmdCursor(); break;
          case CLST_STRING: cd  = new CmdString(); break;
          case CLST_SCRIMG: cd  = new CmdScrImg(); break;
          case CLST_RCKEY: cd   = new CmdRCKEY(); break;
          case CLST_RCRBM: cd   = new CmdRCRBM(); break;
          case CLST_RCCAP: cd   = new CmdRCCAP(); break;
          case CLST_LOGIN: cd   = new CmdLogin(); break;
          case CLST_RCMOUSE: cd = new CmdRCMOUSE(); break;
      }
      if(cd == null) return null;
      cd.cmddata_setData(data);
      return cd;
  }

  public void cmddata_setBuff(CmdDataBuff buff)
  {  cmddata_buff = buff;  }

  // a Fixed buffer is shared with a container and keeps its position across nested items
  public boolean cmddata_open(byte[] data)
  {
    if((cmddata_buff != null) &&  cmddata_buff.Fixed)
    {
      // When writing, a nested item only appends its own type byte to the shared list; when
      // reading, it consumes the next byte and reports whether it matches its type.
      if(cmddata_buff.ba == null)
      {
         if(cmddata_buff.ms != null) cmddata_buff.ms.add(cmddata_CLSTYPE);
         return true;
      }
      byte cls = cmddata_buff.ba[cmddata_buff.bai++];
      return (cls == cmddata_CLSTYPE);
    }
    // Otherwise a fresh buffer is made: null data starts an output list holding just the type
    // byte, while given data is read from index 1, past the type byte.
    cmddata_buff = new CmdDataBuff();
    if(data == null)
    {
      try
      {
        cmddata_buff.ms = new ArrayList<Byte>();
        cmddata_buff.ms.add(cmddata_CLSTYPE);
      }
      catch (Exception e)
      {
        cmddata_buff = null;
        return false;
      }
      return true;
    }
    cmddata_buff.ba = data;
    cmddata_buff.bai = 1;
    return (cmddata_buff.ba[0] == cmddata_CLSTYPE);
  }

  public byte[] cmddata_getClassData()
  {
    if(cmddata_buff == null) return null;
    // A Fixed buffer belongs to the container, so nested items return null here and the container
    // collects all bytes at the end.
    if(cmddata_buff.Fixed) return null;

    if( cmddata_buff.ms == null ) return null;
    return Cmd.getBytes(cmddata_buff.ms);
  }

  public void cmddata_close()
  {
    if(cmddata_buff == null) return;
    if(cmddata_buff.Fixed) return;
    if(cmddata_buff.ms != null) cmddata_buff.ms.clear();
    cmddata_buff.ms = null;
    cmddata_buff.ba = null;
    cmddata_buff.bai = 0;
    cmddata_buff = null;
  }

  /**
   * Subclasses override these two with their field layout; the base versions encode nothing and
   * reject all input.
   */
  public byte[] cmddata_getData()
  { return null; }

  public boolean cmddata_setData(byte[] data)
  { return false; }

  private void cmddata_checkLength(int len)
  {
    // Rejects negative lengths and any that run past the input end; for example with 10 bytes and
    // bai at 6, a length of 5 throws.
    if((len < 0) || (len > cmddata_buff.ba.length - cmddata_buff.bai))
      throw new IndexOutOfBoundsException("length " + len + " exceeds remaining data");
  }

  public byte[] cmddata_getBA()
  {
    // Length 0 stands for a null or empty array, as written by cmddata_putBA.
    int len = cmddata_getInt();
    if(len == 0) return null;
    cmddata_checkLength(len);
    byte[] ba = new byte[len];
    System.arraycopy(cmddata_buff.ba, cmddata_buff.bai, ba, 0, len);
    cmddata_buff.bai += len;
    return ba;
  }

  public void cmddata_putBA(byte[] ba)
  {
    if((ba == null) || (ba.length == 0))
    { cmddata_putInt(0); return; }
    int len = ba.length;
    cmddata_putInt(len);
    Cmd.addToList(ba, cmddata_buff.ms);
  }

  public boolean cmddata_getBool()
  {
    byte b = cmddata_buff.ba[cmddata_buff.bai++];
    if(b != 0) return true;
    return false;
  }

  public void cmddata_putBool(boolean v)
  {
    byte b = 0;
    if(v) b = 1;
    cmddata_buff.ms.add(b);
  }

  public byte cmddata_getByte()
  { return  cmddata_buff.ba[cmddata_buff.bai++]; }

  public void cmddata_putByte(byte b)
  { cmddata_buff.ms.add(b); }

  public void cmddata_putShort(short n)
  {
    ByteBuffer byteBuffer = ByteBuffer.allocate(2);
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    byteBuffer.putShort(n);
    byte bytes[] = byteBuffer.array();
    Cmd.addToList(bytes, cmddata_buff.ms);
  }

  public short cmddata_getShort()
  {
    ByteBuffer byteBuffer = ByteBuffer.wrap(cmddata_buff.ba, cmddata_buff.bai, 2);
    cmddata_buff.bai += 2;
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    return byteBuffer.getShort();
  }

  public void cmddata_putInt(int n)
  {
    ByteBuffer byteBuffer = ByteBuffer.allocate(4);
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    byteBuffer.putInt(n);
    byte bytes[] = byteBuffer.array();
    Cmd.addToList(bytes, cmddata_buff.ms);
  }

  public int cmddata_getInt()
  {
    // Reads four bytes at bai, e.g. 00 00 01 02 gives 258, and moves bai past them;
    // ByteBuffer.wrap throws if fewer than four remain.
    ByteBuffer byteBuffer = ByteBuffer.wrap(cmddata_buff.ba, cmddata_buff.bai, 4);
    cmddata_buff.bai += 4;
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    return byteBuffer.getInt();
  }

  public void cmddata_putLong(long n)
  {
    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    byteBuffer.putLong(n);
    byte bytes[] = byteBuffer.array();
    Cmd.addToList(bytes, cmddata_buff.ms);
  }

  public long cmddata_getLong()
  {
    ByteBuffer byteBuffer = ByteBuffer.wrap(cmddata_buff.ba, cmddata_buff.bai, 8);
    cmddata_buff.bai += 8;
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    return byteBuffer.getLong();
  }

  public void cmddata_putString(String STR)
  {
    if((STR == null) || (STR.length() == 0))
    { cmddata_putInt(0); return; }

    // The length written is the UTF-8 byte count, which differs from the character count for
    // non-ASCII text.
    byte ba[] = Cmd.getBytesUTF8(STR);

    if(ba != null)
    { int len = ba.length; cmddata_putInt(len); }

    Cmd.addToList(ba, cmddata_buff.ms);
  }

  public String cmddata_getString()
  {
    int len = cmddata_getInt();
    // Null and empty strings were both written as length 0, so both read back as "".
    if(len == 0) return "";
    cmddata_checkLength(len);
    String s = Cmd.getStringUTF8(cmddata_buff.ba, cmddata_buff.bai, len);
    cmddata_buff.bai += len;
    return s;
  }

  public static int ubyteToInt(byte b)
  {
    // Maps the signed byte to 0..255; for example -1 becomes 255 and 127 stays 127.
    int i = b;
    if(i < 0) i += 256;
    return i;
  }
}
