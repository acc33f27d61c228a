package com.rentanix.classhelper;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class UriHelper {
    // Walks the "/"-separated relative path down from the tree root; null if any segment is missing.
    public static DocumentFile getTargetDocumentFile(Context context, Uri rootUri, String relativePath) {
        DocumentFile current = DocumentFile.fromTreeUri(context, rootUri);
        if (current == null || !current.isDirectory()){
            return null;
        }
        // A leading "/" yields an empty first segment; trailing slashes are dropped by split.
        String[] parts = relativePath.split("/");
        for (String part : parts) {
            // After one missing segment current stays null, so the rest are skipped. The last
            // match may be a file, not a directory.
            if (current != null) current = current.findFile(part);
        }
        return current;
    }
}
