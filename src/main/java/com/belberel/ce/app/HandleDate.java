/*
 * Converts between dates, millisecond counts since midnight and fixed-width digit strings.
 * getMillisFromTime turns the current local time into such a count, and getTimeFromMillis turns a
 * count back into epoch milliseconds for today. The centi-second helpers pad or trim digit strings
 * to eight or nine places around the HHmmssSSS pattern. The static helpers need no instance, and
 * the logger is used only when getTimeFromMillis cannot parse.
 */
package com.belberel.ce.app;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class HandleDate
{
  private Logger logger;
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  private static final DateFormat millisDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

  private static final int millisPerHour = 3600000;//60*60000
  private static final int millisPerMinute = 60000;//60*1000
  private static final int millisPerSecond = 1000;

  private static final DateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
  private static final DateFormat millTimeFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");

  public HandleDate(Logger logger)
    throws Exception
  {
    this.logger = logger;
  }

  /**
   * Builds a new SimpleDateFormat from the pattern on each call; a null date gives an empty
   * string.
   */
  public String format(Date d, String format) {
    if (d != null) {
      DateFormat df = new SimpleDateFormat(format);
      return df.format(d);
    }
    return "";
  }

  public String getToday()
  {
    return dateFormat.format(new Date());
  }

  /**
   * Milliseconds since local midnight. For example, 15:10:24.093 gives
   * 15*3600000 + 10*60000 + 24*1000 + 93 = 54624093.
   */
  public int getMillisFromTime() {
    Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    int second = c.get(Calendar.SECOND);
    int millis = c.get(Calendar.MILLISECOND);

    // The latest time of day, 23:59:59.999, gives 86399999, well within int range.
    return hour * millisPerHour + minute * millisPerMinute + second * millisPerSecond + millis;
  }

	/**
	 * Appends today's yyyyMMdd, then the count split into two-digit hour, minute and second and a
	 * three-digit millisecond, and parses the 17 digits in local time. For 54624093 the hour is
	 * 15, the minute is 624093 / 60000 = 10, the second is 24093 / 1000 = 24 and the millisecond
	 * is 93, so the text ends 151024093.
	 */
	public long getTimeFromMillis(int millis) {
		StringBuffer buffer = new StringBuffer(20);
		buffer.append(getToday());
		int num;
		
		num = millis / millisPerHour;
		if (num < 10)
			buffer.append('0');
		buffer.append(num);

		num = (millis % millisPerHour) / millisPerMinute;
		if (num < 10)
			buffer.append('0');
		buffer.append(num);

		num = (millis % millisPerMinute) / millisPerSecond;
		if (num < 10)
			buffer.append('0');
		buffer.append(num);

		// Pads to three digits, so 5 becomes 005 and 93 becomes 093.
		num = millis % millisPerSecond;
		if (num < 10)
			buffer.append("00");
		else if (num < 100)
			buffer.append('0');
		buffer.append(num);
		
		Date d;
		// If parsing fails, the error is logged and the current time is returned instead.
		try{
			d = millisDateFormat.parse(buffer.toString());
		}catch(ParseException e){
			logger.error("HandleDate.getTimeFromMillis():parser errror.",e);
			d = new Date();
		}

		return d.getTime();
	}

	/**
	 * Synchronized so that concurrent callers never use the shared millTimeFormat at the same
	 * moment.
	 */
	public static synchronized String formatDateMills() {
		return millTimeFormat.format(new Date());
	}

	/**
	 * Parses datestr with the tformat pattern and writes it back out with the format pattern; a
	 * ParseException is thrown when the start of datestr does not match tformat.
	 */
	public static String parserAndFormatDateString(String tformat, String format, String datestr) throws ParseException {
		DateFormat tdf = new SimpleDateFormat(tformat);
		DateFormat df = new SimpleDateFormat(format);
        
        return df.format(tdf.parse(datestr));
	}

	/**
	 * Forces exactly eight characters: longer values keep their first eight, shorter ones get
	 * zeros on the right ("1234" becomes "12340000"), and null or empty gives eight zeros.
	 */
	public static String formatCentiSec(String value) {
        String ret = "00000000";
        if (value == null || value.equals("")) {
            return ret;
        }
        if (value.length() > 8) {
            ret = value.substring(0, 8);
        } else if (value.length() < 8) {
            ret = value;
            for (int i = 8 - value.length(); i > 0; i--) {
                ret += "0";
            }
        } else {
            ret = value;
        }

        return ret;
    }

    /**
     * Integer division by 10 drops the last digit, so 09:05:03.125 gives 090503125 and then
     * 9050312. parseInt loses the leading zero, and parserCentiSec restores it.
     */
    public static String formatCentiSec() {
    	String centiSecText = timeFormat.format(new Date());
		int centiSec = Integer.parseInt(centiSecText)/10;
		
        return Integer.toString(centiSec);
    }

    /**
     * Rebuilds the 9-digit HHmmssSSS form. A shorter input regains its lost leading zeros, and
     * every input gets a trailing 0. For example, "9050312" becomes "090503120" and "50312"
     * becomes "000503120".
     */
    public static Date parserCentiSec(String text) throws ParseException {
    	String adjusted = "";
    	// "00000000".substring(length) gives 8 - length zeros, so five characters get three zeros;
    	// an empty text becomes nine zeros.
    	if (text.length() < 8){
    		adjusted = "00000000".substring(text.length()) + text + "0";
    	}else if(text.length() == 8){
    		adjusted = text + "0";
    	}else{
    		adjusted = text;
    	}

        // The pattern has only time fields, so the Date falls on the parser's epoch day.
        return timeFormat.parse(adjusted);
    }
    
    /**
     * Pads a time on the left with zeros to the six digits of HHmmss, so "93000" becomes "093000".
     */
    public static String formatHHmmss(String time) {
        String ret = time;
        // Input of six or more characters is returned unchanged.
        while (ret.length() < 6) {
            ret = "0" + ret;
        }
        return ret;
    }

    /**
     * Builds a new formatter on each call, so no parser state is shared.
     */
    public static Date parserDateString(String d) throws ParseException{
    	DateFormat df = new SimpleDateFormat("yyyyMMdd");
    	return df.parse(d);
    }

  /**
   * Prints today's epoch milliseconds at 15:10:24.093, the sample count from getMillisFromTime's
   * comment.
   */
  public static void main(String[] args)
    throws Exception
  {
    Logger log = Logger.getLogger(HandleDate.class);
    HandleDate handleDate = new HandleDate(log);
    System.out.println(handleDate.getTimeFromMillis(54624093));
  }
}
