/*
 * Response bean for the banner list: its data is a list of TopicBannerInfo, each with a title, an
 * image and a target. Only getters are defined, so the values are whatever the parsed reply put in
 * the fields.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * The BBS banners (api/recommend/list.do on bbs.).
 */
public class TopicBannerRet extends BasicResp<List<TopicBannerRet.TopicBannerInfo>> {

    public static class TopicBannerInfo {
        private String title;
        private String img;
        private int targetType;// 1 话题, 2 专题, 3 社群, 4 网址
        /**
         * Read together with targetType, since the kind of value held here depends on that code.
         */
        private String target;

        public String getTitle() {
            return title;
        }

        public String getImg() {
            return img;
        }

        public int getTargetType() {
            return targetType;
        }

        public String getTarget() {
            return target;
        }
    }
}
