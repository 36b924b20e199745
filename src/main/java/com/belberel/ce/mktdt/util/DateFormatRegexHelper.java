package com.belberel.ce.mktdt.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>Title: Date format Failover</p>
 * <p>Description: Date format Failover</p>
 */

public class DateFormatRegexHelper extends RegexHelper {

    /**
     * failover config list
     */
    private List dateFormatList = null;

    /**
     * precompiled pattern
     */
    private List patternList = null;


    /**
     * Constructor - create a failover object
     */
    public DateFormatRegexHelper() {
        // init list
        dateFormatList = new ArrayList();
        // add single entry
        dateFormatList.add(new RegexConfig("^.*YYYY-MM-DD.*$", "YYYY-MM-DD", "yyyy-MM-dd"));
        dateFormatList.add(new RegexConfig("^.*YYYY/MM/DD.*$", "YYYY/MM/DD", "yyyy/MM/dd"));
        dateFormatList.add(new RegexConfig("^.*YYYYMMDD.*$", "YYYYMMDD", "yyyyMMdd"));
        dateFormatList.add(new RegexConfig("^.*YYMMDD.*$", "YYMMDD", "yyMMdd"));
        // Longer tokens come first. "YYYYMMDD" is then replaced before "YYMMDD" or "MMDD" can act
        // on part of it, and the later entries find nothing left to replace.
        dateFormatList.add(new RegexConfig("^.*MMDD.*$", "MMDD", "MMdd"));

        // compile pattern
        patternList = compilePatternsFromList(dateFormatList);
    }

    /**
     * @return List precompiled pattern list
     * @param list List
     */
    @Override
    public List compilePatternsFromList(List list) {
        String stringPattern = "";
        List patterns;
        if (list != null && list.size() > 0) {
            // init object, set init size of pattern list
            patterns = new ArrayList(list.size());
            // compile each entry
            for (int i = 0; i < list.size(); i++) {
                stringPattern = ((RegexConfig)list.get(i)).getPattern();

                if (stringPattern != null && !"".equals(stringPattern)) {
                    // compile pattern
                    patterns.add(Pattern.compile(stringPattern));
                }
            }
        } else { // init empty list
            patterns = new ArrayList(0);
        }

        return patterns;
    }

    /**
     * @return  regexp config list
     * @param subject String
     */
    @Override
    public List matchPatternString(String subject) {
        // Matching runs on the subject as given, before any replacement, so every entry that
        // matches is collected up front.
        List regexList = new ArrayList();
        for (int i = 0; i < patternList.size(); i++) {
            if (isMatch((Pattern)patternList.get(i), subject)) {
                // add matched pattern to result
                regexList.add(dateFormatList.get(i));
            }
        }

        return regexList;
    }

    /**
     * @return   formated date
     * @param d Date
     * @param format String
     */
    public String format(Date d, String format) {
        if (d != null) {
            DateFormat df = new SimpleDateFormat(format);
            return df.format(d);
        } else {
            // A null date yields an empty string, so the token is removed rather than filled.
            return "";
        }
    }

    /**
     * @param  s source string
     * @return  target string
     */
    @Override
    public String regexString(String s) {
        // Fills tokens from the current time.
        return regexString(s, new Date());
    }

    /**
     * @param  s source string
     * @return  target string
     * @param date Date
     */
    @Override
    public String regexString(String s, Date date) {
        String dst = s;

        String strDateFormatName = "";
        String strDateFormatCode = "";
        List regexList = null;
        RegexConfig regexConfig = null;

        // match pattern with strings
        regexList = matchPatternString(dst);

        if (regexList != null && regexList.size() > 0) {
            for (int i = 0; i < regexList.size(); i++) {
                regexConfig = (RegexConfig)regexList.get(i);

                strDateFormatName = regexConfig.getPatternName();
                strDateFormatCode = regexConfig.getPatternCode();

                // The pattern name is used as a regex. Matches are applied in list order, each on
                // the result of the previous one.
                dst = dst.replaceAll(strDateFormatName, format(date, strDateFormatCode));
            }

            return dst;
        } else {
            return dst;
        }
    }

}
