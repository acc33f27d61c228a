/*
 * Wraps a raw byte array as a length-prefixed payload after the CLST_BYTES type byte. A null or
 * empty array is written as length 0 and read back as null.
 */
package com.rentanix.classhelper;

public class CmdBytes extends CmdData
{
  public byte[] BA = null;
  public CmdBytes()
  { cmddata_CLSTYPE = CLST_BYTES; }
  public CmdBytes(byte[] ba)
  {
      cmddata_CLSTYPE = CLST_BYTES;
      BA = ba;
  }
  /**
   * A size of zero or less leaves the array null instead of allocating.
   */
  public CmdBytes(int cmdDataSize)
  {
      cmddata_CLSTYPE = CLST_BYTES;
      if(cmdDataSize <= 0)
        BA = null;
      else
        BA = new byte[cmdDataSize];
  }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    BA = cmddata_getBA();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putBA(BA);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
