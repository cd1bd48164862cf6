/*
 * Only the json field has a setter. data and its two strings are set solely by Gson.
 */
package com.kk.poem.net.netbean;

/**
 * The cover banner of the daily page (api/recommend/cover.do). json is the raw reply, kept by
 * the request for the offline cache.
 */
public class PoemHotBannerRet extends BasicResp<PoemHotBannerRet.PoemHotBanner> {
    /**
     * Being transient keeps Gson from reading or writing this field, so parsing leaves it null
     * until setJson is called.
     */
    private transient String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public static class PoemHotBanner {
        private String tp;// 分类
        private String url;// 图片

        public String getTp() {
            return tp;
        }

        public String getUrl() {
            return url;
        }
    }
}
