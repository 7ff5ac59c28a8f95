package com.zalvoto.zqfaeandroid.component.view.edittext.validation;

import java.util.regex.Pattern;

/**
 * A validator that tests a regular expression against the input text. If it matches, then the text is considered valid.
 */
public class RegexpValidator extends METValidator {

    private Pattern pattern;

    /**
     * @param message Message to display if text fails to match pattern
     * @param regexp  Regexp to match text against
     */
    public RegexpValidator(final String message, final String regexp) {
        super(message);
        // An invalid regexp throws here, at construction.
        this.pattern = Pattern.compile(regexp);
    }

    public RegexpValidator(final String message, final Pattern pattern){
        super(message);
        this.pattern = pattern;
    }

    @Override
    public boolean isValid(final CharSequence text, final boolean isEmpty) {
        // matches() needs the whole text to match; isEmpty is ignored, so empty text passes only
        // if the pattern accepts it.
        return pattern.matcher(text).matches();
    }
}
