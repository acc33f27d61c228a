package com.rentanix.classhelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a unit of its own: not the whole program
public class LogStoragePolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File log(File dir, String name, long mib, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(mib * 1024 * 1024);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void trimsOldestManagedLogsDownToTarget() throws Exception {
        File base = context.getExternalFilesDir(null);
        File diag = new File(base, "diagnostics");
        File oldest = log(base, "appbug_1.txt", 10, 1_000_000L);
        File kept = log(base, "myapp_log_2.txt", 10, 2_000_000L);
        File protectedOld = log(diag, "aic_diag_0.log", 10, 500_000L);
        File second = log(diag, "aic_diag_3.full", 10, 3_000_000L);
        File newest = log(base, "ConnService_Log_4.txt", 12, 4_000_000L);
        File foreign = log(base, "other.bin", 30, 100_000L);

        LogStoragePolicy.trimNow(context, protectedOld); // 52 MiB managed: over the 50 MiB cap

        assertTrue(protectedOld.exists());
        assertFalse(oldest.exists());          // 52 -> 42 MiB, under the 45 MiB target
        assertTrue(kept.exists() && second.exists() && newest.exists());
        assertTrue(foreign.exists());          // not a managed log name
    }

    @Test
    public void leavesLogsUnderTheCap() throws Exception {
        File base = context.getExternalFilesDir(null);
        File a = log(base, "appbug_a.txt", 25, 1_000L);
        File b = log(base, "appbug_b.txt", 24, 2_000L);
        LogStoragePolicy.trimNow(context);
        assertTrue(a.exists() && b.exists());
    }
}
