/*
 * Carries a login payload of device identity, lock states and capability ints. cmddata_getData
 * writes these into CmdData's buffer in a fixed sequence, and cmddata_setData reads them back in
 * that same sequence, so a new field has to go into both at the same place. GetInfo fills the
 * fields from App, App.DB, AppMonitorService, MainActivity and TGSocket. The constructor that
 * takes a type runs GetInfo first and then sets TYPE. Other helpers write a small JSON file
 * holding a name value, either straight into the public Downloads folder or into the app's
 * Documents folder with a delayed copy to Downloads.
 */
package com.rentanix.classhelper;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONObject;

public class CmdLogin extends CmdData {

    /**
     * Values for TYPE; the constructor that takes ctype stores one of these after GetInfo has run.
     */
    public final static byte TYPE_CONNECTION                = 1;
    public final static byte TYPE_FILEMANAGER               = 2;
    public final static byte TYPE_REMOTECONTROL             = 3;

    /**
     * Each pair gives the NONE value that cmddata_setData falls back to when the payload ends
     * early, and the CURRENT value that cmddata_getData always sends.
     */
    public final static int NGINXDOWNLOAD_VERSION_NONE = 0;
    public final static int NGINXDOWNLOAD_VERSION_CURRENT = 1;

    public final static int NGINXUPLOAD_SUPPORTED_NONE = 0;
    public final static int NGINXUPLOAD_SUPPORTED_CURRENT = 1;

    public final static int REMOTE_MAIN_SOCKET_SUPPORTED_NONE = 0;
    public final static int REMOTE_MAIN_SOCKET_SUPPORTED_CURRENT = 1;

    public final static int PDF_WEB_EDITOR_SUPPORTED_NONE = 0;
    public final static int PDF_WEB_EDITOR_SUPPORTED_CURRENT = 1;

    public byte    TYPE ;      //클라이언트 타입 TYPE_

    public boolean SYS;

    public String  USER;

    public String  MACHINE;

    public long    MAC;

    public boolean SCRLOCK;

    public boolean INETLOCK;

    public String  MYDOC;

    public String  DSKTOP;

    public boolean SDISKLOCK;

    public String  CSFHash;

    public String  SCFHash;

    public String  CLFHash;

    public boolean SEARCHLOCK;

    public String SENDTABLIST;
    /**
     * These start at CURRENT. GetInfo resets the first two, cmddata_setData overwrites all four,
     * and Clear sets them to 0, which equals each NONE constant.
     */
    public int NGINXDOWNLOADVERSION = NGINXDOWNLOAD_VERSION_CURRENT; //NGINX 지원버전
    public int NGINXUPLOADSUPPORTED = NGINXUPLOAD_SUPPORTED_CURRENT; //NGINX 지원버전
    public int REMOTEMAINSOCKETSUPPORTED = REMOTE_MAIN_SOCKET_SUPPORTED_CURRENT; // Main Socket-Remote 지원유무
    public int PDFWEBEDITORSUPPORTED = PDF_WEB_EDITOR_SUPPORTED_CURRENT; // PDF에디터 버전유무
    public String WEBLMSID = "";
    /**
     * This is static, so every CmdLogin shares it: cmddata_setData overwrites it for all
     * instances, and cmddata_getData sends the shared value. volatile makes a write on one thread
     * visible to others.
     */
    public static volatile   int    CONNVERSION             =  9;

    /**
     * Sets cmddata_CLSTYPE the same way as the other constructor but gathers no device info, so
     * the fields keep their defaults until cmddata_setData or direct assignment fills them.
     */
    public CmdLogin() {
        super(); cmddata_CLSTYPE = 4;
    }

    public CmdLogin(byte ctype) {
        // GetInfo never sets TYPE, so the ctype set after it is the final value.
        super(); cmddata_CLSTYPE = 4; GetInfo(); TYPE = ctype;
    }

