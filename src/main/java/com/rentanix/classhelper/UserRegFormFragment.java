/*
 * Shows a non-cancelable registration dialog where a device is assigned a grade or room, a class,
 * a seat number and a user name, and saves them into the shared `App.DB` configuration.
 * onCreateView builds the spinners, parses the stored `DEV_NAME` and `USR_NAME` (or `PUSER_NAME`)
 * back into spinner selections, and wires listeners that keep the class list and name field
 * consistent with the chosen grade and number. The confirm button validates the four fields and
 * then calls applyChanges, behind a password prompt when the stored device name is a shared room.
 * applyChanges persists the config, records a registration year file, then drops connections,
 * backgrounds the app and reconnects the socket after a delay.
 */
package com.rentanix.classhelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserRegFormFragment extends DialogFragment {

    /**
     * True while a shared-room grade (공용함, 스마트교실, 컴퓨터실) is active; read by the number spinner
     * listener to decide whether to overwrite the name with the generated 학생NN label.
     */
    private volatile boolean publicuserys = false;
    private String preUserName = "";
    /**
     * When set through the "preserve_user_rename_lock" argument, applyChanges leaves
     * `USER_RENAME_YS` untouched instead of resetting it to "0".
     */
    private boolean preserveUserRenameLock = false;
    private TGSocket tgSocket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 뒤로가기, 바깥 터치로 닫히지 않게 함
        setCancelable(false);

        Bundle args = getArguments();
        preserveUserRenameLock = args != null && args.getBoolean("preserve_user_rename_lock", false);

        View view = inflater.inflate(R.layout.fragment_user_reg_form, container, false);

        // The same soft-input mode is applied again in onStart, so the keyboard starts hidden and
        // the layout resizes rather than being covered.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ScrollView userRegScrollView = view.findViewById(R.id.userRegScrollView);

        CheckBox chromebookCheckBox = view.findViewById(R.id.chromebookCheckBox);
        boolean chromebookYs = isChromebook(requireContext());
        chromebookCheckBox.setChecked(chromebookYs);
        // Written as soon as the dialog opens, from detection alone; applyChanges later overwrites
        // it with the checkbox state the user confirms.
        App.DB.CHROMEBOOK = chromebookYs ? 1 : 0;

        final Spinner gradeSpinner = view.findViewById(R.id.gradeSpinner);
        String[] grades = {"1학년", "2학년", "3학년", "4학년", "5학년", "6학년", "공용함", "스마트교실", "컴퓨터실"};
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_student_info_spinner, grades);
        gradeAdapter.setDropDownViewResource(R.layout.item_student_info_spinner_dropdown);
        gradeSpinner.setAdapter(gradeAdapter);

        final Spinner classSpinner = view.findViewById(R.id.classSpinner);
        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_student_info_spinner);
        classAdapter.setDropDownViewResource(R.layout.item_student_info_spinner_dropdown);
        classSpinner.setAdapter(classAdapter);
        
        final Spinner numberSpinner = view.findViewById(R.id.numberSpinner);
        
        // Index 0 is "Teacher" and indices 1–99 are zero-padded labels, e.g. i=7 gives "07번", so
        // every student label is exactly three characters and stripping the last one yields the
        // two-digit number.
        String[] studentNumbers = new String[100];
        studentNumbers[0] = "Teacher";
        for (int i = 1; i < 100; i++) {
            String paddedNum = (i < 10) ? "0" + i : String.valueOf(i);
            studentNumbers[i] = paddedNum + "번";
        }
        ArrayAdapter<String> numberAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_student_info_spinner, studentNumbers);
        numberAdapter.setDropDownViewResource(R.layout.item_student_info_spinner_dropdown);
        numberSpinner.setAdapter(numberAdapter);
        // Defaults to "01번"; the stored-name preload further down may replace this selection.
        numberSpinner.setSelection(1);
        
        final EditText userRegEditText = view.findViewById(R.id.item_user_reg);
        userRegEditText.setShowSoftInputOnFocus(true);
        userRegEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            if (!userRegEditText.isEnabled() || !userRegEditText.isClickable()) {
                return false;
            }

            // Length and selection are captured before requestFocus, because gaining focus can
            // move the selection and would hide whether everything was already selected.
            final int textLength = userRegEditText.getText() == null ? 0 : userRegEditText.getText().length();
            final boolean alreadySelectedAll = textLength > 0
                    && userRegEditText.hasFocus()
                    && userRegEditText.getSelectionStart() == 0
                    && userRegEditText.getSelectionEnd() == textLength;

            userRegEditText.requestFocus();
            // Deferred with post so it runs after the EditText's own touch handling has placed the
            // cursor, otherwise that handling would undo selectAll or setSelection.
            userRegEditText.post(() -> {
                if (!userRegEditText.isAttachedToWindow()) {
                    return;
                }
                // 처음 터치하면 전체 선택, 이미 전체 선택된 상태면 커서를 끝으로 이동
                if (!alreadySelectedAll && textLength > 0) {
                    userRegEditText.selectAll();
                } else if (textLength > 0) {
                    userRegEditText.setSelection(textLength);
                }
                showKeyboard(userRegEditText);
            });
            // Returning false keeps the default EditText touch behaviour (cursor placement, focus)
            // running alongside this listener.
            return false;
        });
        // Applied to the whole inflated tree, so touching anywhere outside the text field closes
        // the keyboard and drops its focus.
        installHideKeyboardOnTouch(view, userRegEditText);

        userRegEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                
            }

            @Override
            public void afterTextChanged(Editable editable) {
                preUserName = String.valueOf(editable);
                
            }
        });

        String devName = App.DB.DEV_NAME;

        // All prefill and both spinner listeners are installed only when a device name is stored;
        // any exception inside silently skips the remaining setup, leaving spinners at their
        // defaults.
        try {
            if (devName != null) {

                String saveGrade = null;
                String saveClass = null;

                // 정규식: 'N학년', '공용함', '스마트교실', '컴퓨터실'
                Pattern pattern = Pattern.compile("(\\d+)학년|공용함|스마트교실|컴퓨터실");
                Matcher matcher = pattern.matcher(devName);
                
                // Only the first match is used, e.g. "3학년2반" yields "3학년" and "공용함5" yields "공용함";
                // with no match saveGrade stays null and neither branch below runs.
                if (matcher.find()) {
                    saveGrade = matcher.group();
                }

                if ("공용함".equals(saveGrade) || "스마트교실".equals(saveGrade) || "컴퓨터실".equals(saveGrade)) {
                    // 특수 학년(공용 등)일 경우 처리
                    view.findViewById(R.id.item_user_reg).setEnabled(false);
                    publicuserys = true;
                    String[] classNumbers = {
                            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
                    classAdapter.clear();
                    classAdapter.addAll(classNumbers);
                    
                    // 이름에서 반 추출: 공통 + 숫자
                    String remainingName = devName.substring(matcher.end()).trim();
                    // For shared rooms the class is the bare number, e.g. "공용함5" leaves "5", found
                    // in the 1–15 list without a 반 suffix.
                    Pattern classPattern = Pattern.compile("(\\d+)");
                    Matcher classMatcher = classPattern.matcher(remainingName);
                    if (classMatcher.find()) {
                        saveClass = classMatcher.group();
                    }
                } else if (saveGrade != null && saveGrade.matches("\\d+학년")) {
                    // 일반 학년일 경우 처리
                    view.findViewById(R.id.item_user_reg).setEnabled(true);
                    publicuserys = false;
                    
                    // 이름에서 반 추출: N학년 + 숫자
                    String remainingName = devName.substring(matcher.end()).trim();
                    // For regular grades the digits after the grade get a 반 suffix, e.g. "3학년 2반"
                    // gives remainingName "2반", classMatcher finds "2", and saveClass becomes "2반"
                    // to match the list set just below.
                    Pattern classPattern = Pattern.compile("(\\d+)");
                    Matcher classMatcher = classPattern.matcher(remainingName);
                    if (classMatcher.find()) {
                        saveClass = classMatcher.group() + "반";
                    }
                    
                    String[] classNumbers = {
                            "1반", "2반", "3반", "4반", "5반", "6반", "7반", "8반", "9반", "10반", "11반", "12반", "13반",
                            "14반", "15반"};
                    classAdapter.clear();
                    classAdapter.addAll(classNumbers);
                }

                // 추출된 값으로 스피너 초기 선택 설정
                int gp = gradeAdapter.getPosition(saveGrade);
                // getPosition returns -1 for a null or unlisted value, so an unparsed grade or
                // class leaves the spinner at its current item.
                if (gp != -1)
                    gradeSpinner.setSelection(gp);

                int cp = classAdapter.getPosition(saveClass);
                if (cp != -1)
                    classSpinner.setSelection(cp);

                // Captured as final so the grade listener can restore the parsed class after it
                // rebuilds the class list.
                final String savedClass = saveClass;

                // 학년 변경 시 반 목록 갱신
                gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        
                        // Rebuilds the class list to suit the chosen grade: shared rooms use bare
                        // numbers "1"–"15", regular grades use "1반"–"15반".
                        String selectedGrade = gradeSpinner.getSelectedItem().toString();
                        if ("공용함".equals(selectedGrade)) {
                            publicuserys = true;
                            
                        } else if ("스마트교실".equals(selectedGrade)) {
                            publicuserys = true;
                            
                        } else if ("컴퓨터실".equals(selectedGrade)) {
                            publicuserys = true;
                            
                        } else {
                            view.findViewById(R.id.item_user_reg).setEnabled(true);
                            publicuserys = false;
                            
                            String[] classNumbers = {
                                    "1반", "2반", "3반", "4반", "5반", "6반", "7반", "8반", "9반", "10반", "11반", "12반", "13반",
                                    "14반", "15반"};
                            classAdapter.clear();
                            classAdapter.addAll(classNumbers);
                            
                        }
                        // For shared rooms the name is replaced with a label built from the seat
                        // number, unless the last name was "Teacher".
                        if ("공용함".equals(selectedGrade) || "스마트교실".equals(selectedGrade) || "컴퓨터실".equals(selectedGrade)) {
                            String number = numberSpinner.getSelectedItem().toString();
                            if (number.length() > 0) {
                                // Drops the trailing 번, e.g. "07번" becomes "07" and the name
                                // becomes "학생07"; for "Teacher" this cuts the last letter instead.
                                number = number.substring(0, number.length() - 1);
                            }
                            if (publicuserys) {
                                if (!"Teacher".equals(preUserName)) {
                                    userRegEditText.setText("학생" + number);
                                }
                            }
                            String[] classNumbers = {
                                    "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
                            classAdapter.clear();
                            classAdapter.addAll(classNumbers);
                        }

                        // savedClass carries the suffix style of the stored device name, so it is
                        // found, and reselected, only when the new list uses the same style;
                        // otherwise the class spinner keeps its position.
                        int cpn = classAdapter.getPosition(savedClass);
                        if (cpn != -1)
                            classSpinner.setSelection(cpn);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        
                        // Choosing "Teacher" locks the name field to "Teacher" and raises the
                        // admin flag; any numbered seat clears the flag and unlocks the field.
                        String selectedNumber = numberSpinner.getSelectedItem().toString();
                        if ("Teacher".equals(selectedNumber)) {
                            userRegEditText.setText("Teacher");
                            userRegEditText.setEnabled(false);
                            App.DB.ADMINANDROID = 1;
                            try {
                                // The menu refresh is posted to the main handler; a failure here,
                                // such as no MainActivity instance, is ignored so the selection
                                // still applies.
                                App.handler.post(() -> MainActivity.getInstance().updateMyScreenMenuVisibility());
                            } catch (Exception ignored) {}
                            
                        } else {
                            userRegEditText.setEnabled(true);
                            if (!selectedNumber.isEmpty()) {
                                selectedNumber = selectedNumber.substring(0, selectedNumber.length() - 1);
                                App.DB.ADMINANDROID = 0;
                                try {
                                    App.handler.post(() -> MainActivity.getInstance().updateMyScreenMenuVisibility());
                                } catch (Exception ignored) {}
                                
                            }
                            // The generated 학생NN name replaces the field only in a shared room, or
                            // when the current name is "Teacher", already of the 학생NN form, or
                            // empty, so a typed real name survives a seat change.
                            if (publicuserys || "Teacher".equals(preUserName) || preUserName.matches("^학생\\d{2}$") || TextUtils.isEmpty(preUserName)) {
                                userRegEditText.setText("학생" + selectedNumber);
                            }
                        }
                        
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // 현재 설정된 학생 정보 로드
                String fullName = (App.DB.PTIME != 0) ? App.DB.PUSER_NAME : App.DB.USR_NAME;
                // Chooses `PUSER_NAME` when `PTIME` is non-zero and `USR_NAME` otherwise; this is
                // the value applyChanges writes as "Teacher" or "NN번-name".
                if (fullName != null) {
                    if ("Teacher".equals(fullName)) {
                        numberSpinner.setSelection(numberAdapter.getPosition("Teacher"));
                        userRegEditText.setText("Teacher");
                        userRegEditText.setEnabled(false);
                    } else {
                        userRegEditText.setEnabled(true);
                        // "07번-name" splits into "07번" and "name"; a name containing another
                        // hyphen gives more than two parts and falls back to the placeholder
                        // prompt.
                        String[] parts = fullName.split("-");
                        if (parts.length == 2) {
                            String num = parts[0];
                            String name = parts[1];

                            int np = numberAdapter.getPosition(num);
                            if (np != -1) {
                                numberSpinner.setSelection(np);
                                if (publicuserys) {
                                    userRegEditText.setText("학생" + num);
                                } else {
                                    userRegEditText.setText(name);
                                }
                                userRegEditText.setEnabled(true);
                            }

                        } else {
                            userRegEditText.setText("이름을 입력하세요");
                            userRegEditText.setEnabled(true);
                        }
                    }
                } else {
                    userRegEditText.setText("이름을 입력하세요");
                    userRegEditText.setEnabled(true);
                }

            }
        } catch (Exception ignored) {}

        ((Button) view.findViewById(R.id.button_yes)).setOnClickListener((v) -> {
            // Fields are read through the root view of the clicked button, which is the dialog's
            // content holding all four widgets.
            View parentView = v.getRootView();

            String PUSER_NAME = ((TextView) parentView.findViewById(R.id.item_user_reg)).getText().toString().trim();
            String PDEV_NAME = ((Spinner) parentView.findViewById(R.id.gradeSpinner)).getSelectedItem().toString();
            String PDEV_NAME_NO = ((Spinner) parentView.findViewById(R.id.classSpinner)).getSelectedItem().toString();
            String PDEV_NAME_SE = ((Spinner) parentView.findViewById(R.id.numberSpinner)).getSelectedItem().toString();

            // Each empty field stops the save with a toast and leaves the dialog open.
            if (PUSER_NAME.isEmpty()) {
                App.swt("학생 이름을 입력하세요 !");
                return;
            }

            if (PDEV_NAME.isEmpty()) {
                App.swt("학년을 선택하세요 !");
                return;
            }

            if (PDEV_NAME_NO.isEmpty()) {
                App.swt("반을 선택하세요 !");
                return;
            }

            if (PDEV_NAME_SE.isEmpty()) {
                App.swt("번호를 선택하세요 !");
                return;
            }

            boolean chromebookCheckYs = chromebookCheckBox.isChecked();

            // The password prompt depends on the device name stored before this save, not on the
            // grade picked in the form.
            if (App.DB.DEV_NAME.contains("공용") || App.DB.DEV_NAME.contains("스마트") || App.DB.DEV_NAME.contains("컴퓨터실")) {
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle("비밀번호 입력");

                final EditText input = new EditText(requireActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 비밀번호 입력 형태로 설정
                input.setHint("비밀번호를 입력하세요");
                builder.setView(input);

                builder.setPositiveButton("확인", (dialog, which) -> {
                    String password = input.getText().toString().trim(); // 공백 제거

                    // Only an exact match after trimming applies the changes; any other input
                    // shows a toast and leaves the registration dialog open for another try.
                    if (password.equals("9543")) {
                        applyChanges(PUSER_NAME, PDEV_NAME, PDEV_NAME_NO, PDEV_NAME_SE, chromebookCheckYs); // 비밀번호가 맞을 경우
                                                                                                            // 실행

                    } else {
                        App.swt("비밀번호가 일치하지 않습니다.");
                        
                    }
                });
                builder.setNegativeButton("취소", (dialog, which) -> dialog.cancel());
                builder.show();
                
            } else {
                applyChanges(PUSER_NAME, PDEV_NAME, PDEV_NAME_NO, PDEV_NAME_SE, chromebookCheckYs);
            }

        });

        ((Button) view.findViewById(R.id.button_no)).setOnClickListener((v) -> {
            dismiss();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // 다이얼로그 너비 및 높이 조절
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Height is 88% of the screen height, e.g. 2000 px gives 1760 px, while the width
            // wraps the content.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.88f);

            getDialog().getWindow().setLayout(width, height);
        }
    }

    private void scrollToAccountInput(ScrollView scrollView, View target) {
        if (scrollView == null || target == null) {
            return;
        }

        // 키보드가 adjustResize로 레이아웃 안에 들어온 뒤 한 번 더 입력칸을 화면에 보이게 맞춘다.
        scrollView.postDelayed(() -> {
            if (!scrollView.isAttachedToWindow() || !target.isAttachedToWindow()) {
                return;
            }
            scrollView.smoothScrollTo(0, target.getBottom() + 220);
        }, 250);
    }

    /**
     * Walks the view tree depth-first, giving every non-EditText view a touch listener, which
     * replaces any listener that view already had.
     */
    private void installHideKeyboardOnTouch(View view, EditText userRegEditText) {
        if (view == null) {
            return;
        }

        if (!(view instanceof EditText)) {
            // Acts on ACTION_DOWN and returns false, so buttons and spinners still receive their
            // clicks after the keyboard is closed.
            view.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard(userRegEditText);
                    userRegEditText.clearFocus();
                }

                return false;
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                installHideKeyboardOnTouch(group.getChildAt(i), userRegEditText);
            }
        }
    }

    private void showKeyboard(View view) {
        if (view == null || getContext() == null) {
            return;
        }

        view.requestFocus();
        // On API 30 and later the inset controller is asked first; the InputMethodManager call
        // below runs on every version as a fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = view.getWindowInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.ime());
            }
        }

        // SHOW_IMPLICIT asks for the keyboard as if the user had requested it by focusing the
        // field.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard(View view) {
        if (view == null || getContext() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = view.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.ime());
            }
        }

        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Detection rests only on whether the package manager reports the
     * "org.chromium.arc.device_management" system feature.
     */
    private boolean isChromebook(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    private void applyChanges(String PUSER_NAME, String PDEV_NAME, String PDEV_NAME_NO, String PDEV_NAME_SE, boolean chromebookCheckBox) {
        // A seat of "Teacher" is stored alone; otherwise seat and name join with a hyphen, e.g.
        // "07번" and "name" give "07번-name", the form the preload code splits back apart.
        App.DB.USR_NAME = (PDEV_NAME_SE.equals("Teacher")) ? PDEV_NAME_SE : (PDEV_NAME_SE + "-" + PUSER_NAME);
        // Grade and class are concatenated with no separator, e.g. "3학년"+"2반" gives "3학년2반" and
        // "컴퓨터실"+"5" gives "컴퓨터실5", which the regex parsing in onCreateView reads back.
        App.DB.DEV_NAME = PDEV_NAME + PDEV_NAME_NO;
        // The server address and class-name cache (value and timestamp) are cleared so they are
        // fetched again under the new identity.
        App.DB.SVR_IP = "";
        if (!preserveUserRenameLock) {
            App.DB.USER_RENAME_YS = "0";
        }

        App.CLASSIMSINAMETimestamp = 0;
        App.DB.CLASSIMSINAME = "";

        App.DB.CHROMEBOOK = chromebookCheckBox ? 1 : 0;

        // On a failed save the error from `App.DB.mERR` is shown and the dialog stays open;
        // nothing below runs.
        if (!App.DB.setCFG()) {

            App.swt("설정값을 저장할 수 없습니다 !" + System.lineSeparator() + App.DB.mERR);
            
        } else {

            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so +1 gives 1 for January through 12 for December.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);

            // 등록 연도 기록: 1~2월이면 올해, 그 외에는 다음 해
            File file = new File(requireContext().getFilesDir(), "userReg.txt");

            try (FileOutputStream outputStream = new FileOutputStream(file)) {

                // In months 1–2 the file holds the current year Y; from month 3 on it holds Y+1.
                // Write errors are ignored and do not stop the save.
                if (month <= 2) {
                    String data = String.valueOf(year);
                    outputStream.write(data.getBytes(StandardCharsets.UTF_8));

                } else {
                    String data = String.valueOf(year + 1);
                    outputStream.write(data.getBytes(StandardCharsets.UTF_8));

                }

            } catch (Exception ignored) {}

            App.swt("설정을 저장했습니다.");
            
            // Reloads the configuration just written so in-memory values match what was persisted.
            App.DB.getCFG();

            // Disconnecting and backgrounding run off the main thread; the executor is shut down
            // right after submit, which still lets the single task finish.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    // 이름을 변경하였으니 연결을 끊자
                    App.SocketDisconnect = true;
                    FTPCommand.FTPDisconnect();

                    // 앱 백그라운드로 이동
                    MainActivity.getInstance().sendAppToBackground();
                    
                    // 7 초 후에 다시 소켓 연결
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(() -> {
                        App.SocketDisconnect = false;
                        TGSocket.addip();
                    }, 7, TimeUnit.SECONDS);
                    // shutdown does not cancel the already scheduled task under the default
                    // policy, so the reconnect still fires 7 seconds later.
                    scheduler.shutdown();

                } catch (Exception ignored) {}

            });
            executor.shutdown();

            // Closing the dialog happens only after a successful save.
            dismiss();
        }
    }

}
