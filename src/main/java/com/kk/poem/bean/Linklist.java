/*
 * Plays one animation across a series of views in turn: createlink chains the views behind an
 * empty head node, and startAnim walks that chain, revealing and animating each view and
 * scheduling the next one a second later.
 */
package com.kk.poem.bean;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.kk.poem.R;

/**
 * 链表,用于实现视图的序列动画操作
 */
public class Linklist {
    public LNode head;

    public void createlink(View... views) {
        LNode rear;
        // The head is a sentinel with no view, so the first real view is head.next; calling
        // createlink again discards the old chain.
        head = new LNode();
        rear = head;
        for (int i = 0; i < views.length; i++) {
            LNode node = new LNode();
            node.setData(views[i]);
            rear.setNext(node);
            rear = node;
            node.setNext(null);
        }
    }

    public void startAnim(Context context){
        if (head != null && head.next != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim
                    .splash_text);
            // With views A, B and C the animation starts on A at 0 ms, B at 1000 ms and C at 2000
            // ms.
            doAnim(animation, head.next);
        }
    }

    private void doAnim(final Animation animation, final LNode node) {
        final View current = node.getData();
        current.setVisibility(View.VISIBLE);
        current.startAnimation(animation);
        final LNode nextNode = node.next;
        if (nextNode != null) {
            current.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Every view shares one Animation object, so it is detached from this view
                    // before being started on the next.
                    current.setAnimation(null);
                    doAnim(animation, nextNode);
                }
            }, 1000);
        }
    }

    class LNode {
        private LNode next;
        private View data;

        public void setData(View data) {
            this.data = data;
        }

        public View getData() {
            return data;
        }

        public void setNext(LNode next) {
            this.next = next;
        }

        public LNode getNext() {
            return next;
        }
    }
}
