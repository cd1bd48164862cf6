package com.kk.poem.net.netbean;

/**
 * Reply of the poem search request; nothing in it is read.
 */
public class SearchPoemRet extends BasicResp<Object> {
}
