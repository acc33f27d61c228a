/*
 * Defines the one-byte command ids and the helpers that build and check a six-byte command header:
 * bytes 0 to 3 hold a big-endian int length, byte 4 the command id and byte 5 a checksum.
 * getCmdHdr(cmdid, len) fills these in the order setCmdID, setCmdDataSize, then checksum, because
 * the checksum adds up the five bytes before it. A receiver reads the same positions with
 * getCmdDataSize and getCmdID and checks byte 5 with checksum(bytes, true). The other helpers
 * convert between strings, byte lists, JPEG bitmaps and byte arrays. On null input most of them
 * return null, and getStringUTF8 returns an empty string.
 */
package com.rentanix.classhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the class is used through its name without creating instances.
 */
public class Cmd
{

    /**
     * Each command id fits in one signed byte, so values above 0x7f are negative in Java; for
     * example 0x81 is -127. This is why checksum converts each byte to its unsigned value before
     * adding it.
     */
    public final static byte CLOSE                          = (byte)0x0;

    public final static byte LOGIN                          = (byte)0x01;

    public final static byte STATE                          = (byte)0x02;

    public final static byte OK                             = (byte)0x03;

    public final static byte ERR                            = (byte)0x04;

    public final static byte CONNFILE                       = (byte)0x05;


    public final static byte CONNRC                         = (byte)0x06;

    public final static byte CONNRC2                        = (byte)0x81;

    public final static byte POWERON                        = (byte)0x07;

    public final static byte POWEROFF                       = (byte)0x08;

    public final static byte LOGOFF                         = (byte)0x09;

    public final static byte SCRLOCK                        = (byte)0x0a;

    public final static byte SCRLOCKBM                      = (byte)0x0b;

    public final static byte SCRUNLOCK                      = (byte)0x0c;

    public final static byte INETLOCK                       = (byte)0x0d;

    public final static byte INETUNLOCK                     = (byte)0x0e;

    public final static byte CLEARUSRSENDDIR                = (byte)0x0f;

    public final static byte CLEARUSRRECVDIR                = (byte)0x10;

    public final static byte CLEARUSRSRDIR                  = (byte)0x11;

    public final static byte CLEARADMRECVDIR                = (byte)0x12;


    public final static byte SCRIMG                         = (byte)0x13;

    public final static byte CHAT                           = (byte)0x14;

    public final static byte FROPEN                         = (byte)0x15;

    public final static byte FWOPEN                         = (byte)0x16;

    public final static byte FCLOSE                         = (byte)0x17;

    public final static byte FREAD                          = (byte)0x18;

    public final static byte FWRITE                         = (byte)0x19;

    public final static byte FWRITEPDF                      = (byte)0x5e;

    public final static byte FDELFILE                       = (byte)0x1a;

    public final static byte FMKDIR                         = (byte)0x1b;

    public final static byte FDELDIR                        = (byte)0x1c;

    public final static byte FCLEARDIR                      = (byte)0x1d;

    public final static byte FFIND                          = (byte)0x1e;

    public final static byte RCCAP                          = (byte)0x1f;

    public final static byte RCCAPN                         = (byte)0x20;

    public final static byte RCRBM                          = (byte)0x21;

    public final static byte RCRBMEND                       = (byte)0x22;

    public final static byte RCKEY                          = (byte)0x23;

    public final static byte RCMOUSE                        = (byte)0x24;

    public final static byte EXEC                           = (byte)0x27;

    public final static byte CONNVW                         = (byte)0x26;

    public final static byte CONNVW2                        = (byte)0x82;

    public final static byte RCCURSOR                       = (byte)0x25;

    public final static byte CWRITE                         = (byte)0x29;

    public final static byte CHATCLEAR                      = (byte)0x28;

    public final static byte CONCLOSE                       = (byte)0x34;

    public final static byte CONCLOSE2                      = (byte)0x36;

    public final static byte TVNSTOP                        = (byte)0x37;

    public final static byte TVN                            = (byte)0x3b;

    public final static byte CONCLEARDIR                    = (byte)0x38;

    public final static byte RC_ANNOTATION_START            = (byte)0x3d;

    public final static byte RC_ANNOTATION_END              = (byte)0x3e;

    public final static byte RC_ANNOTATION_CLEAR            = (byte)0x3f;

    public final static byte RC_ANNOTATION_POINT            = (byte)0x40;

    public final static byte RC_ANNOTATION_STYLE            = (byte)0x41;

    public final static byte RC_ANNOTATION_TOOL             = (byte)0x42;

    public final static byte MYSCREEN                       = (byte)0x64;

    public final static byte MYSCREENON                     = (byte)0x65;

    public final static byte MYSCREENOFF                    = (byte)0x66;

    public final static byte RESETSKON                      = (byte)0x67;

    public final static byte RESETSKOFF                     = (byte)0x68;

    public final static byte AGENTLIST                      = (byte)0x69;

    public final static byte SWINSTALL                      = (byte)0x6c;

