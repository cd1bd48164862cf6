package com.kk.poem.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kk.poem.account.SessionStore;
import com.kk.poem.net.RecordingServer;
import com.kk.poem.net.ServerUrlRewriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {
    private RecordingServer server;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new RecordingServer();
        System.setProperty(ServerUrlRewriter.SERVER_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerUrlRewriter.SERVER_PROPERTY);
        SessionStore.saveCookie(RuntimeEnvironment.getApplication(), null);
        server.stop();
    }

    private void upload(String url, Map<String, String> params, String path) {
        ImageUploader uploader = new ImageUploader();
        uploader.setUploadListener((state, current, total, statusCode, body) ->
                states.add(state + ":" + statusCode + (body == null ? "" : ":" + body)));
        uploader.upload(url, params, path);
    }

    @Test
    public void fieldsAndTheFileGoAsOneMultipartPost() throws Exception {
        File audio = File.createTempFile("record", ".mp3");
        Files.write(audio.toPath(), new byte[] {1, 2, 3, 4});
        SessionStore.saveCookie(RuntimeEnvironment.getApplication(), "UDBSESSIONID=u1");
        server.answer("{\"status\":200,\"data\":{\"vo\":{\"articleId\":\"a1\"}}}");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("poemId", "12");
        params.put("content", "静夜思");
        params.put("Key-Content-Name", "audio");
        params.put("Content-Type", "audio/mp3");

        upload("http://forum.example/api/article/addPoemAudio.do", params, audio.getPath());

        RecordingServer.Exchange post = server.requests.get(0);
        assertEquals("POST", post.method);
        assertEquals("/forum.example/api/article/addPoemAudio.do", post.path);
        assertEquals("UDBSESSIONID=u1", post.cookie);
        String boundary = post.contentType.substring(post.contentType.indexOf("boundary=") + 9);
        assertTrue(post.contentType.startsWith("multipart/form-data"));
        String body = new String(post.body, StandardCharsets.UTF_8);
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"poemId\"\r\n\r\n12\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"content\"\r\n\r\n静夜思\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"audio\"; filename=\"" + audio.getName() + "\"\r\n"
                + "Content-Type: audio/mp3\r\n\r\n\u0001\u0002\u0003\u0004\r\n"
                + "--" + boundary + "--\r\n", body);
        assertEquals("100:0", states.get(0));
        assertEquals("102:200:{\"status\":200,\"data\":{\"vo\":{\"articleId\":\"a1\"}}}",
                states.get(states.size() - 1));
    }

    @Test
    public void withoutAFileOnlyTheFieldsGoAndAnUnreachableServerReports2000() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "诗社");
        params.put("Content-Type", "media");
        params.put("Key-Content-Name", "img");
        upload("https://forum.example/api/group/update.do", params, null);
        String body = new String(server.requests.get(0).body, StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"name\"\r\n\r\n诗社\r\n"));
        assertFalse(body.contains("filename"));
        assertFalse(body.contains("Key-Content-Name"));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ServerUrlRewriter.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        states.clear();
        upload("https://forum.example/api/group/update.do", params, null);
        assertEquals("103:2000", states.get(states.size() - 1));
    }
}
