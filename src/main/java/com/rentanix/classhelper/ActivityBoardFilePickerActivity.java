/*
 * Acts as a short-lived proxy Activity that obtains one piece of content for the activity board
 * and hands it to static methods on PdfClassViewerService. The mode extra chooses between a system
 * image picker, a generic single-file picker, a camera capture into a freshly inserted MediaStore
 * row, or an in-app recorder screen that writes an AAC .m4a into the cache directory. Picker modes
 * start one external activity, guarded by the launched flag that survives recreation, and settle
 * the outcome in onActivityResult. Audio mode stays open and drives MediaRecorder and MediaPlayer
 * from button handlers. Every exit path either delivers a URI or calls the matching cancel method,
 * then finishes without a transition animation.
 */
package com.rentanix.classhelper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ActivityBoardFilePickerActivity extends Activity {
    private static final String TAG = "ActivityBoardPicker";

    /**
     * Intent extra key read in onCreate; its value must equal one of the MODE_ constants below,
     * otherwise the activity falls back to MODE_FILE.
     */
    public static final String EXTRA_MODE = "activity_board_picker_mode";
    public static final String MODE_FILE = "file";
    public static final String MODE_IMAGE = "image";
    public static final String MODE_CAMERA = "camera";
    public static final String MODE_AUDIO = "audio";

    /**
     * Request codes that tell apart the single activity result and the two runtime permission
     * prompts; onActivityResult ignores any code other than REQ_PICK.
     */
    private static final int REQ_PICK = 9107;
    private static final int REQ_CAMERA_PERMISSION = 9108;
    private static final int REQ_AUDIO_PERMISSION = 9109;

    private String mode = MODE_FILE;
    /**
     * Set when a picker intent is about to be started and saved in onSaveInstanceState, so a
     * recreated activity does not launch a second picker while the first one is still on screen.
     */
    private boolean launched = false;
    /**
     * Content URI of the MediaStore row inserted before a camera capture; used as the result when
     * the camera returns no data URI, and deleted by cleanupCameraUriIfNeeded on any cancel path.
     */
    private Uri pendingCameraUri = null;

    private MediaRecorder audioRecorder = null;
    private MediaPlayer audioPlayer = null;
    /**
     * The current recording file; reset to null once the file is deleted or handed off, so later
     * cleanup calls never touch a delivered file.
     */
    private File audioFile = null;
    /**
     * audioRecording is true only between a successful start() and a stop or cancel; audioRecorded
     * is true only when the last stop produced a non-empty file, and it gates preview and use.
     */
    private boolean audioRecording = false;
    private boolean audioRecorded = false;
    /**
     * Wall-clock start time in milliseconds, read by audioTick to compute elapsed time.
     */
    private long audioStartedAt = 0L;

    private TextView audioTimer;
    private TextView audioState;
    private Button audioRecordButton;
    private Button audioPlayButton;
    private Button audioAgainButton;
    private Button audioUseButton;

    /**
     * Bound to the main looper so the ticker below updates views on the UI thread.
     */
    private final Handler audioHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling ticker: every 250 ms while recording it shows the elapsed time, e.g.
     * 75,400 ms since start renders as 01:15. Once audioRecording turns false it stops
     * rescheduling itself, and the stop paths also remove it explicitly.
     */
    private final Runnable audioTick = new Runnable() {
        @Override
        public void run() {
            if (!audioRecording) return;
            long ms = Math.max(0L, System.currentTimeMillis() - audioStartedAt);
            if (audioTimer != null) audioTimer.setText(formatDuration(ms));
            audioHandler.postDelayed(this, 250L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or a missing extra, where getStringExtra gives null, ends up as
        // MODE_FILE through the check below, because null equals none of the constants.
        mode = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : MODE_FILE;
        if (!MODE_IMAGE.equals(mode) && !MODE_FILE.equals(mode)
                && !MODE_CAMERA.equals(mode) && !MODE_AUDIO.equals(mode)) {
            mode = MODE_FILE;
        }
        // Restores launched after recreation so the picker already showing is not started again.
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean("launched", false);
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
        }
        Log.i(TAG, "proxy created mode=" + mode + " launched=" + launched);
        // Audio mode never opens an external picker; it builds its own UI and only asks for the
        // microphone permission up front when it is not yet granted.
        if (MODE_AUDIO.equals(mode)) {
            setupAudioRecorderUi();
            if (!hasAudioPermission()) {
                requestAudioPermission();
            }
            return;
        }
        if (!launched) launchPicker();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("launched", launched);
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the intent for the current mode, checks that some activity can handle it, and starts
     * it for REQ_PICK. Any failure, including a failed MediaStore insert, lands in the catch block
     * and cancels the pending request.
     */
    private void launchPicker() {
        launched = true;
        try {
            Intent pickIntent;
            if (MODE_IMAGE.equals(mode)) {
                pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.i(TAG, "launch ACTION_PICK image uri=" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else if (MODE_CAMERA.equals(mode)) {
                // Without CAMERA permission, launched is cleared so the grant callback can run
                // this method again; the answer arrives in onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    launched = false;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
                    Log.i(TAG, "request CAMERA permission");
                    return;
                }
                // The capture target is created before the camera opens: a new MediaStore image
                // row with a timestamped name whose URI goes out as EXTRA_OUTPUT, so the camera
                // writes into it and the result can be used even when the camera returns no data.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "aiclass_camera_" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                pendingCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (pendingCameraUri == null) throw new IllegalStateException("camera MediaStore uri create failed");
                pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                // Read and write grants let the camera app write the image into the inserted row.
                pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Log.i(TAG, "launch ACTION_IMAGE_CAPTURE uri=" + pendingCameraUri);
            } else {
                // Every other mode, which here is only MODE_FILE, asks for a single openable
                // document of any MIME type.
                pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("*/*");
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.i(TAG, "launch ACTION_GET_CONTENT file");
            }

            // A null resolveActivity means no installed app handles the intent; the request is
            // then canceled rather than letting startActivityForResult throw
            // ActivityNotFoundException.
            ResolveInfo resolved = getPackageManager().resolveActivity(pickIntent, 0);
            if (resolved != null && resolved.activityInfo != null) {
                Log.i(TAG, "picker resolved mode=" + mode + " component="
                        + resolved.activityInfo.packageName + "/" + resolved.activityInfo.name);
            } else {
                Log.e(TAG, "picker resolve failed mode=" + mode);
                cancelAndFinish();
                return;
            }

            // Image and camera intents are started directly; the generic file request is wrapped
            // in a chooser with its own title so the user can choose among content providers.
            if (MODE_IMAGE.equals(mode) || MODE_CAMERA.equals(mode)) {
                startActivityForResult(pickIntent, REQ_PICK);
            } else {
                Intent chooser = Intent.createChooser(pickIntent, "파일 선택");
                startActivityForResult(chooser, REQ_PICK);
            }
        } catch (Throwable t) {
            Log.e(TAG, "picker launch failed mode=" + mode, t);
            cancelAndFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) return;
        Uri uri = data != null ? data.getData() : null;
        // Camera apps that write to EXTRA_OUTPUT may return RESULT_OK with no data URI; the
        // pre-inserted MediaStore URI is then used as the result.
        if (MODE_CAMERA.equals(mode) && resultCode == RESULT_OK && uri == null) {
            uri = pendingCameraUri;
        }
        Log.i(TAG, "picker result mode=" + mode + " result=" + resultCode + " uri=" + (uri != null));
        if (resultCode == RESULT_OK && uri != null) {
            try {
                // Only the read-grant bit of the returned flags is kept, and it is forced on when
                // the result has no intent or lacks the bit, e.g. masked flags of 0 become
                // FLAG_GRANT_READ_URI_PERMISSION. takePersistableUriPermission throws for URIs
                // that offer no persistable grant, so failures are swallowed and delivery still
                // goes ahead.
                int flags = data != null ? (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) : Intent.FLAG_GRANT_READ_URI_PERMISSION;
                if (flags == 0) flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (Throwable ignored) {
            }
            boolean delivered;
            // The literals "image" and "camera" equal MODE_IMAGE and MODE_CAMERA: those results go
            // to the image delivery method, all others to the file delivery method. The boolean
            // only feeds the log line.
            if (delivered = "image".equals(mode) || "camera".equals(mode)) {
                delivered = PdfClassViewerService.deliverActivityBoardImageResult(uri);
            } else {
                delivered = PdfClassViewerService.deliverActivityBoardFileResult(uri);
            }
            Log.i(TAG, "picker result delivered mode=" + mode + " delivered=" + delivered);
        } else {
            // A canceled result, or OK without any URI, notifies the matching cancel method and
            // removes the unused camera row.
            if ("image".equals(mode) || "camera".equals(mode)) {
                PdfClassViewerService.cancelPendingActivityBoardImagePicker();
            } else {
                PdfClassViewerService.cancelPendingActivityBoardFilePicker();
            }
            cleanupCameraUriIfNeeded();
            Log.i(TAG, "picker canceled mode=" + mode);
        }
        finishNoAnimation();
    }

    /**
     * Builds the whole recorder screen in code and keeps the timer, status text and four buttons
     * in fields that the recording methods update; preview, re-record and use stay disabled until
     * a recording succeeds. Window colouring sits in its own try block so a failure there does not
     * stop the layout from being built.
     */
    private void setupAudioRecorderUi() {
        try {
            Window win = getWindow();
            win.setStatusBarColor(Color.rgb(31, 35, 48));
            win.setNavigationBarColor(Color.rgb(31, 35, 48));
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Throwable ignored) {
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(28), dp(28), dp(28), dp(24));
        root.setBackgroundColor(Color.rgb(247, 248, 252));

        TextView title = new TextView(this);
        title.setText("오디오 녹음");
        title.setTextSize(24);
        title.setTextColor(Color.rgb(30, 41, 59));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        TextView subtitle = new TextView(this);
        subtitle.setText("수업 활동에 사용할 음성을 바로 녹음하세요.\n녹음 후 미리듣기와 다시 녹음이 가능합니다.");
        subtitle.setTextSize(15);
        subtitle.setTextColor(Color.rgb(100, 116, 139));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLineSpacing(0f, 1.2f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(0, dp(8), 0, dp(24));
        root.addView(subtitle, subtitleParams);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(26), dp(24), dp(24));
        card.setBackground(roundRect(Color.WHITE, 18));
        // Zero height with weight 1 makes the card take all vertical space left between the
        // subtitle and the bottom button row.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        cardParams.setMargins(0, 0, 0, dp(20));
        root.addView(card, cardParams);

        TextView recordMark = new TextView(this);
        recordMark.setText("●");
        recordMark.setTextSize(52);
        recordMark.setTextColor(Color.rgb(109, 53, 242));
        recordMark.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76));
        card.addView(recordMark, markParams);

        audioTimer = new TextView(this);
        audioTimer.setText("00:00");
        audioTimer.setTextSize(34);
        audioTimer.setTextColor(Color.rgb(30, 41, 59));
        audioTimer.setGravity(Gravity.CENTER);
        audioTimer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        card.addView(audioTimer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        audioState = new TextView(this);
        // The first status text depends on whether the microphone permission is already granted.
        audioState.setText(hasAudioPermission() ? "녹음 준비" : "마이크 권한이 필요합니다.");
        audioState.setTextSize(15);
        audioState.setTextColor(Color.rgb(100, 116, 139));
        audioState.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        stateParams.setMargins(0, dp(2), 0, dp(16));
        card.addView(audioState, stateParams);

        audioRecordButton = makePrimaryButton("녹음 시작");
        audioRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // One button both starts and stops, choosing by audioRecording; its label is
                // switched by the start and stop methods.
                if (audioRecording) stopAudioRecording();
                else startAudioRecording();
            }
        });
        LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        recordParams.setMargins(0, 0, 0, dp(12));
        card.addView(audioRecordButton, recordParams);

        LinearLayout previewRow = new LinearLayout(this);
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setGravity(Gravity.CENTER);
        card.addView(previewRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        audioPlayButton = makeSecondaryButton("미리듣기");
        audioPlayButton.setEnabled(false);
        audioPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleAudioPreview(); }
        });
        // Zero width with weight 1 splits the row evenly between the two preview buttons; the same
        // holds for cancel and use below.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, dp(46), 1f);
        previewParams.setMargins(0, 0, dp(6), 0);
        previewRow.addView(audioPlayButton, previewParams);

        audioAgainButton = makeSecondaryButton("다시 녹음");
        audioAgainButton.setEnabled(false);
        audioAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { resetAudioRecording(); }
        });
        LinearLayout.LayoutParams againParams = new LinearLayout.LayoutParams(0, dp(46), 1f);
        againParams.setMargins(dp(6), 0, 0, 0);
        previewRow.addView(audioAgainButton, againParams);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));

        Button cancel = makeSecondaryButton("취소");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cancelAudioAndFinish(); }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        cancelParams.setMargins(0, 0, dp(7), 0);
        bottom.addView(cancel, cancelParams);

        audioUseButton = makePrimaryButton("사용");
        audioUseButton.setEnabled(false);
        audioUseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { useAudioRecording(); }
        });
        LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        useParams.setMargins(dp(7), 0, 0, 0);
        bottom.addView(audioUseButton, useParams);

        setContentView(root);
        Log.i(TAG, "direct audio recorder UI ready permission=" + hasAudioPermission());
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAudioPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERMISSION);
        Log.i(TAG, "request RECORD_AUDIO permission");
    }

    /**
     * Starts a fresh recording: the preview player and any previous file are discarded first, so
     * at most one recording file exists at a time. Without permission it only asks for it again.
     * The MediaRecorder calls follow the order the class requires: source, output format, encoder
     * settings, output file, prepare, start; calling these out of order throws
     * IllegalStateException.
     */
    private void startAudioRecording() {
        if (audioRecording) return;
        if (!hasAudioPermission()) {
            requestAudioPermission();
            return;
        }
        releaseAudioPlayer();
        deleteAudioFile();
        try {
            File dir = new File(getCacheDir(), "activityboard_audio");
            // When the directory is absent and cannot be created, the IOException sends control to
            // the catch block like any recorder failure.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("audio cache directory create failed");
            audioFile = new File(dir, "aiclass_audio_" + System.currentTimeMillis() + ".m4a");
            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioEncodingBitRate(96000);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setOutputFile(audioFile.getAbsolutePath());
            audioRecorder.prepare();
            audioRecorder.start();
            audioRecording = true;
            audioRecorded = false;
            audioStartedAt = System.currentTimeMillis();
            if (audioTimer != null) audioTimer.setText("00:00");
            if (audioState != null) audioState.setText("녹음 중입니다...");
            if (audioRecordButton != null) audioRecordButton.setText("녹음 정지");
            // Preview, re-record and use are disabled while recording so none of them can act on a
            // half-written file.
            setAudioActionEnabled(false);
            // Removing first guarantees a single ticker chain even if an old one were still
            // queued.
            audioHandler.removeCallbacks(audioTick);
            audioHandler.post(audioTick);
            Log.i(TAG, "direct audio recording started file=" + audioFile.getName());
        } catch (Throwable t) {
            Log.e(TAG, "direct audio recording start failed", t);
            safeReleaseRecorder();
            audioRecording = false;
            audioRecorded = false;
            if (audioState != null) audioState.setText("녹음을 시작하지 못했습니다.");
            if (audioRecordButton != null) audioRecordButton.setText("녹음 시작");
        }
    }

    /**
     * Success requires stop() to return and the file to exist with non-zero length;
     * MediaRecorder.stop() throws when called right after start with no valid data, which is
     * counted as a failed recording. The recorder is released in finally whatever stop() did.
     */
    private void stopAudioRecording() {
        if (!audioRecording) return;
        boolean ok = false;
        audioHandler.removeCallbacks(audioTick);
        try {
            if (audioRecorder != null) {
                audioRecorder.stop();
                ok = audioFile != null && audioFile.exists() && audioFile.length() > 0L;
            }
        } catch (Throwable t) {
            Log.w(TAG, "direct audio recorder stop failed", t);
            ok = false;
        } finally {
            safeReleaseRecorder();
            audioRecording = false;
        }
        // This flag now gates preview and use, and it also drives the three action buttons through
        // setAudioActionEnabled.
        audioRecorded = ok;
        if (audioRecordButton != null) audioRecordButton.setText("녹음 시작");
        if (audioState != null) {
            audioState.setText(ok ? "녹음 완료 · 미리듣기 후 사용할 수 있습니다." : "녹음에 실패했습니다. 다시 시도하세요.");
        }
        setAudioActionEnabled(ok);
        Log.i(TAG, "direct audio recording stopped ok=" + ok + " bytes="
                + (audioFile != null && audioFile.exists() ? audioFile.length() : 0L));
    }

    /**
     * Keeps one MediaPlayer: a playing player is paused; otherwise one is created and prepared on
     * first use and started, which resumes after a pause or plays again from the start after
     * completion.
     */
    private void toggleAudioPreview() {
        if (!audioRecorded || audioFile == null || !audioFile.exists()) return;
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            if (audioPlayButton != null) audioPlayButton.setText("미리듣기");
            if (audioState != null) audioState.setText("미리듣기 일시정지");
            return;
        }
        try {
            if (audioPlayer == null) {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(audioFile.getAbsolutePath());
                audioPlayer.prepare();
                // Completion only resets the labels; the player is kept so the next tap replays
                // without preparing again.
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mp) {
                        if (audioPlayButton != null) audioPlayButton.setText("미리듣기");
                        if (audioState != null) audioState.setText("미리듣기 완료");
                    }
                });
            }
            audioPlayer.start();
            if (audioPlayButton != null) audioPlayButton.setText("일시정지");
            if (audioState != null) audioState.setText("미리듣기 중...");
            Log.i(TAG, "direct audio preview started");
        } catch (Throwable t) {
            Log.e(TAG, "direct audio preview failed", t);
            releaseAudioPlayer();
            if (audioState != null) audioState.setText("미리듣기를 시작하지 못했습니다.");
        }
    }

    /**
     * Returns to the ready state: an active recording is stopped first so the recorder is released
     * before its file is deleted.
     */
    private void resetAudioRecording() {
        if (audioRecording) stopAudioRecording();
        releaseAudioPlayer();
        deleteAudioFile();
        audioRecorded = false;
        if (audioTimer != null) audioTimer.setText("00:00");
        if (audioState != null) audioState.setText("다시 녹음할 준비가 되었습니다.");
        if (audioRecordButton != null) audioRecordButton.setText("녹음 시작");
        setAudioActionEnabled(false);
        Log.i(TAG, "direct audio recording reset");
    }

    private void useAudioRecording() {
        if (audioRecording) stopAudioRecording();
        if (!audioRecorded || audioFile == null || !audioFile.exists() || audioFile.length() <= 0L) return;
        releaseAudioPlayer();
        Uri uri = Uri.fromFile(audioFile);
        boolean delivered = PdfClassViewerService.deliverActivityBoardFileResult(uri);
        Log.i(TAG, "direct audio recording delivered uri=" + uri + " bytes=" + audioFile.length()
                + " delivered=" + delivered);
        if (delivered) {
            // Clearing the field means no later cleanup path in this activity deletes the file
            // that was just handed off.
            audioFile = null;
            finishNoAnimation();
        } else if (audioState != null) {
            audioState.setText("활동보드로 전달하지 못했습니다.");
        }
    }

    /**
     * Tears down in a fixed order: stop an active recorder, release it, release the player, delete
     * the file, reset flags, then call the file-picker cancel method, the same channel audio
     * results are delivered through.
     */
    private void cancelAudioAndFinish() {
        if (audioRecording) {
            // stop() can throw if almost nothing was captured; it is ignored because the recorder
            // is released right after.
            try { audioRecorder.stop(); } catch (Throwable ignored) {}
        }
        safeReleaseRecorder();
        releaseAudioPlayer();
        deleteAudioFile();
        audioRecording = false;
        audioRecorded = false;
        PdfClassViewerService.cancelPendingActivityBoardFilePicker();
        Log.i(TAG, "direct audio recorder canceled");
        finishNoAnimation();
    }

    /**
     * Preview, re-record and use are always enabled or disabled together.
     */
    private void setAudioActionEnabled(boolean enabled) {
        if (audioPlayButton != null) audioPlayButton.setEnabled(enabled);
        if (audioAgainButton != null) audioAgainButton.setEnabled(enabled);
        if (audioUseButton != null) audioUseButton.setEnabled(enabled);
    }

    /**
     * reset and release are each guarded so release is still tried when reset throws; null
     * afterwards marks that no recorder is held.
     */
    private void safeReleaseRecorder() {
        if (audioRecorder != null) {
            try { audioRecorder.reset(); } catch (Throwable ignored) {}
            try { audioRecorder.release(); } catch (Throwable ignored) {}
            audioRecorder = null;
        }
    }

    /**
     * Also restores the preview label, since a released player can no longer be paused or resumed.
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            try { audioPlayer.stop(); } catch (Throwable ignored) {}
            try { audioPlayer.release(); } catch (Throwable ignored) {}
            audioPlayer = null;
        }
        if (audioPlayButton != null) audioPlayButton.setText("미리듣기");
    }

    /**
     * The field is cleared even when delete fails, so the same path is never retried.
     */
    private void deleteAudioFile() {
        if (audioFile != null) {
            try { if (audioFile.exists()) audioFile.delete(); } catch (Throwable ignored) {}
            audioFile = null;
        }
    }

    private Button makePrimaryButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(15);
        b.setTextColor(Color.WHITE);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setBackground(roundRect(Color.rgb(109, 53, 242), 12));
        return b;
    }

    private Button makeSecondaryButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(14);
        b.setTextColor(Color.rgb(71, 85, 105));
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setBackground(roundRect(Color.WHITE, 12));
        return b;
    }

    /**
     * Radius and the 1 dp border are given in dp and converted to pixels here.
     */
    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        d.setStroke(dp(1), Color.rgb(226, 232, 240));
        return d;
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75 dp(28) is round(77.0) = 77 and at
     * density 1.5 dp(18) is 27.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Integer division drops partial seconds and minutes are not capped, e.g. 125,999 ms gives 125
     * s and "02:05", and 6,000,000 ms gives "100:00".
     */
    private static String formatDuration(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long min = sec / 60L;
        sec = sec % 60L;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    /**
     * Audio mode goes through the full recorder teardown; other modes report the cancel, drop any
     * pending camera row, then let the default back handling finish the activity without an exit
     * animation.
     */
    @Override
    public void onBackPressed() {
        if (MODE_AUDIO.equals(mode)) cancelAudioAndFinish();
        else {
            if (MODE_IMAGE.equals(mode) || MODE_CAMERA.equals(mode)) PdfClassViewerService.cancelPendingActivityBoardImagePicker();
            else PdfClassViewerService.cancelPendingActivityBoardFilePicker();
            cleanupCameraUriIfNeeded();
            Log.i(TAG, "proxy back canceled mode=" + mode);
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Shared exit for launch errors, unresolvable intents and a denied camera permission; it
     * reports the cancel through the channel that matches the mode.
     */
    private void cancelAndFinish() {
        if (MODE_AUDIO.equals(mode)) cancelAudioAndFinish();
        else {
            if (MODE_IMAGE.equals(mode) || MODE_CAMERA.equals(mode)) PdfClassViewerService.cancelPendingActivityBoardImagePicker();
            else PdfClassViewerService.cancelPendingActivityBoardFilePicker();
            cleanupCameraUriIfNeeded();
            finishNoAnimation();
        }
    }

    /**
     * A camera grant retries launchPicker from scratch; an empty grantResults, as when the request
     * is interrupted, counts as denial. An audio grant only updates the status so the user can tap
     * record, while a denial disables the record button for the rest of this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launched = false;
                launchPicker();
            } else {
                Log.w(TAG, "camera permission denied");
                cancelAndFinish();
            }
        } else if (requestCode == REQ_AUDIO_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "RECORD_AUDIO permission result granted=" + granted);
            if (audioState != null) audioState.setText(granted ? "녹음 준비" : "마이크 권한이 없어 녹음할 수 없습니다.");
            if (!granted && audioRecordButton != null) audioRecordButton.setEnabled(false);
        }
    }

    /**
     * Acts only in camera mode, deleting the MediaStore row inserted for a capture that will not
     * be delivered.
     */
    private void cleanupCameraUriIfNeeded() {
        if (MODE_CAMERA.equals(mode) && pendingCameraUri != null) {
            try { getContentResolver().delete(pendingCameraUri, null, null); } catch (Throwable ignored) {}
            pendingCameraUri = null;
        }
    }

    /**
     * Removes the ticker so it cannot post after destruction, and in audio mode frees the recorder
     * and player; the recording file itself is not deleted here.
     */
    @Override
    protected void onDestroy() {
        audioHandler.removeCallbacks(audioTick);
        if (MODE_AUDIO.equals(mode)) {
            if (audioRecording) {
                try { audioRecorder.stop(); } catch (Throwable ignored) {}
            }
            safeReleaseRecorder();
            releaseAudioPlayer();
        }
        super.onDestroy();
    }

    /**
     * Calling overridePendingTransition(0, 0) right after finish() suppresses the exit animation,
     * so the proxy closes without any visible transition.
     */
    private void finishNoAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
}
