package com.zalvoto.zqfaeandroid.component.view.edittext.validation;

/**
 * Base of the text validators: a message for failed input and the check itself.
 */
public abstract class METValidator {

    protected String errorMessage;

    public METValidator(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public abstract boolean isValid(CharSequence text, boolean isEmpty);
}
