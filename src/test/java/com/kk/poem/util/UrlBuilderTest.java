/*
 * Checks that UrlBuilder form-encodes appended parameters and that signUrl adds a timestamp t,
 * then a sign made from the whole query plus SIGN_SALT.
 */
package com.kk.poem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlBuilderTest {

    @Test
    public void parametersAreEncodedAndJoined() {
        String url = UrlBuilder.appendParam("http://bbs.example/api/topic/add.do", "title", "春 晓&x=1");
        url = UrlBuilder.appendParam(url, "remark", null);
        // Values are UTF-8 percent-encoded with spaces as +, and & and = are escaped. A null value
        // gives an empty one.
        assertEquals("http://bbs.example/api/topic/add.do?title=%E6%98%A5+%E6%99%93%26x%3D1&remark=", url);
    }

    @Test
    public void signatureCoversTheWholeQueryAndComesLast() {
        String signed = UrlBuilder.signUrl("http://forum.example/api/topic/get.do?topicId=7");
        int sign = signed.indexOf("&sign=");
        // The signed part is everything between ? and &sign=, with t placed after the existing
        // parameters.
        String query = signed.substring(signed.indexOf('?') + 1, sign);
        assertTrue(query.matches("topicId=7&t=\\d+"));
        assertEquals(DeviceUtils.hexDigest((query + UrlBuilder.SIGN_SALT).getBytes()), signed.substring(sign + 6));
        // With no query, signUrl starts one with ?. The sign is 32 lowercase hex digits.
        assertTrue(UrlBuilder.signUrl("http://api.example/a.do").matches("http://api\\.example/a\\.do\\?t=\\d+&sign=[0-9a-f]{32}"));
    }
}
