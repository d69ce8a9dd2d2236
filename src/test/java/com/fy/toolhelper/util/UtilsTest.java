/*
 * Pins the behaviour of StringUtils, ValidateUtils and ExceptionUtils by worked examples.
 */
package com.fy.toolhelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void stringUtils() {
		// The null part is skipped and 1 is converted to text, giving "a1b".
		assertEquals("a1b", StringUtils.concatAsStr("a", null, 1, "b"));
		// ".do" matches as a suffix; "/tool" fails although it is a prefix; "/a*c" matches
		// "x/abcz" but not "/cba"; "**" matches nothing here.
		assertTrue(StringUtils.matchesUrlPattern("/tool/run.do", ".do"));
		assertFalse(StringUtils.matchesUrlPattern("/tool/run.do", "/tool"));
		assertTrue(StringUtils.matchesUrlPattern("x/abcz", "/a*c"));
		assertFalse(StringUtils.matchesUrlPattern("/cba", "/a*c"));
		assertFalse(StringUtils.matchesUrlPattern("/abc", "**"));
		// Result is the prefix plus 32 uppercase hex digits, with no dashes; a null prefix adds
		// nothing.
		String uuid = StringUtils.generateUUIDStr("U-");
		assertTrue(uuid, uuid.matches("U-[0-9A-F]{32}"));
		assertTrue(StringUtils.generateUUIDStr(null).matches("[0-9A-F]{32}"));
	}

	@Test
	public void validateUtils() {
		// Comparison ignores case; a null array or a null value gives false.
		assertTrue(ValidateUtils.isStringIn("get", "POST", "GET"));
		assertFalse(ValidateUtils.isStringIn("get", (String[]) null));
		assertFalse(ValidateUtils.isStringIn(null, "get"));
		assertTrue(ValidateUtils.isObjIn(1, 2, 1));
		// Integer 1 and Long 1 are not equal, so the type must match.
		assertFalse(ValidateUtils.isObjIn(1, 1L));
		// A single space passes, while "NULL" in any case and "" fail.
		assertTrue(ValidateUtils.validateString(" "));
		assertFalse(ValidateUtils.validateString("NULL"));
		assertFalse(ValidateUtils.validateString(""));
		// Leading zeros are allowed; a negative value and "Undefined" are rejected.
		assertTrue(ValidateUtils.validateIDString("0042"));
		assertFalse(ValidateUtils.validateIDString("-1"));
		assertFalse(ValidateUtils.validateIDString("Undefined"));
	}

	@Test
	public void exceptionLinesWithAndWithoutPrefix() {
		Exception ex = new Exception("boom");
		// A null prefix keeps every stack frame; the package prefix keeps only frames of classes
		// under it, here just this test method.
		List<String> all = ExceptionUtils.getExceptionCodeLineNumberMsg(ex, null);
		List<String> own = ExceptionUtils.getExceptionCodeLineNumberMsg(ex, "com.fy.toolhelper");
		assertEquals(ex.getStackTrace().length, all.size());
		assertEquals(1, own.size());
		assertTrue(own.get(0), own.get(0).startsWith(
				"com.fy.toolhelper.util.UtilsTest.exceptionLinesWithAndWithoutPrefix(UtilsTest.java:"));
		assertTrue(ExceptionUtils.getExceptionCodeLineNumberMsg(null, null).isEmpty());
	}
}
