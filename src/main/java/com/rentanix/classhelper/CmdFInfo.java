/*
 * Encodes a path string, a flag, two time values and a size after the CLST_FINFO type byte. Paths
 * pass through TGF conversions and times are shifted by TMB, with reading and writing converting
 * in opposite directions.
 */
package com.rentanix.classhelper;

public class CmdFInfo extends CmdData
{
  public static final long TMB   = 62135596800000L; // milliseconds from 0001-01-01 to 1970-01-01
  public static final long BLKSZ = 4194304L;        // 1024 * 1024 * 4

  public boolean  DIR;
  public long     CTM;
  public long     WTM;
  public long     FSZ;
  public String   PATH;

  @Override
  public boolean cmddata_setData(byte[] data)
  {
    if(data == null) return false;
    cmddata_open(data);
    String s = cmddata_getString();
    String s2 = TGF.toLocalPath(s);
    // An empty conversion result keeps the received string as the path.
    if(!s2.isEmpty()) s = s2;
    PATH = s;
    DIR = cmddata_getBool();
    CTM = toLocalTM(cmddata_getLong());
    WTM = toLocalTM(cmddata_getLong());
    FSZ = cmddata_getLong();
    cmddata_close();
    return true;
  }

  @Override
  public byte[] cmddata_getData()
  {
    cmddata_open(null);
    String s = TGF.toRemotePath(PATH);
    cmddata_putString(s);
    cmddata_putBool(DIR);
    cmddata_putLong(toRemoteTM(CTM));
    cmddata_putLong(toRemoteTM(WTM));
    cmddata_putLong(FSZ);
    byte[] data = cmddata_getClassData();
    cmddata_close();
    return data;
  }

  public CmdFInfo(String path, boolean autoGet)
  {
    cmddata_CLSTYPE = CLST_FINFO;
    Clear();
    // PATH is assigned after GetInfo, so it ends up as the path passed in.
    if(autoGet) GetInfo(path);
    PATH = path;
  }

  public CmdFInfo()
  {
    cmddata_CLSTYPE = CLST_FINFO;
    Clear();
  }

  public void Clear()
  {
    DIR = false;
    CTM = 0;
    WTM = 0;
    FSZ = 0;
    PATH = "";
  }

  public boolean GetInfo(String path)
  { return (TGF.getFInfo(this, path) > 0); }


  public static long toLocalTM(long remoteTM)
  {
    // Remote times at or before TMB, including 0, map to 0; for example TMB + 1000 becomes 1000.
    if(remoteTM <= TMB) return 0;
    return(remoteTM - TMB);
  }

  public static long toRemoteTM(long localTM)
  {
    // Unset times stay 0 both ways, so a zero time round-trips unchanged.
    if(localTM <= 0) return 0;
    return(localTM + TMB);
  }
}
