/*
 * Builds a scrollable, read-only lesson page entirely in code: a fixed title bar sits above a
 * ScrollView holding a badge, a heading, a subtitle and four headed sections. The text comes from
 * a JSON file in the app's private files directory when it exists and parses, and any field
 * missing from it takes the built-in default. Any failure while loading returns the whole default
 * lesson instead. Array fields are turned into numbered lines by joinArray, and all padding goes
 * through dp so spacing scales with screen density.
 */
package com.rentanix.classhelper.emulator.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodingLessonView extends FrameLayout {

    public CodingLessonView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFFDF8"));

        // The lesson is loaded before any view is created because every content view reads from
        // it; the file read happens here, on the thread that constructs the view.
        LessonContent lesson = loadLessonContent(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        TextView title = new TextView(context);
        title.setText("수업교재 코딩교실");
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setBackgroundColor(Color.parseColor("#E8ECFF"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dp(16), dp(10), dp(16), dp(10));
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        ScrollView scrollView = new ScrollView(context);
        // A height of 0 with weight 1 gives the ScrollView all vertical space left below the title
        // bar, so the title stays fixed while only the content scrolls.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        scrollParams.weight = 1f;
        root.addView(scrollView, scrollParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(24));
        // The content column wraps its height so it can grow taller than the screen; that overflow
        // is what the ScrollView scrolls.
        scrollView.addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        TextView badge = new TextView(context);
        badge.setText(lesson.badge);
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.parseColor("#2563EB"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Added without explicit params, so the vertical LinearLayout's defaults apply: full width
        // and wrapped height, which stretches the badge's background across the column.
        content.addView(badge);

        TextView header = new TextView(context);
        header.setText(lesson.title);
        header.setTextColor(Color.parseColor("#111827"));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, dp(12), 0, dp(8));
        content.addView(header);

        // The order of these addView calls is the order the sections appear on screen.
        content.addView(paragraph(context, lesson.subtitle));
        content.addView(sectionTitle(context, "학습 목표"));
        content.addView(paragraph(context, lesson.objective));
        content.addView(sectionTitle(context, "따라 하기"));
        content.addView(paragraph(context, lesson.steps));
        content.addView(sectionTitle(context, "파이썬 흉내 예제"));
        content.addView(code(context, lesson.pythonExample));
        content.addView(sectionTitle(context, "핵심 개념"));
        content.addView(paragraph(context, lesson.keyConcept));
    }

    private LessonContent loadLessonContent(Context context) {
        // The defaults are built first so that each per-field default and each early return share
        // one instance.
        LessonContent fallback = LessonContent.fallback();
        try {
            File file = new File(context.getFilesDir(), "lesson_content.json");
            // A missing file is not treated as an error; the built-in lesson is simply shown.
            if (!file.exists()) {
                return fallback;
            }

            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(raw);

            LessonContent lesson = new LessonContent();
            // optString falls back only when the key is absent; a value that is present but empty
            // is kept and shows as blank text.
            lesson.badge = json.optString("badge", fallback.badge);
            lesson.title = json.optString("title", fallback.title);
            lesson.subtitle = json.optString("subtitle", fallback.subtitle);
            // These three fields are read as arrays, so a plain string stored under the key makes
            // optJSONArray return null and the default is used. For example, "objective": "Read"
            // shows the built-in objective. pythonExample also passes through joinArray, so code
            // from the file appears with "1. " style prefixes, while the default has none.
            lesson.objective = joinArray(json.optJSONArray("objective"), fallback.objective);
            lesson.steps = joinArray(json.optJSONArray("steps"), fallback.steps);
            lesson.pythonExample = joinArray(json.optJSONArray("pythonExample"), fallback.pythonExample);
            lesson.keyConcept = json.optString("keyConcept", fallback.keyConcept);
            return lesson;
        } catch (Throwable ignore) {
            return fallback;
        }
    }

    /**
     * Numbers each element from 1 and separates them with newlines, e.g. ["a","b"] gives "1. a\n2.
     * b". A null or empty array returns the caller's fallback instead.
     */
    private String joinArray(JSONArray array, String fallback) {
        if (array == null || array.length() == 0) {
            return fallback;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(i + 1).append(". ").append(array.optString(i));
        }
        return result.toString();
    }

    private TextView sectionTitle(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#1F2937"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(18), 0, dp(8));
        return view;
    }

    private TextView paragraph(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#374151"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The 1.25 multiplier adds a quarter line of extra space between wrapped lines.
        view.setLineSpacing(0f, 1.25f);
        return view;
    }

    private TextView code(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#111827"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Monospace keeps the characters of the code lines aligned in columns.
        view.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        view.setBackgroundColor(Color.parseColor("#EFF6FF"));
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        return view;
    }

    /**
     * Converts dp to pixels by the screen density, rounded to the nearest pixel; for example, 16
     * at density 2.75 gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Plain holder whose fields are mutable and package-visible so loadLessonContent can fill them
     * one at a time.
     */
    private static final class LessonContent {
        String badge;
        String title;
        String subtitle;
        String objective;
        String steps;
        String pythonExample;
        String keyConcept;

        /**
         * Returns a new instance on each call. The objective and steps text is already numbered in
         * the same "1. " form joinArray produces, so both sources look alike.
         */
        static LessonContent fallback() {
            LessonContent lesson = new LessonContent();
            lesson.badge = "1차시";
            lesson.title = "이동형 로봇 기초 1차시";
            lesson.subtitle = "앞으로 가기와 회전 명령으로 목표 칸까지 이동해 보세요.";
            lesson.objective = "1. 앞으로 가기 명령을 이해합니다.\n2. 왼쪽/오른쪽 회전을 이해합니다.\n3. 명령 순서에 따라 결과가 달라짐을 확인합니다.";
            lesson.steps = "1. 로봇실습 탭에서 명령을 하나씩 눌러 봅니다.\n2. 블록코딩 탭에서 같은 명령을 블록으로 쌓아 봅니다.\n3. 파이썬 탭에서 같은 명령을 코드 형태로 확인합니다.";
            lesson.pythonExample = "move_forward()\nturn_right()\nmove_forward()";
            lesson.keyConcept = "같은 명령이라도 순서가 바뀌면 결과가 달라집니다. 1차시에서는 순차 실행과 방향 개념을 이해하는 것이 핵심입니다.";
            return lesson;
        }
    }
}
