/*
 * Binds a list of DocumentFile entries to RecyclerView rows, showing each file's name, its size
 * and an icon chosen from its MIME type, and handles taps and long presses on the rows. A tap on
 * an image opens a details view. When overlay permission is granted, that view is a
 * TYPE_APPLICATION_OVERLAY window added through WindowManager; otherwise it is an AlertDialog. A
 * tap on a PDF with a non-content URI goes to TGF.opentab unless its name matches an entry in
 * WebViewWork.taburlTitles, and a tap on any other file fires an ACTION_VIEW intent. A long press
 * records the file here and in overlayService and starts a drag. The imageDialogView and
 * imageDialogAdded fields track the one overlay window and are changed only on the main thread.
 */
package com.rentanix.classhelper;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private final Context context;
    private final OverlayService overlayService;
    /**
     * Rows are backed by this list; its contents are replaced in place and the list is never
     * reassigned, so getFiles hands out this same live list rather than a copy.
     */
    private final List<DocumentFile> files = new ArrayList<>();
    /**
     * Handler on the main looper; all overlay add and remove work is posted through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True from a successful addView until the overlay window is removed by the close button or by
     * safeRemoveImageDialog.
     */
    private volatile boolean imageDialogAdded = false;
    private final String adapterType;
    /**
     * Last file that was long-pressed; the same file is also passed to
     * overlayService.setDraggedFile.
     */
    private DocumentFile draggedFile;
    /**
     * The overlay view currently attached to WindowManager, or null; safeRemoveImageDialog
     * compares against it so that it only clears state for the view it removed.
     */
    private View imageDialogView;

    public FileAdapter(String type, Context context, OverlayService overlayService) {
        this.adapterType = type;
        this.context = context;
        this.overlayService = overlayService;
    }

    /** 현재 어댑터가 표시 중인 DocumentFile 목록을 외부로부터 업데이트합니다. */
    public void updateFiles(List<DocumentFile> newFiles) {
        // The contents are swapped rather than the reference, and notifyDataSetChanged rebinds
        // every row because no per-item diff is computed.
        files.clear();
        files.addAll(newFiles);
        notifyDataSetChanged();
    }

    /** 어댑터가 현재 보유한 파일 목록을 반환합니다. */
    public List<DocumentFile> getFiles() {
        return files;
    }

    /** 각 파일 아이템에 대한 뷰홀더를 생성합니다. */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
        return new FileViewHolder(view);
    }

    /** viewHolder에 파일 정보 바인딩 및 클릭/드래그 동작 설정 */
    @Override
    public void onBindViewHolder(FileViewHolder viewHolder, int position) {
        // Any exception while binding is only printed, so a row that fails keeps whatever its
        // views held before this bind.
        try {
            DocumentFile file = files.get(position);
            // Holders are reused, so the background, text and icon are all set again on every
            // bind.
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
            viewHolder.fileNameTextView.setText(file.getName());
            // getFormattedSize turns the byte count into text; for example, 2048 becomes "2.0 kB".
            viewHolder.fileSizeTextView.setText(getFormattedSize(file.length()));

            // Cancels any Glide request left from an earlier bind of this reused view, so a late
            // thumbnail cannot replace the icon chosen below.
            Glide.with(viewHolder.fileIconImageView).clear(viewHolder.fileIconImageView);
            String mime = file.getType();
            if (mime != null) {
                switch (mime) {
                    case "application/msword":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.ic_doc); break;
                    case "text/plain":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.ic_txt); break;
                    case "application/pdf":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.baseline_picture_as_pdf_24); break;
                    case "application/x-compressed-zip":
                    case "application/zip":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.ic_zip); break;
                    case "application/x-hwp":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.ic_hwp); break;
                    case "application/vnd.android.package-archive":
                        viewHolder.fileIconImageView.setImageResource(R.drawable.ic_apk); break;
                    default:
                        if (mime.startsWith("image/")) {
                            safeLoadThumb(viewHolder.fileIconImageView, file.getUri());
                        } else {
                            Drawable icon = getSystemIconForFileType(file.getUri());
                            // getSystemIconForFileType returns null when no activity resolves,
                            // which leaves the generic file icon.
                            if (icon == null) icon = ContextCompat.getDrawable(viewHolder.itemView.getContext(), R.drawable.ic_file);
                            viewHolder.fileIconImageView.setImageDrawable(icon);
                        }
                }
            } else {
                viewHolder.fileIconImageView.setImageResource(R.drawable.ic_file);
            }

            viewHolder.itemView.setOnClickListener(v -> {
                try {
                    if (mime != null && mime.startsWith("image/")) {
                        showImageDetailsDialog(file);
                    } else if (mime != null && mime.contains("pdf")) {
                        if("content".equalsIgnoreCase(file.getUri().getScheme()))
                            Toast.makeText(viewHolder.itemView.getContext(), "수업종료 후 내파일에서 PDF앱을 실행하세요", Toast.LENGTH_SHORT).show();
                        else {
                            // 확장자 제거 + 모든 공백 제거 + 소문자 변환
                            String FileVname = file.getName();
                            // The name is normalised: a trailing ".pdf" is stripped in any case,
                            // whitespace is removed and the text is lowercased. For example, "My
                            // Notes.PDF" becomes "mynotes".
                            if(FileVname.toLowerCase().endsWith(".pdf"))
                                FileVname=FileVname.substring(0, FileVname.length() - 4);
                            String cleanedFileName = FileVname.toLowerCase().replaceAll("\\s+", "");
                            // taburlTitles 리스트 확인
                            for (String url : WebViewWork.taburlTitles) {
                                // new File(url).getName() keeps the text after the last '/', so
                                // "dir/My Notes.pdf" also normalises to "mynotes" and counts as
                                // the same file.
                                String urlFileName = new File(url).getName();
                                // 동일한 기준으로 확장자 제거 + 공백 제거 + 소문자 변환
                                if(urlFileName.toLowerCase().endsWith(".pdf"))
                                    urlFileName=urlFileName.substring(0, urlFileName.length() - 4);
                                String cleanedUrlFileName = urlFileName.toLowerCase().replaceAll("\\s+", "");
                                // On the first match, the user sees a toast and the method returns
                                // without opening a second tab.
                                if (Objects.equals(cleanedFileName, cleanedUrlFileName)) {
                                    Toast.makeText(viewHolder.itemView.getContext(), "같은 파일이 실행중입니다", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            // The static flag is set before the path is passed to TGF.opentab.
                            OverlayService.fileViewys = true;
                            TGF.opentab(file.getUri().getPath());
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(file.getUri(), mime != null ? mime : "*/*");
                        // NEW_TASK allows starting from a context that may not be an activity, and
                        // the read grant lets the chosen app read the URI.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Checking for a resolving activity first turns a missing handler into a
                        // toast instead of an exception.
                        if (intent.resolveActivity(viewHolder.itemView.getContext().getPackageManager()) != null) {
                            viewHolder.itemView.getContext().startActivity(intent);
                        } else {
                            Toast.makeText(viewHolder.itemView.getContext(), "이 파일을 열 수 있는 앱이 없습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the click path is shown as a toast that includes the
                    // exception message.
                    Toast.makeText(viewHolder.itemView.getContext(), "파일 열기 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // The ClipData carries only the file name; the DocumentFile itself reaches other code
            // through overlayService.setDraggedFile. Returning true consumes the long press.
            viewHolder.itemView.setOnLongClickListener(v -> {
                draggedFile = file;
                overlayService.setDraggedFile(file);

                ClipData data = ClipData.newPlainText("file", file.getName());
                View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
                v.startDragAndDrop(data, shadow, null, 0);
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 현재 어댑터에 바인딩된 전체 아이템 개수를 반환합니다. */
    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Caches the three child views of file_item so binding skips repeated findViewById calls.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameTextView;
        TextView fileSizeTextView;
        ImageView fileIconImageView;

        FileViewHolder(View viewHolder) {
            super(viewHolder);
            fileIconImageView = viewHolder.findViewById(R.id.fileIcon);
            fileNameTextView = viewHolder.findViewById(R.id.fileName);
            fileSizeTextView = viewHolder.findViewById(R.id.fileSize);
        }
    }

    /** 바이트 단위 파일 크기를 사람이 읽기 쉬운 문자열(B/kB/MB)로 변환합니다. */
    private String getFormattedSize(long size) {
        // Units step at 1024: 512 gives "512.0 B", 1536 gives "1.5 kB" and 5242880 gives "5.0 MB".
        // String.format uses the default locale, so the decimal separator may vary.
        if (size < 1024) return String.format("%.1f B", (double) size);
        else if (size < 1048576) return String.format("%.1f kB", size / 1024.0);
        else return String.format("%.1f MB", size / (1024.0 * 1024));
    }

    /** 시스템에서 제공하는 파일 형식별 아이콘을 Uri로 조회해 반환합니다. */
    private Drawable getSystemIconForFileType(Uri uri) {
        // The intent carries only the URI and no type, and the MATCH_DEFAULT_ONLY resolution picks
        // the activity whose icon is returned.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (info != null) {
            return info.loadIcon(pm);
        }
        return null;
    }

    /** 이미지 파일 미리보기와 메타데이터를 대화상자 형태로 표시합니다. */
    private void showImageDetailsDialog(DocumentFile file) {
        // All the work is posted to the main handler, and any Throwable inside it falls back to
        // the AlertDialog.
        ui.post(() -> {
            try {
                // The removal of the previous overlay is itself posted, so it runs after this
                // runnable has added the new view; because it holds a reference to the old view,
                // it neither removes nor clears the new one.
                safeRemoveImageDialog();
                // Without overlay permission, addView with the overlay type cannot be used, so the
                // same details are shown in an AlertDialog.
                if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                    // 오버레이 권한이 없으면 AlertDialog로 대체
                    showImageAlertDialogFallback(file);
                    return;
                }

                // 2. 커스텀 레이아웃 인플레이션
                Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
                View v = LayoutInflater.from(themed).inflate(R.layout.dialog_image_details, null);
                v.setBackgroundColor(Color.parseColor("#676767"));
                ImageView img = v.findViewById(R.id.imagePreview);
                TextView name = v.findViewById(R.id.fileName);
                TextView size = v.findViewById(R.id.fileSize);
                TextView date = v.findViewById(R.id.fileDate);
                Button btn = v.findViewById(R.id.closeButton);

                // 3. 미리보기 및 파일 정보 표시
                safePreviewLoad(context, img, file.getUri());
                name.setText("이름: " + file.getName());
                name.setTextColor(Color.WHITE);
                size.setText("크기: " + getFormattedSize(file.length()));
                size.setTextColor(Color.WHITE);
                date.setText("수정 날짜: " + getFormattedDateTime(file.lastModified()));
                date.setTextColor(Color.WHITE);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // If there is no WindowManager, nothing is shown and the state fields stay
                // unchanged.
                if (wm == null) return;

                // 4. 오버레이 윈도우 파라미터 설정
                int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // The window wraps its content and is centred; NOT_FOCUSABLE and NOT_TOUCH_MODAL
                // let touches outside it reach the windows behind.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT
                );
                lp.gravity = Gravity.CENTER;
                lp.setTitle("ImageDetailsOverlay");

                // 5. 닫기 버튼 클릭 시 윈도우 직접 제거
                btn.setOnClickListener(x -> {
                    try {
                        wm.removeViewImmediate(v);
                    } catch (Throwable ignore) {
                    }
                    imageDialogAdded = false;
                    imageDialogView = null;
                });

                // 6. 뷰 추가 및 상태 저장
                wm.addView(v, lp);
                imageDialogView = v;
                imageDialogAdded = true;
            } catch (Throwable t) {
                // 어떤 예외든 캡쳐해서 폴백 처리
                try {
                    showImageAlertDialogFallback(file);
                } catch (Throwable ignore) {
                }
            }
        });
    }


    /** 동적으로 추가한 이미지 대화상자 오버레이를 안전하게 제거합니다. */
    private void safeRemoveImageDialog() {
        // Does nothing when no overlay is recorded.
        if (!imageDialogAdded || imageDialogView == null) return;
        // 제거 대상 뷰를 미리 잡아 두어 이후 새로 추가된 뷰가 지워지지 않게 함
        View oldView = imageDialogView;
        ui.post(() -> {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    // removeViewImmediate is tried first, and removeView is tried only if it
                    // throws.
                    wm.removeViewImmediate(oldView);
                }
            } catch (Throwable t) {
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) wm.removeView(oldView);
                } catch (Throwable ignore) {
                }
            } finally {
                // 상태 초기화
                if (imageDialogView == oldView) {
                    imageDialogAdded = false;
                    imageDialogView = null;
                }
            }
        });
    }

    /** 오버레이 권한이 없거나 오버레이 표시에 실패했을 때 Alert 기반 이미지 상세 대화상자를 대체 표시합니다. */
    private void showImageAlertDialogFallback(DocumentFile file) {
        // Builds the same layout and contents as the overlay path but hosts them in an AlertDialog
        // that the close button dismisses; the overlay fields are not touched.
        Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
        View v = LayoutInflater.from(themed).inflate(R.layout.dialog_image_details, null);

        ImageView img = v.findViewById(R.id.imagePreview);
        TextView name = v.findViewById(R.id.fileName);
        TextView size = v.findViewById(R.id.fileSize);
        TextView date = v.findViewById(R.id.fileDate);
        Button btn = v.findViewById(R.id.closeButton);
        v.setBackgroundColor(Color.parseColor("#676767"));
        safePreviewLoad(context, img, file.getUri());
        name.setText("이름: " + file.getName());
        name.setTextColor(Color.WHITE);
        size.setText("크기: " + getFormattedSize(file.length()));
        size.setTextColor(Color.WHITE);
        date.setText("수정 날짜: " + getFormattedDateTime(file.lastModified()));
        date.setTextColor(Color.WHITE);

        AlertDialog dialog =
                new AlertDialog.Builder(themed)
                        .setView(v)
                        .create();

        btn.setOnClickListener(x -> dialog.dismiss());
        dialog.show();
    }

    /** 수정 시각을 'yyyy년 MM월 dd일 HH:mm' 형식 문자열로 변환합니다. */
    private String getFormattedDateTime(long lastModifiedMillis) {
        try {
            // A new formatter is made on each call; it uses the Korean locale and the default time
            // zone. On any exception, the method returns null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH:mm", Locale.KOREAN);
            return dateFormat.format(new Date(lastModifiedMillis));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Glide를 이용해 Uri 기반 썸네일을 안전하게 로드해 ImageView에 설정합니다. */
    static void safeLoadThumb(ImageView iv, Uri uri) {
        // A null view means nothing is done, and a null URI clears the image.
        if (iv == null) return;
        if (uri == null) { iv.setImageDrawable(null); return; }

        // 메인 스레드에서 로드되도록 보장
        Runnable load = () -> {
            try {
                // Requests a 0.1-size thumbnail first and caps decoding at 128x128 in RGB_565,
                // skipping the memory cache and caching only the source data on disk, which keeps
                // memory use low for a list of images.
                Glide.with(iv)
                        .load(uri)
                        .thumbnail(0.1f)
                        .format(DecodeFormat.PREFER_RGB_565)// 메모리 사용이 적은 포맷
                        .downsample(DownsampleStrategy.AT_MOST)     // 원본 크기 기반 다운샘플
                        .override(128, 128)  // 목표 크기 128x128
                        .dontAnimate() // 애니메이션 없이 표시
                        .diskCacheStrategy(DiskCacheStrategy.DATA) // 원본 데이터만 디스크 캐시
                        .skipMemoryCache(true) // 메모리 캐시 사용 안 함
                        .disallowHardwareConfig()    // 하드웨어 비트맵 사용 안 함
                        .error((Drawable) null)
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                // Clears the view and returns true, so Glide treats the failure as
                                // handled and does not pass it on to the target.
                                iv.setImageDrawable(null);
                                return true; // 예외 소모
                            }
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // Makes the view visible and returns false, so Glide still sets
                                // the drawable on the view.
                                iv.setVisibility(View.VISIBLE);
                                return false; // 기본 처리 계속
                            }
                        })
                        .into(iv);
            } catch (Throwable t) {
                iv.setImageDrawable(null);
            }
        };

        // Glide's into() must run on the main thread, so calls from other threads are posted to
        // the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(load);
        } else {
            load.run();
        }
    }

    /** Glide를 이용해 ImageView에 Uri 기반 미리보기 이미지를 로드합니다. */
    private void safePreviewLoad(Context ctx, ImageView iv, Uri uri) {
        if (iv == null) return;
        if (uri == null) { iv.setImageDrawable(null); return; }
        try {
            // The request is bound to the application context rather than to the view, and it
            // loads without an override size, so the image is decoded at the size Glide picks for
            // the target.
            Glide.with(ctx.getApplicationContext())
                    .load(uri)
                    .error((Drawable) null)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            iv.setImageDrawable(null);
                            return true;
                        }
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(iv);
        } catch (Throwable t) {
            iv.setImageDrawable(null);
        }
    }
}
