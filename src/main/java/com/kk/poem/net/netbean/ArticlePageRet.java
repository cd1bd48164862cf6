/*
 * Gson fills Page.pageNo from data.pageNo, and a missing key leaves it 0.
 */
package com.kk.poem.net.netbean;

/**
 * The page an article is on (api/article/pageNo.do).
 */
public class ArticlePageRet extends BasicResp<ArticlePageRet.Page> {

    public static class Page {
        private int pageNo;

        public int getPageNo() {
            return pageNo;
        }
    }
}
