/*
 * Encodes a list of CmdFInfo records as a count followed by each record inline, after the
 * CLST_FINFOA type byte. One buffer is opened, marked Fixed and lent to each record, so all
 * records share one stream.
 */
package com.rentanix.classhelper;

import java.util.ArrayList;
import java.util.List;

public class CmdFInfoA extends CmdData
{
    public List<CmdFInfo>FA = new ArrayList<>();

    public CmdFInfoA()
    { cmddata_CLSTYPE = CLST_FINFOA; }

    public CmdFInfoA(List<CmdFInfo>finfoa)
    {
        cmddata_CLSTYPE = CLST_FINFOA;
        FA.clear();
        if(finfoa == null) return;
        FA = finfoa;
    }

    @Override
    public boolean cmddata_setData(byte[] data)
    {
      if(data == null) return false;
      FA.clear();
      cmddata_open(data);
      // With Fixed set, each record's open reads its own type byte at the shared position and
      // ignores the data argument.
      cmddata_buff.Fixed = true;

      int cnt = cmddata_getInt();
      for (int i = 0; i < cnt; i++)
      {
        CmdFInfo cf = new CmdFInfo();
        cf.cmddata_setBuff(cmddata_buff);
        cf.cmddata_setData(data);
        cf.cmddata_setBuff(null);
        FA.add(cf);
      }

      // Cleared before close, since close leaves a Fixed buffer untouched.
      cmddata_buff.Fixed = false;
      cmddata_close();
      return true;
    }

    @Override
    public byte[] cmddata_getData()
    {
      int cnt = FA.size();
      cmddata_open(null);
      cmddata_buff.Fixed = true;

      cmddata_putInt(cnt);
      for (int i = 0; i < cnt; i++)
      {
        CmdFInfo cf = FA.get(i);
        cf.cmddata_setBuff(cmddata_buff);
        cf.cmddata_getData();
        cf.cmddata_setBuff(null);
      }
      cmddata_buff.Fixed = false;

      byte[] data = cmddata_getClassData();
      cmddata_close();
      return data;
    }

}