    @Override
    public boolean cmddata_setData(byte[] bytes) {
        if (bytes == null) return false;
        cmddata_open(bytes);
        try {
            TYPE = cmddata_getByte() ;
            SYS = cmddata_getBool() ;
            USER = cmddata_getString() ;
            MACHINE = cmddata_getString() ;
            MAC = cmddata_getLong();
            SCRLOCK = cmddata_getBool() ;
            INETLOCK = cmddata_getBool() ;
            MYDOC = cmddata_getString() ;
            DSKTOP = cmddata_getString() ;
            SDISKLOCK = cmddata_getBool() ;
            CSFHash = cmddata_getString() ;
            SCFHash = cmddata_getString() ;
            CLFHash = cmddata_getString() ;
            SEARCHLOCK = cmddata_getBool() ;
            // Writes to the static CONNVERSION, so parsing one login changes the value that every
            // instance sees.
            CONNVERSION = cmddata_getInt();
            SENDTABLIST = cmddata_getString();

            // From here on each field is read under its own try. A shorter payload that stops
            // after SENDTABLIST still loads, with each missing field set to its NONE value. A
            // failure before this point jumps to the outer catch and leaves the remaining fields
            // as they were, and the method then returns false.
            try { this.NGINXDOWNLOADVERSION = cmddata_getInt(); }
            catch (Exception ex) { this.NGINXDOWNLOADVERSION = NGINXDOWNLOAD_VERSION_NONE; }

            try { this.NGINXUPLOADSUPPORTED = cmddata_getInt(); }
            catch (Exception ex) { this.NGINXUPLOADSUPPORTED = NGINXUPLOAD_SUPPORTED_NONE; }

            //remote에 대한 소켓방식제어 유무
            try { this.REMOTEMAINSOCKETSUPPORTED = cmddata_getInt(); }
            catch (Exception ex) { this.REMOTEMAINSOCKETSUPPORTED = REMOTE_MAIN_SOCKET_SUPPORTED_NONE; }

            //PDF에디터 버전처리
            try { this.PDFWEBEDITORSUPPORTED = cmddata_getInt(); }
            catch (Exception ex) { this.PDFWEBEDITORSUPPORTED = PDF_WEB_EDITOR_SUPPORTED_NONE; }


            // A missing trailing string leaves WEBLMSID empty rather than null.
            try { this.WEBLMSID = cmddata_getString(); }
            catch (Exception ex) { this.WEBLMSID = "";}


        } catch(Exception ex) {
            cmddata_close();
            return false;
        }
        cmddata_close();
        return true;
    }

    @Override
    public byte[] cmddata_getData() {
        cmddata_open(null);
        try {
            cmddata_putByte(TYPE);
            cmddata_putBool(SYS);
            cmddata_putString(USER);
            cmddata_putString(MACHINE);
            cmddata_putLong(MAC);
            cmddata_putBool(SCRLOCK);
            cmddata_putBool(INETLOCK);
            cmddata_putString(MYDOC);
            cmddata_putString(DSKTOP);
            cmddata_putBool(SDISKLOCK);
            cmddata_putString(CSFHash);
            cmddata_putString(SCFHash);
            cmddata_putString(CLFHash);
            cmddata_putBool(SEARCHLOCK);

            cmddata_putInt(CONNVERSION);
            cmddata_putString(SENDTABLIST);

            cmddata_putInt(NGINXDOWNLOAD_VERSION_CURRENT); //NGINX 지원버전
            cmddata_putInt(NGINXUPLOAD_SUPPORTED_CURRENT); //NGINX 지원버전



            //원격에 대한 소켓방식제어 유무
            cmddata_putInt(REMOTE_MAIN_SOCKET_SUPPORTED_CURRENT);


            //PDF에디터 버전처리
            cmddata_putInt(PDF_WEB_EDITOR_SUPPORTED_CURRENT);

            // A null WEBLMSID is sent as an empty string, so the last field is always present.
            cmddata_putString(this.WEBLMSID == null ? "" : this.WEBLMSID);
        } catch (Exception ex) {
        }
        byte[] cmdarray = cmddata_getClassData();
        cmddata_close();
        return cmdarray;
    }

    /**
     * Resets identity, lock flags, capability ints and MAC; TYPE, SYS, MYDOC, DSKTOP, SDISKLOCK
     * and the three hash strings keep their values.
     */
    public void Clear()
    {
        MACHINE = "";
        USER = "";
        SCRLOCK = false;
        INETLOCK = false;
        SEARCHLOCK = false;
        SENDTABLIST = "";

        NGINXDOWNLOADVERSION = 0;
        NGINXUPLOADSUPPORTED = 0;
        REMOTEMAINSOCKETSUPPORTED = 0; // Main Socket-Remote 지원유무
        PDFWEBEDITORSUPPORTED = 0;
        WEBLMSID = "";

        MAC = 0;
    }


    /**
     * Guard for each instance: after the delayed copy has run, later calls still rewrite the
     * Documents file but no longer copy it to Downloads.
     */
    private boolean hasFileMoveCompleted = false;


