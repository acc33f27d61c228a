package com.rentanix.classhelper;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Shows a received-files folder in the device's file viewer.
 */
public class ReceiveViewFragment extends Fragment {

    private static final String TAG = "ReceiveViewFragment";
    private static final String FILE_PROVIDER_AUTHORITY = "com.wintech_android_app.aiclassstudent.fileprovider";

    /**
     * Returns false when the folder is missing or no app could be asked to show it. A file:// folder
     * goes out as a FileProvider content:// URI, since file URIs may not leave the app.
     */
    public boolean viewFolder(DocumentFile folder) {
        if (folder == null || !folder.isDirectory()) return false;
        try {
            Uri uri = folder.getUri();
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                uri = FileProvider.getUriForFile(App.CTX, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
            // App.CTX is not an Activity, so the viewer needs its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            App.CTX.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "viewFolder failed", e);
            return false;
        }
    }
}
