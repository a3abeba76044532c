/*
 * Contract for an outbound request whose execute returns its result as a map.
 */
package com.ixsadex.apollojj.call;

import java.util.Map;

public interface Call {

    public Map<String, Object> execute() throws Exception;
    public void close();
}
