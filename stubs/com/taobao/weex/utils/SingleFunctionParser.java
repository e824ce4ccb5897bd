/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.SingleFunctionParser (plain stand-in of the
 * engine): reads the arguments of one CSS-style function, e.g. cubic-bezier(a, b, c, d).
 */
package com.taobao.weex.utils;

import java.util.ArrayList;
import java.util.List;

public class SingleFunctionParser<T> {

    public interface FlatMapper<V> {
        V map(String raw);
    }

    private final String source;
    private final FlatMapper<T> mapper;

    public SingleFunctionParser(String source, FlatMapper<T> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    /** The mapped arguments of functionName(...) in the source, null when it is not there. */
    public List<T> parse(String functionName) {
        int start = source.indexOf(functionName + "(");
        int close = start < 0 ? -1 : source.indexOf(')', start);
        if (close < 0) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (String raw : source.substring(start + functionName.length() + 1, close).split(",")) {
            result.add(mapper.map(raw.trim()));
        }
        return result;
    }
}
