/*
 * Pins the conversions of RequestUtils, which reads a named value from a servlet request or a map
 * and turns it into a number, boolean, BigDecimal, enum, date, list or URI string. The asserts fix
 * the rules: "undefined", "null" and blank count as absent for typed and "valid" getters, which
 * then return the default or null. getStringParameter still returns a literal "null". Malformed
 * numbers throw NumberFormatException and malformed dates IllegalArgumentException. A getter given
 * several names returns the first usable one.
 */
package com.fy.toolhelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestUtilsTest {

	/**
	 * Its valueOf(Integer) picks the constant at that index, so code 1 is HIGH.
	 */
	enum Level {
		LOW, HIGH;

		public static Level valueOf(Integer code) {
			return values()[code];
		}
	}

	@Test
	public void typedValuesFromRequestWithDefaults() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("i", "5");
		// 12345678901 exceeds int range, so only the long getter can hold it.
		request.addParameter("l", "12345678901");
		request.addParameter("d", "1.5");
		request.addParameter("b", "TRUE");
		request.addParameter("u", "undefined");
		request.addParameter("n", "null");
		request.addParameter("blank", "  ");
		request.addParameter("money", "1.10");
		// Nineteen significant digits exceed what a double holds exactly, so equality shows the
		// value never passes through double.
		request.addParameter("big", "12345678901234567.89");
		assertEquals(Integer.valueOf(5), RequestUtils.getIntegerParameter(request, "i", 1));
		assertEquals(Long.valueOf(12345678901L), RequestUtils.getLongParameter(request, "l"));
		assertEquals(Double.valueOf(1.5), RequestUtils.getDoubleParameter(request, "d"));
		assertEquals(Float.valueOf(1.5f), RequestUtils.getFloatParameter(request, "d"));
		assertEquals(Boolean.TRUE, RequestUtils.getBooleanParameter(request, "b", false));
		// every digit is kept
		assertEquals(new BigDecimal("1.10"), RequestUtils.getBigDemicalParameter(request, "money"));
		assertEquals(new BigDecimal("12345678901234567.89"), RequestUtils.getBigDemicalParameter(request, "big"));
		// "undefined", "null" and blank count as absent
		assertEquals(Integer.valueOf(7), RequestUtils.getIntegerParameter(request, "u", 7));
		assertEquals("dft", RequestUtils.getValidStringParameter(request, "n", "dft"));
		// Unlike getValidStringParameter above, this keeps the literal "null".
		assertEquals("null", RequestUtils.getStringParameter(request, "n"));
		// Two spaces count as absent here, so the default is returned.
		assertEquals("dft", RequestUtils.getStringParameter(request, "blank", "dft"));
		assertNull(RequestUtils.getLongParameter(request, "missing"));
		// Names are tried in order: "missing" is absent, "u" is "undefined", and "i" gives 5.
		assertEquals(Integer.valueOf(5), RequestUtils.getIntegerParameter(request, "missing", "u", "i"));
	}

	@Test(expected = NumberFormatException.class)
	public void badNumberThrows() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("i", "five");
		RequestUtils.getIntegerParameter(request, "i", 1);
	}

	@Test
	public void enumByNameOrCodeAndUnknownGivesDefault() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// " HIGH " must match after trimming; "MEDIUM" is no constant, so LOW, the default, is
		// expected.
		request.addParameter("a", " HIGH ");
		request.addParameter("b", "1");
		request.addParameter("c", "MEDIUM");
		assertEquals(Level.HIGH, RequestUtils.getEnumParameter(request, "a", Level.class, Level.LOW));
		assertEquals(Level.HIGH, RequestUtils.getEnumParameter(request, "b", Level.class));
		assertEquals(Level.LOW, RequestUtils.getEnumParameter(request, "c", Level.class, Level.LOW));
	}

	@Test
	public void dateParsedAndBadDateThrows() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("t", "2026-01-02 03:04:05");
		request.addParameter("day", "2026-01-02");
		request.addParameter("bad", "yesterday");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(format.parse("2026-01-02 03:04:05"), RequestUtils.getDateParameter(request, "t"));
		// With only a date pattern, the result is midnight of that day.
		assertEquals(format.parse("2026-01-02 00:00:00"), RequestUtils.getDateParameter(request, "day", "yyyy-MM-dd"));
		try {
			RequestUtils.getDateParameter(request, "bad");
			fail("a bad date must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void jsonArrayParameters() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The plain getter drops the blank element but keeps duplicates and order; WithoutRepeat
		// keeps the first occurrence of each; KeepDecorate keeps quotes and the blank.
		request.addParameter("s", "[\"a\", \"b\", \"a\", \" \"]");
		request.addParameter("ids", "[3, 1, 3]");
		// Not JSON: the value is expected to split on commas, trim, and drop the empty piece,
		// giving x, y after repeats are removed.
		request.addParameter("csv", "x, y,,x");
		assertEquals(Arrays.asList("a", "b", "a"), RequestUtils.getJsonArrayParameter(request, "s"));
		assertEquals(Arrays.asList("a", "b"), RequestUtils.getJsonArrayParameterWithoutRepeat(request, "s"));
		assertEquals(Arrays.asList("\"a\"", "\"b\"", "\"a\"", "\" \""),
				RequestUtils.getJsonArrayParameterKeepDecorate(request, "s"));
		assertEquals(Arrays.asList(3L, 1L, 3L), RequestUtils.getLongJsonArrayParameter(request, "ids"));
		assertEquals(Arrays.asList(3L, 1L), RequestUtils.getLongJsonArrayParameterWithoutRepeat(request, "ids"));
		assertEquals(Arrays.asList("x", "y"), RequestUtils.getJsonArrayParameterWithoutRepeat(request, "csv"));
		// A missing parameter gives an empty list, not null.
		assertEquals(Collections.emptyList(), RequestUtils.getJsonArrayParameter(request, "missing"));
	}

	@Test
	public void valuesFromMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("i", 5);
		map.put("u", "undefined");
		map.put("e", "HIGH");
		map.put("ids", "[1,2,2]");
		map.put("t", "2026-01-02 03:04:05");
		map.put("big", "12345678901234567.89");
		assertEquals(new BigDecimal("12345678901234567.89"), RequestUtils.getBigDemicalParameter(map, "big"));
		assertEquals(Integer.valueOf(5), RequestUtils.getIntegerParameter(map, "i"));
		// "undefined" counts as absent in a map too, so the default 9 is returned.
		assertEquals(Long.valueOf(9), RequestUtils.getLongParameter(map, "u", 9L));
		assertEquals(Level.HIGH, RequestUtils.getEnumParameter(map, "e", Level.class, Level.LOW));
		assertEquals(Level.LOW, RequestUtils.getEnumParameter(map, "u", Level.class, Level.LOW));
		assertEquals(Arrays.asList(1L, 2L), RequestUtils.getLongJsonArrayParameterWithoutRepeat(map, "ids"));
		// Numbers in the array come back as strings, repeats included.
		assertEquals(Arrays.asList("1", "2", "2"), RequestUtils.getJsonArrayParameter(map, "ids"));
		assertTrue(RequestUtils.getDateParameter(map, "t") != null);
		assertNull(RequestUtils.getDateParameter(map, "u"));
	}

	@Test(expected = NumberFormatException.class)
	public void badNumberInArrayThrows() {
		Map<String, Object> map = new HashMap<>();
		// "x" cannot parse as a long, so the whole call throws rather than skipping it.
		map.put("ids", "[\"1\", \"x\"]");
		RequestUtils.getLongJsonArrayParameter(map, "ids");
	}

	@Test
	public void requestUriWithQueryString() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Runs of slashes collapse to one; the query string is then appended after "?" unchanged,
		// still percent-encoded.
		request.setServletPath("//tool///run");
		assertEquals("/tool/run", RequestUtils.getRequestUriWithQueryStr(request));
		request.setQueryString("a=1&b=%20");
		assertEquals("/tool/run?a=1&b=%20", RequestUtils.getRequestUriWithQueryStr(request));
	}
}
