package com.rentanix.classhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 공유 폴더(SAF 트리)를 고르게 하는 액티비티. The chosen folder is kept with a persisted grant and
 * saved through App.saveSharedFolderUri; App.broadcastSharedFolderUpdated then tells the overlay's
 * file explorer and the file center to reload it.
 */
public class SAFPermissionProxyActivity extends Activity {
    private static final int REQUEST_OPEN_TREE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra("android.provider.extra.SHOW_ADVANCED", true);
        try {
            startActivityForResult(intent, REQUEST_OPEN_TREE);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri treeUri = data != null ? data.getData() : null;
        if (requestCode == REQUEST_OPEN_TREE && resultCode == RESULT_OK && treeUri != null) {
            try {
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            App.saveSharedFolderUri(this, treeUri);
            App.broadcastSharedFolderUpdated(this);
        }
        finish();
    }
}
