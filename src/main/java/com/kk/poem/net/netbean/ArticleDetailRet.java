package com.kk.poem.net.netbean;

/**
 * One article (api/article/get.do); -551 when it does not exist.
 */
public class ArticleDetailRet extends BasicResp<Article> {
}
