/*
 * Builds in code a 5×5 board screen with info labels, three mission buttons and a result overlay,
 * and keeps it in step with the BoardStateStore it gets from the dispatcher. Store notifications
 * arrive in onStateChanged. It posts a runnable to the UI thread that refreshes the labels,
 * redraws every cell through renderBoard, and passes the result state to handleResultState. That
 * method decides whether to show or hide the overlay. Showing it starts looping animators, which
 * are kept in three fields so that cancelAnimations can stop them before new ones start, on hide
 * and on detach. The buttons never change views directly; they send commands to the dispatcher and
 * wait for the store to notify.
 */
package com.rentanix.classhelper.emulator.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.classhelper.emulator.controller.EmulatorCommandDispatcher;
import com.rentanix.classhelper.emulator.model.BoardStateStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen that renders the board state.
 *
 * It listens to BoardStateStore updates and redraws the board on every change.
 */
public class BoardEmulatorView extends FrameLayout implements BoardStateStore.Listener {

    /**
     * Source of the store and the target of every button command; the view reads board state only
     * through the store.
     */
    private final EmulatorCommandDispatcher dispatcher;
    private final BoardStateStore store;
    private final TextView titleText;
    private final TextView hintText;
    private final TextView statusText;
    private final TextView positionText;
    private final TextView directionText;
    private final TextView missionText;
    private final TextView updatedText;
    private final TextView robotView;
    /**
     * Three parallel 5×5 arrays indexed [y][x], so a cell's wall and goal views sit at the same
     * indices as the cell. renderBoard reuses these instances on every redraw instead of creating
     * new views.
     */
    private final FrameLayout[][] cellViews = new FrameLayout[5][5];
    private final View[][] wallViews = new View[5][5];
    private final TextView[][] goalViews = new TextView[5][5];
    /**
     * Main-looper handler; onDetachedFromWindow clears anything still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * SimpleDateFormat is not thread-safe, but it is used only inside the runnable posted from
     * onStateChanged, which runs on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private final Button resetButton;
    private final Button introButton;
    private final Button mazeButton;

    private final View resultDimView;
    private final android.widget.LinearLayout resultCard;
    private final TextView resultEmojiText;
    private final TextView resultTitleText;
    private final TextView resultMessageText;
    private final Button resultConfirmButton;

    /**
     * Result state the overlay last showed. handleResultState compares against it so that a
     * repeated notification with the same state does not restart the animations. It starts as
     * "none", the value that means no result.
     */
    private String lastHandledResultState = "none";
    /**
     * Looping animators of the open overlay, one per animated view. They repeat forever and never
     * end on their own, so they are kept here to be cancelled.
     */
    private Animator activeRobotAnimator;
    private Animator activeCardAnimator;
    private Animator activeEmojiAnimator;

