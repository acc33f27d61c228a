/*
 * Carries one Android Bitmap as a length-prefixed encoded image after the CLST_BITMAP type byte.
 * Writing encodes it with Cmd.getBytes at cmddata_quality, and reading decodes it with
 * Cmd.getBitmap.
 */
package com.rentanix.classhelper;

import android.graphics.Bitmap;

public class CmdBitmap extends CmdData
{
    public Bitmap BM = null;

    /**
     * Only used when encoding in cmddata_getData, where it is handed to Cmd.getBytes.
     */
    public int cmddata_quality = 70;


  public CmdBitmap()
  {  cmddata_CLSTYPE = CLST_BITMAP; }

  public CmdBitmap(Bitmap bm)
  {
      cmddata_CLSTYPE = CLST_BITMAP;
      BM = bm;
  }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    int len = cmddata_getInt();
    // A zero, negative or oversized length skips decoding and leaves BM as it was, so the result
    // then depends only on any earlier value.
    if( len > 0 && len <= cmddata_buff.ba.length - cmddata_buff.bai ) { BM = Cmd.getBitmap(cmddata_buff.ba, cmddata_buff.bai, len); cmddata_buff.bai += len; }
    cmddata_close();
    if(BM == null) return false;
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    byte[] bm = Cmd.getBytes(BM, cmddata_quality);
    cmddata_putBA(bm);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
