package com.rentanix.classhelper;

import android.graphics.Bitmap;

/**
 * Remote frame: the bitmap BM placed at X, Y of the screen, sent as JPEG of cmddata_quality
 * (the same encoding as CmdBitmap).
 */
public class CmdRCRBM extends CmdData
{
  public int X = 0;
  public int Y = 0;
  public Bitmap BM = null;

  public int cmddata_quality = 70;

  public CmdRCRBM()
  { cmddata_CLSTYPE = CLST_RCRBM; }

  public CmdRCRBM(int x, int y, Bitmap bm)
  {
      cmddata_CLSTYPE = CLST_RCRBM;
      X = x; Y = y;
      BM = bm;
  }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    X = cmddata_getInt();
    Y = cmddata_getInt();
    int len = cmddata_getInt();
    if( len > 0 && len <= cmddata_buff.ba.length - cmddata_buff.bai ) { BM = Cmd.getBitmap(cmddata_buff.ba, cmddata_buff.bai, len); cmddata_buff.bai += len; }
    cmddata_close();
    if(BM == null) return false;
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putInt(X);
    cmddata_putInt(Y);
    cmddata_putBA(Cmd.getBytes(BM, cmddata_quality));
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
