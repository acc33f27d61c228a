package com.rentanix.classhelper;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.rentanix.classhelper.databinding.FragmentPublicUserRegFormBinding;

/**
 * PUBLICNAMECHAGE: on a shared device the student enters a number and name over the screen. The
 * name is kept as the public user (PUSER_NAME with PTIME), which the next LOGIN reports.
 */
public class PublicUserOverlay extends Service {
    private WindowManager windowManager;
    private FragmentPublicUserRegFormBinding binding;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (binding != null) return START_NOT_STICKY;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        binding = FragmentPublicUserRegFormBinding.inflate(LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme)));
        String[] numbers = new String[99];
        for (int i = 1; i < 100; i++) numbers[i - 1] = (i < 10 ? "0" + i : String.valueOf(i)) + "번";
        ArrayAdapter<String> numberAdapter = new ArrayAdapter<>(this, R.layout.item_student_info_spinner, numbers);
        numberAdapter.setDropDownViewResource(R.layout.item_student_info_spinner_dropdown);
        binding.numberSpinner.setAdapter(numberAdapter);
        binding.buttonNo.setOnClickListener(v -> stopSelf());
        binding.buttonYes.setOnClickListener(v -> {
            String name = binding.itemUserReg.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "이름을 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            App.DB.PUSER_NAME = binding.numberSpinner.getSelectedItem() + "-" + name;
            App.DB.PDEV_NAME = App.DB.DEV_NAME;
            App.DB.PTIME = System.currentTimeMillis();
            App.DB.setCFG();
            // log in again under the new name
            App.stop_service(false);
            stopSelf();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(binding.getRoot(), params);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (binding != null) windowManager.removeView(binding.getRoot());
        binding = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
