package com.rentanix.classhelper;

/**
 * Remote-control pointer: position X, Y in frame pixels, the button BTN and the action ACT
 * (ACT_DOWN, ACT_MOVE, ACT_UP).
 */
public class CmdRCMOUSE extends CmdData
{
  public static final int ACT_DOWN = 0;
  public static final int ACT_MOVE = 1;
  public static final int ACT_UP   = 2;

  public int X = 0;
  public int Y = 0;
  public int BTN = 0;
  public int ACT = 0;

  public CmdRCMOUSE()
  { cmddata_CLSTYPE = CLST_RCMOUSE; }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    X = cmddata_getInt();
    Y = cmddata_getInt();
    BTN = cmddata_getInt();
    ACT = cmddata_getInt();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putInt(X);
    cmddata_putInt(Y);
    cmddata_putInt(BTN);
    cmddata_putInt(ACT);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
