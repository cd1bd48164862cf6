/*
 * data is a single Yuanwen with five read-only strings, and any missing key leaves its getter
 * returning null.
 */
package com.kk.poem.net.netbean;

/**
 * A poem fetched by id (api/poem/get.do).
 */
public class PoemYuanwenRet extends BasicResp<PoemYuanwenRet.Yuanwen> {

    /**
     * Unlike PoemHot, this class is not parcelable, though it shares four of PoemHot's field
     * names.
     */
    public static class Yuanwen {
        private String mingcheng;
        private String zuozhe;
        private String chaodai;
        private String zhaiyao;
        private String yuanwen;

        public String getMingcheng() {
            return mingcheng;
        }

        public String getZuozhe() {
            return zuozhe;
        }

        public String getChaodai() {
            return chaodai;
        }

        public String getZhaiyao() {
            return zhaiyao;
        }

        public String getYuanwen() {
            return yuanwen;
        }
    }
}
