/*
 * Supplies one holder instance per call through createHolder, typed by the Holder parameter.
 */
package com.zalvoto.zqfaeandroid.component.view.banner.holder;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
