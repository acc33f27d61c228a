package com.rentanix.classhelper;

/**
 * Remote-control key: the key code and whether it goes down or up.
 */
public class CmdRCKEY extends CmdData
{
  public int KEY = 0;
  public boolean DOWN = false;

  public CmdRCKEY()
  { cmddata_CLSTYPE = CLST_RCKEY; }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    KEY = cmddata_getInt();
    DOWN = cmddata_getBool();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putInt(KEY);
    cmddata_putBool(DOWN);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
