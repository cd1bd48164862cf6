package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Comments of an article (api/comment/list.do).
 */
public class ArticleCommentListRet extends BasicResp<List<Comment>> {
}
