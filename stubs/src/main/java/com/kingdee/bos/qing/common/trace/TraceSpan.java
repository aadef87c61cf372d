/*
 * Stands in for the host platform's trace span: a plain span with a name, a start time and its
 * attributes; there is no tracing backend.
 */
package com.kingdee.bos.qing.common.trace;

import java.util.ArrayList;
import java.util.List;

public class TraceSpan {

    final String name;
    final long startNanos = System.nanoTime();
    final List<String> attributes = new ArrayList<>();

    TraceSpan(String name) {
        this.name = name;
    }

    public void addClassMethodAttribute(String classMethod) {
        attributes.add(classMethod);
    }
}
