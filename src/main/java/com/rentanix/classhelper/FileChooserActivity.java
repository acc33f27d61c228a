package com.rentanix.classhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * 오버레이 위의 웹 페이지가 파일을 고를 때 시스템 파일 선택기를 대신 띄우는 액티비티.
 * The choice goes back to OverlayService as FILE_SELECTED_ACTION (the picked Uri as data, several
 * as clip data) or FILE_PICKER_CANCELLED.
 */
public class FileChooserActivity extends Activity {
    private static final int FILECHOOSER_RESULTCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        String[] mimeTypes = getIntent().getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        if (mimeTypes != null && mimeTypes.length > 0) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        try {
            startActivityForResult(Intent.createChooser(pick, "파일 선택"), FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException e) {
            answer(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) answer(resultCode, data);
    }

    private void answer(int resultCode, Intent data) {
        Intent toOverlay = new Intent(this, OverlayService.class);
        if (resultCode == RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
            toOverlay.setAction("FILE_SELECTED_ACTION");
            toOverlay.setData(data.getData());
            toOverlay.setClipData(data.getClipData());
            toOverlay.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            toOverlay.setAction("FILE_PICKER_CANCELLED");
        }
        try {
            startService(toOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
