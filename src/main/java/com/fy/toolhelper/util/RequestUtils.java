/*
 * Reads typed values from servlet request parameters, or from a Map<String, Object> through a
 * matching set of overloads. Every typed getter goes through getValidStringParameter, which uses
 * getStringParameter: blank text counts as absent, then the exact texts "null" and "undefined" do
 * too, and an absent value yields the caller's default, or null in the shorter overloads. Text
 * that is present but malformed makes the numeric, Base64 and date getters throw rather than fall
 * back to the default. List and enum conversion is handed to FormatUtils, and this class supplies
 * only the empty-list or default fallback.
 */
package com.fy.toolhelper.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request参数处理<br>
 * 此类部分方法参数内置了Map类型的重载方法
 */
public final class RequestUtils {

    /********************** String类型 **********************/
    public static String getStringParameter(HttpServletRequest request, String name) {
        return getStringParameter(request, name, null);
    }

    /**
     * A value made only of whitespace counts as absent, but a non-blank value is returned
     * untrimmed, so " 7 " comes back as " 7 " and every typed getter sees the spaces.
     */
    public static String getStringParameter(HttpServletRequest request, String name, String defaultString) {
        String temp = request.getParameter(name);
        if (temp != null && !temp.trim().isEmpty()) {
            return temp;
        }
        return defaultString;
    }

    public static String getValidStringParameter(HttpServletRequest request, String name) {
        return getValidStringParameter(request, name, null);
    }

    public static String getValidStringParameter(HttpServletRequest request, String name, String defaultString) {
        String temp = getStringParameter(request, name);
        if (temp != null) {
            // The match is exact and case-sensitive: "NULL" or " null" with a leading space is
            // returned as text, while "null" falls back to the default.
            if (!"undefined".equals(temp) && !"null".equals(temp)) {
                return temp;
            } else {
                return defaultString;
            }
        }
        return defaultString;
    }

    /**
     * Unlike the typed getters this reads through getStringParameter, so the texts "null" and
     * "undefined" reach the decoder instead of counting as absent; text outside the basic Base64
     * alphabet or with bad padding makes decode throw IllegalArgumentException.
     */
    public static String getBase64EncodingStringParameter(HttpServletRequest request, String name) {
        String temp = getStringParameter(request, name);
        if (temp == null) {
            return  null;
        }
        // Decoded bytes are read as UTF-8 text.
        return new String(Base64.getDecoder().decode(temp), StandardCharsets.UTF_8);
    }


    /********************** Boolean类型 **********************/
    public static Boolean getBooleanParameter(HttpServletRequest request, String name) {
        return getBooleanParameter(request, name, null);
    }

