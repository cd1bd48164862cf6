package com.kk.poem.net.netbean;

import java.util.List;

/**
 * A page of poem articles or recitations.
 */
public class PoemArticleRet extends BasicResp<List<PoemArticle>> {
}
