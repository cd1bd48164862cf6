/*
 * Starts an upload of form fields plus one file path to a URL.
 */
package com.kk.poem.net.article;

import java.util.Map;

public interface FormSubmitter {
    void submit(String requestUrl, Map<String, String> params,
                String filePath);
}
