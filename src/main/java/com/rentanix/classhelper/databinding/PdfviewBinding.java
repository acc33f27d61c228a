/*
 * Binds the pdfview layout, a RelativeLayout root holding a single PDFView. Because there is only
 * one view to check, bind uses a plain if rather than a labeled block. The inflate overloads
 * inflate R.layout.pdfview, optionally attach it, and hand it to bind. bind either returns a
 * binding with a non-null TabPdfView or throws.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;
import com.github.barteksc.pdfviewer.PDFView;

/**
 * ViewBinding类 - PDF查看器布局
 */
public final class PdfviewBinding implements ViewBinding {
    
    @NonNull
    private final RelativeLayout rootView;

    /**
     * PDF查看器控件绑定
     */
    @NonNull
    public final PDFView TabPdfView;  // PDF查看器

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private PdfviewBinding(
            @NonNull RelativeLayout rootView,
            @NonNull PDFView TabPdfView) {
        // Both references come from bind, which has already rejected a null TabPdfView.
        this.rootView = rootView;
        this.TabPdfView = TabPdfView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * 通过LayoutInflater创建绑定实例的便捷方法
     */
    @NonNull
    public static PdfviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static PdfviewBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // Attaching is done by hand after inflating with attachToRoot false, so a true
        // attachToParent needs a non-null parent.
        final View rootViewInflated = inflater.inflate(R.layout.pdfview, parent, false);
        if (attachToParent) {
            parent.addView(rootViewInflated);
        }
        return bind(rootViewInflated);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     */
    @NonNull
    public static PdfviewBinding bind(@NonNull View view) {
        int id;
        
        // 绑定PDF查看器控件
        id = R.id.TabPdfView;
        // A null result means no view with this id exists inside the given view. A view of another
        // type with this id makes the cast throw ClassCastException instead.
        PDFView TabPdfView = (PDFView) ViewBindings.findChildViewById(view, id);
        
        // 检查是否绑定成功，失败时抛出异常
        if (TabPdfView == null) {
            // The name lookup runs only on this failure path, so a successful bind costs a single
            // find.
            String missingResourceName = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: "+missingResourceName);
        }

        // 创建ViewBinding实例
        return new PdfviewBinding((RelativeLayout) view, TabPdfView);
    }
}
