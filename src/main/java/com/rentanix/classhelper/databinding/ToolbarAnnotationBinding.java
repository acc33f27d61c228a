/*
 * Binds the toolbar_annotation layout: a FrameLayout root holding four Buttons and a LinearLayout.
 * The inflate overloads inflate R.layout.toolbar_annotation, attach the result to parent only when
 * asked, and hand it to bind. bind checks five ids in a fixed order and either builds a binding
 * whose fields are all non-null or throws a NullPointerException naming the first missing one.
 * Unlike the popup bindings, the root here must be a FrameLayout, or the cast in bind throws
 * ClassCastException.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * ViewBinding类 - 工具栏注释布局
 */
public final class ToolbarAnnotationBinding implements ViewBinding {
    
    /**
     * Typed as FrameLayout, so getRoot returns the root without the caller needing a further cast.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * 工具栏控件绑定
     * 注：此布局为注释工具栏，包含工具按钮和容器
     */
    @NonNull
    public final Button btnCloseToolbar; // 关闭工具栏按钮

    @NonNull
    public final Button btnOverlay;      // 覆盖按钮

    @NonNull
    public final Button btnPdf;          // PDF选项按钮

    @NonNull
    public final Button btnWhiteboard;   // 白板选项按钮

    @NonNull
    public final LinearLayout toolbarContainer; // 工具栏容器

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private ToolbarAnnotationBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button btnCloseToolbar,
            @NonNull Button btnOverlay,
            @NonNull Button btnPdf,
            @NonNull Button btnWhiteboard,
            @NonNull LinearLayout toolbarContainer) {
        // The four Button parameters share one type, so their order must match bind's call. A swap
        // would compile and silently bind the wrong buttons.
        this.rootView = rootView;
        this.btnCloseToolbar = btnCloseToolbar;
        this.btnOverlay = btnOverlay;
        this.btnPdf = btnPdf;
        this.btnWhiteboard = btnWhiteboard;
        this.toolbarContainer = toolbarContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 通过LayoutInflater创建绑定实例的便捷方法
     */
    @NonNull
    public static ToolbarAnnotationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static ToolbarAnnotationBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // attachToRoot is always false here. The manual addView below is what does the attaching,
        // and it requires parent to be non-null.
        final View rootViewInflated = inflater.inflate(R.layout.toolbar_annotation, parent, false);
        if (attachToParent) {
            parent.addView(rootViewInflated);
        }
        return bind(rootViewInflated);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     */
    @NonNull
    public static ToolbarAnnotationBinding bind(@NonNull View view) {
        int id;
        
        // Lookups run in the order closeToolbar, overlay, pdf, whiteboard, container. For example,
        // if both btnPdf and toolbarContainer are missing, the third check breaks, id stays
        // R.id.btnPdf, and only that name appears in the message.
        missingId:
        {
            // 绑定关闭工具栏按钮
            id = R.id.btnCloseToolbar;
            Button btnCloseToolbar = (Button) ViewBindings.findChildViewById(view, id);
            if (btnCloseToolbar == null) {
                break missingId;
            }

            // 绑定覆盖按钮
            id = R.id.btnOverlay;
            Button btnOverlay = (Button) ViewBindings.findChildViewById(view, id);
            if (btnOverlay == null) {
                break missingId;
            }

            // 绑定PDF选项按钮
            id = R.id.btnPdf;
            Button btnPdf = (Button) ViewBindings.findChildViewById(view, id);
            if (btnPdf == null) {
                break missingId;
            }

            // 绑定白板选项按钮
            id = R.id.btnWhiteboard;
            Button btnWhiteboard = (Button) ViewBindings.findChildViewById(view, id);
            if (btnWhiteboard == null) {
                break missingId;
            }

            // 绑定工具栏容器
            id = R.id.toolbarContainer;
            LinearLayout toolbarContainer = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (toolbarContainer == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new ToolbarAnnotationBinding((FrameLayout) view,
                    btnCloseToolbar,
                    btnOverlay,
                    btnPdf,
                    btnWhiteboard,
                    toolbarContainer);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        // inflate may already have added the root to parent before bind runs, so a failing bind
        // can leave the view attached when this is thrown.
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
