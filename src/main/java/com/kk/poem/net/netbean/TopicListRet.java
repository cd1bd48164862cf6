package com.kk.poem.net.netbean;

import java.util.List;

/**
 * A page of topics.
 */
public class TopicListRet extends BasicResp<List<Topic>> {
}
