package com.rentanix.classhelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 오버레이(서비스)가 웹 페이지의 카메라 권한을 묻기 위해 띄우는 투명 액티비티.
 * The answer goes back to OverlayService as the broadcast PERMISSION_RESULT with the request code
 * (100) and the grant results.
 */
public class PermissionRequestActivity extends Activity {
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent result = new Intent("com.rentanix.classhelper.PERMISSION_RESULT");
        result.setPackage(getPackageName());
        result.putExtra("requestCode", requestCode);
        result.putExtra("grantResults", grantResults);
        sendBroadcast(result);
        finish();
    }
}
