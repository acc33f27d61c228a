package com.rentanix.classhelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for the touch-control setting stored in App.DB.ADDPERMISSION, where 1 means enabled and 0
 * disabled.
 */
public class adminPermissionDialogFragment extends DialogFragment {

    private TextView dialogMessage;
    private CheckBox touchControlCheckBox;
    private Button yesButton;
    private Button cancelButton;
    /**
     * Holds the pending value between the Yes click and the password dialog, which reads it later.
     */
    private int currentAddPermission = 0;

    // 인터페이스 정의
    public interface OnDialogInteractionListener {
        void onYesClicked(boolean isTouchControlChecked);
        void onCancelClicked();
    }

    /**
     * Never assigned within this class, so onCancelClicked only runs if something else sets it.
     */
    private OnDialogInteractionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 레이아웃 인플레이션
        View view = inflater.inflate(R.layout.addpermission_dialog, container, false);

        // UI 요소 초기화
        dialogMessage = view.findViewById(R.id.dialog_message);
        touchControlCheckBox = view.findViewById(R.id.checkbox_touch_control);
        yesButton = view.findViewById(R.id.button_yes);
        cancelButton = view.findViewById(R.id.button_cancel);

        // DB에서 저장된 ADDPERMISSION 값에 따라 체크박스 초기화
        currentAddPermission = App.DB.ADDPERMISSION;
        // Any stored value other than 1 shows the box unchecked.
        touchControlCheckBox.setChecked(currentAddPermission == 1);

        // yesButton 클릭 리스너 설정
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 현재 체크박스 상태를 기반으로 권한 설정
                currentAddPermission = touchControlCheckBox.isChecked() ? 1 : 0;

                // 권한이 0일 경우만 비밀번호 입력 창을 표시
                if (currentAddPermission == 0) {
                    // Turning the setting off requires the password; nothing is saved until the
                    // second dialog confirms it, even though this dialog closes right away.
                    checkPasswordaddPermissionAndShowDialog(getContext()); // 비밀번호 확인 다이얼로그 호출
                } else {
                    // 권한이 1일 경우, 즉시 설정 저장
                    Toast.makeText(getContext(), "설정을 저장했습니다.", Toast.LENGTH_SHORT).show();
                    // Enabling is saved immediately without a password.
                    App.DB.ADDPERMISSION = currentAddPermission;
                    App.DB.setCFG();
                    App.requestNavHeaderRefresh();

                    // 권한 설정 후 접근성 서비스 확인 및 요청 (권한이 1일 경우에만)
                    if (currentAddPermission == 1 && !checkAccessibilityPermission()) {
                        requestAccessibilityPermission();
                    }
                }

                // 다이얼로그 닫기
                dismiss();
            }
        });

        // cancelButton 클릭 리스너 설정
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClicked();
                }
                dismiss(); // 다이얼로그 닫기
            }
        });

        return view;
    }

    // 비밀번호를 확인한 뒤 권한 설정을 저장하는 다이얼로그를 표시하는 메서드
    private void checkPasswordaddPermissionAndShowDialog(final Context context) {
        // 비밀번호 입력 다이얼로그 생성
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("비밀번호 입력");

        // 입력 필드 추가
        final EditText input = new EditText(context);
        // Numeric password input, so the keyboard offered is a digit pad.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(input);

        // "확인" 버튼 클릭 리스너
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 비밀번호 확인
                String password = input.getText().toString();
                // On a wrong password the setting stays unchanged and no retry is offered.
                if ("ADMIN_PASSWORD".equals(password)) { // 올바른 비밀번호인 경우
                    // 체크박스 상태에 따라 권한 설정
                    App.DB.ADDPERMISSION = currentAddPermission;
                    App.DB.setCFG();
                    App.requestNavHeaderRefresh(); // the home screen's notice follows the setting
                    Toast.makeText(context, "설정을 저장했습니다.", Toast.LENGTH_SHORT).show();

                    // 권한 설정 후 접근성 서비스 확인 및 요청 (권한이 1일 경우에만)
                    if (currentAddPermission == 1 && !checkAccessibilityPermission()) {
                        requestAccessibilityPermission();
                    }
                } else { // 잘못된 비밀번호인 경우
                    Toast.makeText(context, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // "취소" 버튼 클릭 리스너
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    // 접근성 서비스 확인 메서드
    private boolean checkAccessibilityPermission() {
        // Matches the "package/fully.qualified.Class" form used in the enabled-services setting.
        String accessibilityServiceName = requireContext().getPackageName() + "/" +
                RemoteControlAccessibilityService.class.getCanonicalName();
        String enabledServices = Settings.Secure.getString(
                requireContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (enabledServices != null) {
            // A substring test, so a service whose name merely contains this string would also
            // match.
            return enabledServices.contains(accessibilityServiceName);
        }
        // A null setting means no accessibility services are enabled.
        return false;
    }

    // 접근성 서비스 요청 메서드
    private void requestAccessibilityPermission() {
        Toast.makeText(requireContext(),
                "AI 클래스를 접근성 허용을 적용해주세요.",
                Toast.LENGTH_LONG).show();

        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK is added because the activity may be started from outside a normal activity
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            // Failure to open the settings screen is only logged; the user sees just the toast.
            startActivity(intent);
        } catch (Exception e) {
            Log.e("startActivity", "Activity 시작 오류", e);
        }
    }
}
