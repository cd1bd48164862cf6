package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Comments of a poem article (api/comment/list.do).
 */
public class PoemArticleCommentRet extends BasicResp<List<Comment>> {
}
