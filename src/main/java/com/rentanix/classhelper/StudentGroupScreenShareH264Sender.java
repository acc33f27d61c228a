package com.rentanix.classhelper;

import android.text.TextUtils;
import android.util.Log;

/**
 * The sending side of a group screen share: whether this device is sending its screen, and under
 * which stream id. The teacher starts it once it has accepted the request; StudentGroupScreenShareManager
 * asks it and stops it; the id of a stopped stream is kept, so a later stop can still name it to the
 * teacher. Capturing and encoding the screen need the device's media projection, which this build does
 * not have: here the sender keeps the stream's state only.
 */
public final class StudentGroupScreenShareH264Sender {

    private static final String TAG = "GroupScreenShareSender";

    private static volatile boolean running = false;
    private static volatile String currentStreamId = "";
    private static volatile String lastStreamId = "";

    private StudentGroupScreenShareH264Sender() {
    }

    /** The teacher accepted the request and names the stream this device sends under. */
    public static synchronized void start(String streamId) {
        if (TextUtils.isEmpty(streamId)) return;
        Log.d(TAG, "start streamId=" + streamId);
        currentStreamId = streamId;
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    /** 전송 중인 스트림 id, 없으면 마지막으로 보낸 스트림 id (없으면 빈 문자열). */
    public static String getCurrentOrLastStreamId() {
        return TextUtils.isEmpty(currentStreamId) ? lastStreamId : currentStreamId;
    }

    public static synchronized void stop(String reason) {
        Log.d(TAG, "stop running=" + running + " streamId=" + currentStreamId + " reason=" + reason);
        if (!TextUtils.isEmpty(currentStreamId)) lastStreamId = currentStreamId;
        currentStreamId = "";
        running = false;
    }

    /**
     * Stops only when the named stream is the one being sent; any other id leaves the running share
     * alone.
     */
    public static synchronized void stopForStream(String streamId, String reason) {
        if (!running || !TextUtils.equals(currentStreamId, streamId)) {
            Log.d(TAG, "stopForStream skip streamId=" + streamId + " current=" + currentStreamId);
            return;
        }
        stop(reason);
    }
}
