package com.belberel.ce.mktdt.util;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * FormatUtils Class.
 */
public class FormatUtils {

    /**
     * log.
     */
    private final static Logger log = Logger.getLogger(FormatUtils.class);

    /**
     * emptyChar.
     */
    private static final char emptyChar = ' ';

    /**
     * nulChar.
     */
    private static final char nulChar = '\0';

    /**
     * singleFieldString.
     * @param fieldnode Element
     * @param marketZone MarketZone
     * @param encode String
     * @return String
     * @throws Exception Exception
     */
    public static String singleFieldString(Element fieldnode, MarketZone marketZone, String encode)
            throws Exception {
        Iterator it;
        Element e = null;
        String value = "";
        String charset = null;

        TemplateNodeParser parser=TemplateNodeParser.getInstance();

        // Child values are concatenated in document order, and nulls are skipped.
        it = fieldnode.elementIterator();

        //set value

        while (it.hasNext()) {
            e = (Element) it.next();
            String secondLeverVal=parser.getValuefromSecondLeverNode(e, marketZone);
            if(secondLeverVal != null)
            	value += secondLeverVal;
        }

        charset = fieldnode.attributeValue("charset");
        // A charset attribute on the field overrides the caller's encoding.
        if (charset != null) {
            return formatSingleField(fieldnode, value, charset);
        }

        return formatSingleField(fieldnode, value, encode);
    }

    /**
     * formatSingleField.
     * @param fieldnode Element
     * @param value String
     * @param encode String
     * @return String
     * @throws Exception Exception
     */
    public static String formatSingleField(Element fieldnode, String value, String encode)
            throws Exception{
        String result = null;

        String datatype = fieldnode.attributeValue("type");
        String fill = fieldnode.attribute("fill") == null ? "" : fieldnode.attributeValue("fill");
        // The length attribute is required. A missing or non-numeric value throws
        // NumberFormatException.
        int length = Integer.valueOf(fieldnode.attributeValue("length"));

        // An empty value becomes a blank field of full width for every type, without going through
        // the numeric formatting.
        if ((value == null) || (value.equals(""))) {
            result = stringFormatLeftSide("", length, encode, fill);
            return result;
        }
        if ("CL".equals(datatype)) {  //String, Chinese, left alignment
            result = stringFormatLeftSide(value, length, encode, fill);
        } else if ("NR".equals(datatype)) {  //Decimal number, right alignment
            Attribute attribute = fieldnode.attribute("scale");
            // A value of "0" skips scaling and is padded as an integer, so it stays "0" rather
            // than "0.00".
            if (attribute != null && !value.equals("0")) {
                int scale = Integer.valueOf(attribute.getValue());
                try {
                    result = bigDecimalFormatRightSide(new BigDecimal(value),
                            length, scale, fill);
                } catch (Exception e) {
                    LogQ.error("bigDecimalFormatRightSide exception: "
                            + e.getMessage());
                    throw e;
                }
            } else {
                result = bigIntegerFormatRightSide(value, length, fill);
            }
        } else if ("CR".equals(datatype)) { //String, Chinese, right alignment
            result = stringFormatRightSide(value, length, encode, fill);
        } else if ("NL".equals(datatype)) { //Decimal number, left alignment
            Attribute attribute = fieldnode.attribute("scale");
            if (attribute != null && !value.equals("0")) {
                int scale = Integer.valueOf(attribute.getValue());
                try {
                    result = bigDecimalFormatLeftSide(new BigDecimal(value),
                            length, scale, fill);
                } catch (Exception e) {
                    LogQ.error("bigDecimalFormatLeftSide exception: "
                            + e.getMessage());
                    throw e;
                }

            } else {
                result = bigIntegerFormatLeftSide(value, length, fill);
            }
        }

        // Null for a type other than CL, NR, CR or NL.
        return result;
    }


    ///////////////////////////////////////////////////////////
    //string data format
    ///////////////////////////////////////////////////////////

    /**
     * stringFormatLeftSide.
     * @param input String
     * @param maxlength int
     * @param msgEncoding String
     * @param fill String
     * @return String
     * @throws Exception Exception
     */
    public static String stringFormatLeftSide(String input, int maxlength, String msgEncoding, String fill)
            throws Exception {
        // Padding counts bytes in msgEncoding, so a multi-byte character uses more than one unit
        // of maxlength.
        int inputLength = input.getBytes(msgEncoding).length;
        if (inputLength > maxlength) {
            // Whole characters are cut until the bytes fit; a split character leaves padding.
            while ((inputLength = input.getBytes(msgEncoding).length) > maxlength) {
                input = input.substring(0, input.length() - 1);
            }
            return formatLeftSide(input, maxlength, inputLength, fill);
        } else {
            return formatLeftSide(input, maxlength, inputLength, fill);
        }
    }