    public final static byte ANNOTATION_START               = (byte)0x6d;

    public final static byte ANNOTATION_END                 = (byte)0x6e;

    public final static byte MYPC                           = (byte)0x6f;

    public final static byte CHROMEBOOKCAPTURE              = (byte)0x6a;

    public final static byte CHROMEBOOKCAPTURETRUE          = (byte)0x6b;

    public final static byte AICRESULT                      = (byte)0x4c;

    public final static byte NGINXCONTENTS                  = (byte)0x74;

    public final static byte NGINXDOWNLOAD                  = (byte)0x75;

    public final static byte NGINXUPLOAD                    = (byte)0x76;

    public final static byte WORKCALLEND                    = (byte)0x77;

    public final static byte NGINXPDF                       = (byte)0x78;

    public final static byte CHROMEURLSEND                  = (byte)0x7b;

    public final static byte WEBRTC_SIGNAL                  = (byte)0x7c;

    public final static byte SCHOOLINFO                     = (byte)0x7d;


    public final static byte MULTIMIRRORSTART               = (byte)0x7e;
    public final static byte MULTIMIRRORSTOP                = (byte)0x7f;

    public final static byte GROUP_SCREEN_SHARE             = (byte)0x80;

    public final static byte TEACHER_ANDROID_STATUS         = (byte)0x83;

    public final static byte PDF_CLASS_OPEN                 = (byte)0x87;

    public final static byte PDF_CLASS_VIEW                 = (byte)0x88;

    public final static byte PDF_CLASS_STROKE               = (byte)0x89;

    public final static byte PDF_CLASS_CLEAR                = (byte)0x8a;

    public final static byte PDF_CLASS_END                  = (byte)0x8b;

    public final static byte PDF_CLASS_PERMISSION           = (byte)0x8c;

    public final static byte PDF_CLASS_STUDENT_STROKE       = (byte)0x8d;


    /**
     * Character literals are stored as their code points, so 'J' is 0x4a and '[' is 0x5b; these
     * ids share the same byte space as the hex constants above.
     */
    public final static byte BSCHROME                       = (byte)'1';

    public final static byte BSMSEDGE                       = (byte)'2';

    public final static byte BSWHALE                        = (byte)'3';

    public final static byte REQ_APPLIST                    = (byte)'J';

    public final static byte RES_APPLIST                    = (byte)'K';

    public final static byte BSTABURL                       = (byte)'Z';

    public final static byte TABCLOSE                       = (byte)'[';

    public final static byte TABSELECT                      = (byte)0x5c;

    public final static byte TABSELECTD                     = (byte)']';

    public final static byte BSAPP                          = (byte)'Q';

    public final static byte BSCHROMURL                     = (byte)'c';

    public final static byte MPR                            = (byte)'R';


    public final static byte STUDENTFILESENDALLOW           = (byte)'P';

    public final static byte HOSTFILESENDREQ                = (byte)'N';

    public final static byte HOSTFILESENDRESULT             = (byte)'O';

    public final static byte CLASSTYPEA                     = (byte)'T';

    public final static byte CLASSTYPEI                     = (byte)'U';

    public final static byte PUBLICNAMECHAGE                = (byte)'V';

    public final static byte EDSERVERIP                     = (byte)'S';

    /**
     * The decimal literals 70 to 73 are 0x46 to 0x49 in that same id space.
     */
    public final static byte USERRENAMELOCK                 = (byte)70;

    public final static byte USERRENAMEUNLOCK               = (byte)71;

    public final static byte SEARCH_NAVER_LOCK              = (byte)72;

    public final static byte SEARCH_NAVER_UNLOCK            = (byte)73;

    public final static byte WEBLMSPW                       = (byte)'X';

    public final static byte SCRLOCKTIME                    = (byte)'Y';


    public static final byte ANDACCESSPERMISSION           = (byte)'a';
    public static final byte ANDACCESSPERMISSIONOFF        = (byte)'b';

    public static final byte FILE_VIEW_LOCK                = (byte)'_';
    public static final byte FILE_VIEW_UNLOCK              = (byte)'`';


    /**
     * Returns StandardCharsets.UTF_8, the charset that getStringUTF8 and getBytesUTF8 decode and
     * encode with.
     */
    public static Charset CUTF8() {
        Charset cs = null;
        try {
            cs = StandardCharsets.UTF_8;
        } catch (Exception ex) {
            cs = null;
        }
        return cs;
    }

    public static String getStringUTF8(byte[] bytes, int offset, int length) {
        // A null array gives an empty string, not null; offset and length are not checked here, so
        // a range outside the array throws from the String constructor.
        if (bytes == null) return "";
        return new String(bytes, offset, length, CUTF8());
    }

    public static byte[] getBytesUTF8(String istring) {
        byte[] rt;
        try {
            // A null string throws inside the try, and the method then returns null.
            rt = istring.getBytes(CUTF8());
        } catch (Exception ex) {
            rt = null;
        }
        return rt;
    }

