/*
 * Serializes one int as four big-endian bytes after the CLST_CURSOR type byte, so a standalone
 * encoding is five bytes long.
 */
package com.rentanix.classhelper;

public class CmdCursor extends CmdData
{
  public int T;

  public CmdCursor()
  { cmddata_CLSTYPE = CLST_CURSOR; T = 0; }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    T = cmddata_getInt();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putInt(T);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
