package com.rentanix.classhelper;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentanix.classhelper.databinding.DialogChatClearConfirmBinding;
import com.rentanix.classhelper.databinding.DialogSettingsBinding;
import com.rentanix.classhelper.databinding.FragmentChatBinding;
import com.rentanix.classhelper.databinding.FragmentChatItemBinding;
import com.rentanix.classhelper.databinding.FragmentHiGoePwFormBinding;
import com.rentanix.classhelper.databinding.FragmentHomeGridBinding;
import com.rentanix.classhelper.databinding.ListItemLogfileBinding;
import com.rentanix.classhelper.databinding.MenuActionConnectBinding;
import com.rentanix.classhelper.databinding.NavHeaderMainBinding;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the header with the user, the teacher's state and the classroom list, the
 * home cards, the chat, and the two buttons the lesson shows (class window, received files).
 * It hands TGF its activity and answers App's commands (App.cmd_*).
 */
public class MainActivity extends AppCompatActivity {
    public static final String ACTION_TRIGGER_SAF = "com.rentanix.classhelper.ACTION_TRIGGER_SAF";
    private static final int REQ_MEDIA_PROJECTION = 1001;
    private static final int REQ_DATA_DIR = 1002;
    private static final int REQ_SHARED_FOLDER = 1003;

    // lesson state shared with TGF, OverlayService, AppMonitorService and CrashHandler
    public static String APPpackageName = "";
    public static String pdfPath;
    public static String youtubePath;
    public static String exePath;
    public static String winPath;
    public static String SEARCHURL;
    public static volatile boolean file_view_ys = false;
    public static volatile boolean file_view_ys_handler = false;
    public static volatile boolean NewMContentsYS = false;
    public static volatile boolean fileopenys = false;
    public static volatile boolean folderRequest = false;
    public static volatile boolean isMediaProjectionRequestShowing = false;
    public static volatile boolean startLockTask_ys = false;
    public static volatile boolean shouldShowFileExplorerOnResume = false;
    public static volatile boolean showingBroadDialog = false;
    public static volatile int conditionCheckCount = 0;
    public static volatile int overlayCounter = 0;

    private static MainActivity instance;

    public Button floatingButton;
    public Button fileButton;

