/*
 * Keeps chat messages and a single configuration row in an on-device SQLite database, and mirrors
 * both in public fields of this object. The constructor creates the tables, loads the
 * configuration row whose type is 1 (inserting a default row first if none exists), then loads
 * every stored message into mLMSG. The message methods take mLOCK, insert a row with saveMsg, then
 * call loadMsg, which appends only rows whose sn is above the last one already held. getCFG fills
 * the config fields by reading columns by position, and setCFG writes them back. The ATTR bitmask
 * is kept in step with the ATTR_SCRCAP and ATTR_REQANY booleans by setAttr and setAttrVal.
 */
package com.rentanix.classhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageDB {
    /**
     * Column names of the message table; loadMsg reads columns 0 to 3 by position, so the order
     * sn, type, tm, msg in SQL_CREATE_MSGTBL must not change.
     */
    private static class TMSG implements BaseColumns {
        static final String TBLNAME = "tblmsg";
        static final String SN = "sn";
        static final String TYPE = "type";
        static final String TM = "tm";
        static final String MSG = "msg";
    };

    /**
     * sn is an AUTOINCREMENT key, so ids keep growing after deletes; loadMsg and LMAXSN depend on
     * new rows getting higher sn values than rows already loaded.
     */
    private static final String SQL_CREATE_MSGTBL = "CREATE TABLE IF NOT EXISTS " +
            TMSG.TBLNAME + " (" +
            TMSG.SN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TMSG.TYPE + " INTEGER," +
            TMSG.TM + " INTEGER," +
            TMSG.MSG + " TEXT)";

    private static final String SQL_DELETE_MSGTBL =
            "DROP TABLE IF EXISTS " + TMSG.TBLNAME;

    /**
     * Column names of the configuration table; getCFG reads them by position, so their order in
     * SQL_CREATE_CFGTBL and in onUpgrade must match the indexes used there.
     */
    private static class TCFG implements BaseColumns {
        static final String TBLNAME = "tblcfg";
        static final String TYPE = "type";
        static final String DEVNAME = "dev";
        static final String IP = "ip";
        static final String PORT = "port";
        static final String WIDTH = "width";
        static final String ATTR = "attr";
        static final String DATAOBJ = "datao";
        static final String DATADIR = "datad";
        static final String USRNAME = "usr";
        static final String USERRENAMEYS = "user_rename_ys";
        static final String POWEROFFVALUE = "power_off_value";
        static final String CONTENTSYS = "contentsys";
        static final String CONTENTSREGTIME = "contentsregtime";
        static final String INTELLOCKYS = "intellockys";
        static final String CLASSTYPE = "classtype";
        static final String PUSERNAME = "puser_name";
        static final String PDEVNAME = "pdev_name";
        static final String PTIME = "ptime";
        static final String WEBLMSPW = "web_lms_pw";
        static final String ADDPERMISSION = "add_permission";
        static final String CHROMEBOOK = "chromebook";
        static final String ADMINANDROID = "admin_android";
        static final String RESETSK = "reset_sk";
        static final String CLASSIMSINAME = "classimsiname";
        static final String WEBLMSID = "WebLmsId";
        static final String GOOGLEACCOUNT = "google_account";
        static final String WEBLMSCOMMONPW = "web_lms_common_pw";
    };

    /**
     * Column order defines getCFG's indexes: type 0, dev 1, ip 2, and so on up to google_account
     * 25 and web_lms_common_pw 26; the DEFAULT clauses only apply when an insert leaves the column
     * out, which addCFG never does.
     */
    private static final String SQL_CREATE_CFGTBL = "CREATE TABLE IF NOT EXISTS " +
            TCFG.TBLNAME + " (" +
            TCFG.TYPE + " INTEGER," +
            TCFG.DEVNAME + " TEXT," +
            TCFG.IP + " TEXT," +
            TCFG.PORT + " INTEGER," +
            TCFG.WIDTH + " INTEGER," +
            TCFG.ATTR + " INTEGER," +
            TCFG.DATAOBJ + " TEXT," +
            TCFG.DATADIR + " TEXT," +
            TCFG.USRNAME + " TEXT," +
            TCFG.USERRENAMEYS + " TEXT," +
            TCFG.POWEROFFVALUE + " TEXT," +
            TCFG.CONTENTSYS + " TEXT," +
            TCFG.CONTENTSREGTIME + " INTEGER," +
            TCFG.INTELLOCKYS + " TEXT," +
            TCFG.CLASSTYPE + " TEXT," +
            TCFG.PUSERNAME + " TEXT," +
            TCFG.PDEVNAME + " TEXT," +
            TCFG.PTIME + " INTEGER," +
            TCFG.WEBLMSPW + " TEXT," +
            TCFG.ADDPERMISSION + " INTEGER DEFAULT 0," +
            TCFG.CHROMEBOOK + " INTEGER DEFAULT 0," +
            TCFG.ADMINANDROID + " INTEGER DEFAULT 0," +
            TCFG.RESETSK + " INTEGER DEFAULT 0," +
            TCFG.CLASSIMSINAME + " TEXT," +
            TCFG.WEBLMSID + " TEXT," +
            TCFG.GOOGLEACCOUNT + " TEXT," +
            TCFG.WEBLMSCOMMONPW + " TEXT DEFAULT ''" +
            ")";

    private static final String SQL_DELETE_CFGTBL =
            "DROP TABLE IF EXISTS " + TCFG.TBLNAME;

    /**
     * Inner, not static, so onCreate can record failures in the enclosing object's mERR.
     */
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * Adding a column means raising this number and adding a matching oldVersion block in
         * onUpgrade.
         */
        public static final int DATABASE_VERSION = 13;
        public static final String DATABASE_NAME = "MessageDB.db";

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Runs only when the database file does not exist yet; an error is stored in mERR rather
         * than thrown, and createTable runs the same CREATE IF NOT EXISTS statements again
         * afterwards.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(SQL_CREATE_MSGTBL);
                db.execSQL(SQL_CREATE_CFGTBL);
            }
            catch (Exception e) {
                mERR = e.getMessage();
            }
        }
        /**
         * The blocks are cumulative, not exclusive: from oldVersion 10 the checks for 11, 12 and
         * 13 all pass, adding WebLmsId, google_account and web_lms_common_pw. Columns are appended
         * in the same order as in SQL_CREATE_CFGTBL, so getCFG's positional reads stay valid on
         * upgraded tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                // 기존 테이블에 필드 추가 (기본값 포함)
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.CONTENTSYS, "TEXT DEFAULT ''");
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.CONTENTSREGTIME, "INTEGER DEFAULT 0");
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.INTELLOCKYS, "TEXT DEFAULT ''");
            }
            
            if (oldVersion < 3) {
                // 버전 3: CLASSTYPE 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.CLASSTYPE, "TEXT DEFAULT ''");
            }
            
            if (oldVersion < 4) {
                // 버전 4: PUSERNAME, PDEVNAME, PTIME 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.PUSERNAME, "TEXT DEFAULT ''");
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.PDEVNAME, "TEXT DEFAULT ''");
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.PTIME, "INTEGER DEFAULT 0");
            }
            
            if (oldVersion < 5) {
                // 버전 5: 관리도구 접속 비밀번호 저장 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.WEBLMSPW, "TEXT DEFAULT ''");
            }
            
            if (oldVersion < 6) {
                // 버전 6: ADDPERMISSION 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.ADDPERMISSION, "INTEGER DEFAULT 0");
            }
            
            if (oldVersion < 7) {
                // 버전 7: 크롬북 구분자 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.CHROMEBOOK, "INTEGER DEFAULT 0");
            }
            
            if (oldVersion < 8) {
                // 버전 8: 안드로이드 관리도구 구분자 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.ADMINANDROID, "INTEGER DEFAULT 0");
            }
            
            if (oldVersion < 9) {
                // 버전 9: RESETSK 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.RESETSK, "INTEGER DEFAULT 0");
            }

            if (oldVersion < 10) {
                // 버전 10: CLASSIMSINAME 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.CLASSIMSINAME, "TEXT DEFAULT ''");
            }

            if (oldVersion < 11) {
                // 버전 11: LMS 아이디 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.WEBLMSID, "TEXT DEFAULT ''");
            }

            if (oldVersion < 12) {
                // 버전 12: 구글 아이디 필드 추가
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.GOOGLEACCOUNT, "TEXT DEFAULT ''");
            }

            if (oldVersion < 13) {
                addColumnIfNotExists(db, TCFG.TBLNAME, TCFG.WEBLMSCOMMONPW, "TEXT DEFAULT ''");
            }
        }
        /**
         * With oldVersion above 13 every oldVersion check in onUpgrade is false, so nothing
         * changes; overriding avoids the SQLiteOpenHelper default, which throws on a downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
        
        private void addColumnIfNotExists(SQLiteDatabase db, String tableName, String columnName, String columnType) {
            // 테이블의 컬럼 정보를 조회
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            boolean columnExists = false;
            
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (name.equals(columnName)) {
                    columnExists = true;
                    break;
                }
            }
            // The cursor is closed before the ALTER runs, so no read is left open on the table
            // being altered.
            cursor.close();
            
            // 필드가 없으면 추가
            if (!columnExists) {
                String addColumnSql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
                db.execSQL(addColumnSql);
            }
        }
    }

    /**
     * Shared password used by getAiepLoginPassword when no personal one applies; loaded by name in
     * getCFG.
     */
    public volatile String WebLmsCommonPw = "";

    /**
     * Returns WebLmsPw only when the "manage_personal_id" preference is true and WebLmsPw is
     * non-empty; otherwise returns WebLmsCommonPw. Example: preference true and WebLmsPw "" gives
     * the common password; a null context leaves the flag false, so the common password is
     * returned.
     */
    public String getAiepLoginPassword(Context context) {
        boolean managePersonalId = false;
        if (context != null) {
            android.content.SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("HiGoePrefs", Context.MODE_PRIVATE);
            managePersonalId = prefs.getBoolean("manage_personal_id", false);
        }
        String pi = WebLmsPw != null ? WebLmsPw : "";
        String com = WebLmsCommonPw != null ? WebLmsCommonPw : "";
        if (managePersonalId && !pi.isEmpty()) return pi;
        return com;
    }
    /**
     * Port used when getCFG resets fields and when addCFG seeds the default row.
     */
    public static final Integer DEF_PORT = 20211;
    /**
     * Holds the message of the last exception caught by any database method; it is never reset, so
     * it may describe an earlier failure.
     */
    public String mERR = "";   //error
    //CONFIG
    public volatile String  POWER_OFF_VALUE ="";
    public volatile String  USER_RENAME_YS ="";
    public volatile String  USR_NAME = "";     //사용자아이디
    public volatile String  DEV_NAME = "";     //사용기기 명칭
    public volatile String  SVR_IP = "";       //접속대상 IP
    public volatile Integer SVR_PORT = 0;      //접속대상 PORT
    public Integer CVW_WIDTH = 0;              //캡쳐 가로크기
    public Integer MAX_WIDTH = 0;              //최대 화면 해상도
    /**
     * Bitmask of ATTR_FLAG_CAP and ATTR_FLAG_REQANY; the default 1 means screen capture only,
     * matching ATTR_SCRCAP true and ATTR_REQANY false.
     */
    public int      ATTR = 1;                  // 기기 가능업무

    public boolean testv = false;

    public String   DATA_OBJ = "";  // 데이터 오브젝트명
    public String   DATA_DIR = "";  // 데이터 디렉토리

    public String         CONTENTSYS = "";       //컨텐츠 사용여부
    public long    CONTENTSREGTIME = 0;  //컨텐츠 등록시간

    // 지능형 잠금기능 사용여부
    public String         INTELLOCKYS = "";

    // 수업전용기기 구분
    public String         CLASSTYPE = "";

    public volatile String  PUSER_NAME = "";  //사용정보 사용자아이디
    public volatile String  PDEV_NAME = "";  //사용정보 사용기기 명칭
    public long    PTIME = 0;  //사용정보 등록시간

    // 관리도구 접속 비밀번호
    public String WebLmsPw = "";

    public int ADDPERMISSION= 0;

    // 크롬북 구분자
    public int CHROMEBOOK= 0;

    // 안드로이드 시스템 관리자 권한 등록여부
    public int ADMINANDROID= 0;
    
    public int RESETSK= 0;
    
    public volatile String CLASSIMSINAME= "";
    public volatile boolean ATTR_SCRCAP = true;
    public volatile boolean ATTR_REQANY = false;

    // 로그인 아이디
    public String WebLmsId = "";

    // 디바이스에 등록된 구글 ID
    public volatile String GOOGLE_ACCOUNT = "";

    /**
     * FIFO queue of outgoing messages, filled by onSendMessage and drained one at a time by
     * getChatString; access goes through lock().
     */
    public List<String> CHATBUFF = new ArrayList<String>();

    /**
     * Static, so it is shared by all instances, but each constructor replaces it with a new empty
     * list; LMAXSN takes its last element as the highest loaded sn.
     */
    public static List<ChatMsg> mLMSG = new ArrayList<ChatMsg>();  //채팅 또는 공지

    /**
     * Rebuilds ATTR from the booleans, for example both true gives 1 + 2 = 3 and only ATTR_REQANY
     * gives 2; setCFG calls this first, so the booleans win when saving.
     */
    public void setAttr() {
        ATTR = 0;
        if (ATTR_SCRCAP == true) ATTR += ATTR_FLAG_CAP;
        if (ATTR_REQANY == true) ATTR += ATTR_FLAG_REQANY;
    }
    /**
     * Inverse of setAttr: ATTR 3 sets both true, ATTR 2 sets ATTR_SCRCAP false and ATTR_REQANY
     * true; getCFG calls it right after reading ATTR.
     */
    public void setAttrVal() {
        ATTR_SCRCAP = ((ATTR&ATTR_FLAG_CAP)!=0);
        ATTR_REQANY = ((ATTR&ATTR_FLAG_REQANY)!=0);
    }

    /**
     * Queues the text for sending, stores it as type 1, and pulls it into mLMSG, all under the
     * lock; the UI notice is sent after unlocking. Returns true even when the database write
     * failed.
     */
    public boolean onSendMessage(String msg) {
        lock();
        CHATBUFF.add(msg);
        saveMsg(1, msg);
        loadMsg();
        unlock();
        App.sendCmdMA_UpdateMessage();
        return true;
    }

    // 반드시 FTP를 위해서만 쓸것------------------------------
    public boolean onSendMessageFTP(String msg) {  //ftp일때만 쓸것
        lock();
        CHATBUFF.add(msg);
        saveMsg(1, msg);
        loadMsg();
        unlock();
        return true;
    }

    /**
     * Removes and returns the oldest queued message, or null when the queue is empty.
     */
    public String getChatString() {
        String cmdkey = null;
        lock();
        if (CHATBUFF.size() > 0) {
            cmdkey = CHATBUFF.get(0);
            CHATBUFF.remove(0);
        }
        unlock();
        return cmdkey;
    }
    public void clearChatBuff() {
        lock();
        CHATBUFF.clear();
        unlock();
    }
    /**
     * Incoming messages are stored as type 0, as against 1 for sent ones, then reloaded and
     * announced like onSendMessage.
     */
    public void onRecvMessage(String msg) {
        lock();
        saveMsg(0, msg);
        loadMsg();
        unlock();
        App.sendCmdMA_UpdateMessage();
    }
    /**
     * The in-memory list and the table are cleared together, so LMAXSN returns -1 and the next
     * load starts from the new table's first row.
     */
    public void onClearMessage() {
        lock();
        mLMSG.clear();
        clearMsg();
        unlock();
        App.sendCmdMA_UpdateMessage();
    }

    /**
     * Created by the constructor before any other step, so lock() works from construction on. The
     * message methods hold it across the insert and the reload so that two threads cannot load the
     * same new rows twice into mLMSG.
     */
    public ReentrantLock mLOCK = null;
    public void lock() {
        mLOCK.lock();
    }
    public void unlock() {
        mLOCK.unlock();
    }
    private DbHelper mDBH = null;
    /**
     * getCFG returns false when no type-1 row exists; addCFG then inserts the defaults, and the
     * second getCFG copies them into the fields.
     */
    public MessageDB(Context context) {
        mLOCK = new ReentrantLock();
        mLMSG = new ArrayList<ChatMsg>();
        mDBH = new DbHelper(context);
        createTable();
        if(getCFG() == false) { addCFG(); getCFG(); }
        loadMsg(); //채팅 초기화
    }

    /**
     * getWritableDatabase triggers onCreate or onUpgrade as needed; CREATE IF NOT EXISTS makes
     * running the statements again harmless. Each database method opens and closes its own
     * connection.
     */
    private boolean createTable() {
        try {
            SQLiteDatabase db = mDBH.getWritableDatabase();
            db.execSQL(SQL_CREATE_MSGTBL);
            db.execSQL(SQL_CREATE_CFGTBL);
            db.close();
            return true;
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Dropping the table also drops its AUTOINCREMENT sequence, so after recreation sn numbering
     * starts again at 1, consistent with mLMSG being emptied in onClearMessage.
     */
    private boolean clearMsg() {
        try {
            SQLiteDatabase db = mDBH.getWritableDatabase();
            db.execSQL(SQL_DELETE_MSGTBL);
            db.execSQL(SQL_CREATE_MSGTBL);
            db.close();
            return true;
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Stores the current time in milliseconds with the text and returns the new row's id cast to
     * int, or -1 when an exception is caught; the callers here ignore the result.
     */
    private int saveMsg(int type, String msg) {
        try {
            SQLiteDatabase db = mDBH.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TMSG.TYPE, type);
            cv.put(TMSG.TM, tmNow());
            cv.put(TMSG.MSG, msg);
            int sn = (int)db.insert(TMSG.TBLNAME, null, cv);
            db.close();
            return sn;
        }
        catch (Exception e) {
            mERR = e.getMessage();
            return -1;
        }
    }

    /**
     * Gives the sn of the last loaded message, or -1 for an empty list so the first query returns
     * every row. Example: if the list ends with sn 7, loadMsg asks for sn > 7.
     */
    private int LMAXSN() {
        int LMAXSN = 0;
        if (mLMSG.size() > 0) {
            LMAXSN = mLMSG.get(mLMSG.size()-1).sn;
        }
        else { LMAXSN = -1; }
        return LMAXSN;
    }

    /**
     * Appends only rows newer than what is already loaded, reading columns by position in the TMSG
     * order; the number from LMAXSN is concatenated straight into the SQL.
     */
    private boolean loadMsg() {
        try {
            SQLiteDatabase db = mDBH.getReadableDatabase();
            String sql = "SELECT * FROM " + TMSG.TBLNAME + " WHERE sn > " + LMAXSN();
            Cursor cur = db.rawQuery(sql, null);
            while (cur.moveToNext()) {
                ChatMsg nm = new ChatMsg();
                nm.sn = cur.getInt(0);
                nm.type = cur.getInt(1);
                nm.tm = cur.getLong(2);
                nm.msg = cur.getString(3);
                mLMSG.add(nm);
            }
            cur.close();
            db.close();
            return true;
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Resets every field to its default before querying, so on a missing row or an error the
     * fields hold defaults rather than stale values. Only the first row with type 1 is read, and
     * true means such a row was found.
     */
    public boolean getCFG() {
        try {
            DEV_NAME = "";
            SVR_IP = "";
            SVR_PORT = DEF_PORT;
            CVW_WIDTH = 0;
            ATTR = 1;
            DATA_OBJ = "";
            DATA_DIR = "";
            USR_NAME = "";
            USER_RENAME_YS = "";
            POWER_OFF_VALUE = "";
            CONTENTSYS = "";
            CONTENTSREGTIME = 0;
            INTELLOCKYS = "";
            CLASSTYPE = "";
            PUSER_NAME = "";
            PDEV_NAME = "";
            PTIME = 0;
            WebLmsPw = "";
            WebLmsCommonPw = "";
            ADDPERMISSION = 0;
            CHROMEBOOK = 0;
            ADMINANDROID = 0;
            RESETSK = 0;
            CLASSIMSINAME = "";
            WebLmsId = "";
            GOOGLE_ACCOUNT = "";

            // Columns are read by index, relying on the column order described at
            // SQL_CREATE_CFGTBL.
            SQLiteDatabase db = mDBH.getReadableDatabase();
            String sql = "SELECT * FROM " + TCFG.TBLNAME + " WHERE " + TCFG.TYPE + "=1";
            Cursor cur = db.rawQuery(sql, null);
            if (cur.moveToNext()) {
                DEV_NAME = cur.getString(1);
                SVR_IP = cur.getString(2);
                SVR_PORT = cur.getInt(3);
                CVW_WIDTH = cur.getInt(4);
                ATTR = cur.getInt(5);
                setAttrVal();
                DATA_OBJ = cur.getString(6);
                DATA_DIR = cur.getString(7);
                USR_NAME = cur.getString(8);
                USER_RENAME_YS = cur.getString(9);
                POWER_OFF_VALUE = cur.getString(10);
                CONTENTSYS = cur.getString(11);
                CONTENTSREGTIME = cur.getLong(12);
                INTELLOCKYS = cur.getString(13);

                // 버전 3에서 추가된 CLASSTYPE 필드 읽기
                CLASSTYPE = cur.getString(14);
                
                // 버전 4에서 추가된 PUSERNAME, PDEVNAME, PTIME 필드 읽기
                PUSER_NAME = cur.getString(15);
                PDEV_NAME = cur.getString(16);
                PTIME = cur.getLong(17);
                
                // 버전 5에서 추가된 관리도구 접속 비밀번호 필드 읽기
                WebLmsPw = cur.getString(18);
                
                // 버전 6에서 추가된 ADDPERMISSION 필드 읽기
                ADDPERMISSION = cur.getInt(19);
                CHROMEBOOK = cur.getInt(20);
                ADMINANDROID = cur.getInt(21);
                RESETSK = cur.getInt(22);
                CLASSIMSINAME = cur.getString(23);
                WebLmsId = cur.getString(24);
                // Any failure reading column 25 leaves GOOGLE_ACCOUNT as an empty string instead
                // of aborting the load.
                try {
                    GOOGLE_ACCOUNT = cur.getString(25);
                }
                catch (Throwable e) {
                    GOOGLE_ACCOUNT = "";
                }
                // Looked up by name rather than position, so a missing column or a NULL value
                // gives an empty string.
                int idxWcPw = cur.getColumnIndex("web_lms_common_pw");
                WebLmsCommonPw = (idxWcPw >= 0 && !cur.isNull(idxWcPw)) ? cur.getString(idxWcPw) : "";
                
                cur.close();
                db.close();
                return true;
            }
            cur.close();
            db.close();
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Updates only the row whose type is 1, the one addCFG creates during construction; if that
     * row is absent nothing is written, and true is still returned.
     */
    public boolean setCFG() {
        try {
            setAttr();
            SQLiteDatabase db = mDBH.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TCFG.DEVNAME, DEV_NAME);
            cv.put(TCFG.IP, SVR_IP);
            cv.put(TCFG.PORT, SVR_PORT);
            cv.put(TCFG.WIDTH, CVW_WIDTH);
            cv.put(TCFG.ATTR, ATTR);
            cv.put(TCFG.DATAOBJ, DATA_OBJ);
            cv.put(TCFG.DATADIR, DATA_DIR);
            cv.put(TCFG.USRNAME, USR_NAME);
            cv.put(TCFG.USERRENAMEYS, USER_RENAME_YS);
            cv.put(TCFG.POWEROFFVALUE, POWER_OFF_VALUE);
            cv.put(TCFG.CONTENTSYS, CONTENTSYS);
            cv.put(TCFG.CONTENTSREGTIME, CONTENTSREGTIME);
            cv.put(TCFG.INTELLOCKYS, INTELLOCKYS);

            // 버전 3에서 추가된 CLASSTYPE 필드 설정
            cv.put(TCFG.CLASSTYPE, CLASSTYPE);
            
            // 버전 4에서 추가된 PUSERNAME, PDEVNAME, PTIME 필드 설정
            cv.put(TCFG.PUSERNAME, PUSER_NAME);
            cv.put(TCFG.PDEVNAME, PDEV_NAME);
            cv.put(TCFG.PTIME, PTIME);
            
            // 버전 5에서 추가된 관리도구 접속 비밀번호 필드 설정
            cv.put(TCFG.WEBLMSPW, WebLmsPw);
            // Written next to WebLmsPw so that both passwords are saved together with the rest of
            // the row.
            cv.put(TCFG.WEBLMSCOMMONPW, WebLmsCommonPw);
            
            // 버전 6에서 추가된 ADDPERMISSION 필드 설정
            cv.put(TCFG.ADDPERMISSION, ADDPERMISSION);
            cv.put(TCFG.CHROMEBOOK, CHROMEBOOK);
            cv.put(TCFG.ADMINANDROID, ADMINANDROID);
            cv.put(TCFG.RESETSK, RESETSK);
            cv.put(TCFG.CLASSIMSINAME, CLASSIMSINAME);
            cv.put(TCFG.WEBLMSID, WebLmsId);
            cv.put(TCFG.GOOGLEACCOUNT, GOOGLE_ACCOUNT);
            
            db.update(TCFG.TBLNAME, cv, TCFG.TYPE + "=?", new String[] {"1"});
            db.close();
            return true;
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Seeds the single configuration row. The type is given as the text "1", and SQLite's INTEGER
     * affinity stores it as the integer 1, so the type=1 filters in getCFG and setCFG match it.
     * CONTENTSYS starts as "true".
     */
    private boolean addCFG() {
        try {
            SQLiteDatabase db = mDBH.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TCFG.TYPE, "1");
            cv.put(TCFG.DEVNAME, "android");
            cv.put(TCFG.IP, "");
            cv.put(TCFG.PORT, DEF_PORT);
            cv.put(TCFG.WIDTH, 0);
            cv.put(TCFG.ATTR, 1);
            cv.put(TCFG.DATAOBJ, DATA_OBJ);
            cv.put(TCFG.DATADIR, DATA_DIR);
            cv.put(TCFG.USRNAME, "");
            cv.put(TCFG.USERRENAMEYS, "");
            cv.put(TCFG.POWEROFFVALUE, "");
            cv.put(TCFG.CONTENTSYS, "true");
            cv.put(TCFG.CONTENTSREGTIME, 0L);
            cv.put(TCFG.INTELLOCKYS, "");
            cv.put(TCFG.CLASSTYPE, "");
            cv.put(TCFG.PUSERNAME, "");
            cv.put(TCFG.PDEVNAME, "");
            cv.put(TCFG.PTIME, 0L);
            cv.put(TCFG.WEBLMSPW, "");
            cv.put(TCFG.WEBLMSCOMMONPW, "");
            cv.put(TCFG.ADDPERMISSION, 0);
            cv.put(TCFG.CHROMEBOOK, 0);
            cv.put(TCFG.ADMINANDROID, 0);
            cv.put(TCFG.RESETSK, 0);
            cv.put(TCFG.CLASSIMSINAME, "");
            cv.put(TCFG.WEBLMSID, "");
            cv.put(TCFG.GOOGLEACCOUNT, "");
            db.insert(TCFG.TBLNAME, null, cv);
            
            db.close();
            return true;
        }
        catch (Exception e) {
            mERR = e.getMessage();
        }
        return false;
    }
    /**
     * Milliseconds since the epoch from the default Calendar, or 0 if getting it throws.
     */
    public static long tmNow() {
        try {
            Date dt = Calendar.getInstance().getTime();
            return dt.getTime();
        }
        catch (Exception e) { }
        return 0;
    }

    /**
     * Trims before parsing; null text, non-numeric text or an out-of-range value all give defval.
     * Example: " 42 " gives 42, "4x" gives defval.
     */
    public static int toInt(String text, int defval) {
        try { return Integer.parseInt(text.trim()); }
        catch (Exception e) { }
        return defval;
    }

    /**
     * Single-bit flags so that setAttr can add them and setAttrVal can test them with a bitwise
     * AND.
     */
    public static final int ATTR_FLAG_CAP      = 1;
    public static final int ATTR_FLAG_REQANY   = 2;

    /**
     * Same value as ATTR_FLAG_CAP alone, matching ATTR's initial value and the attr value addCFG
     * stores.
     */
    public static final int DEF_ATTR = 1;
}
