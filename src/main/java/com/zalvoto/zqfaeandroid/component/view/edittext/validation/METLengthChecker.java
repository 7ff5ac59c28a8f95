package com.zalvoto.zqfaeandroid.component.view.edittext.validation;

/**
 * A simple checker that returns what to consider to be the length of a sequence
 */
public abstract class METLengthChecker {
    /**
     * Subclasses decide how characters are counted; the result is used as the text length.
     */
    public abstract int getLength(CharSequence charSequence);
}