    /**
     * stringFormatRightSide.
     * @param input String
     * @param maxlength int
     * @param msgEncoding String
     * @param fill String
     * @return String
     * @throws Exception Exception
     */
    public static String stringFormatRightSide(String input, int maxlength, String msgEncoding, String fill)
            throws Exception {
        int inputLength = input.getBytes(msgEncoding).length;
        if (inputLength > maxlength) {
            // Whole characters are cut until the bytes fit; a split character leaves padding.
            while ((inputLength = input.getBytes(msgEncoding).length) > maxlength) {
                input = input.substring(0, input.length() - 1);
            }
            return formatRightSide(input, maxlength, inputLength, fill);
        } else {
            return formatRightSide(input, maxlength, inputLength, fill);
        }
    }


    ///////////////////////////////////////////////////////////
    //no decimal digital formatting
    ///////////////////////////////////////////////////////////

    /**
     * bigIntegerFormatLeftSide.
     * @param input String
     * @param maxlength int
     * @param fill String
     * @return String
     */
    public static String bigIntegerFormatLeftSide(String input, int maxlength, String fill) {
        int inputLength = input.length();
        // An overflowing integer is replaced by the largest value that fits. For example, "123456"
        // with length 4 gives "9999".
        if (inputLength > maxlength) {
            input = "";
            for (int i = 0; i < maxlength; ++i) {
                input += "9";
            }
            return input;
        } else {
            return formatLeftSide(input, maxlength, inputLength, fill);
        }

    }

    /**
     * bigIntegerFormatRightSide.
     * @param input String
     * @param maxlength int
     * @param fill String
     * @return String
     */
    public static String bigIntegerFormatRightSide(String input, int maxlength, String fill) {
        int inputLength = input.length();
        if (inputLength > maxlength) {
            input = "";
            for (int i = 0; i < maxlength; ++i) {
                input += "9";
            }
            return input;
        } else {
            return formatRightSide(input, maxlength, inputLength, fill);
        }
    }

    ///////////////////////////////////////////////////////////
    //Has decimal point digital formatting
    ///////////////////////////////////////////////////////////

    /**
     * bigDecimalFormatRightSide.
     * @param input BigDecimal
     * @param maxlength int
     * @param scale int
     * @param fill String
     * @return String
     */
    public static String bigDecimalFormatRightSide(BigDecimal input, int maxlength, int scale, String fill) {
        // HALF_UP rounding: 1.005 at scale 2 gives "1.01". The length check includes the point and
        // any sign.
        String out = input.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
        int inputLength = out.length();
        if (inputLength > maxlength) {
            out = "";
            // On overflow the result is all nines with the point kept at scale. For example,
            // length 6 and scale 2 give "999.99".
            for (int i = 0; i < (maxlength - scale - 1); ++i) {
                out += "9";
            }
            out += ".";
            for (int i = 0; i < scale; ++i) {
                out += "9";
            }
            return out;
        } else {
            return formatRightSide(out, maxlength, inputLength, fill);
        }
    }

    /**
     * bigDecimalFormatLeftSide.
     * @param input BigDecimal
     * @param maxlength int
     * @param scale int
     * @param fill String
     * @return String
     */
    public static String bigDecimalFormatLeftSide(BigDecimal input, int maxlength, int scale, String fill) {
        String out = input.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
        int inputLength = out.length();
        if (inputLength > maxlength) {
            out = "";
            for (int i = 0; i < (maxlength - scale - 1); ++i) {
                out += "9";
            }
            out += ".";
            for (int i = 0; i < scale; ++i) {
                out += "9";
            }
            return out;
        } else {
            return formatLeftSide(out, maxlength, inputLength, fill);
        }
    }


    /**
     * formatLeftSide.
     * @param input String
     * @param maxlength int
     * @param inputLength int
     * @return String
     */
    private static String formatLeftSide(String input, int maxlength, int inputLength) {
        return formatLeftSide(input, maxlength, inputLength, "");
    }

