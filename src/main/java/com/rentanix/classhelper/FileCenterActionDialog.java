/*
 * Builds a dialog with a title, an optional description and one button row per action name. Each
 * row gets a hint line and a background chosen by an exact string match on the action name.
 * Tapping a row dismisses the dialog and then passes that name to the listener, while the close
 * icon only dismisses it. The caller shows the returned dialog, and once it is shown its window is
 * resized to 84% of the screen width.
 */
package com.rentanix.classhelper;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import java.util.List;

/**
 * Holds only a static factory; the private constructor prevents instances.
 */
public final class FileCenterActionDialog {
    /**
     * Receives the same action string that was shown on the tapped button.
     */
    public interface OnActionClickListener {
        void onActionClick(String actionName);
    }

    private FileCenterActionDialog() {
    }

    /** 파일 동작 선택 버튼들이 포함된 커스텀 다이얼로그를 생성합니다. */
    public static Dialog create(Context context,
                         String fileName,
                         String description,
                         List<String> actions,
                         OnActionClickListener listener) {
        Context themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        View dialogView = inflater.inflate(R.layout.dialog_file_center_actions, null, false);

        TextView titleView = dialogView.findViewById(R.id.fileActionTitle);
        TextView descriptionView = dialogView.findViewById(R.id.fileActionDescription);
        ImageView closeIconView = dialogView.findViewById(R.id.fileActionCloseIcon);
        LinearLayout actionListContainer = dialogView.findViewById(R.id.fileActionListContainer);

        titleView.setText(fileName);
        // A null or empty description hides the description view entirely.
        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }

        AlertDialog dialog = new AlertDialog.Builder(themedContext)
                .setView(dialogView)
                .create();

        // The close icon dismisses the dialog without calling the listener.
        closeIconView.setOnClickListener(v -> dialog.dismiss());

        // Rows follow the order of the list; duplicate names produce duplicate rows, and an empty
        // list leaves only the title and close icon.
        for (String actionName : actions) {
            View actionRow = inflater.inflate(R.layout.item_file_center_action_button, actionListContainer, false);
            TextView actionButton = actionRow.findViewById(R.id.fileActionButton);
            TextView actionHint = actionRow.findViewById(R.id.fileActionHint);

            actionButton.setText(actionName);
            actionHint.setText(buildHint(actionName));
            actionButton.setBackgroundResource(backgroundForAction(actionName));
            // Dismissing first means the dialog is already closing when the listener runs.
            actionButton.setOnClickListener(v -> {
                dialog.dismiss();
                listener.onActionClick(actionName);
            });
            actionListContainer.addView(actionRow);
        }

        // The size is set when the dialog is shown; for example, a 1080 px wide screen gives a
        // width of 907 px. The transparent window background lets the layout's own background
        // show.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.84f);
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        return dialog;
    }

    /** 선택한 동작 이름에 대응하는 버튼 배경 리소스를 반환합니다. */
    private static int backgroundForAction(String actionName) {
        // Only these two exact strings get special backgrounds; every other name gets the normal
        // one.
        if ("선생님께 전송".equals(actionName)) {
            return R.drawable.bg_file_action_item_send;
        }
        if ("삭제".equals(actionName)) {
            return R.drawable.bg_file_action_item_delete;
        }
        return R.drawable.bg_file_action_item_normal;
    }

    /** 파일 동작별로 사용자에게 보여줄 부가 설명 문구를 생성합니다. */
    private static String buildHint(String actionName) {
        // The names are matched exactly, and any unlisted name gets the generic hint.
        switch (actionName) {
            case "열기":
                return "선택한 파일을 바로 실행합니다";
            case "보낼파일로 복사":
                return "보낼파일 영역에 복사본을 만듭니다";
            case "받은파일로 복사":
                return "받은파일 영역에 복사본을 만듭니다";
            case "공유폴더로 복사":
                return "공유폴더에서 다시 사용할 수 있게 복사합니다";
            case "공유(내보내기)":
                return "다른 앱으로 공유하거나 저장합니다";
            case "선생님께 전송":
                return "전송창에 추가한 뒤 선생님 컴퓨터로 보냅니다";
            case "삭제":
                return "이 파일을 목록에서 제거합니다";
            default:
                return "원하는 작업을 실행합니다";
        }
    }
}