    public static Boolean getBooleanParameter(HttpServletRequest request, String name, Boolean defaultValue) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other present
            // text, such as "1" or "yes", gives false, never the default.
            return Boolean.valueOf(temp);
        }
        return defaultValue;
    }


    /********************** Double类型 **********************/
    public static Double getDoubleParameter(HttpServletRequest request, String name) {
        return getDoubleParameter(request, name, null);
    }

    public static Double getDoubleParameter(HttpServletRequest request, String name, Double defaultNum) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Double.valueOf ignores leading and trailing whitespace but throws
            // NumberFormatException for text such as "abc", so a malformed value never falls back
            // to defaultNum.
            return Double.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** Float类型 **********************/
    public static Float getFloatParameter(HttpServletRequest request, String name) {
        return getFloatParameter(request, name, null);
    }

    public static Float getFloatParameter(HttpServletRequest request, String name, Float defaultNum) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Float.parseFloat parses like the Float.valueOf used in the map overload; the float
            // is boxed on return, and "1e39" overflows to Infinity rather than throwing.
            return Float.parseFloat(temp);
        }
        return defaultNum;
    }


    /********************** Integer类型 **********************/
    public static Integer getIntegerParameter(HttpServletRequest request, String name) {
        return getIntegerParameter(request, name, null);
    }

    public static Integer getIntegerParameter(HttpServletRequest request, String name, Integer defaultNum) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Integer.valueOf does not trim, so " 7" throws NumberFormatException, as does
            // "2147483648", one past Integer.MAX_VALUE.
            return Integer.valueOf(temp);
        }
        return defaultNum;
    }

    /**
     * 获取数据, 从数组参数第一个开始找, 直到找到为止
     * @param request HttpServletRequest
     * @param names 参数名数组
     * @return 返回参数值, 没找到则返回null
     */
    public static Integer getIntegerParameter(HttpServletRequest request, String... names) {
        for (String name : names) {
            Integer result = getIntegerParameter(request, name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }


    /********************** Long类型 **********************/
    public static Long getLongParameter(HttpServletRequest request, String name) {
        return getLongParameter(request, name, null);
    }

    public static Long getLongParameter(HttpServletRequest request, String name, Long defaultNum) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Same parsing rules as the Integer getter over the long range, so
            // "9223372036854775808" throws NumberFormatException.
            return Long.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** BigDecimal类型 **********************/
    public static BigDecimal getBigDemicalParameter(HttpServletRequest request, String name) {
        return getBigDemicalParameter(request, name, null);
    }

    /**
     * Trimming lets " 1.5 " parse, which the Integer and Long getters would reject; text that is
     * not a decimal number throws NumberFormatException.
     */
    public static BigDecimal getBigDemicalParameter(HttpServletRequest request, String name, BigDecimal defaultNum) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // The text is read as it is, so no digit is lost: "1.10" gives 1.10, with scale 2.
            return new BigDecimal(temp.trim());
        }
        return defaultNum;
    }


    /********************** Enum类型 **********************/
    public static <T extends Enum<?>> T getEnumParameter(HttpServletRequest request, String name, Class<T> eClass) {
        String temp = getValidStringParameter(request, name);
        // A null class is treated like a missing value, so the four-argument overload then returns
        // its default; matching the text to a constant is left to FormatUtils.enumStrToEnum.
        if (temp == null || eClass == null) {
            return null;
        }
        return FormatUtils.enumStrToEnum(temp, eClass);
    }

    public static <T extends Enum<?>> T getEnumParameter(HttpServletRequest request, String name, Class<T> eClass, T defaultEnum) {
        // Any null from the three-argument call, whether from a missing value, a null class or the
        // converter, is replaced by defaultEnum.
        T temp = getEnumParameter(request, name, eClass);
        if (temp != null) {
            return temp;
        }
        return defaultEnum;
    }


    /********************** Date类型 **********************/
    public static Date getDateParameter(HttpServletRequest request, String name) {
        // With the default pattern, text holding only a day part and no time fails to parse and
        // throws.
        return getDateParameter(request, name, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date getDateParameter(HttpServletRequest request, String name, String format) {
        String temp = getValidStringParameter(request, name);
        if (temp == null) {
            return null;
        }
        // A new formatter per call keeps SimpleDateFormat, which holds parse state, from being
        // shared across threads; it uses the default time zone and is lenient, so a month of 13
        // rolls into the next year, and parse(String) may stop early and ignore trailing
        // characters.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            return sdf.parse(temp);
        } catch (ParseException e) {
            // Text that is present but not a date throws, as a bad number does.
            throw new IllegalArgumentException(e);
        }
    }


    /********************** JsonArray类型(字符串数组, 未做类型转换) **********************/
    public static List<String> getJsonArrayParameter(HttpServletRequest request, String name) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Absent, blank, "null" or "undefined" values give an immutable empty list; anything
            // else is converted by FormatUtils.arrayStr2List with its flag false.
            return FormatUtils.arrayStr2List(temp, false);
        }
        return Collections.emptyList();
    }

    public static List<String> getJsonArrayParameterWithoutRepeat(HttpServletRequest request, String name) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Same as getJsonArrayParameter except that arrayStr2List receives true.
            return FormatUtils.arrayStr2List(temp, true);
        }
        return Collections.emptyList();
    }

    public static List<String> getJsonArrayParameterKeepDecorate(HttpServletRequest request, String name) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Uses the three-argument arrayStr2List with false and true; the fallback is the same
            // immutable empty list.
            return FormatUtils.arrayStr2List(temp, false, true);
        }
        return Collections.emptyList();
    }

    /********************** JsonArray类型(Long数组, 已做类型转换) **********************/
    public static List<Long> getLongJsonArrayParameter(HttpServletRequest request, String name) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Conversion to Long is done by FormatUtils.arrayStr2LongList; only the empty-list
            // fallback is decided here.
            return FormatUtils.arrayStr2LongList(temp, false);
        }
        return Collections.emptyList();
    }

    public static List<Long> getLongJsonArrayParameterWithoutRepeat(HttpServletRequest request, String name) {
        String temp = getValidStringParameter(request, name);
        if (temp != null) {
            // Differs from getLongJsonArrayParameter only in passing true to arrayStr2LongList.
            return FormatUtils.arrayStr2LongList(temp, true);
        }
        return Collections.emptyList();
    }


    /********************** Map版本 **********************/
    /********************** String类型 **********************/
    public static String getStringParameter(Map<String, Object> map, String name) {
        return getStringParameter(map, name, null);
    }

    public static String getStringParameter(Map<String, Object> map, String name, String defaultString) {
        // Non-string map values are read through toString, so an Integer 7 becomes "7", and a
        // missing key gives the default; a null map throws NullPointerException here.
        Object temp = map.get(name);
        if (temp == null || temp.toString().trim().isEmpty()) {
            return defaultString;
        }
        return temp.toString();
    }

    public static String getValidStringParameter(Map<String, Object> map, String name) {
        return getValidStringParameter(map, name, null);
    }

    public static String getValidStringParameter(Map<String, Object> map, String name, String defaultString) {
        String temp = getStringParameter(map, name);
        if (temp != null) {
            if (!"undefined".equals(temp) && !"null".equals(temp)) {
                return temp;
            } else {
                return defaultString;
            }
        }
        return defaultString;
    }

    public static String getBase64EncodingStringParameter(Map<String, Object> map, String name) {
        // As in the request overload, the "null"/"undefined" check is skipped, and invalid Base64
        // throws IllegalArgumentException.
        String temp = getStringParameter(map, name);
        if (temp == null) {
            return  null;
        }
        return new String(Base64.getDecoder().decode(temp), StandardCharsets.UTF_8);
    }


    /********************** Boolean类型 **********************/
    public static Boolean getBooleanParameter(Map<String, Object> map, String name) {
        return getBooleanParameter(map, name, null);
    }

    public static Boolean getBooleanParameter(Map<String, Object> map, String name, Boolean defaultValue) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            // A Boolean.TRUE value also gives true, since its toString is "true"; anything else
            // present gives false.
            return Boolean.valueOf(temp);
        }
        return defaultValue;
    }


    /********************** Double类型 **********************/
    public static Double getDoubleParameter(Map<String, Object> map, String name) {
        return getDoubleParameter(map, name, null);
    }

    public static Double getDoubleParameter(Map<String, Object> map, String name, Double defaultNum) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            // A Double stored in the map comes back through toString, so 2.5 round-trips
            // unchanged.
            return Double.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** Float类型 **********************/
    public static Float getFloatParameter(Map<String, Object> map, String name) {
        return getFloatParameter(map, name, null);
    }

    public static Float getFloatParameter(Map<String, Object> map, String name, Float defaultNum) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            return Float.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** Integer类型 **********************/
    public static Integer getIntegerParameter(Map<String, Object> map, String name) {
        return getIntegerParameter(map, name, null);
    }

    public static Integer getIntegerParameter(Map<String, Object> map, String name, Integer defaultNum) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            // A Long 10 becomes "10" and parses, but a Double 1.0 becomes "1.0" and makes
            // Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** Long类型 **********************/
    public static Long getLongParameter(Map<String, Object> map, String name) {
        return getLongParameter(map, name, null);
    }

    public static Long getLongParameter(Map<String, Object> map, String name, Long defaultNum) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            // An Integer or Long value parses through its toString; a Double such as 3.0 becomes
            // "3.0" and throws, as in the Integer getter.
            return Long.valueOf(temp);
        }
        return defaultNum;
    }


    /********************** BigDecimal类型 **********************/
    public static BigDecimal getBigDemicalParameter(Map<String, Object> map, String name) {
        return getBigDemicalParameter(map, name, null);
    }

    public static BigDecimal getBigDemicalParameter(Map<String, Object> map, String name, BigDecimal defaultNum) {
        String temp = getValidStringParameter(map, name);
        if (temp != null) {
            // A Double 0.1 in the map becomes "0.1" via toString, so the result is exactly 0.1
            // rather than the binary value new BigDecimal(0.1) would give.
            return new BigDecimal(temp.trim());
        }
        return defaultNum;
    }


    /********************** Enum类型 **********************/
    public static <T extends Enum<?>> T getEnumParameter(Map<String, Object> map, String name, Class<T> eClass) {
        String temp = getValidStringParameter(map, name);
        // A null class returns null, as in the request overload, letting the four-argument
        // overload substitute its default.
        if (temp == null || eClass == null) {
            return null;
        }
        return FormatUtils.enumStrToEnum(temp, eClass);
    }

    public static <T extends Enum<?>> T getEnumParameter(Map<String, Object> map, String name, Class<T> eClass, T defaultEnum) {
        T temp = getEnumParameter(map, name, eClass);
        if (temp != null) {
            return temp;
        }
        return defaultEnum;
    }


    /********************** Date类型 **********************/
    public static Date getDateParameter(Map<String, Object> map, String name) {
        return getDateParameter(map, name, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date getDateParameter(Map<String, Object> map, String name, String format) {
        // "null" and "undefined" count as absent, as in the request variant.
        Object temp = getValidStringParameter(map, name);
        // A Date stored in the map reaches the parser as its toString text, which starts with a
        // weekday name, so it does not match the default pattern and throws
        // IllegalArgumentException.
        if (temp == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            return sdf.parse(temp.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /********************** JsonArray类型(字符串数组, 未做类型转换) **********************/
    public static List<String> getJsonArrayParameter(Map<String, Object> map, String name) {
        String temp = getValidStringParameter(map, name);
        // Missing, blank, "null" and "undefined" values all end in an immutable empty list.
        if (temp == null || temp.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return FormatUtils.arrayStr2List(temp, false);
    }

    public static List<String> getJsonArrayParameterWithoutRepeat(Map<String, Object> map, String name) {
        String temp = getValidStringParameter(map, name);
        if (temp == null || temp.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return FormatUtils.arrayStr2List(temp, true);
    }

    public static List<String> getJsonArrayParameterKeepDecorate(Map<String, Object> map, String name) {
        String temp = getValidStringParameter(map, name);
        // Only a null value leads to the empty list here; blank text was already turned into null
        // by getValidStringParameter.
        if (temp != null) {
            return FormatUtils.arrayStr2List(temp, false, true);
        }
        return Collections.emptyList();
    }

    /********************** JsonArray类型(Long数组, 已做类型转换) **********************/
    public static List<Long> getLongJsonArrayParameter(Map<String, Object> map, String name) {
        String temp = getValidStringParameter(map, name);
        // Long conversion is left to arrayStr2LongList; the flag is false here and true in the
        // WithoutRepeat variant.
        if (temp == null || temp.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return FormatUtils.arrayStr2LongList(temp, false);
    }

    public static List<Long> getLongJsonArrayParameterWithoutRepeat(Map<String, Object> map, String name) {
        String temp = getValidStringParameter(map, name);
        if (temp == null || temp.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return FormatUtils.arrayStr2LongList(temp, true);
    }

    /********************** 自定义方法 **********************/
    /**
     * 获取不含域名的完整请求地址(URL + Query-String)
     * @param request 当前请求
     * @return 返回请求地址和Query-String的参数
     */
    public static String getRequestUriWithQueryStr(HttpServletRequest request) {
        // The path comes from getServletPath, which excludes the host, the context path and any
        // path info; runs of slashes collapse to one, so "/a//b" becomes "/a/b".
        String requestUri = request.getServletPath().replaceAll("\\/+", "/");
        String queryString = request.getQueryString();
        // Without a query string only the path is returned; otherwise the raw, still URL-encoded
        // query is joined after "?", so "/a/b" with "x=1" gives "/a/b?x=1".
        if (queryString == null || queryString.isEmpty()) {
            return requestUri;
        }
        return StringUtils.concatAsStr(requestUri, "?", queryString);
    }


    /**
     * The private constructor blocks instances, so the class is used through its static methods.
     */
    private RequestUtils() {

    }
}
