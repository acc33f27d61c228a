/*
 * Binds the popup_file_center_menu layout: a LinearLayout root with an inner LinearLayout for the
 * entries and a title TextView. The code matches PopupFileCenterActionsBinding line for line
 * except for the layout it inflates, so both layouts must define fc_popup_actions and
 * fc_popup_title. inflate creates and optionally attaches the root. bind then looks up the two
 * views and either returns the binding or throws a NullPointerException naming the missing id.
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
 * ViewBinding类 - 文件中心菜单弹窗布局
 */
public final class PopupFileCenterMenuBinding implements ViewBinding {
    
    /**
     * The root passed to bind, which getRoot returns unchanged.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * 菜单控件绑定
     * 注：此布局为菜单弹窗，包含选项容器和标题
     */
    @NonNull
    public final LinearLayout fcPopupActions;  // 菜单选项容器
    
    @NonNull
    public final TextView fcPopupTitle;        // 菜单标题文本

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private PopupFileCenterMenuBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout fcPopupActions,
            @NonNull TextView fcPopupTitle) {
        // Plain assignment, since the null checks are done in bind before this constructor is
        // reached.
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
    public static PopupFileCenterMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static PopupFileCenterMenuBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // parent is used only for layout parameters here. Attaching happens separately and needs a
        // non-null parent when attachToParent is true.
        final View rootViewInflated = inflater.inflate(R.layout.popup_file_center_menu, parent, false);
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
    public static PopupFileCenterMenuBinding bind(@NonNull View view) {
        int id;
        
        // A failed lookup breaks out of this block to the throw. fc_popup_actions is checked
        // first, so it is the one reported when both views are missing.
        missingId:
        {
            // 绑定菜单选项容器
            id = R.id.fc_popup_actions;
            LinearLayout fcPopupActions = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (fcPopupActions == null) {
                break missingId;
            }

            // 绑定菜单标题文本
            id = R.id.fc_popup_title;
            TextView fcPopupTitle = (TextView) ViewBindings.findChildViewById(view, id);
            if (fcPopupTitle == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new PopupFileCenterMenuBinding((LinearLayout) view,
                    fcPopupActions,
                    fcPopupTitle);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
