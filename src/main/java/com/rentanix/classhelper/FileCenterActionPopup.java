package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.rentanix.classhelper.databinding.ItemFileCenterPopupActionBinding;
import com.rentanix.classhelper.databinding.PopupFileCenterActionsBinding;

import java.util.List;

/**
 * The file center's menu for one file: a popup under the row, with the file name as title and one
 * line per action.
 */
public final class FileCenterActionPopup {

    /**
     * Receives the label of the chosen action, exactly as it was passed in.
     */
    public interface OnActionSelectedListener {
        void onActionSelected(String label);
    }

    /**
     * One line of the popup. The style is "normal", "send" or "delete" and picks the background.
     */
    public static final class ActionItem {
        public final String label;
        public final String style;

        public ActionItem(String label, String style) {
            this.label = label;
            this.style = style;
        }
    }

    private FileCenterActionPopup() {
    }

    /** 파일 동작 목록을 anchor 아래 팝업으로 보여줍니다. */
    public static void show(Context context,
                            View anchor,
                            String title,
                            List<ActionItem> actions,
                            OnActionSelectedListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        PopupFileCenterActionsBinding binding = PopupFileCenterActionsBinding.inflate(inflater);
        binding.fcPopupTitle.setText(title);

        // Focusable, so a tap outside or the back key closes it.
        PopupWindow popup = new PopupWindow(binding.getRoot(),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);

        for (ActionItem action : actions) {
            ItemFileCenterPopupActionBinding row =
                    ItemFileCenterPopupActionBinding.inflate(inflater, binding.fcPopupActions, true);
            row.fcPopupActionText.setText(action.label);
            row.fcPopupActionText.setBackgroundResource(backgroundForStyle(action.style));
            // The popup closes before the listener runs, so a listener that opens another popup
            // does not stack it on this one.
            row.getRoot().setOnClickListener(v -> {
                popup.dismiss();
                listener.onActionSelected(action.label);
            });
        }

        popup.showAsDropDown(anchor);
    }

    private static int backgroundForStyle(String style) {
        if ("send".equals(style)) {
            return R.drawable.bg_file_action_item_send;
        }
        if ("delete".equals(style)) {
            return R.drawable.bg_file_action_item_delete;
        }
        return R.drawable.bg_file_action_item_normal;
    }
}
