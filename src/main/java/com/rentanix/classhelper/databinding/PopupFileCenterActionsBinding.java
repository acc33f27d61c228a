/*
 * Binds the popup_file_center_actions layout: a LinearLayout root with an inner LinearLayout and a
 * title TextView. The inflate overloads produce the root view and pass it to bind. bind finds both
 * children by id and throws a NullPointerException naming the first one that is missing. It looks
 * up the same two ids, fc_popup_actions and fc_popup_title, as PopupFileCenterMenuBinding, so the
 * two classes differ only in the layout they inflate.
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
 * ViewBinding类 - 文件中心操作弹窗布局
 */
public final class PopupFileCenterActionsBinding implements ViewBinding {
    
    /**
     * Returned by getRoot. It is the exact view handed to bind, so the whole popup content is
     * reached through it.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * UI控件绑定
     */
    @NonNull
    public final LinearLayout fcPopupActions;  // 操作按钮容器
    
    @NonNull
    public final TextView fcPopupTitle;        // 弹窗标题文本

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private PopupFileCenterActionsBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout fcPopupActions,
            @NonNull TextView fcPopupTitle) {
        // No checks are done here, because bind ensures all three references are non-null before
        // calling this constructor.
        this.rootView = rootView;
        this.fcPopupActions = fcPopupActions;
        this.fcPopupTitle = fcPopupTitle;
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
    public static PopupFileCenterActionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static PopupFileCenterActionsBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // The parent only supplies layout parameters. The inflated root is attached below, and
        // only when attachToParent asks for it.
        final View rootViewInflated = inflater.inflate(R.layout.popup_file_center_actions, parent, false);
        if (attachToParent) {
            parent.addView(rootViewInflated);
        }
        return bind(rootViewInflated);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     */
    @NonNull
    public static PopupFileCenterActionsBinding bind(@NonNull View view) {
        int id;
        
        // A break out of this block skips the return and falls through to the throw, with id left
        // at the id that failed. fc_popup_actions is checked first, so it is the one named if both
        // views are missing.
        missingId:
        {
            // 绑定操作按钮容器
            id = R.id.fc_popup_actions;
            LinearLayout fcPopupActions = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (fcPopupActions == null) {
                break missingId;
            }

            // 绑定弹窗标题文本
            id = R.id.fc_popup_title;
            TextView fcPopupTitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcPopupTitle == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new PopupFileCenterActionsBinding((LinearLayout) view,
                    fcPopupActions,
                    fcPopupTitle);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
