/*
 * Wraps a response's status, message and a MessageCount payload of nine unread counters.
 * MessageCount sums those counters two ways for display totals and implements Parcelable so the
 * payload alone can be passed between components. The outer wrapper is a plain bean and is not
 * parcelable.
 */
package com.kk.poem.net.netbean;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageCountRet {

    private int status;
    private String message;
    /**
     * Null until setData is called; callers must check it before using the sums.
     */
    private MessageCount data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageCount getData() {
        return data;
    }

    public void setData(MessageCount data) {
        this.data = data;
    }

    /**
     * Holds independent int counters with no cross-field rules. All fields default to zero, so a
     * counter that is never set adds nothing to either sum.
     */
    public static class MessageCount implements Parcelable {

        private int commentCount;// 评论数
        private int praiseCount;// 赞数
        private int fansCount;// 粉丝数
        private int topicReplyMy;// 我发起的话题回复数
        private int topicReplyFollow;// 我关注的话题回复数
        private int topicAudit;// 审核话题数
        /**
         * Neither sum includes this counter; it is only stored and parcelled.
         */
        private int newEvent;
        private int poemCommentCount;//诗的评论
        private int poemPraiseCount;//诗的赞

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public int getPraiseCount() {
            return praiseCount;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public int getFansCount() {
            return fansCount;
        }

        public void setFansCount(int fansCount) {
            this.fansCount = fansCount;
        }

        public int getTopicReplyMy() {
            return topicReplyMy;
        }

        public void setTopicReplyMy(int topicReplyMy) {
            this.topicReplyMy = topicReplyMy;
        }

        public int getTopicReplyFollow() {
            return topicReplyFollow;
        }

        public void setTopicReplyFollow(int topicReplyFollow) {
            this.topicReplyFollow = topicReplyFollow;
        }

        public int getTopicAudit() {
            return topicAudit;
        }

        public void setTopicAudit(int topicAudit) {
            this.topicAudit = topicAudit;
        }

        public int getNewEvent() {
            return newEvent;
        }

        public void setNewEvent(int newEvent) {
            this.newEvent = newEvent;
        }

        public int getPoemCommentCount() {
            return poemCommentCount;
        }

        public void setPoemCommentCount(int poemCommentCount) {
            this.poemCommentCount = poemCommentCount;
        }

        public int getPoemPraiseCount() {
            return poemPraiseCount;
        }

        public void setPoemPraiseCount(int poemPraiseCount) {
            this.poemPraiseCount = poemPraiseCount;
        }

        /**
         * Adds every counter except the two topic-reply counts and newEvent, but includes the poem
         * comment and praise counts. Example: comment 2, praise 3, fans 1, audit 0, poemComment 1,
         * poemPraise 2 gives 9, whatever the reply counts are.
         */
        public int getCountWithoutTopicReply() {
            return commentCount + praiseCount + fansCount + topicAudit + poemCommentCount + poemPraiseCount;//注意包含了诗评论
        }

        /**
         * Adds all counters except newEvent. With the values above plus topicReplyMy 4 and
         * topicReplyFollow 5, the result is 18, which is 9 more than getCountWithoutTopicReply.
         */
        public int getTotalCount() {
            return commentCount + praiseCount + fansCount + topicReplyMy + topicReplyFollow + topicAudit + poemCommentCount + poemPraiseCount;
        }

        /**
         * Restores the nine ints in the same order writeToParcel writes them; changing the order
         * on one side only would swap counters without any error.
         */
        public static final Creator<MessageCount> CREATOR
                = new Creator<MessageCount>() {
            public MessageCount createFromParcel(Parcel in) {
                MessageCount messageCount=new MessageCount();
                messageCount.commentCount = in.readInt();
                messageCount.praiseCount = in.readInt();
                messageCount.fansCount = in.readInt();
                messageCount.topicReplyMy = in.readInt();
                messageCount.topicReplyFollow = in.readInt();
                messageCount.topicAudit = in.readInt();
                messageCount.newEvent = in.readInt();
                messageCount.poemCommentCount = in.readInt();
                messageCount.poemPraiseCount = in.readInt();
                return messageCount;
            }

            public MessageCount[] newArray(int size) {
                return new MessageCount[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(commentCount);
            parcel.writeInt(praiseCount);
            parcel.writeInt(fansCount);
            parcel.writeInt(topicReplyMy);
            parcel.writeInt(topicReplyFollow);
            parcel.writeInt(topicAudit);
            parcel.writeInt(newEvent);
            parcel.writeInt(poemCommentCount);
            parcel.writeInt(poemPraiseCount);
        }
    }
}
