package com.kk.poem.net.netbean;

/**
 * Reply to posting a poem article or recitation (api/article/addPoemArticle.do,
 * addPoemAudio.do): data.vo is the new article.
 */
public class AddReplyPoemArticleRet extends BasicResp<BasicResp.Vo<PoemArticle>> {
}
