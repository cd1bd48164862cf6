package com.kk.poem.net.netbean;

import java.util.List;

/**
 * A page of users: fans, follows, praisers, members, recommended reciters.
 */
public class FocusUserListRet extends BasicResp<List<RelatedUser>> {
}
