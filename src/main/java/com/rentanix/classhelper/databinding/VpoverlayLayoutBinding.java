/*
 * Binds the vpoverlay_layout layout: a FrameLayout root with two Buttons, a Material TabLayout and
 * a ViewPager. The inflate overloads create the root, attach it when asked, and pass it to bind.
 * bind finds the four views in order and throws a NullPointerException naming the first missing
 * id. The binding only holds references: no ViewPager adapter or TabLayout link is set here.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.rentanix.classhelper.R;
import com.google.android.material.tabs.TabLayout;

/**
 * ViewBinding类 - ViewPager悬浮窗布局
 */
public final class VpoverlayLayoutBinding implements ViewBinding {
    
    /**
     * Returned by getRoot. It is the view given to bind, cast to FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * 控件绑定
     * 注：此布局包含聊天和搜索按钮以及标签页和分页视图
     */
    @NonNull
    public final Button chatButton;      // 聊天按钮

    @NonNull
    public final Button searchButton;    // 搜索按钮

    @NonNull
    public final TabLayout tabLayout;    // 切换标签

    @NonNull
    public final ViewPager viewPager;    // 分页显示区域

    /**
     * 构造函数，私有化以确保通过静态方法创建实例
     */
    private VpoverlayLayoutBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button chatButton,
            @NonNull Button searchButton,
            @NonNull TabLayout tabLayout,
            @NonNull ViewPager viewPager) {
        // bind has checked all four references for null, so these fields can be @NonNull without
        // further checks here.
        this.rootView = rootView;
        this.chatButton = chatButton;
        this.searchButton = searchButton;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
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
    public static VpoverlayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过LayoutInflater创建绑定实例的重载方法
     */
    @NonNull
    public static VpoverlayLayoutBinding inflate(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup parent, 
            boolean attachToParent) {
        
        // The local named rootView is unrelated to the instance field, which a static method
        // cannot reach. parent only supplies layout parameters, since attachToRoot is false.
        final View rootView = inflater.inflate(R.layout.vpoverlay_layout, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    /**
     * 核心绑定方法 - 将布局文件中的控件与Java对象关联
     * 遍历所有控件ID并绑定，确保所有UI元素都被正确引用
     */
    @NonNull
    public static VpoverlayLayoutBinding bind(@NonNull View view) {
        // Records the id being looked up, so that after a break the throw reports the failing one.
        int id;
        
        missingId:
        {
            // 绑定聊天按钮
            id = R.id.chatButton;
            Button chatButton = (Button) ViewBindings.findChildViewById(view, id);
            if (chatButton == null) {
                break missingId;
            }

            // 绑定搜索按钮
            id = R.id.searchButton;
            Button searchButton = (Button) ViewBindings.findChildViewById(view, id);
            if (searchButton == null) {
                break missingId;
            }

            // 绑定切换标签
            id = R.id.tabLayout;
            // Cast to the Material TabLayout class. A view with this id of another type throws
            // ClassCastException.
            TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(view, id);
            if (tabLayout == null) {
                break missingId;
            }

            // 绑定分页显示区域
            id = R.id.viewPager;
            ViewPager viewPager = (ViewPager) ViewBindings.findChildViewById(view, id);
            if (viewPager == null) {
                break missingId;
            }

            // 所有控件绑定成功，创建ViewBinding实例
            return new VpoverlayLayoutBinding((FrameLayout) view,
                    chatButton,
                    searchButton,
                    tabLayout,
                    viewPager);
        }
        
        // 错误处理分支 - 当任何必需控件缺失时抛出异常
        String missingResourceName = view.getResources().getResourceName(id);
        // For example, a layout lacking searchButton binds chatButton, breaks at the second check,
        // and reports the name of R.id.searchButton.
        throw new NullPointerException("Missing required view with ID: "+missingResourceName);
    }
}
