/*
 * Formats a throwable's own stack frames as "class.method(file:line)" strings, keeping only frames
 * whose class name starts with the given prefix, or every frame when the prefix is null. Causes
 * and suppressed exceptions are not walked.
 */
package com.fy.toolhelper.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 异常工具类
 */
public class ExceptionUtils {

    /**
     * 获取报错的代码行数和信息
     * @param ex 报错异常
     * @param exceptionPrefix 异常包名前缀, 所有异常都会包括JDK和调用包(本包)等堆栈打印, 如果传了此参数则只返回以指定开头的包内容, 否则返回所有(JDK/本包/项目等)
     * @return 所有报错的代码位置
     */
    public static List<String> getExceptionCodeLineNumberMsg(Throwable ex, String exceptionPrefix) {
        // A null throwable gives an immutable empty list, while a real one gets a new mutable list
        // in stack order, top frame first.
        if (ex == null) {
            return Collections.emptyList();
        }
        StackTraceElement[] stackTraces = ex.getStackTrace();
        List<String> result = new LinkedList<>();
        for (StackTraceElement stackTrace : stackTraces) {
            if (exceptionPrefix == null || stackTrace.getClassName().startsWith(exceptionPrefix)) {
                result.add(stackTrace.getClassName() + "." + stackTrace.getMethodName() + "("
                        + stackTrace.getFileName() + ":" + stackTrace.getLineNumber() + ")");
            }
        }
        return result;
    }

    private ExceptionUtils() {

    }
}
