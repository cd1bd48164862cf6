/*
 * Unlike the banner reply, each item in data is parcelable and has setters for its text fields, so
 * the app can fill or edit items itself. Only poemId stays read-only.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * The daily recommended poems (api/recommend/list.do on api.). json is the raw reply, kept by the
 * request for the offline cache.
 */
public class PoemHotRet extends BasicResp<List<PoemHotRet.PoemHot>> {
    /**
     * This field is transient, so Gson neither fills it from the reply nor writes it back, and it
     * stays null until setJson is called.
     */
    private transient String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * PoemHot parcels through its JSON, and groupType travels with it because it is not transient.
     */
    public static class PoemHot extends JsonParcelable {
        private int poemId;
        private String mingcheng;
        private String chaodai;
        private String zuozhe;
        private String zhaiyao;
        private int groupType;// 本地: 列表中的分组

        public int getPoemId() {
            return poemId;
        }

        public String getMingcheng() {
            return mingcheng;
        }

        public void setMingcheng(String mingcheng) {
            this.mingcheng = mingcheng;
        }

        public String getChaodai() {
            return chaodai;
        }

        public void setChaodai(String chaodai) {
            this.chaodai = chaodai;
        }

        public String getZuozhe() {
            return zuozhe;
        }

        public void setZuozhe(String zuozhe) {
            this.zuozhe = zuozhe;
        }

        public String getZhaiyao() {
            return zhaiyao;
        }

        public void setZhaiyao(String zhaiyao) {
            this.zhaiyao = zhaiyao;
        }

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        /**
         * Built with PoemHot.class, so unparceling returns PoemHot items with groupType included.
         */
        public static final Creator<PoemHot> CREATOR = JsonParcelable.creator(PoemHot.class);
    }
}
