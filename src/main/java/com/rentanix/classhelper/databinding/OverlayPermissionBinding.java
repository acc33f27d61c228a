/*
 * Binds the views of the overlay_permission layout: two Buttons and two TextViews under a
 * LinearLayout root. Callers either inflate the layout through one of the inflate overloads, which
 * both end in bind, or hand an already inflated view straight to bind. bind looks each view up by
 * its R.id in a fixed order. It either returns a binding whose four fields are all non-null and
 * final, or throws a NullPointerException naming the first id it could not find.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * ViewBinding类 - 悬浮窗权限布局
 */
public final class OverlayPermissionBinding implements ViewBinding {
    
    /**
     * Root of the layout. It is the same View object that was passed to bind, cast to
     * LinearLayout, and getRoot returns it unchanged.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * 权限按钮和状态显示控件绑定
     * 注：这些控件支持悬浮窗和使用统计权限的申请和状态展示
     */
    @NonNull
    public final Button buttonOverlayPermission;     // 悬浮窗权限申请按钮
    
    @NonNull
    public final Button buttonUsageStatsPermission;  // 使用统计权限申请按钮
    
    @NonNull
    public final TextView overlayPermissionStatus;   // 悬浮窗权限状态文本
    
    @NonNull
    public final TextView usageStatsPermissionStatus; // 使用统计权限状态文本

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private OverlayPermissionBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button buttonOverlayPermission,
            @NonNull Button buttonUsageStatsPermission,
            @NonNull TextView overlayPermissionStatus,
            @NonNull TextView usageStatsPermissionStatus) {
        // Stores the references as given. bind has already checked every one for null, so the
        // constructor does no checks of its own.
        this.rootView = rootView;
        this.buttonOverlayPermission = buttonOverlayPermission;
        this.buttonUsageStatsPermission = buttonUsageStatsPermission;
        this.overlayPermissionStatus = overlayPermissionStatus;
        this.usageStatsPermissionStatus = usageStatsPermissionStatus;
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
    public static OverlayPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToParent false leaves the root detached and without layout
        // parameters from any parent, so the caller must add getRoot() to a container itself.
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static OverlayPermissionBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // The parent is passed only so the inflater can build layout parameters for the root.
        // Attaching is always done separately below, so attachToParent true needs a non-null
        // parent, or parent.addView throws a NullPointerException.
        final View rootViewInflated = inflater.inflate(R.layout.overlay_permission, parent, false);
        if (attachToParent) {
            parent.addView(rootViewInflated);
        }
        // bind runs after the optional attach. If a view is missing, the root has already been
        // added to parent when the exception is thrown.
        return bind(rootViewInflated);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     * 通过ViewBindings.findChildViewById获取各控件引用，确保空安全检查
     */
    @NonNull
    public static OverlayPermissionBinding bind(@NonNull View view) {
        // id is declared outside the labeled block so that, after a break, it still holds the id
        // of the lookup that failed, which the error message reports.
        int id;
        
        // Each break missingId skips the return and lands on the throw below. Lookups run in
        // order, so if two views are missing, only the first one checked is named.
        missingId:
        {
            // 绑定悬浮窗权限申请按钮
            id = R.id.button_overlay_permission;
            // If a view with this id exists but is not a Button, the cast throws
            // ClassCastException before the null check is reached.
            Button buttonOverlayPermission = (Button) ViewBindings.findChildViewById(view, id);
            if (buttonOverlayPermission == null) {
                break missingId;
            }

            // 绑定使用统计权限申请按钮
            id = R.id.button_usage_stats_permission;
            Button buttonUsageStatsPermission = (Button) ViewBindings.findChildViewById(view, id);
            if (buttonUsageStatsPermission == null) {
                break missingId;
            }

            // 绑定悬浮窗权限状态显示文本
            id = R.id.overlay_permission_status;
            TextView overlayPermissionStatus = (TextView) ViewBindings.findChildViewById(view, id);
            if (overlayPermissionStatus == null) {
                break missingId;
            }

            // 绑定使用统计权限状态显示文本
            id = R.id.usage_stats_permission_status;
            TextView usageStatsPermissionStatus = (TextView) ViewBindings.findChildViewById(view, id);
            if (usageStatsPermissionStatus == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new OverlayPermissionBinding((LinearLayout) view,
                    buttonOverlayPermission,
                    buttonUsageStatsPermission,
                    overlayPermissionStatus,
                    usageStatsPermissionStatus);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        // getResourceName turns the numeric id into its resource name. For example, a missing
        // status text gives a message ending in id/usage_stats_permission_status.
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
