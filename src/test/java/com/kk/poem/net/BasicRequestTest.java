/*
 * Checks the request layer against a local RecordingServer. The server URL is put in a system
 * property, which ServerUrlRewriter reads to redirect example hosts to it. fetchTopics queues a
 * real topic-list request and pumps the main looper until the parsed answer arrives. Other tests
 * check the cookie header, the parsing of success and error envelopes, one-shot listeners, and
 * which URLs the rewriter touches.
 */
package com.kk.poem.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.kk.poem.account.SessionStore;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.TopicListRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * setUp starts a fresh server before each test, and tearDown stops it and clears the property and
 * cookie, so no test sees another's requests or session.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicRequestTest {
    private Application app;
    private RecordingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new RecordingServer();
        // The property must be set before any request is built, or the rewriter leaves the URL
        // unchanged.
        System.setProperty(ServerUrlRewriter.SERVER_PROPERTY, server.url());
        // Creates the default queue that addToQueue later uses.
        RequestQueues.getDefaultQueue(app);
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerUrlRewriter.SERVER_PROPERTY);
        // Clearing the cookie keeps a logged-in state from leaking into the next test.
        SessionStore.saveCookie(app, null);
        server.stop();
    }

    /** Queues a topic list request and runs the main looper until its answer is delivered. */
    private TopicListRet fetchTopics() throws InterruptedException {
        List<TopicListRet> answers = new ArrayList<>();
        new TopicListRequest("http://bbs.example/api/topic/list.do?top=1&pageNo=1",
                response -> answers.add((TopicListRet) response), error -> { }).addToQueue();
        // Delivery is posted to the main looper, so it must be idled by hand. The loop waits at
        // most 6000 × 10 ms, about one minute.
        for (int i = 0; answers.isEmpty() && i < 6000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The error listener does nothing, so a failed request shows up here as zero answers.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void requestsReachTheServerSettingWithTheCookieOnlyWhenLoggedIn() throws Exception {
        // The first request goes out logged in, and the second after the cookie is cleared. The
        // server records them in that order.
        SessionStore.saveCookie(app, "UDBSESSIONID=u1; poembbs_session_id=s1");
        fetchTopics();
        SessionStore.saveCookie(app, null);
        fetchTopics();

        RecordingServer.Exchange loggedIn = server.requests.get(0);
        // The rewriter keeps the original host as the first path segment and passes the query
        // through unchanged.
        assertEquals("/bbs.example/api/topic/list.do", loggedIn.path);
        assertEquals("top=1&pageNo=1", loggedIn.query);
        assertEquals("UDBSESSIONID=u1; poembbs_session_id=s1", loggedIn.cookie);
        // With no cookie stored, no Cookie header is sent at all.
        assertNull(server.requests.get(1).cookie);
    }

    @Test
    public void successAndErrorEnvelopesAreParsed() throws Exception {
        // Queued answers are served in order, so the first fetch gets this success body and the
        // second gets the error body.
        server.answer("{\"status\":200,\"message\":\"\",\"data\":[{\"topicId\":\"t7\",\"title\":\"春江\","
                + "\"reply\":3,\"createdNickname\":\"李白\",\"createdTime\":1500000000000}]}");
        server.answer("{\"status\":-597,\"message\":\"请先登录\"}");

        TopicListRet ok = fetchTopics();
        assertEquals(200, ok.getStatus());
        assertEquals("t7", ok.getData().get(0).getTopicId());
        assertEquals("春江", ok.getData().get(0).getTitle());
        assertEquals(3, ok.getData().get(0).getReply());
        assertEquals("李白", ok.getData().get(0).getCreatedNickname());
        assertEquals(1500000000000L, ok.getData().get(0).getCreatedTime());

        TopicListRet error = fetchTopics();
        assertEquals(-597, error.getStatus());
        assertEquals("请先登录", error.getMessage());
        // The error envelope has no data field, so getData() stays null.
        assertNull(error.getData());
    }

    @Test
    public void eachListenerFiresAtMostOnce() {
        int[] successes = {0};
        int[] errors = {0};
        // Calling deliverResponse and deliverError directly tests the once-only guard without any
        // network.
        BasicSecondRequest request = new BasicSecondRequest("http://forum.example/api/audio/dot.do",
                response -> successes[0]++, error -> errors[0]++);
        request.deliverResponse(new BasicResp());
        // The repeated response and the later error are both ignored after the first delivery.
        request.deliverResponse(new BasicResp());
        request.deliverError(new VolleyError());
        assertEquals(1, successes[0]);
        assertEquals(0, errors[0]);

        BasicSecondRequest failing = new BasicSecondRequest("http://forum.example/api/audio/dot.do",
                response -> successes[0]++, error -> errors[0]++);
        // Here the error comes first, so the later response is dropped.
        failing.deliverError(new VolleyError());
        failing.deliverResponse(new BasicResp());
        assertEquals(1, successes[0]);
        assertEquals(1, errors[0]);
    }

    @Test
    public void onlyExampleHostsAreRewrittenAndOnlyWhileTheSettingIsSet() {
        // An https URL is rewritten too. The double slash and the unencoded braces in the query
        // survive as they were.
        assertEquals(server.url() + "/forum.example//api/special/list.do?specialId=2&val={\"a\":1}",
                ServerUrlRewriter.rewrite("https://forum.example//api/special/list.do?specialId=2&val={\"a\":1}"));
        // A URL with no path maps to just the host segment.
        assertEquals(server.url() + "/api.example", ServerUrlRewriter.rewrite("http://api.example"));
        // Non-example hosts and local file paths pass through untouched.
        assertEquals("http://www.example.com/a", ServerUrlRewriter.rewrite("http://www.example.com/a"));
        assertEquals("/sdcard/poem/a.mp3", ServerUrlRewriter.rewrite("/sdcard/poem/a.mp3"));
        // Once the property is cleared, even example hosts are left as they are.
        System.clearProperty(ServerUrlRewriter.SERVER_PROPERTY);
        assertEquals("http://bbs.example/a?b=1", ServerUrlRewriter.rewrite("http://bbs.example/a?b=1"));
    }
}
