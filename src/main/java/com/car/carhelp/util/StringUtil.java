/*
 * Static helpers for null- and blank-tolerant checks, sizes and parsing of strings, arrays and
 * collections, plus date text, relative-time and distance labels, list joining, red keyword
 * highlighting and regex format checks. A String counts as empty when it is null or only
 * whitespace, so many helpers return a default for blank input instead of throwing. parseDate,
 * parseDateTime and parseDateTime2 end in parseDate(style, date), and formatDate, formatTime,
 * formatDateTime and format(Date) end in formatDateTime(style, date, default). Each of these
 * builds a new SimpleDateFormat per call, and the class holds no fields.
 */
package com.car.carhelp.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Returns valueset untouched unless it is null or only whitespace, so " a " comes back as " a
	 * " rather than trimmed.
	 */
	public static final String isSet(String valueset, String str) {
		return isEmpty(valueset) ? str : valueset;
	}

	public static final String isSet(boolean flag, String str1, String str2) {
		return flag ? str1 : str2;
	}

	public static final int size(List list) {
		return isEmpty(list) ? 0 : list.size();
	}

	public static final int size(Map map) {
		return isEmpty(map) ? 0 : map.size();
	}

	public static final int size(String[] array) {
		return isEmpty(array) ? 0 : array.length;
	}

	public static final int size(Object[] array) {
		return isEmpty(array) ? 0 : array.length;
	}

	public static final boolean isContain(String[] array, String value) {
		if (isEmpty(array) || isEmpty(value)) {
			return false;
		}
		int size = size(array);
		for (int i = 0; i < size; i++) {
			if (isSame(array[i], value)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isContain(String content, String value) {
		if (isEmpty(content) || isEmpty(value)) {
			return false;
		}
		return content.indexOf(value) != -1;
	}

	public static final boolean isContain(List list, Object object) {
		if (isEmpty(list)) {
			return false;
		}
		return list.contains(object);
	}

	/**
	 * Only null counts as empty here, and size(Object[]) resolves to this overload, so an empty
	 * Object array is not empty but still reports length 0.
	 */
	public static final boolean isEmpty(Object object) {
		return object == null;
	}

	public static final boolean isEmpty(String string) {
		return string == null || string.trim().length() == 0;
	}

	public static final boolean isEmpty(String[] object) {
		return object == null || object.length == 0;
	}

	public static final boolean isEmpty(int[] array) {
		return array == null || array.length == 0;
	}

	public static final boolean isEmpty(StringBuffer sb) {
		return sb == null || sb.length() == 0;
	}

	public static final boolean isEmpty(List list) {
		return list == null || list.size() == 0;
	}

	public static final boolean isEmpty(Set set) {
		return set == null || set.size() == 0;
	}

	public static final boolean isEmpty(Map map) {
		return map == null || map.size() == 0;
	}

	/**
	 * Two blank strings are equal; otherwise both are trimmed and compared case-insensitively, so
	 * " ABC" equals "abc ".
	 */
	public static final boolean isSame(String string1, String string2) {
		if (isEmpty(string1) && isEmpty(string2)) {
			return true;
		}
		if (isEmpty(string1) || isEmpty(string2)) {
			return false;
		}
		return string1.trim().equalsIgnoreCase(string2.trim());
	}

	public static final int parseInt(String string) {
		return isInt(string) ? Integer.parseInt(string) : 0;
	}

	public static final int parseInt(String string, int defaultint) {
		return isInt(string) ? Integer.parseInt(string) : defaultint;
	}

	/**
	 * isEmpty trims but Integer.parseInt does not, so " 5" passes the blank check, fails parsing
	 * and yields false; values outside the int range also yield false.
	 */
	public static final boolean isInt(String string) {
		boolean flag = false;
		if (StringUtil.isEmpty(string)) {
			return flag;
		}
		try {
			Integer.parseInt(string);
			flag = true;
		} catch (NumberFormatException _e) {
		}
		return flag;
	}

	public static final boolean isLegnth(String pass, int min, int max) {
		return pass.length() >= min && pass.length() <= max ? true : false;
	}

	public static final boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits starting with 13x, 15x (x any digit but 4), 18x or 177, with
		// no spaces or country code.
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(177))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static final boolean compare(double num1, double num2) {
		if (num1 >= num2) {
			return true;
		} else {
			return false;
		}
	}

	public static final Date parseDate(long date) {
		return new Date(date);
	}

	public static final Date parseDate(String date) {
		return parseDate("yyyy-MM-dd", date);
	}

	public static final Date parseDateTime(String date) {
		return parseDate("yyyy-MM-dd HH:mm:ss", date);
	}
	
	public static final Date parseDateTime2(String date) {
		return parseDate("yyyy-MM-dd HH:mm", date);
	}

	public static final Date parseDate(String date, Date _default) {
		return !isEmpty(date) ? parseDate("yyyy-MM-dd", date) : _default;
	}

	/**
	 * A blank style or date returns the current time rather than null, and a parse failure prints
	 * the trace and also returns the current time. SimpleDateFormat is lenient by default, so
	 * month 13 rolls into the next year.
	 */
	public static final Date parseDate(String style, String date) {
		Date _date = null;
		if (isEmpty(style) || isEmpty(date)) {
			return new Date();
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(style);
			_date = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			_date = new Date();
		}
		return _date;
	}

	public static final String formatDate(Date date) {
		return formatDateTime("yyyy-MM-dd", date, null);
	}

	public static final String formatDate(Date date, String _default) {
		return formatDateTime("yyyy-MM-dd", date, _default);
	}

	public static final String formatTime(Date date) {
		return formatDateTime("HH:mm:ss", date, null);
	}

	public static final String formatTime(Date date, String _default) {
		return formatDateTime("HH:mm:ss", date, _default);
	}

	public static final String formatDateTime(Date date) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, null);
	}

	public static final String formatDateTime(String style, Date date) {
		return formatDateTime(style, date, null);
	}

	/**
	 * A null date or blank style returns _default; otherwise the formatted text goes through
	 * format(data, default), which trims it and falls back to _default only if it is blank.
	 */
	public static final String formatDateTime(String style, Date date,
			String _default) {
		if (isEmpty(style) || isEmpty(date)) {
			return _default;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(style);
		String datas = sdf.format(date);
		return format(datas, _default);
	}

	public static final String format(Date date) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, null);
	}

	public static final String format(Date date, String _default) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, _default);
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded or separated, so month 3
	 * day 5 appends "35" and month 11 day 12 appends "1112".
	 */
	public static final String formatDateStyle() {
		Calendar day = Calendar.getInstance();
		String year = String.valueOf(day.get(Calendar.YEAR));
		String month = String.valueOf(day.get(Calendar.MONTH) + 1);
		String date = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
		return new StringBuilder(year).append(month)
				.append(date).toString();
	}

	public static final String format(String data) {
		return format(data, "");
	}

	public static final String format(String data, String _default) {
		return !isEmpty(data) ? data.trim() : _default;
	}

	/**
	 * Keeps the first three characters and everything from index 7, replacing indices 3 to 6:
	 * "13812345678" becomes "138****5678". The input needs at least 7 characters.
	 */
	public static final String replacePhone(String phone) {
		return new StringBuilder(phone.substring(0, 3)).append("****")
				.append(phone.substring(7, phone.length())).toString();
	}

	/**
	 * Reads the input as whole metres: "1500" gives 1.5, formatted with two decimals plus a unit
	 * suffix. Above 500 a fixed text is returned, and blank input returns null.
	 */
	public static final String convertTodouble(String disatnce) {
		String distan = null;
		if (isEmpty(disatnce)) {
			return distan;
		}
		double m = Integer.parseInt(disatnce) / 1000.0;
		if (m > 500) {
			distan = "未获取距离";
		} else {
			DecimalFormat df = new DecimalFormat("######0.00");
			distan = new StringBuilder(df.format(m))
					.append("公里").toString();
		}
		return distan;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm" and buckets elapsed whole minutes. Under 1, including future
	 * times, gives a fixed text, and 1 to 59 gives the count with a suffix. 60 to 299 gives an
	 * hour text, so 90 minutes lands in the one-hour bucket. From 300 on, the input string is
	 * returned unchanged, and an unparseable string becomes the current time, which means 0
	 * minutes.
	 */
	public static final String dateBetween(String dateStr) {
		if (isEmpty(dateStr)) {
			dateStr = "";
		} else {
			Date date = parseDateTime2(dateStr);
			long time = date.getTime();
			long day = System.currentTimeMillis() - time;
			int data = (int) (day / 1000 / 60);
			if (data < 1) {
				dateStr = "刚刚";
			} else if (data < 60) {
				dateStr = new StringBuilder(String.valueOf(data)).append("分钟前")
						.toString();
			} else if (data < 120) {
				dateStr = "1小时前";
			} else if(data < 180){
				dateStr = "2小时前";
			} else if(data < 240){
				dateStr = "3小时前";
			} else if(data < 300){
				dateStr = "4小时前";
			}
		}
		return dateStr;
	}
	
	/**
	 * A first value of 0 reports true; otherwise the absolute gap must exceed 86,400,000 ms, so
	 * exactly one day gives false and one millisecond more gives true.
	 */
	public static final boolean dateBetween(long date1ong,long date2long){
		boolean flag = false;
		if(date1ong == 0){
			return true;
		}
		Date date1 = parseDate(date1ong);
		Date date2 = parseDate(date2long);
		long time1=date1.getTime(); 
		long time2=date2.getTime(); 
		long diff ; 
		if(time1<time2) 
		{ 
		   diff = time2-time1; 
		} 
		else 
		{ 
		   diff = time1-time2; 
		} 
		if(diff > 1000L * 60 * 60 * 24){
			flag = true;
		}
		
		return flag;
	}
	
	/**
	 * Appends the separator after every item and then cuts one trailing character: ["a","b"] with
	 * "," gives "a,b".
	 */
	public static final String converToUrls(List<String> ul,String splite) {
		String urlLink = "";
		if (ul == null || ul.size() == 0) {
			return urlLink;
		}
		for (String url : ul) {
			urlLink += url + splite;
		}
		urlLink = urlLink.substring(0, urlLink.length() - 1);
		return urlLink;
	}
	
	public static final String converToUrls(Map<Integer,String> ul,String splite) {
		String urlLink = "";
		if (ul == null || ul.size() == 0) {
			return urlLink;
		}
		for (Integer urlObject : ul.keySet()) {
			String url = ul.get(urlObject);
			if(!isEmpty(url)){
				urlLink += url + splite;
			}
		}
		if (urlLink.length() > 0) {
			urlLink = urlLink.substring(0, urlLink.length() - 1);
		}
		return urlLink;
	}
	
	public static final String[] converToUrl(String urls,String splitExpressione) {
		return isEmpty(urls) ? null : urls.split(splitExpressione);
	}
	
	/**
	 * Searches the tail after each match and shifts the found index back by keywordTempIndex, so
	 * matches never overlap. "ab" in "xabab" colours 1–3 and 3–5, while "aa" in "aaa" colours only
	 * 0–2.
	 */
	public static final SpannableStringBuilder putstr(String keyword,
			String docInfo) {
		int keywordTempIndex, keywordIndex = docInfo.indexOf(keyword);
		SpannableStringBuilder style = new SpannableStringBuilder(docInfo);

		while (keywordIndex != -1) {
			style.setSpan(new ForegroundColorSpan(Color.RED), keywordIndex,
					keywordIndex + keyword.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			keywordTempIndex = keywordIndex + keyword.length();
			keywordIndex = docInfo.substring(keywordTempIndex, docInfo.length())
			.indexOf(keyword);
			if (keywordIndex != -1)
				keywordIndex += keywordTempIndex;
		}

		return style;
	}
	

	public static final double parseDouble(String string) {
		return isDouble(string)?Double.parseDouble(string):0;
	}
	public static final double parseDouble(String string,double doubledefault) {
		return isDouble(string)?Double.parseDouble(string):doubledefault;
	}
	/**
	 * Unlike isInt, surrounding whitespace passes here because Double.parseDouble trims it, and
	 * forms such as "1e3" and "NaN" pass too.
	 */
	public static boolean isDouble(String string){
		boolean isd=false;
		if(!isEmpty(string)){
			try{
				Double.parseDouble(string);
				isd=true;
			}catch(Exception e){
				isd=false;
			}
		}
		return isd;
	}

	/**
	 * Returns time1 - time2 in milliseconds, held within the int range. A blank date counts as 0,
	 * and any parse failure returns 0.
	 */
	public static final int compareToDate(String date1, String date2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time1=0,time2=0;
		int difference=0;
		try {
			if(!isEmpty(date1)){
			Date d1 = df.parse(date1);
			time1=d1.getTime();
			}
			if(!isEmpty(date2)){
			Date d2 = df.parse(date2);
			time2=d2.getTime();
			}
			// Integer.MAX_VALUE milliseconds is about 24.8 days, so larger gaps saturate at the
			// int limit.
			difference=(int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, time1-time2));
		} catch (Exception e) {
           
		}
		return difference;
	}
	
	
	
	
	/**
	 * Exactly seven characters: one CJK character, one ASCII letter, four letters, digits or
	 * underscores, then one letter, digit, underscore or CJK character.
	 */
	public static final boolean isCarlince(String carlince) {

		String str = "^[\u4e00-\u9fa5]{1}[a-zA-Z]{1}[a-zA-Z_0-9]{4}[a-zA-Z_0-9_\u4e00-\u9fa5]$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(carlince);
		return m.matches();
	}

	public static final boolean isChineseEnglishMath(String string) {
		String regex = "^[a-zA-Z0-9\u4E00-\u9FA5]+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(string);
		return m.matches();
	}
	
	/**
	 * Only ASCII 0 to 9 match, whereas Character.isDigit also accepts other Unicode digits.
	 */
	public static boolean isDigit(char c) {  
        Pattern pattern = Pattern.compile("[0-9]");  
        return pattern.matcher(String.valueOf(c)).matches();  
    }  

}
