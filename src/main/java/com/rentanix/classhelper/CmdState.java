/*
 * Packs a device's current state into a CmdData buffer and unpacks it again, using the inherited
 * open/put/get/close calls. The state covers lock flags, content hashes, the tab list, the active
 * tab, the foreground app, a command-status JSON, capability integers and the course ID. The
 * constructor fills every field from live static state in App, WebViewWork, CmdLogin and
 * ForegroundStateTracker. cmddata_getData writes the fields in a fixed order, and cmddata_setData
 * must read them back in exactly that order. Clear resets everything to empty values.
 */
package com.rentanix.classhelper;

public class CmdState extends CmdData {

//	- 로그인 정보
//	브라우저 잠금 정보          -> SCRLOCK
//	인터넷 사용(usb차단)       -> INETLOCK
//	브라우저 검색 사용(usb차단)    -> SEARCHLOCK
//	이동식 디스크를 사용     -> SDISKLOCK
//	학교 공유 업데이트여부	-> SCHOOLUPDATE
//	클라우드 공유 업데이트여부 -> CLFUPDATE
//	컨텐츠 저장소 해시값 -> CSHash
//	수신된특정 파일 해시값 -> SCFHash
//	클라우드에 추가된 파일 해시값 -> CLFHash
//	전송되는 웹페이지 탭 리스트 -> SENDSTATETABLIST
//	현재 접속 방법(dns,등) 결정

    //로그인 정보
    public boolean SCRLOCK;//브라우저 잠금 정보(손드는 표시)
    public boolean INETLOCK;//인터넷 사용(인터넷 잠금)
    public boolean SDISKLOCK;//이동식 디스크를 사용
    public boolean SEARCHLOCK;//브라우저 검색 사용
    public boolean SCHOOLUPDATE;
    public boolean CLFUPDATE;

    public String CSHash;// 학습 컨텐츠 해시
    public String SCFHash;//수신된 컨텐츠 해시
    public String CLFHash;//클라우드 수신된 컨텐츠 해시
    public String SENDSTATETABLIST;//비고-각 페이지 탭을 \t으로 구분
    public String WEBLMSID = "";//수강과목 ID

    /**
     * Static, so it is shared by every CmdState; the constructor, cmddata_setData and Clear each
     * overwrite the one global value.
     */
    public static volatile int CONNVERSION;//교사접속방법(127.0.0.1 등)

    public int CURRENTTABINDEX = -1;
    public String CURRENTTABTITLE = "";
    public String CURRENTTABURL = "";
    public String FOREGROUNDPACKAGE = "";
    public String FOREGROUNDAPPNAME = "";
    public String COMMANDSTATUSJSON = "";

    // 구버전 버퍼와의 호환을 위해, 추가 정수값도 뒤쪽에서 선택적으로 읽습니다.
    public int NGINXDOWNLOADVERSION = 1;
    public int NGINXUPLOADSUPPORTED = 1;
    public int REMOTEMAINSOCKETSUPPORTED = 1;
    public int PDFWEBEDITORSUPPORTED = 1;

    public CmdState(){
        // Sets the inherited type code to 10; the base class presumably uses it to tell this
        // record apart from other CmdData kinds.
        cmddata_CLSTYPE = 10;

        SCRLOCK = App.LOCKSCR;
        // On a Chromebook configuration the internet lock comes from the Chrome AI-mode check;
        // otherwise, including when App.DB is null, it uses AppMonitorService.Intellockys.
        INETLOCK = App.DB != null && App.DB.CHROMEBOOK == 1 ? App.isChromeAiModeAppliedAndKnown() : AppMonitorService.Intellockys;
        SDISKLOCK = false;
        SEARCHLOCK = false;
        SCHOOLUPDATE = false;
        CLFUPDATE = false;
        CSHash = "";
        SCFHash = "";
        CLFHash = "";

        // The raw Chrome tab list is used only when it has been marked ready, and a null list
        // becomes ""; otherwise the WebView's tab list is used.
        if(App.DB != null && App.DB.CHROMEBOOK==1 && App.CHROME_TAB_LIST_READY){
            SENDSTATETABLIST = App.CHROME_TAB_LIST_RAW == null ? "" : App.CHROME_TAB_LIST_RAW;
        } else {
            SENDSTATETABLIST = WebViewWork.SENDTABLIST;
        }

        CONNVERSION = CmdLogin.CONNVERSION;
        CURRENTTABINDEX = WebViewWork.getCurrentTabIndexSafe();
        CURRENTTABTITLE = WebViewWork.getCurrentTabTitleSafe();
        CURRENTTABURL = WebViewWork.getCurrentTabUrlSafe();
        FOREGROUNDPACKAGE = ForegroundStateTracker.CURRENT_FOREGROUND_PACKAGE;
        FOREGROUNDAPPNAME = ForegroundStateTracker.CURRENT_FOREGROUND_APP_NAME;
        COMMANDSTATUSJSON = App.buildCommandStatusJson();
        NGINXDOWNLOADVERSION = 1;
        NGINXUPLOADSUPPORTED = 1;
        REMOTEMAINSOCKETSUPPORTED = 1;
        PDFWEBEDITORSUPPORTED = 1;
        // The course ID is trimmed, and becomes "" when the DB or its ID is null.
        WEBLMSID = App.DB != null && App.DB.WebLmsId != null ? App.DB.WebLmsId.trim() : "";
    }

