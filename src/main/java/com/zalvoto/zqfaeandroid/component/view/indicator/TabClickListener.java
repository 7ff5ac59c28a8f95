package com.zalvoto.zqfaeandroid.component.view.indicator;

/**
 * 对Tab点击事件设置监听器
 *
 */
public interface TabClickListener {
  /**
   * 当Tab点击时调用该函数
   *
   * @param position 被点击的索引位置
   *
   * @return 是否拦截点击事件
   */
  boolean onTabClick(int position);
}
