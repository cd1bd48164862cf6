package com.kk.poem.net.netbean;

/**
 * Reply to posting a comment (api/comment/add.do): data.vo is the new comment.
 */
public class ArticleCommentRet extends BasicResp<BasicResp.Vo<Comment>> {
}
