/*
 * Each item is a flat record rather than a CreatedItem. It names a user through its own userId,
 * nickname, portrait and sportrait, with groupName as one more string field. All fields are
 * read-only.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Requests to follow me or to join my groups (api/message/imMsgList.do).
 */
public class RongImNewMessageRet extends BasicResp<List<RongImNewMessageRet.NewMessage>> {

    public static class NewMessage {
        /**
         * tp is the only int here, and no constants for it are declared in this class.
         */
        private int tp;
        /**
         * applyId is kept as a string, like every id in these beans.
         */
        private String applyId;
        private String userId;
        private String nickname;
        private String portrait;
        private String sportrait;
        private String groupName;

        public int getTp() {
            return tp;
        }

        public String getApplyId() {
            return applyId;
        }

        public String getUserId() {
            return userId;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPortrait() {
            return portrait;
        }

        public String getSportrait() {
            return sportrait;
        }

        public String getGroupName() {
            return groupName;
        }
    }
}
