package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rentanix.classhelper.databinding.PopupFileCenterConfirmBinding;

/**
 * The file center's yes/no question before a delete: a popup in the middle of the anchor's window.
 */
public final class FileCenterConfirmPopup {

    private FileCenterConfirmPopup() {
    }

    /** 확인을 누르면 팝업을 닫고 onConfirm을 실행합니다. 취소는 팝업만 닫습니다. */
    public static void showConfirm(Context context,
                                   View anchor,
                                   String title,
                                   String message,
                                   View.OnClickListener onConfirm) {
        PopupFileCenterConfirmBinding binding =
                PopupFileCenterConfirmBinding.inflate(LayoutInflater.from(context));
        binding.fcConfirmTitle.setText(title);
        binding.fcConfirmMessage.setText(message);

        PopupWindow popup = new PopupWindow(binding.getRoot(),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);

        binding.fcConfirmCancel.setOnClickListener(v -> popup.dismiss());
        binding.fcConfirmOk.setOnClickListener(v -> {
            popup.dismiss();
            onConfirm.onClick(v);
        });

        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
