/*
 * Creates a Call from call parameters and names the URI schemes it serves.
 */
package com.ixsadex.apollojj.call;

import com.ixsadex.apollojj.common.models.CallParams;

public interface CallBuilder {
    Call build(CallParams callParams) throws Exception;
    String[] getSchemes();
}
