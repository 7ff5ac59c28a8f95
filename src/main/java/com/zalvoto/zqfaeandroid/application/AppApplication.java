package com.zalvoto.zqfaeandroid.application;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.zalvoto.zqfaeandroid.R;
import com.zalvoto.zqfaeandroid.model.BankInfo;
import com.zalvoto.zqfaeandroid.preference.AppPreference;

/**
 * Description:<AppApplication> 应用程序类：保存全局状态，打开各个流程与页面
 * 调用方既用 AppApplication.instance 也用 AppApplication.getInstance()，两种写法并存
 */
public class AppApplication extends Application {

    public static AppApplication instance;

    public static AppApplication getInstance() {
        return instance;
    }

    private AppPreference preference;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preference = new AppPreference(this);
    }

    public AppPreference getPreference() {
        return preference;
    }

    /**
     * 在支持的银行中按名称查找银行信息，不支持的银行得到最后一项"其他银行"
     */
    public BankInfo getBankFromSupportBanks(String nameOfBank) {
        Resources resources = getResources();
        String[] names = resources.getStringArray(R.array.supportBankNames);
        String[] iconStrs = resources.getStringArray(R.array.supportBankIconStrs);
        TypedArray icons = resources.obtainTypedArray(R.array.supportBankIcons);
        try {
            int index = 0;
            while (index < names.length - 1 && !names[index].equals(nameOfBank)) {
                index++;
            }
            return new BankInfo(names[index], icons.getDrawable(index), iconStrs[index], "");
        } finally {
            icons.recycle();
        }
    }
}
