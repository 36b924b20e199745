package com.belberel.ce.mktdt.util;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Replaces tokens in a string by the patterns a subclass configures.
 */
public abstract class RegexHelper {

    public abstract List compilePatternsFromList(List list);

    public abstract List matchPatternString(String subject);

    public abstract String regexString(String s);

    public abstract String regexString(String s, Date date);

    /**
     * @return true when the whole subject matches the pattern
     */
    public boolean isMatch(Pattern pattern, String subject) {
        return pattern.matcher(subject).matches();
    }
}
