package com.rentanix.classhelper;

public class CmdString extends CmdData
{
  public String STR = "";

  public CmdString()
  { cmddata_CLSTYPE = CLST_STRING; }

  public CmdString(String str)
  {
      cmddata_CLSTYPE = CLST_STRING;
      STR = str;
  }

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    STR = cmddata_getString();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    cmddata_putString(STR);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

}
