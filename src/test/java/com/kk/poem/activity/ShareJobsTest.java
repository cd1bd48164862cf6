/*
 * Robolectric tests that open the app's sharing screens, tap a share button and then a platform in
 * the share dialog, and check what reached the other app. setUp starts the JobTestSupport server,
 * resets the app and registers a package named com.tencent.mm, so the WeChat SDK finds an app to
 * hand the share to. sentToWechat then reads the extras of the next started activity, which carry
 * the message fields under the SDK's bundle keys. Shares to QQ and Qzone end in the share_faild
 * toast, so those tests check the toast and the image file left on storage instead. The server is
 * stopped after every test.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.gson.Gson;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** Jobs I1–I6: sharing poems, articles, topics, recitations, the app and event pages. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
        // a WeChat app on the device, so that the WeChat SDK hands the share to it
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature("00")};
        // Only a bare PackageInfo, a package name and one signature, is registered with the shadow
        // package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    @After
    public void tearDown() throws Exception {
        JobTestSupport.stopServer();
    }

    /** What the WeChat SDK handed to the WeChat app: the message's fields. */
    private static Bundle sentToWechat() throws InterruptedException {
        Intent[] sent = new Intent[1];
        // A lambda cannot assign a local variable, so the one-element array carries the started
        // intent out; idleUntil keeps running the app until some activity has been started.
        assertTrue(JobTestSupport.idleUntil(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        // Fails if the started activity belongs to any package other than com.tencent.mm.
        assertEquals("com.tencent.mm", sent[0].getComponent().getPackageName());
        return sent[0].getExtras();
    }

    /** Taps a share button, then a platform in the share dialog. */
    private static void share(Activity screen, int button, int platform) {
        // Clears intents started earlier, such as during setup, so that sentToWechat sees only the
        // one this share starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.findViewById(button).performClick();
        // The dialog is the latest one shown, the one the button click just opened.
        ShadowDialog.getLatestDialog().findViewById(platform).performClick();
    }

    private static String link(Bundle sent) {
        // The message's web-page URL field; Bundle.getString gives null when the SDK sent another
        // kind of object, such as an image.
        return sent.getString("_wxwebpageobject_webpageUrl");
    }

    @Test
    public void poemShareSendsTheDownloadLinkWithItsToken() throws Exception {
        // Opens the poem with _id 6; the same id appears as the id parameter of the expected link.
        Intent intent = new Intent(JobTestSupport.context(), DetailActivity.class).putExtra("_id", 6);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Waits until the share button is visible before tapping it.
        assertTrue(JobTestSupport.idleUntil(() -> detail.findViewById(R.id.bar_share_btn).isShown()));
        share(detail, R.id.bar_share_btn, R.id.relative_weixin);
        Bundle sent = sentToWechat();
        assertEquals("春望", sent.getString("_wxobject_title"));
        // the token is the MD5 of the id and the share salt, in 32 hex digits (this one starts with 0)
        assertEquals("http://dict.app.example/client/poemdownload?id=6&token=03c8944dec04bcc703d2f7dd479b0995",
                link(sent));
    }

    private static PoemArticleDetailActivity openPoemArticle(String json) {
        // Parses the JSON into a PoemArticle and passes it as a parcelable extra, with 静夜思 as the
        // poem name; the recitation test shows that this name becomes the share title.
        Intent intent = new Intent(JobTestSupport.context(), PoemArticleDetailActivity.class)
                .putExtra("param_poem_article", new Gson().fromJson(json, PoemArticle.class))
                .putExtra("param_poem_name", "静夜思");
        return Robolectric.buildActivity(PoemArticleDetailActivity.class, intent).setup().get();
    }

    @Test
    public void articleIsSharedAsAPictureAndToQzoneThroughAnUploadedCopy() throws Exception {
        // An article of topicType 3 is shared as a picture: the message's identifier names
        // WXImageObject rather than a web page.
        PoemArticleDetailActivity article = openPoemArticle("{\"articleId\":\"5\",\"poemId\":1,\"topicType\":3,"
                + "\"content\":\"千古名句，读来最是思乡。\",\"createdUserId\":\"2\",\"createdNickname\":\"听雨\"}");
        share(article, R.id.article_detail_head_share_btn, R.id.relative_weixin);
        assertEquals("com.tencent.mm.sdk.openapi.WXImageObject", sentToWechat().getString("_wxobject_identifier_"));
        // The rendered picture is written under StoragePaths.rootPath + "picture/", and one share
        // leaves exactly one file there.
        File[] pictures = new File(StoragePaths.rootPath + "picture/").listFiles();
        assertEquals(1, pictures.length);

        // Qzone: the picture goes to the server, then its link to QQ, which the stand-in says is not installed
        ShadowToast.reset();
        share(article, R.id.article_detail_head_share_btn, R.id.relative_qzone);
        // Polls because the toast only follows the picture's upload to the server.
        assertTrue(JobTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(article.getString(R.string.share_faild), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void poetryCollectionShareSendsItsPageLink() throws Exception {
        // A Topic of type 1 opens as a poetry collection; its topicId 2 and createdUserId 2 become
        // the two query values in the expected link.
        Topic topic = new Gson().fromJson("{\"topicId\":\"2\",\"title\":\"春日诗会\",\"type\":1,\"createdUserId\":\"2\"}",
                Topic.class);
        Intent intent = new Intent(JobTestSupport.context(), BBSViewPoetryActivity.class).putExtra("bbs_param_topic", topic);
        BBSViewPoetryActivity poetry = Robolectric.buildActivity(BBSViewPoetryActivity.class, intent).setup().get();
        // relative_weixin_circle sends the request with scene 1 rather than the chat scene.
        share(poetry, R.id.view_poetry_share_btn, R.id.relative_weixin_circle);
        Bundle sent = sentToWechat();
        assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene")); // moments
        assertEquals("春日诗会", sent.getString("_wxobject_title"));
        assertEquals("http://static.example/forum/poetry/index.html?topicId=2&userId=2", link(sent));
    }

    @Test
    public void recitationShareSendsItsPageLink() throws Exception {
        // topicType 4 with an audio URL is a recitation; poemId 1 and articleId 6 appear in its
        // link, and the title comes from the poem name extra, not from the content.
        PoemArticleDetailActivity recitation = openPoemArticle("{\"articleId\":\"6\",\"poemId\":1,\"topicType\":4,"
                + "\"audio\":\"http://static.example/audio/recite1.mp3\",\"content\":\"试着朗读了一遍，请多指教。\","
                + "\"createdUserId\":\"3\",\"createdNickname\":\"听雨\"}");
        share(recitation, R.id.article_detail_head_share_btn, R.id.relative_weixin);
        Bundle sent = sentToWechat();
        assertEquals("静夜思", sent.getString("_wxobject_title"));
        assertEquals("http://static.sample-app.example/forum/recite/index.html?poemId=1&articleId=6", link(sent));
    }

    @Test
    public void appShareSendsTheDownloadPage() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        share(settings, R.id.setting_fenxiang_button_id, R.id.relative_weixin);
        // The settings screen's share sends a fixed download page as its link.
        assertEquals("http://download.example/poems/default.html", link(sentToWechat()));

        // QQ takes the icon's drawable as a local image; the stand-in has no QQ app to take the share
        ShadowToast.reset();
        share(settings, R.id.setting_fenxiang_button_id, R.id.relative_qq);
        // Polls until the latest toast's text is exactly share_faild, not just until any toast
        // appears.
        assertTrue(JobTestSupport.idleUntil(() -> settings.getString(R.string.share_faild).equals(ShadowToast.getTextOfLatestToast())));
        File[] images = new File(StoragePaths.rootPath + "shareqqdir/").listFiles();
        // Even though the share fails, one non-empty image is left in shareqqdir/, which shows the
        // icon was written to disk first.
        assertTrue(images.length == 1 && images[0].length() > 0);
    }

    @Test
    public void eventPageSharesThroughItsScriptBridge() throws Exception {
        Intent intent = new Intent(JobTestSupport.context(), EventActivity.class)
                .putExtra(EventActivity.EXTRA_URL, "http://download.example/event/index.html");
        EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        // The page registers a JavaScript interface named kkdict on its web view; the shadow hands
        // back that object so the test can call it directly, the way page script would.
        Object bridge = shadowOf((WebView) event.findViewById(R.id.web_content)).getJavascriptInterface("kkdict");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The method is found by its name and five parameter types; setAccessible lets the call go
        // through even when the bridge's class is not public.
        Method share = bridge.getClass().getMethod("share", int.class, String.class, String.class, String.class, String.class);
        share.setAccessible(true);
        // The platform goes in as the enum's ordinal, so WEIXIN is passed as its position in
        // SharePlatform; the title and the link come out unchanged in the message.
        share.invoke(bridge, ShareHelper.SharePlatform.WEIXIN.ordinal(), "中秋诗会", "来读诗", "", "http://download.example/event/moon.html");
        Bundle sent = sentToWechat();
        assertEquals("中秋诗会", sent.getString("_wxobject_title"));
        assertEquals("http://download.example/event/moon.html", link(sent));
    }
}
