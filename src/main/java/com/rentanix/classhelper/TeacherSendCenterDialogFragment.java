/*
 * Shows the host file transfer queue in a dialog, where the user can start or cancel queued
 * transfers and watch their progress. Each render reads a fresh snapshot from
 * HostFileTransferManager, rebuilds the row list and recomputes the counts, progress, summary,
 * guide text and button states. While the fragment is resumed, a receiver re-renders on
 * queue-change and send-result broadcasts. Every render also schedules or cancels an auto-close,
 * depending on HostFileTransferManager.shouldAutoClose(). Every dismissal clears finished items
 * from the manager.
 */
package com.rentanix.classhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.text.DecimalFormat;
import java.util.List;

public class TeacherSendCenterDialogFragment extends DialogFragment {

    /**
     * show() uses this tag to add the dialog and also to look for one already shown, so repeated
     * calls leave only one dialog.
     */
    private static final String TAG_DIALOG = "teacher_send_center_dialog";

    /**
     * Tied to the main looper, so the auto-close runnable runs on the UI thread and can dismiss
     * the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilds the whole view on any matching broadcast. It is registered only from onResume to
     * onPause.
     */
    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderState();
        }
    };

    private LinearLayout listContainer;
    private TextView summaryView;
    private TextView guideView;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private View sendButton;
    private View cancelButton;
    private View closeButton;
    private ImageView closeIcon;
    /**
     * Non-null only while an auto-close is posted. scheduleAutoClose uses this to post at most one
     * at a time.
     */
    private Runnable autoCloseRunnable;

    public static void show(FragmentManager fragmentManager) {
        // After onSaveInstanceState, committing the show transaction would throw
        // IllegalStateException, so the call is dropped.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        if (fragmentManager.findFragmentByTag(TAG_DIALOG) instanceof DialogFragment) {
            return;
        }

        new TeacherSendCenterDialogFragment()
                .show(fragmentManager, TAG_DIALOG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_teacher_send_center, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sets the width to 88% of the screen. For example, 1080 px becomes 950 after the int
            // cast drops the fraction.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.88f);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window then draws no background of its own behind the inflated layout.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listContainer = view.findViewById(R.id.transferListContainer);
        summaryView = view.findViewById(R.id.transferSummary);
        guideView = view.findViewById(R.id.transferGuide);
        progressBar = view.findViewById(R.id.transferProgressBar);
        progressLabel = view.findViewById(R.id.transferProgressLabel);
        sendButton = view.findViewById(R.id.btnTransferStart);
        cancelButton = view.findViewById(R.id.btnTransferCancel);
        closeButton = view.findViewById(R.id.btnTransferClose);
        closeIcon = view.findViewById(R.id.transferCloseIcon);

        sendButton.setOnClickListener(v -> {
            // The click can arrive after the fragment is detached, when getContext() returns null.
            Context context = getContext();
            if (context != null) {
                HostFileTransferManager.startQueuedTransfers(context);
            }
        });

        cancelButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context != null) {
                HostFileTransferManager.cancelQueuedTransfers(context);
            }
        });

        // Allowing state loss keeps the dismissal from throwing when it happens after state was
        // saved.
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        closeIcon.setOnClickListener(v -> dismissAllowingStateLoss());

        renderState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rentanix.classhelper.ACTION_TRANSFER_QUEUE_CHANGED");
            filter.addAction("com.rentanix.classhelper.ACTION_HOST_FILE_SEND_RESULT");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            context.registerReceiver(
                    queueReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        }

        // Renders again to pick up queue changes that happened while paused and no receiver was
        // registered.
        renderState();
    }

    @Override
    public void onPause() {
        Context context = getContext();
        if (context != null) {
            // unregisterReceiver throws if the receiver was never registered, for example when the
            // context was null in onResume.
            try {
                context.unregisterReceiver(queueReceiver);
            } catch (Exception ignored) {}
        }
        // Drops any pending auto-close while paused. The render in onResume schedules it again if
        // it still applies.
        cancelAutoClose();
        super.onPause();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Context context = getContext();
        if (context != null) {
            // Runs on every dismissal, whether from the buttons, the close icon, auto-close or the
            // back key.
            HostFileTransferManager.clearFinishedItems(context);
        }
        super.onDismiss(dialog);
    }

    private void renderState() {
        // The receiver or onResume can call this before the view exists or after the fragment is
        // detached.
        if (getView() == null || getContext() == null) {
            return;
        }

        List<HostFileTransferManager.QueueItem> snapshot = HostFileTransferManager.getQueueSnapshot();
        // Rows are never updated in place. Every call removes them all and inflates one per
        // snapshot item.
        listContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int doneCount = 0;
        int pendingCount = 0;
        int failedCount = 0;
        int canceledCount = 0;
        int sendingCount = 0;

        for (HostFileTransferManager.QueueItem item : snapshot) {
            View row = inflater.inflate(R.layout.item_teacher_send_queue, listContainer, false);
            TextView nameView = row.findViewById(R.id.transferFileName);
            TextView metaView = row.findViewById(R.id.transferFileMeta);
            TextView statusView = row.findViewById(R.id.transferFileStatus);

            nameView.setText(item.displayName);
            metaView.setText(buildMeta(item));
            statusView.setText(statusText(item.status));
            statusView.setBackgroundResource(statusBackground(item.status));

            listContainer.addView(row);

            // Each item counts toward exactly one of the five status counters used below.
            switch (item.status) {
                case PENDING:
                    pendingCount++;
                    break;
                case SENDING:
                    sendingCount++;
                    break;
                case DONE:
                    doneCount++;
                    break;
                case FAILED:
                    failedCount++;
                    break;
                case CANCELED:
                    canceledCount++;
                    break;
            }
        }

        int totalCount = snapshot.size();
        // Sending and pending items do not count as processed. For example, 2 done, 1 failed, 1
        // sending and 1 pending give "3 / 5".
        int processedCount = doneCount + failedCount + canceledCount;
        // An empty queue shows "0 / 0" on a bar with max 1 instead of setting a max of zero.
        progressBar.setMax(Math.max(1, totalCount));
        progressBar.setProgress(processedCount);
        progressLabel.setText(processedCount + " / " + totalCount);

        String summary = "전체 " + totalCount + "개 · 완료 " + doneCount + "개";
        // Failed and canceled parts appear only when nonzero, so three finished items read "전체 3개
        // · 완료 3개".
        if (failedCount > 0) {
            summary += " · 실패 " + failedCount + "개";
        }
        if (canceledCount > 0) {
            summary += " · 취소 " + canceledCount + "개";
        }
        summaryView.setText(summary);

        // Guide text goes by priority: sending, then pending, then failed, then empty. The last
        // branch is reached only when every item is done or canceled.
        if (sendingCount > 0) {
            guideView.setText("선생님 컴퓨터로 전송 요청 중입니다.");
        } else if (pendingCount > 0) {
            guideView.setText("전송 버튼을 누르면 목록 순서대로 전송합니다.");
        } else if (failedCount > 0) {
            guideView.setText("실패한 항목이 있습니다. 내용을 확인한 뒤 다시 시도하세요.");
        } else if (totalCount == 0) {
            guideView.setText("전송할 파일이 없습니다.");
        } else {
            guideView.setText("전송이 완료되었습니다. 잠시 후 창이 자동으로 닫힙니다.");
        }

        // pendingCount > 0 already implies totalCount > 0. Send stays disabled while any item is
        // sending.
        sendButton.setEnabled(totalCount > 0 && sendingCount == 0 && pendingCount > 0);
        cancelButton.setEnabled(sendingCount > 0 || pendingCount > 0);

        // Runs on every render. Repeated broadcasts neither post a second close nor restart the
        // delay, because scheduleAutoClose returns early while one is pending.
        if (HostFileTransferManager.shouldAutoClose()) {
            scheduleAutoClose();
        } else {
            cancelAutoClose();
        }
    }

    private String buildMeta(HostFileTransferManager.QueueItem item) {
        // Builds text such as "공유폴더 · 1.5KB", with " · " and the item's message appended when the
        // message is non-empty.
        String sourceLabel = sourceLabel(item.sourceName);
        String sizeText = formatFileSize(item.fileSize);
        if (!TextUtils.isEmpty(item.message)) {
            return sourceLabel + " · " + sizeText + " · " + item.message;
        }
        return sourceLabel + " · " + sizeText;
    }

    private String sourceLabel(String sourceName) {
        // Matching ignores case. Any other non-null name is shown unchanged, and null becomes
        // "파일".
        if ("SHARED".equalsIgnoreCase(sourceName)) {
            return "공유폴더";
        }
        if ("RECEIVE".equalsIgnoreCase(sourceName)) {
            return "받은파일";
        }
        if ("SEND".equalsIgnoreCase(sourceName)) {
            return "보낼파일";
        }
        return sourceName == null ? "파일" : sourceName;
    }

    private String formatFileSize(long fileSize) {
        // Zero and negative sizes both show "0B".
        if (fileSize <= 0) return "0B";
        if (fileSize < 1024) return fileSize + "B";
        // Divides by 1024 at each step with one decimal place. For example, 1536 gives "1.5KB" and
        // 5,242,880 gives "5.0MB". DecimalFormat uses the default locale's decimal separator.
        double kb = fileSize / 1024.0;
        if (kb < 1024.0) return new DecimalFormat("0.0").format(kb) + "KB";
        double mb = kb / 1024.0;
        if (mb < 1024.0) return new DecimalFormat("0.0").format(mb) + "MB";
        double gb = mb / 1024.0;
        return new DecimalFormat("0.0").format(gb) + "GB";
    }

    private String statusText(HostFileTransferManager.Status status) {
        switch (status) {
            case SENDING:
                return "전송중";
            case DONE:
                return "전송완료";
            case FAILED:
                return "전송실패";
            case CANCELED:
                return "전송취소";
            case PENDING:
            // Any status not listed falls through to the pending text.
            default:
                return "전송대기";
        }
    }

    private int statusBackground(HostFileTransferManager.Status status) {
        switch (status) {
            case SENDING:
                return R.drawable.bg_transfer_status_sending;
            case DONE:
                return R.drawable.bg_transfer_status_done;
            case FAILED:
                return R.drawable.bg_transfer_status_failed;
            case CANCELED:
                return R.drawable.bg_transfer_status_canceled;
            case PENDING:
            // Any status not listed gets the pending background, matching statusText.
            default:
                return R.drawable.bg_transfer_status_pending;
        }
    }

    private void scheduleAutoClose() {
        if (autoCloseRunnable != null) {
            return;
        }
        autoCloseRunnable = () -> {
            // The fragment may already be removed when the delay ends, so it dismisses only if
            // still added.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
            // Clearing the field lets a later render schedule a new auto-close.
            autoCloseRunnable = null;
        };
        handler.postDelayed(autoCloseRunnable, HostFileTransferManager.getAutoCloseDelayMs());
    }

    private void cancelAutoClose() {
        if (autoCloseRunnable != null) {
            // Removes the posted runnable so it never runs. Clearing the field then lets
            // scheduleAutoClose post a new one.
            handler.removeCallbacks(autoCloseRunnable);
            autoCloseRunnable = null;
        }
    }
}