    public BoardEmulatorView(Context context, EmulatorCommandDispatcher dispatcher) {
        super(context);
        this.dispatcher = dispatcher;
        // Taking the store from the dispatcher means this view and the command sender share one
        // state object.
        this.store = dispatcher.getStateStore();

        setBackgroundColor(Color.parseColor("#081122"));

        android.widget.LinearLayout root = new android.widget.LinearLayout(context);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        titleText = new TextView(context);
        titleText.setText("이동형 로봇 에뮬레이터");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(20);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(titleText, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        hintText = new TextView(context);
        hintText.setText("오른쪽 수업도구에서 앞으로 가기, 왼쪽 회전, 오른쪽 회전 명령을 실행하면 여기가 바로 반응합니다.");
        hintText.setTextColor(Color.parseColor("#93C5FD"));
        hintText.setTextSize(12);
        hintText.setGravity(Gravity.CENTER_HORIZONTAL);
        hintText.setPadding(0, dp(6), 0, 0);
        // hintText, statusText and the info row are built and refreshed on every state change but
        // start GONE; setting them VISIBLE is enough to show live values.
        hintText.setVisibility(View.GONE);
        root.addView(hintText);

        statusText = buildInfo(context, "상태: 대기");
        statusText.setVisibility(View.GONE);
        android.widget.LinearLayout.LayoutParams statusParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = dp(12);
        root.addView(statusText, statusParams);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        grid.setRowCount(5);
        grid.setPadding(dp(10), dp(10), dp(10), dp(10));
        grid.setBackgroundColor(Color.parseColor("#0F1C3A"));
        android.widget.LinearLayout.LayoutParams gridParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        gridParams.gravity = Gravity.CENTER_HORIZONTAL;
        gridParams.topMargin = dp(18);

        // Cells are added row by row to a grid with 5 columns, so the cell stored at [y][x]
        // appears in row y, column x.
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                FrameLayout cell = new FrameLayout(context);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = dp(52);
                params.height = dp(52);
                params.setMargins(dp(4), dp(4), dp(4), dp(4));
                cell.setLayoutParams(params);
                cell.setBackgroundColor(Color.parseColor("#132647"));

                // Wall and goal layers each fill the whole cell; a visible wall covers the cell's
                // own background color.
                View wall = new View(context);
                wall.setBackgroundColor(Color.parseColor("#66748F"));
                wall.setVisibility(View.GONE);
                cell.addView(wall, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                TextView goal = new TextView(context);
                goal.setText("★");
                goal.setTextColor(Color.parseColor("#22C55E"));
                goal.setTextSize(18);
                goal.setGravity(Gravity.CENTER);
                goal.setVisibility(View.GONE);
                cell.addView(goal, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                cellViews[y][x] = cell;
                wallViews[y][x] = wall;
                goalViews[y][x] = goal;
                grid.addView(cell);
            }
        }
        root.addView(grid, gridParams);

        // The robot view is not placed here; renderBoard attaches it to the cell at the robot's
        // position on the first state change.
        robotView = new TextView(context);
        robotView.setText("▲");
        robotView.setTextColor(Color.parseColor("#FACC15"));
        robotView.setTextSize(26);
        robotView.setTypeface(Typeface.DEFAULT_BOLD);
        robotView.setGravity(Gravity.CENTER);
        robotView.setShadowLayer(10f, 0f, 0f, Color.parseColor("#8A6A00"));

        android.widget.LinearLayout infoRow = new android.widget.LinearLayout(context);
        infoRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        infoRow.setWeightSum(3f);
        android.widget.LinearLayout.LayoutParams infoRowParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        infoRowParams.topMargin = dp(14);

        // Placeholder texts that the first state update replaces; "(1,5)" is the 1-based form of
        // x=0, y=4.
        positionText = buildInfo(context, "위치: (1,5)");
        directionText = buildInfo(context, "방향: 위");
        missionText = buildInfo(context, "미션: maze_001");

        infoRow.addView(positionText, new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout.LayoutParams directionParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        directionParams.leftMargin = dp(8);
        infoRow.addView(directionText, directionParams);
        android.widget.LinearLayout.LayoutParams missionParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        missionParams.leftMargin = dp(8);
        infoRow.addView(missionText, missionParams);
        infoRow.setVisibility(View.GONE);
        root.addView(infoRow, infoRowParams);

        android.widget.LinearLayout buttonRow = new android.widget.LinearLayout(context);
        buttonRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        android.widget.LinearLayout.LayoutParams buttonRowParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonRowParams.topMargin = dp(12);
        resetButton = buildButton(context, "처음 위치", "#2563EB");
        introButton = buildButton(context, "기본 맵", "#475569");
        mazeButton = buildButton(context, "미로 맵", "#475569");
        buttonRow.addView(resetButton, new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout.LayoutParams introParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        introParams.leftMargin = dp(8);
        buttonRow.addView(introButton, introParams);
        android.widget.LinearLayout.LayoutParams mazeParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mazeParams.leftMargin = dp(8);
        buttonRow.addView(mazeButton, mazeParams);
        root.addView(buttonRow, buttonRowParams);

        updatedText = new TextView(context);
        updatedText.setTextColor(Color.parseColor("#94A3B8"));
        updatedText.setTextSize(11);
        updatedText.setGravity(Gravity.END);
        android.widget.LinearLayout.LayoutParams updatedParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        updatedParams.topMargin = dp(8);
        root.addView(updatedText, updatedParams);

        // The dim layer and the card are added after root, so they draw above the board. The dim
        // color has an alpha byte, so the board still shows through it.
        resultDimView = new View(context);
        resultDimView.setBackgroundColor(Color.parseColor("#88020617"));
        resultDimView.setVisibility(View.GONE);
        addView(resultDimView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        resultCard = new android.widget.LinearLayout(context);
        resultCard.setOrientation(android.widget.LinearLayout.VERTICAL);
        resultCard.setGravity(Gravity.CENTER_HORIZONTAL);
        resultCard.setPadding(dp(20), dp(20), dp(20), dp(18));
        resultCard.setBackgroundColor(Color.parseColor("#0F172A"));
        resultCard.setVisibility(View.GONE);
        // The card starts transparent and at 85% scale, the same values showResultOverlay resets
        // before its fade-in, so the first show animates like every later one.
        resultCard.setAlpha(0f);
        resultCard.setScaleX(0.85f);
        resultCard.setScaleY(0.85f);

        resultEmojiText = new TextView(context);
        resultEmojiText.setTextSize(28);
        resultEmojiText.setGravity(Gravity.CENTER);
        resultCard.addView(resultEmojiText, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        resultTitleText = new TextView(context);
        resultTitleText.setTextColor(Color.WHITE);
        resultTitleText.setTextSize(20);
        resultTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        resultTitleText.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams titleParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(10);
        resultCard.addView(resultTitleText, titleParams);

        resultMessageText = new TextView(context);
        resultMessageText.setTextColor(Color.parseColor("#D6E4FF"));
        resultMessageText.setTextSize(14);
        resultMessageText.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams messageParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(10);
        resultCard.addView(resultMessageText, messageParams);

        resultConfirmButton = buildButton(context, "확인", "#2563EB");
        android.widget.LinearLayout.LayoutParams confirmParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmParams.topMargin = dp(16);
        resultCard.addView(resultConfirmButton, confirmParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(dp(320), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        addView(resultCard, cardParams);

        wireButtons();
        // Registered last, after every field is assigned, so a notification can never reach a
        // half-built view.
        store.addListener(this);
    }

    private TextView buildInfo(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#DBEAFE"));
        view.setTextSize(13);
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        view.setBackgroundColor(Color.parseColor("#16213B"));
        return view;
    }

    private Button buildButton(Context context, String text, String colorHex) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor(colorHex));
        return button;
    }

    private void wireButtons() {
        // Clicks only call the dispatcher; any visible effect comes later, through the store's
        // notification.
        resetButton.setOnClickListener(v -> dispatcher.reset());
        introButton.setOnClickListener(v -> dispatcher.loadMission("robot_intro"));
        mazeButton.setOnClickListener(v -> dispatcher.loadMission("maze_001"));
        resultConfirmButton.setOnClickListener(v -> {
            // Hiding locally first makes the card vanish at once instead of waiting for the
            // store's next notification.
            hideResultOverlay();
            dispatcher.confirmResult();
        });
    }

    /**
     * Converts dp to pixels with the display density, rounded. With density 2.0, 52 becomes 104
     * px; with density 1.5, 4 becomes 6 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onStateChanged(BoardStateStore store) {
        // post runs the update on the UI thread, whichever thread sent the notification. The store
        // is read when the runnable runs, so each run shows the latest state.
        post(() -> {
            statusText.setText("상태: " + store.getStatusText());
            // Store coordinates are 0-based and the label is 1-based: robotX 0 and robotY 4
            // display as "(1,5)".
            positionText.setText("위치: (" + (store.getRobotX() + 1) + "," + (store.getRobotY() + 1) + ")");
            directionText.setText("방향: " + directionLabel(store.getRobotDirection()));
            missionText.setText("미션: " + store.getMissionId());
            renderBoard(store);

            long lastUpdatedAt = store.getLastUpdatedAt();
            // A timestamp of zero or less is treated as no update yet, and the label is left
            // blank.
            if (lastUpdatedAt > 0L) {
                updatedText.setText("마지막 반영: " + timeFormat.format(new Date(lastUpdatedAt)));
            } else {
                updatedText.setText("");
            }
            // The overlay is handled after the board is rendered, so the robot is already in its
            // new cell when the animations target it.
            handleResultState(store);
        });
    }

    /**
     * Rebuilds the children of each cell from scratch on every call, using the stored views.
     */
    private void renderBoard(BoardStateStore store) {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                FrameLayout cell = cellViews[y][x];
                if (cell == null) continue;
                // removeAllViews is needed because the wall and goal views are added again below,
                // and adding a view that still has a parent throws IllegalStateException. If the
                // robot was in this cell, this also detaches it.
                cell.removeAllViews();
                cell.setBackgroundColor(Color.parseColor("#132647"));

                View wall = wallViews[y][x];
                wall.setVisibility(store.isWall(x, y) ? View.VISIBLE : View.GONE);
                cell.addView(wall, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                TextView goal = goalViews[y][x];
                goal.setVisibility(store.getGoalX() == x && store.getGoalY() == y ? View.VISIBLE : View.GONE);
                cell.addView(goal, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                // At most one cell matches. If the store reports a position outside 0..4, no cell
                // matches, and the robot, already removed with its old cell's children, is not
                // shown.
                if (store.getRobotX() == x && store.getRobotY() == y) {
                    robotView.setText(robotGlyph(store.getRobotDirection()));
                    // Cells are visited in row order. When the robot moves to an earlier cell, its
                    // view is still attached to the old, not-yet-cleared cell, so it must be
                    // removed from there before being added here.
                    if (robotView.getParent() instanceof FrameLayout) {
                        ((FrameLayout) robotView.getParent()).removeView(robotView);
                    }
                    cell.addView(robotView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                }
            }
        }
    }

    /**
     * Any state other than "none" counts as a result to display.
     */
    private void handleResultState(BoardStateStore store) {
        String state = store.getResultState();
        // Resetting to "none" makes the same result count as new when it comes back later.
        if ("none".equals(state)) {
            lastHandledResultState = "none";
            if (resultCard.getVisibility() == View.VISIBLE || resultDimView.getVisibility() == View.VISIBLE) {
                hideResultOverlay();
            }
            return;
        }

        // Shows the overlay when the state differs from the last one shown or when the card is
        // hidden. For example, after Confirm hides the card, a later update that still reports
        // "success" brings it back, while repeated "success" updates with the card open change
        // nothing.
        if (!state.equals(lastHandledResultState) || resultCard.getVisibility() != View.VISIBLE) {
            lastHandledResultState = state;
            showResultOverlay(state, store.getResultTitle(), store.getResultMessage());
        }
    }

    private void showResultOverlay(String state, String title, String message) {
        // Stops the previous loops first; otherwise the fields would be overwritten and the old
        // infinite animators would keep running with no reference left to cancel them.
        cancelAnimations();
        resultDimView.setVisibility(View.VISIBLE);
        resultCard.setVisibility(View.VISIBLE);
        // A null title or message is shown as empty text.
        resultTitleText.setText(title == null ? "" : title);
        resultMessageText.setText(message == null ? "" : message);

        // Only exactly "success" gets green styling and the success animation; any other value
        // that is not "none" gets red styling and the fail animation.
        boolean success = "success".equals(state);
        resultEmojiText.setText(success ? "🤖✨⭐" : "🤖💥⚠️");
        resultCard.setBackgroundColor(Color.parseColor(success ? "#0F2A1E" : "#3A1010"));
        resultConfirmButton.setBackgroundColor(Color.parseColor(success ? "#16A34A" : "#DC2626"));

        // Resets to the start values so the fade-in plays from the same point even when the
        // overlay reopens in the middle of an animation.
        resultCard.setAlpha(0f);
        resultCard.setScaleX(0.85f);
        resultCard.setScaleY(0.85f);
        // This 220 ms animation runs through ViewPropertyAnimator and is not stored in the active
        // fields, so cancelAnimations does not stop it.
        resultCard.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220L).start();

        if (success) {
            playSuccessAnimation();
        } else {
            playFailAnimation();
        }
    }

    private void hideResultOverlay() {
        cancelAnimations();
        resultDimView.setVisibility(View.GONE);
        resultCard.setVisibility(View.GONE);
        resultCard.setAlpha(0f);
        resultCard.setScaleX(0.85f);
        resultCard.setScaleY(0.85f);
        // Cancelling leaves properties at their mid-animation values, so the robot's offsets and
        // the emoji's offset and rotation are zeroed here. Without this, the robot could stay
        // displaced inside its cell.
        robotView.setTranslationY(0f);
        robotView.setTranslationX(0f);
        resultEmojiText.setTranslationY(0f);
        resultEmojiText.setRotation(0f);
    }

    private void playSuccessAnimation() {
        // Keyframes go up 10 dp, back down, up 6 dp, and back down, so each 700 ms cycle ends at
        // rest and repeats without a jump.
        ObjectAnimator robotFloat = ObjectAnimator.ofFloat(robotView, View.TRANSLATION_Y, 0f, -dp(10), 0f, -dp(6), 0f);
        robotFloat.setDuration(700L);
        robotFloat.setInterpolator(new AccelerateDecelerateInterpolator());
        robotFloat.setRepeatCount(ObjectAnimator.INFINITE);
        activeRobotAnimator = robotFloat;
        robotFloat.start();

        ObjectAnimator emojiFloat = ObjectAnimator.ofFloat(resultEmojiText, View.TRANSLATION_Y, 0f, -dp(6), 0f);
        emojiFloat.setDuration(900L);
        emojiFloat.setRepeatCount(ObjectAnimator.INFINITE);
        activeEmojiAnimator = emojiFloat;
        emojiFloat.start();

        // Only SCALE_X is animated; the update listener copies each value into scaleY, so the card
        // grows evenly from 1 to 1.03 and back every 900 ms.
        ObjectAnimator cardPulse = ObjectAnimator.ofFloat(resultCard, View.SCALE_X, 1f, 1.03f, 1f);
        cardPulse.setDuration(900L);
        cardPulse.setRepeatCount(ObjectAnimator.INFINITE);
        cardPulse.addUpdateListener(animation -> {
            float scale = (float) animation.getAnimatedValue();
            resultCard.setScaleY(scale);
        });
        activeCardAnimator = cardPulse;
        cardPulse.start();
    }

    private void playFailAnimation() {
        // The offsets shrink from 6 dp to 4 dp and end at 0, so each 520 ms cycle returns the
        // robot to the center of its cell before repeating.
        ObjectAnimator shake = ObjectAnimator.ofFloat(robotView, View.TRANSLATION_X, 0f, -dp(6), dp(6), -dp(4), dp(4), 0f);
        shake.setDuration(520L);
        shake.setRepeatCount(ObjectAnimator.INFINITE);
        activeRobotAnimator = shake;
        shake.start();

        // Values are degrees: a swing to ±8, then ±5, then back to 0 in each 620 ms cycle.
        ObjectAnimator wiggle = ObjectAnimator.ofFloat(resultEmojiText, View.ROTATION, 0f, -8f, 8f, -5f, 5f, 0f);
        wiggle.setDuration(620L);
        wiggle.setRepeatCount(ObjectAnimator.INFINITE);
        activeEmojiAnimator = wiggle;
        wiggle.start();

        // This loop dims the card's alpha between 1 and 0.86. It starts after the 220 ms fade-in
        // above has finished, so the two never drive alpha at the same moment.
        ObjectAnimator cardFlashBase = ObjectAnimator.ofFloat(resultCard, View.ALPHA, 1f, 0.86f, 1f);
        cardFlashBase.setDuration(700L);
        cardFlashBase.setStartDelay(220L);
        cardFlashBase.setRepeatCount(ObjectAnimator.INFINITE);
        activeCardAnimator = cardFlashBase;
        cardFlashBase.start();
    }

    /**
     * The fields are nulled so later calls skip animators that are already cancelled and the view
     * no longer holds them.
     */
    private void cancelAnimations() {
        cancelAnimator(activeRobotAnimator);
        cancelAnimator(activeCardAnimator);
        cancelAnimator(activeEmojiAnimator);
        activeRobotAnimator = null;
        activeCardAnimator = null;
        activeEmojiAnimator = null;
    }

    private void cancelAnimator(Animator animator) {
        if (animator == null) return;
        // Listeners are removed before cancel because Animator.cancel notifies them with
        // onAnimationCancel and onAnimationEnd. Removing update listeners also stops the card
        // pulse's listener from writing scaleY.
        animator.removeAllListeners();
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).removeAllUpdateListeners();
        }
        animator.cancel();
    }

    /**
     * A null or unrecognized direction falls back to up. robotGlyph uses the same mapping, so the
     * label and the arrow always agree.
     */
    private String directionLabel(String direction) {
        if ("left".equals(direction)) return "왼쪽";
        if ("right".equals(direction)) return "오른쪽";
        if ("down".equals(direction)) return "아래";
        return "위";
    }

    /**
     * Returns the arrow drawn as the robot, pointing the way the robot faces.
     */
    private String robotGlyph(String direction) {
        if ("left".equals(direction)) return "◀";
        if ("right".equals(direction)) return "▶";
        if ("down".equals(direction)) return "▼";
        return "▲";
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears pending callbacks, stops the loops, then removes the listener so the store stops
        // calling back into a view that is no longer shown.
        handler.removeCallbacksAndMessages(null);
        cancelAnimations();
        store.removeListener(this);
    }
}
