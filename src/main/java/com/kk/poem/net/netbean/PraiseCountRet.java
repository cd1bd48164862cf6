/*
 * data.total is the one value read, and it stays 0 when absent.
 */
package com.kk.poem.net.netbean;

/**
 * The number of praises of an article (api/article/praiseCount.do).
 */
public class PraiseCountRet extends BasicResp<PraiseCountRet.Count> {

    public static class Count {
        private int total;

        public int getTotal() {
            return total;
        }
    }
}
