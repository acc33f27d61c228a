package com.rentanix.classhelper;

/**
 * Remote-control capture request: the frame size W x H and the JPEG quality Q that the teacher
 * wants in the RCRBM frames.
 */
public class CmdRCCAP extends CmdData
{
  public int W = 0;
  public int H = 0;
  public int Q = 0;

  public CmdRCCAP()
  { cmddata_CLSTYPE = CLST_RCCAP; }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    W = cmddata_getInt();
    H = cmddata_getInt();
    Q = cmddata_getInt();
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
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