    private NavHeaderMainBinding header;
    private FragmentHomeGridBinding home;
    private FragmentChatBinding chat;
    private MenuActionConnectBinding connect;
    private final List<ChatMsg> chatItems = new ArrayList<>();
    // the header's group-share hint follows the teacher's policy
    private final BroadcastReceiver policyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHeader();
        }
    };
    private final RecyclerView.Adapter<ChatHolder> chatAdapter = new RecyclerView.Adapter<ChatHolder>() {
        @NonNull
        @Override
        public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChatHolder(FragmentChatItemBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
            // type 0 is a message from the teacher, type 1 one that was sent
            ChatMsg m = chatItems.get(position);
            String time = DateFormat.format("HH:mm", m.tm).toString();
            holder.b.chatMsgContainer0.setVisibility(m.type == 0 ? View.VISIBLE : View.GONE);
            holder.b.chatMsgContainer1.setVisibility(m.type == 0 ? View.GONE : View.VISIBLE);
            (m.type == 0 ? holder.b.chatMsgText0 : holder.b.chatMsgText1).setText(m.msg);
            (m.type == 0 ? holder.b.chatMsgTime0 : holder.b.chatMsgTime1).setText(time);
        }

        @Override
        public int getItemCount() {
            return chatItems.size();
        }
    };

    private static class ChatHolder extends RecyclerView.ViewHolder {
        final FragmentChatItemBinding b;

        ChatHolder(FragmentChatItemBinding b) {
            super(b.getRoot());
            this.b = b;
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        new TGF(this);
        App.setMA(this);
        OverlayService.setMainActivity(this);

        header = NavHeaderMainBinding.inflate(getLayoutInflater());
        home = FragmentHomeGridBinding.inflate(getLayoutInflater());
        chat = FragmentChatBinding.inflate(getLayoutInflater());
        floatingButton = button(R.string.class_window, v -> TGF.btntostartWork());
        fileButton = button(R.string.file_button, v -> show(new ModernFileCenterFragment()));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.addView(header.getRoot());
        top.addView(home.getRoot());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(top);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(floatingButton, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(fileButton, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 2));
        root.addView(chat.getRoot(), new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buttons);
        setContentView(root);

        connect = MenuActionConnectBinding.inflate(getLayoutInflater());
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(connect.getRoot(), new ActionBar.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        }

        home.cardClassWindow.setOnClickListener(v -> TGF.btntostartWork());
        home.cardFileCenter.setOnClickListener(v -> show(new ModernFileCenterFragment()));
        home.cardUserInfo.setOnClickListener(v -> show(new UserRegFormFragment()));
        home.cardSettings.setOnClickListener(v -> showSettings());
        // the edge-server list (ftpForm) sits behind the settings card
        home.cardSettings.setOnLongClickListener(v -> {
            show(new ftpForm());
            return true;
        });
        home.cardMyPassword.setOnClickListener(v -> showMyPassword());
        home.cardLogs.setOnClickListener(v -> showLogs());
        home.panelAccessibilityNotice.setOnClickListener(v -> show(new adminPermissionDialogFragment()));
        home.tvChatClearBadge.setOnClickListener(v -> confirmChatClear());
        header.navHeaderPinJoinButton.setOnClickListener(v -> joinByPin());
        header.navHeaderGroupShareButton.setOnClickListener(v -> StudentGroupScreenShareManager.showGroupSelectDialog(this));
        header.navHeaderGroupShareStopButton.setOnClickListener(v ->
                StudentGroupScreenShareManager.stopCurrentShare(TGMainSocket.getCurrentInstance()));

        chat.chatListview.setLayoutManager(new LinearLayoutManager(this));
        chat.chatListview.setAdapter(chatAdapter);
        chat.inputButton.setOnClickListener(v -> {
            String text = chat.inputText.getText().toString().trim();
            if (text.isEmpty()) return;
            App.DB.onSendMessage(text);
            chat.inputText.setText("");
        });

        registerReceiver(policyReceiver, new IntentFilter(StudentGroupScreenShareManager.ACTION_POLICY_CHANGED), RECEIVER_NOT_EXPORTED);
        refreshHeader();
        refreshChat();
        sendCmd(App.cmd_get_permission, 0, 0);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(policyReceiver);
        App.clearMA(this);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private Button button(int text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setVisibility(View.INVISIBLE);
        b.setOnClickListener(click);
        return b;
    }

    private void show(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    // ACTION_TRIGGER_SAF from the file center: pick the shared folder
    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_TRIGGER_SAF.equals(intent.getAction())) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SHARED_FOLDER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_MEDIA_PROJECTION) {
            isMediaProjectionRequestShowing = false;
            if (resultCode == RESULT_OK) App.MEDIA_PROJECTION_INTENT = data;
        } else if (requestCode == REQ_DATA_DIR && resultCode == RESULT_OK && data != null) {
            TGF.onActivityResult(data);
        } else if (requestCode == REQ_SHARED_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            App.saveSharedFolderUri(this, uri);
            App.broadcastSharedFolderUpdated(this);
        }
    }

    /** App.cmd_* from App.sendCmdMA; may come from any thread. */
    public void sendCmd(int cmd, int p1, int p2) {
        runOnUiThread(() -> {
            switch (cmd) {
                case App.cmd_chat_updt:
                    refreshChat();
                    break;
                case App.cmd_chat_clearmsg:
                    App.clearChatMessage();
                    break;
                case App.cmd_show_connstate:
                    refreshHeader();
                    break;
                case App.cmd_chat_setwidth:
                    chat.getRoot().getLayoutParams().width = Math.min(App.DB.MAX_WIDTH, getWindow().getDecorView().getWidth());
                    chat.getRoot().requestLayout();
                    break;
                case App.cmd_conn_run:
                    App.run_service();
                    break;
                case App.cmd_conn_stop:
                    App.stop_service();
                    break;
                case App.cmd_get_permission:
                    if (!TGF.checkPermissionsGranted(true)) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_DATA_DIR);
                    }
                    break;
            }
        });
    }

    public void requestNavHeaderRefresh() {
        runOnUiThread(this::refreshHeader);
    }

    private void refreshHeader() {
        MessageDB db = App.DB;
        header.navHeaderNameValue.setText(db.USR_NAME);
        header.navHeaderGradeValue.setText(db.DEV_NAME);
        header.navHeaderNumberValue.setText(StudentGroupScreenShareManager.getCurrentUserNo());
        header.navHeaderGoogleValue.setText(db.GOOGLE_ACCOUNT);
        header.navHeaderSchoolName.setText(App.HiLearningSchoolName);
        header.navHeaderIpSmall.setText(db.SVR_IP + ":" + db.SVR_PORT);
        header.navHeaderTeacherStatus.setText(App.CONN ? "선생님과 연결됨" : "선생님 연결 대기 중");
        header.navHeaderLiveBadge.setVisibility(App.CONN ? View.VISIBLE : View.GONE);
        header.navHeaderDot.setBackgroundColor(App.CONN ? Color.rgb(0x43, 0xA0, 0x47) : Color.GRAY);
        connect.imgConnectLogo.setColorFilter(App.CONN ? Color.rgb(0x43, 0xA0, 0x47) : Color.GRAY);
        header.navHeaderGroupShareHint.setText(StudentGroupScreenShareManager.getPolicyMessage());
        try {
            header.navHeaderVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {
        }
        // classrooms announced over UDP: a tap opens the picker, which asks for a PIN when needed
        header.navHeaderBroadcastList.removeAllViews();
        for (UdpListener.ReceivedClassroomItem item : UdpListener.getBroadcastClassroomItems()) {
            TextView row = new TextView(this);
            row.setText(item.className);
            row.setTextColor(Color.WHITE);
            row.setPadding(0, 8, 0, 8);
            row.setOnClickListener(v -> {
                showingBroadDialog = true;
                BroadCastReceiverFragment.showOnce(getSupportFragmentManager());
            });
            header.navHeaderBroadcastList.addView(row);
        }
        // a class chosen in the picker (closeys) is not offered again; once connected the picker closes
        if (TGSocket.Broadys && !TGSocket.broadcastFragmentDisabled && !BroadCastReceiverFragment.closeys && !App.CONN && !showingBroadDialog) {
            showingBroadDialog = true;
            BroadCastReceiverFragment.showOnce(getSupportFragmentManager());
        }
        Fragment picker = getSupportFragmentManager().findFragmentByTag("BroadCastReceiverFragment");
        if (App.CONN && picker instanceof DialogFragment) ((DialogFragment) picker).dismissAllowingStateLoss();
        home.panelAccessibilityNotice.setVisibility(db.ADDPERMISSION == 1 && !accessibilityEnabled() ? View.VISIBLE : View.GONE);
    }

    private boolean accessibilityEnabled() {
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(getPackageName() + "/" + RemoteControlAccessibilityService.class.getCanonicalName());
    }

    // the class whose announced PIN matches is chosen, as the picker does
    private void joinByPin() {
        String pin = header.navHeaderPinInput.getText().toString().trim();
        for (UdpListener.ReceivedClassroomItem item : UdpListener.getBroadcastClassroomItems()) {
            if (!pin.isEmpty() && pin.equals(item.password)) {
                App.broadPW = pin;
                App.DB.CLASSIMSINAME = item.className;
                App.DB.setCFG();
                App.CLASSIMSINAMETimestamp = System.currentTimeMillis();
                TGSocket.addipResetCounter = 0;
                Toast.makeText(this, item.className + " 선택했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
    }

    private void refreshChat() {
        App.DB.lock();
        chatItems.clear();
        chatItems.addAll(MessageDB.mLMSG);
        App.DB.unlock();
        chatAdapter.notifyDataSetChanged();
        if (!chatItems.isEmpty()) chat.chatListview.scrollToPosition(chatItems.size() - 1);
    }

    private void confirmChatClear() {
        DialogChatClearConfirmBinding b = DialogChatClearConfirmBinding.inflate(getLayoutInflater());
        AlertDialog dialog = new AlertDialog.Builder(this).setView(b.getRoot()).show();
        b.btnChatClearCancel.setOnClickListener(v -> dialog.dismiss());
        b.btnChatClearConfirm.setOnClickListener(v -> {
            App.clearChatMessage();
            dialog.dismiss();
        });
    }

    private void showSettings() {
        MessageDB db = App.DB;
        DialogSettingsBinding b = DialogSettingsBinding.inflate(getLayoutInflater());
        b.itemIp.setText(db.SVR_IP);
        b.itemPort.setText(String.valueOf(db.SVR_PORT));
        b.itemUser.setText(db.USR_NAME);
        b.itemDev.setText(db.DEV_NAME);
        b.itemWidth.setText(String.valueOf(db.CVW_WIDTH));
        b.itemWidthMax.setText("최대 " + db.MAX_WIDTH);
        b.itemCap.setChecked(db.ATTR_SCRCAP);
        b.itemReq.setChecked(db.ATTR_REQANY);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(b.getRoot()).show();
        b.buttonNo.setOnClickListener(v -> dialog.dismiss());
        b.buttonYes.setOnClickListener(v -> {
            db.SVR_IP = b.itemIp.getText().toString().trim();
            db.SVR_PORT = MessageDB.toInt(b.itemPort.getText().toString(), MessageDB.DEF_PORT);
            db.USR_NAME = b.itemUser.getText().toString().trim();
            db.DEV_NAME = b.itemDev.getText().toString().trim();
            db.CVW_WIDTH = MessageDB.toInt(b.itemWidth.getText().toString(), 0);
            db.ATTR_SCRCAP = b.itemCap.isChecked();
            db.ATTR_REQANY = b.itemReq.isChecked();
            if (!db.setCFG()) App.swt("설정값을 저장할 수 없습니다 !" + System.lineSeparator() + db.mERR);
            dialog.dismiss();
            refreshHeader();
            // the link restarts with the new settings
            App.stop_service(false);
        });
    }

    private void showMyPassword() {
        MessageDB db = App.DB;
        SharedPreferences prefs = getSharedPreferences("HiGoePrefs", MODE_PRIVATE);
        FragmentHiGoePwFormBinding b = FragmentHiGoePwFormBinding.inflate(getLayoutInflater());
        b.etStoredId.setText(db.WebLmsId);
        b.itemUserReg.setText(db.WebLmsPw);
        b.checkboxManageId.setChecked(prefs.getBoolean("manage_personal_id", false));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(b.getRoot()).show();
        b.buttonResetId.setOnClickListener(v -> b.etStoredId.setText(""));
        b.buttonTogglePassword.setOnClickListener(v -> b.itemUserReg.setInputType(
                b.itemUserReg.getInputType() ^ android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
        b.buttonCancel.setOnClickListener(v -> dialog.dismiss());
        b.buttonYes.setOnClickListener(v -> {
            db.WebLmsId = b.etStoredId.getText().toString().trim();
            db.WebLmsPw = b.itemUserReg.getText().toString();
            prefs.edit().putBoolean("manage_personal_id", b.checkboxManageId.isChecked()).apply();
            db.setCFG();
            dialog.dismiss();
        });
    }

    // the log files LogStoragePolicy keeps, newest names last; a tap shows a file's last 64 KB
    private void showLogs() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        List<File> files = LogStoragePolicy.collectManagedLogs(getExternalFilesDir(null));
        java.util.Collections.sort(files);
        for (File f : files) {
            ListItemLogfileBinding row = ListItemLogfileBinding.inflate(getLayoutInflater(), list, false);
            row.logFileName.setText(f.getName() + "  (" + f.length() / 1024 + " KB)");
            row.getRoot().setOnClickListener(v -> showLogText(f));
            list.addView(row.getRoot());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        new AlertDialog.Builder(this).setTitle(R.string.card_logs).setView(scroll)
                .setPositiveButton(R.string.ok, null).show();
    }

    private void showLogText(File f) {
        byte[] tail = new byte[(int) Math.min(f.length(), 64 * 1024)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(f.length() - tail.length);
            in.readFully(tail);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(f.getName()).setMessage(new String(tail, StandardCharsets.UTF_8))
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Asks for screen capture; the answer is kept in App.MEDIA_PROJECTION_INTENT. */
    public void MPR() {
        if (App.MEDIA_PROJECTION_INTENT != null || isMediaProjectionRequestShowing) return;
        isMediaProjectionRequestShowing = true;
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION);
    }

    /** The "my screen" item follows whether this device is the teacher's (App.DB.ADMINANDROID). */
    public void updateMyScreenMenuVisibility() {
        refreshHeader();
    }

    public void sendAppToBackground() {
        runOnUiThread(() -> moveTaskToBack(true));
    }

    /** The received-file button, once a file was saved for the teacher. */
    public static void showReceiveFileMenuItem() {
        MainActivity ma = instance;
        if (ma != null) ma.runOnUiThread(() -> ma.fileButton.setVisibility(View.VISIBLE));
    }

    /** TVN: the overlay steps aside while the teacher works on the screen. */
    public static void scheduleServiceStop(MainActivity ma) {
        App.handler.post(TGF::hideWork);
    }

    /** TVNSTOP / WORKCALLEND: the lesson overlay comes back. */
    public static void scheduleServiceStopEnd(MainActivity ma) {
        App.handler.post(TGF::btntostartWork);
    }

    public void openWebPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "열 수 있는 앱이 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The teacher's app mode: the app named by its label (or its package) is started, and
     * AppMonitorService keeps to it; one not installed leaves the Play Store as the target, where
     * AppMonitorService searches for the name.
     */
    public void launchAppByName(String appName) {
        String packageName = appName;
        for (InstalledAppsHelper.AppEntry app : new InstalledAppsHelper(this).getLaunchableApps()) {
            if (app.label.equals(appName)) {
                packageName = app.packageName;
                break;
            }
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            APPpackageName = "com.android.vending";
            return;
        }
        APPpackageName = packageName;
        startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // the teacher's tab commands act on the class-tool tabs of the lesson overlay
    public void opentabWebPage(String url) {
        WebViewWork.openTab(url);
    }

    public void opentabclose(String url) {
        WebViewWork.closeTab(url);
    }

    public void opentabselect(String url) {
        WebViewWork.selectTab(url);
    }

    public void opentabselectd(String title) {
        WebViewWork.selectTabTitle(title);
    }
}
