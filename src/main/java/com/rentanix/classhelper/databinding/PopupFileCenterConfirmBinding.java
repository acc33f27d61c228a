/*
 * Binds the popup_file_center_confirm layout: a LinearLayout root with four TextViews, two of
 * which serve as the cancel and OK controls. The inflate overloads create the root from
 * R.layout.popup_file_center_confirm, attach it to parent on request, and pass it to bind. bind
 * finds the four views in a fixed order: cancel, message, ok, title. It either returns a binding
 * whose fields are all non-null or throws a NullPointerException naming the first id it failed to
 * find.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * ViewBinding类 - 文件中心确认对话框布局
 */
public final class PopupFileCenterConfirmBinding implements ViewBinding {
    
    /**
     * Kept private and exposed only through getRoot, which returns the exact view bind was given.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * 对话框控件绑定
     * 注：此布局为确认对话框，包含标题、消息和两个按钮
     */
    @NonNull
    public final TextView fcConfirmCancel;  // 取消按钮

    @NonNull
    public final TextView fcConfirmMessage; // 确认消息内容

    @NonNull
    public final TextView fcConfirmOk;      // 确认按钮

    @NonNull
    public final TextView fcConfirmTitle;   // 对话框标题

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private PopupFileCenterConfirmBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView fcConfirmCancel,
            @NonNull TextView fcConfirmMessage,
            @NonNull TextView fcConfirmOk,
            @NonNull TextView fcConfirmTitle) {
        // Assigns the already checked references. All four parameters are TextViews, so swapping
        // two arguments in bind's call would still compile but would mix up the fields.
        this.rootView = rootView;
        this.fcConfirmCancel = fcConfirmCancel;
        this.fcConfirmMessage = fcConfirmMessage;
        this.fcConfirmOk = fcConfirmOk;
        this.fcConfirmTitle = fcConfirmTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 通过LayoutInflater创建绑定实例的便捷方法
     */
    @NonNull
    public static PopupFileCenterConfirmBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the root detached and without parent layout parameters, so the caller must place
        // getRoot() itself.
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static PopupFileCenterConfirmBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        final View rootViewInflated = inflater.inflate(R.layout.popup_file_center_confirm, parent, false);
        if (attachToParent) {
            parent.addView(rootViewInflated);
        }
        return bind(rootViewInflated);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     * 通过ViewBindings.findChildViewById获取各控件引用，并处理绑定失败情况
     */
    @NonNull
    public static PopupFileCenterConfirmBinding bind(@NonNull View view) {
        // Holds the id of the current lookup. After a break it is the failing id used for the
        // message.
        int id;
        
        missingId:
        {
            // 绑定取消按钮
            id = R.id.fc_confirm_cancel;
            // Each result is cast to TextView. A view with this id of an unrelated type would
            // throw ClassCastException rather than reach the null check.
            TextView fcConfirmCancel = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcConfirmCancel == null) {
                break missingId;
            }

            // 绑定确认消息内容
            id = R.id.fc_confirm_message;
            TextView fcConfirmMessage = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcConfirmMessage == null) {
                break missingId;
            }

            // 绑定确认按钮
            id = R.id.fc_confirm_ok;
            TextView fcConfirmOk = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcConfirmOk == null) {
                break missingId;
            }

            // 绑定对话框标题
            id = R.id.fc_confirm_title;
            TextView fcConfirmTitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcConfirmTitle == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new PopupFileCenterConfirmBinding((LinearLayout) view,
                    fcConfirmCancel,
                    fcConfirmMessage,
                    fcConfirmOk,
                    fcConfirmTitle);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        // For example, if only fc_confirm_ok is absent, cancel and message bind, the third check
        // breaks, and the message names fc_confirm_ok.
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
