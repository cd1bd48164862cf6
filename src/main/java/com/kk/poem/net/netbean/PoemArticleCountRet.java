/*
 * data.count is the only value, and Gson leaves it 0 when it is absent, which reads the same as no
 * articles.
 */
package com.kk.poem.net.netbean;

/**
 * The number of articles on a poem (api/article/getPoemArticleCount.do).
 */
public class PoemArticleCountRet extends BasicResp<PoemArticleCountRet.PoemArticleCount> {

    public static class PoemArticleCount {
        private int count;

        public int getCount() {
            return count;
        }
    }
}
