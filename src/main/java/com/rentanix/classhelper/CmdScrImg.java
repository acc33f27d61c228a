package com.rentanix.classhelper;

/**
 * Screen thumbnail. The teacher asks with W, H and Q (JPEG quality) and no image; the answer
 * carries the same sizes and the JPEG bytes in IMG.
 */
public class CmdScrImg extends CmdData
{
  public int W = 0;
  public int H = 0;
  public int Q = 0;
  public byte[] IMG = null;

  public CmdScrImg()
  { cmddata_CLSTYPE = CLST_SCRIMG; }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    W = cmddata_getInt();
    H = cmddata_getInt();
    Q = cmddata_getInt();
    IMG = cmddata_getBA();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putInt(W);
    cmddata_putInt(H);
    cmddata_putInt(Q);
    cmddata_putBA(IMG);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
