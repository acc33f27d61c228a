package com.rentanix.classhelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 화상/음성 권한(카메라 + 마이크)을 묻는 투명 액티비티.
 * The answer goes back to OverlayService as the broadcast PERMISSION_RESULT_CAMERA_AUDIO with the
 * request code (101) and the grant results.
 */
public class VideoPermissionRequestActivity extends Activity {
    private static final int REQUEST_CAMERA_AUDIO_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                REQUEST_CAMERA_AUDIO_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent result = new Intent("com.rentanix.classhelper.PERMISSION_RESULT_CAMERA_AUDIO");
        result.setPackage(getPackageName());
        result.putExtra("requestCode", requestCode);
        result.putExtra("grantResults", grantResults);
        sendBroadcast(result);
        finish();
    }
}