    @Override
    public boolean cmddata_setData(byte[] classdata){

        // Null input is the only case that returns false; any other buffer returns true, even if
        // reading fails partway.
        if(classdata==null) return false;

        cmddata_open(classdata);

        // An exception in the required fields is swallowed: fields read before it keep their new
        // values, and the rest keep whatever they held before.
        try{
            SCRLOCK = cmddata_getBool();
            INETLOCK = cmddata_getBool();
            SEARCHLOCK = cmddata_getBool();
            SDISKLOCK = cmddata_getBool();
            SCHOOLUPDATE = cmddata_getBool();
            CLFUPDATE = cmddata_getBool();
            CSHash = cmddata_getString();
            SCFHash = cmddata_getString();
            CLFHash = cmddata_getString();
            SENDSTATETABLIST = cmddata_getString();
            CONNVERSION = cmddata_getInt();
            CURRENTTABINDEX = cmddata_getInt();
            CURRENTTABTITLE = cmddata_getString();
            CURRENTTABURL = cmddata_getString();
            FOREGROUNDPACKAGE = cmddata_getString();
            FOREGROUNDAPPNAME = cmddata_getString();
            COMMANDSTATUSJSON = cmddata_getString();
            // Each trailing field has its own try, so a buffer that stops after COMMANDSTATUSJSON
            // still parses, leaving 0 for each capability integer and "" for WEBLMSID.
            try {
                NGINXDOWNLOADVERSION = cmddata_getInt();
            } catch (Exception e) {
                NGINXDOWNLOADVERSION = 0;
            }
            try {
                NGINXUPLOADSUPPORTED = cmddata_getInt();
            } catch (Exception e) {
                NGINXUPLOADSUPPORTED = 0;
            }
            try {
                REMOTEMAINSOCKETSUPPORTED = cmddata_getInt();
            } catch (Exception e) {
                REMOTEMAINSOCKETSUPPORTED = 0;
            }
            try {
                PDFWEBEDITORSUPPORTED = cmddata_getInt();
            } catch (Exception e) {
                PDFWEBEDITORSUPPORTED = 0;
            }
            try {
                WEBLMSID = cmddata_getString();
            } catch (Exception e) {
                WEBLMSID = "";
            }
        }
        catch(Exception e){
        }

        // Runs whether or not parsing threw, so every cmddata_open is paired with a close.
        cmddata_close();
        return true;
    }

    @Override
    public byte[] cmddata_getData(){

        byte[] r = null;

        cmddata_open(null);

        try{
            cmddata_putBool(SCRLOCK);
            cmddata_putBool(INETLOCK);
            cmddata_putBool(SEARCHLOCK);
            cmddata_putBool(SDISKLOCK);
            cmddata_putBool(SCHOOLUPDATE);
            cmddata_putBool(CLFUPDATE);
            cmddata_putString(CSHash);
            cmddata_putString(SCFHash);
            cmddata_putString(CLFHash);
            //각 페이지 탭을 \t으로 구분
            cmddata_putString(SENDSTATETABLIST);
            cmddata_putInt(CONNVERSION);
            cmddata_putInt(CURRENTTABINDEX);
            cmddata_putString(CURRENTTABTITLE);
            cmddata_putString(CURRENTTABURL);
            cmddata_putString(FOREGROUNDPACKAGE);
            cmddata_putString(FOREGROUNDAPPNAME);
            cmddata_putString(COMMANDSTATUSJSON);
            // 지원 플래그는 항상 1로 전송
            cmddata_putInt(1);
            cmddata_putInt(1);
            cmddata_putInt(1);
            cmddata_putInt(1);
            // A null ID is sent as "", so the trailing string is always present for the reader.
            cmddata_putString(WEBLMSID == null ? "" : WEBLMSID);

        }
        catch(Exception e){
        }

        // The bytes are collected before cmddata_close; if a put threw, they hold only the fields
        // written up to that point.
        r = cmddata_getClassData();

        cmddata_close();

        return r;
    }

    /**
     * Unlike the constructor, sets the capability integers to 0 and reads no live state; the tab
     * index returns to -1.
     */
    public void Clear(){
        SCRLOCK = false;
        INETLOCK = false;
        SEARCHLOCK = false;
        SDISKLOCK = false;
        SCHOOLUPDATE = false;
        CLFUPDATE = false;

        CSHash = "";
        SCFHash = "";
        CLFHash = "";

        SENDSTATETABLIST = "";
        CONNVERSION = 0x00000004;
        CURRENTTABINDEX = -1;
        CURRENTTABTITLE = "";
        CURRENTTABURL = "";
        FOREGROUNDPACKAGE = "";
        FOREGROUNDAPPNAME = "";
        COMMANDSTATUSJSON = "";
        NGINXDOWNLOADVERSION = 0;
        NGINXUPLOADSUPPORTED = 0;
        REMOTEMAINSOCKETSUPPORTED = 0;
        PDFWEBEDITORSUPPORTED = 0;
        WEBLMSID = "";

    }
}
