/*
 * Starts an upload of fields and one file, or repeats one with resubmit.
 */
package com.kk.poem.net.group;

import java.util.Map;

public interface MultipartSubmitter {
    void submit(String url, Map<String, String> params, String filePath);

    void resubmit(String url, Map<String, String> params, String filePath);
}