    /**
     * formatLeftSide.
     * @param input String
     * @param maxlength int
     * @param inputLength int
     * @param fill String
     * @return String
     */
    private static String formatLeftSide(String input, int maxlength, int inputLength, String fill) {
        StringBuilder out = new StringBuilder(input);
        // Pads on the right up to maxlength. Nothing is added when inputLength already reaches
        // maxlength.
        for (int i = maxlength - inputLength; i > 0; --i) {
            // Only the exact fill "nul" pads with NUL characters. Any other fill value pads with
            // spaces.
            if (fill.equals("nul")) { //Filled with nul
                out.append(nulChar);
            } else {
                out.append(emptyChar);
            }
        }
        return out.toString();
    }

    /**
     * formatRightSide.
     * @param input String
     * @param maxlength int
     * @param inputLength int
     * @return String
     */
    private static String formatRightSide(String input, int maxlength, int inputLength) {
        return formatRightSide(input, maxlength, inputLength, "");
    }

    /**
     * formatRightSide.
     * @param input String
     * @param maxlength int
     * @param inputLength int
     * @param fill String
     * @return String
     */
    private static String formatRightSide(String input, int maxlength, int inputLength, String fill) {
        StringBuilder out = new StringBuilder(input);
        // Pads on the left, which right-aligns the input.
        for (int i = maxlength - inputLength; i > 0; --i) {
            if (fill.equals("nul")) { //Filled with nul
                out.insert(0, nulChar);
            } else {
                out.insert(0, emptyChar);
            }
        }
        return out.toString();
    }

    /**
     * isNumeric.
     * @param str String
     * @return boolean
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        return pattern.matcher(str).matches();
    }

    /**
     * numberRightMove.
     * @param sNumber String
     * @param movelength int
     * @return String
     */
    public static String numberRightMove(String sNumber, int movelength) {
        String ret = "";
        String integer = "";
        String decimal = "";
        String negtive = "";
        int i = 0;

        if (sNumber.equals("")) {
            return "";
        }

        // The sign is removed while digits are shifted and put back at the end.
        if (sNumber.indexOf("-") == 0) {
            negtive = "-";
            sNumber = sNumber.substring(1);
        }

        i = sNumber.indexOf(".");

        if (i == -1) {
            i = sNumber.length();
            integer = sNumber;
        } else {
            integer = sNumber.substring(0, i);
            decimal = sNumber.substring(i + 1);
        }

        //Prohibit users from putting leading 0 at will
        if (integer.equals("0") || Long.parseLong(integer) == 0) {
            // A zero integer part is dropped so it doesn't become a leading digit. For example,
            // "0.05" with 2 gives "5".
            integer = "";
        }

        if (decimal.length() <= movelength) {
            String temp = "";

            for (i = 0; i < movelength - decimal.length(); i++) {
                temp = temp + "0";
            }
            ret = integer + decimal + temp;
            // An all-zero result collapses to "0". Otherwise leading zeros are stripped.
            if (Float.parseFloat(ret) == 0) {
                ret = "0";
            } else {
                while (ret.substring(0, 1).equals("0")) {
                    ret = ret.substring(1);
                }
            }
        } else {
            integer = integer + decimal.substring(0, movelength);
            if (Long.parseLong(integer) == 0) {
                integer = "0";
            } else {
                // The round trip through long drops leading zeros. For example, "0.0123" with 2
                // gives "1.23".
                integer = Long.parseLong(integer) + "";
            }
            decimal = decimal.substring(movelength);

            ret = integer + "." + decimal;
        }
        ret = negtive + ret;
        return ret;
    }

    /**
     * numberLeftMove.
     * @param sNumber String
     * @param movelength int
     * @return String
     */
    public static String numberLeftMove(String sNumber, int movelength) {
        String ret = "";
        String integer = "";
        String decimal = "";
        String negtive = "";
        int i = 0;

        if (sNumber.equals("")) {
            return "";
        }

        if (sNumber.indexOf("-") == 0) {
            negtive = "-";
            sNumber = sNumber.substring(1);
        }

        i = sNumber.indexOf(".");

        if (i == -1) {
            i = sNumber.length();
            integer = sNumber;
        } else {
            integer = sNumber.substring(0, i);
            decimal = sNumber.substring(i + 1);
        }

        if (integer.length() <= movelength) {
            // When the integer part is too short, zeros are added after "0." to make up the
            // difference.
            String temp = "0.";
            for (i = 0; i < movelength - integer.length(); i++) {
                temp = temp + "0";
            }
            ret = temp + integer + decimal;
        } else {
            String integer2 = integer.substring(0, integer.length()
                    - movelength);
            decimal = integer.substring(integer.length() - movelength)
                    + decimal;
            ret = integer2 + "." + decimal;
        }

        return negtive + ret;
    }

}
