package com.kk.poem.net.netbean;

/**
 * Reply to posting an article (api/article/add.do): data.vo is the new article.
 */
public class AddReplyArticleRet extends BasicResp<BasicResp.Vo<Article>> {
}