    public static byte[] getBytes(ArrayList<Byte> bList) {
        if (bList == null) return null;
        int len = bList.size();
        // An empty list returns null rather than a zero-length array, so callers get null for both
        // null and empty input.
        if (len==0) return null;
        byte [] bytes = new byte [len];
        for (int i = 0; i < bytes.length; i++) {
            // Each Byte is unboxed here; a null element throws NullPointerException, which this
            // method does not catch.
            bytes[i] =bList.get(i);
        }
        return bytes;
    }

    /**
     * Appends every byte, in array order, to the end of bList; if either argument is null, nothing
     * is added.
     */
    public static void addToList(byte[] bytes, List<Byte> bList) {
        if (bytes == null || bList == null) return;
        for (int i = 0; i < bytes.length; i++) {
            bList.add(bytes[i]);
        }
    }

    /**
     * Compresses the bitmap as JPEG at the given quality (Android takes 0 to 100, and higher keeps
     * more detail) and returns the bytes; any exception gives null.
     */
    public static byte[] getBytes(Bitmap bmap, int quality)
    {
        if (bmap == null) return null;
        byte[] bytes = null;
        ByteArrayOutputStream bos;
        try {
            bos = new ByteArrayOutputStream();
            bmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bytes = bos.toByteArray();
        } catch (Exception ex) {
            bytes = null;
        }
        return bytes;
    }

    public static Bitmap getBitmap(byte[] bytes, int offset, int length) {
        if (bytes == null) return null;
        // BitmapFactory returns null when the range cannot be decoded as an image, so a null
        // result means either null input or undecodable bytes.
        Bitmap rt = BitmapFactory.decodeByteArray(bytes, offset, length);
        return rt;
    }

    /**
     * Writes vlen as four big-endian bytes from offset, so 300 becomes 00 00 01 2C; offset + 4
     * must not exceed the array length, or wrap throws.
     */
    public static void putInt(byte[] bytes, int offset, int vlen) {
        ByteBuffer bbuf = ByteBuffer.wrap(bytes, offset, 4);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        bbuf.putInt(vlen);
    }

    public static int getInt(byte[] bytes, int offset) {
        // wrap sets the buffer position to offset, so getInt reads bytes offset to offset+3 as a
        // big-endian int, the inverse of putInt.
        ByteBuffer bbuf = ByteBuffer.wrap(bytes, offset, 4);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        int value = bbuf.getInt();
        return value;
    }

    /**
     * Returns a zero-filled buffer the size of the header; its checksum byte stays 0 until
     * checksum(bytes, false) sets it.
     */
    public static byte[] getCmdHdr()
    {
        byte[] hdrbytes = new byte[6];
        return hdrbytes;
    }

    /**
     * Adds the unsigned values of every byte except the last and keeps the sum modulo 100, so the
     * check value is 0 to 99. With isRecv true it returns whether the last byte equals that value.
     * Otherwise it writes the value into the last byte and returns true. Example: length 256 and
     * id 0x81 give 00 00 01 00 81, which adds up to 1 + 129 = 130, so the checksum is 30.
     */
    public static boolean checksum(byte[] cmdbytes, boolean isRecv)
    {
        boolean b;
        int vi, vc;
        vc = 0;
        for (int i = 0; i < (cmdbytes.length - 1); i++) {
            vi = cmdbytes[i];
            // Maps a negative signed byte into 0 to 255; -127 (0x81) becomes 129.
            if (vi < 0) vi = (256 + vi);
            vc = vc + vi;
        }
        vc = vc % 100;
        if (isRecv == true) {
            // vc is always 0 to 99, which is the same as a positive signed byte, so it can be
            // compared without conversion.
            if (vc == cmdbytes[cmdbytes.length - 1] ) {
                b = true;
            } else {
                b = false;
            }
        } else {
            cmdbytes[cmdbytes.length - 1] = (byte)vc;
            b = true;
        }
        return b;
    }

    public static byte[] getCmdHdr(byte cmdid, int cdatalen)
    {
        byte[] bytes = new byte[6];
        setCmdID(bytes, cmdid);
        setCmdDataSize(bytes, cdatalen);
        // This step must come last, because the checksum covers bytes 0 to 4; changing the id or
        // the size afterwards needs another call to checksum.
        checksum(bytes, false);
        return bytes;
    }

    public static void setCmdID(byte[] bytes, byte cmdid) {
        // The id always sits at byte 4, between the four length bytes and the checksum byte.
        bytes[4] = cmdid;
    }

    public static byte getCmdID(byte[] bytes) {
        return bytes[4];
    }

    public static void setCmdDataSize(byte[] bytes, int vlen) {
        // Stores vlen in bytes 0 to 3 in big-endian order; a negative int is written as given.
        putInt(bytes, 0, vlen);
    }

    public static int getCmdDataSize(byte[] bytes) {
        // Reads bytes 0 to 3 back as a signed big-endian int, the inverse of setCmdDataSize.
        return getInt(bytes, 0);
    }

}
