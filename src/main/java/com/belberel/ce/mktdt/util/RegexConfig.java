package com.belberel.ce.mktdt.util;

/**
 * One token rule: the pattern that finds it, the token's name, and the date format code that
 * replaces it.
 */
public class RegexConfig {
    private String pattern;
    private String patternName;
    private String patternCode;

    public RegexConfig(String pattern, String patternName, String patternCode) {
        this.pattern = pattern;
        this.patternName = patternName;
        this.patternCode = patternCode;
    }

    public String getPattern() {
        return pattern;
    }

    public String getPatternName() {
        return patternName;
    }

    public String getPatternCode() {
        return patternCode;
    }
}
