/*
 * A dialog that edits App.DB.POWER_OFF_VALUE, treats that value as a pipe-separated list that
 * replaces App.edgeServerIPList, and then persists the configuration.
 */
package com.rentanix.classhelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

public class ftpForm extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ftp, container, false);

        View view = v.getRootView();
        final EditText editText = v.findViewById(R.id.ftpText);

        // The field is prefilled with the stored value, so the user edits it rather than retyping
        // it.
        editText.setText(App.DB.POWER_OFF_VALUE);

        Button btnSet = v.findViewById(R.id.button_yes);
        btnSet.setOnClickListener(view1 -> {
            view1.getRootView();
            TextView tv;
            tv = view.findViewById(R.id.ftpText);
            String str_temp = tv.getText().toString().trim();
            App.DB.POWER_OFF_VALUE = str_temp;

            // The value "0" leaves the current list as it is; anything else replaces the list, so
            // "a|b" gives two entries and an empty field gives one empty entry.
            if (!str_temp.equals("0")) {
                String[] ipInBatch = str_temp.split("\\|");

                // The lock is on the shared list, so code that synchronizes on the same list never
                // sees it cleared but not yet refilled.
                synchronized (App.edgeServerIPList) {
                    App.edgeServerIPList.clear();
                    App.edgeServerIPList.addAll(Arrays.asList(ipInBatch));
                }
            }

            // POWER_OFF_VALUE and the list have already changed in memory here even if saving
            // fails; on failure the dialog stays open and shows the error, and on success the
            // configuration is reloaded and the dialog closes.
            if (!App.DB.setCFG())
                App.swt("설정값을 저장할 수 없습니다 !" + System.lineSeparator() + App.DB.mERR);
            else {
                App.swt("저장되었습니다 !");
                App.DB.getCFG();
                dismiss();
            }
        });

        Button btnCancel = v.findViewById(R.id.button_no);
        btnCancel.setOnClickListener(view12 -> dismiss());
        return v;
    }
}