    public void saveAndMoveJsonFileWithDelay(String nameValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nameValue", nameValue); // JSON 파라미터

            // 📂 앱 전용 Documents 폴더
            File appDocumentsDir = App.CTX.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // A failure here is only logged, and the method still tries the write below; any
            // exception that follows reaches the outer catch and is logged.
            if (appDocumentsDir == null || (!appDocumentsDir.exists() && !appDocumentsDir.mkdirs())) {
                android.util.Log.e("앱 전용 Documents 폴더 생성 실패", "오류");
            }


            File jsonFile = new File(appDocumentsDir, "nameValue.json");
            try (FileOutputStream outputStream = new FileOutputStream(jsonFile)) {
                // getBytes() without a charset uses the platform default, which is UTF-8 on
                // Android.
                outputStream.write(jsonObject.toString().getBytes());
            }


            if (!hasFileMoveCompleted) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The flag is checked again inside the task because several calls within 500
                    // ms each post a task before any of them sets it; only the first task to run
                    // copies the file.
                    if (!hasFileMoveCompleted) {
                        moveJsonFile(jsonFile);
                        hasFileMoveCompleted = true;
                    }
                }, 500); // 0.5초 대기
            }

        } catch (Exception e) {
            android.util.Log.e("CmdLogin", "JSON 파일 저장 중 오류", e);
        }
    }


    /**
     * Copies rather than moves: the source file stays where it is, and the Downloads file is
     * overwritten, not appended to. Errors are logged and not rethrown.
     */
    private void moveJsonFile(File sourceFile) {
        try {
            // 🗂 Downloads 폴더
            File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
            if (!downloadsDir.exists()) {
                if (!downloadsDir.mkdirs()) {
                    android.util.Log.e("내부 Documents 폴더 생성 실패", "오류");
                }
            }

            File destinationFile = new File(downloadsDir, "nameValue.json");

            destinationFile.exists();

            // 파일 복사
            try (FileInputStream inputStream = new FileInputStream(sourceFile);
                 OutputStream outputStream = new FileOutputStream(destinationFile, false)) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop; each write uses only the
                // count actually read.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }

        } catch (Exception e) {
            android.util.Log.e("CmdLogin", "JSON 파일 이동 중 오류", e);
        }
    }


    /**
     * Writes the same JSON straight into public Downloads, with no delay and no copy step; a null
     * App.CTX is only logged, because the method does not use it afterwards.
     */
    public void saveNameValueAsJson(String nameValue) {
        try {
            // JSON 데이터 생성
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nameValue", nameValue);

            if (App.CTX == null) {
                Log.e("Context가 null입니다. App.getContext()를 확인하세요.", "오류");
            }

            // Downloads 폴더 경로 획득
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // JSON 파일을 위한 파일 객체 생성
            File jsonFile = new File(downloadsDir, "nameValue.json");

            // 파일에 JSON 데이터 쓰기
            try (FileWriter writer = new FileWriter(jsonFile)) {
                writer.write(jsonObject.toString());
            }
        } catch (Exception e) {
            // 예외 처리
            e.printStackTrace();
        }
    }


    /**
     * MACHINE is CLASSIMSINAME unless that equals the empty string, in which case DEV_NAME is
     * used. If MACHINE does not contain "학년", USER also gets the device name in brackets, so user
     * name "user1" and DEV_NAME "tab7" give "user1(tab7)"; otherwise USER is the name alone.
     * PUSER_NAME is used instead of USR_NAME whenever PTIME is non-zero.
     */
    public void GetInfo() {
        if (Objects.equals(App.DB.CLASSIMSINAME, ""))
        {
            this.MACHINE = App.DB.DEV_NAME;
        } else {
            this.MACHINE = App.DB.CLASSIMSINAME;
        }

        if( !this.MACHINE.contains("학년") )
        {
            if (App.DB.PTIME != 0) {
                this.USER = App.DB.PUSER_NAME + "(" + App.DB.DEV_NAME + ")";
            } else {
                this.USER = App.DB.USR_NAME + "(" + App.DB.DEV_NAME + ")";
            }
        }
        else
        {
            if (App.DB.PTIME != 0) {
                this.USER = App.DB.PUSER_NAME;
            } else {
                this.USER = App.DB.USR_NAME;
            }
        }

        this.SYS = false;

        // This sets the static TGF.VIRTUAl_ROOT, which other code also reads, and then copies it
        // into DSKTOP and MYDOC.
        if( App.DB.CHROMEBOOK == 1)
        {
            TGF.VIRTUAl_ROOT = "chromebook";
        }
        else
        {
            TGF.VIRTUAl_ROOT = "android";
        }
        this.DSKTOP = TGF.VIRTUAl_ROOT;
        this.MYDOC = TGF.VIRTUAl_ROOT;

        this.SCRLOCK = App.LOCKSCR;
        // On Chromebooks the internet-lock flag comes from App.isChromeAiModeAppliedAndKnown(); on
        // other devices it comes from AppMonitorService.Intellockys.
        if( App.DB != null && App.DB.CHROMEBOOK == 1)
        {
            this.INETLOCK = App.isChromeAiModeAppliedAndKnown();
        }
        else
        {
            this.INETLOCK = AppMonitorService.Intellockys;
        }

        this.SEARCHLOCK = (boolean)(MainActivity.file_view_ys);

        // SDISKLOCK, CSFHash, SCFHash and CLFHash are not set here, so they keep whatever values
        // they already had.
        this.SENDTABLIST = "AAAAA";
        this.NGINXDOWNLOADVERSION = NGINXDOWNLOAD_VERSION_CURRENT; //NGINX 지원버전
        this.NGINXUPLOADSUPPORTED = NGINXUPLOAD_SUPPORTED_CURRENT; //NGINX 지원버전
        // Leading and trailing whitespace is trimmed; WEBLMSID is empty when App.DB or its id is
        // null.
        if( App.DB != null && App.DB.WebLmsId != null) { this.WEBLMSID = App.DB.WebLmsId.trim(); }
        else { this.WEBLMSID = ""; }

        this.MAC = TGSocket.getAndroidId();
    }

}
