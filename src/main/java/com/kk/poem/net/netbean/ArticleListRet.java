package com.kk.poem.net.netbean;

import java.util.List;

/**
 * A page of articles (api/article/list.do, pubList.do, userPubList.do).
 */
public class ArticleListRet extends BasicResp<List<Article>> {
}
