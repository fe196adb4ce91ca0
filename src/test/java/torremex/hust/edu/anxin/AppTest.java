/*
 * Drives the login, introduce and order screens under Robolectric against a local HTTP server that
 * WuliuServer.start loads from stubs/wuliu/wuliu.txt, with HttpUtil pointed at it through the
 * wuliu.server property before each test. Requests run on their own threads, so click keeps
 * sleeping and idling the main looper until a toast or a started activity appears. The helpers
 * chain: login fills the login form, receive hands login's intent to IntroduceActivity and taps
 * bt_ddd, and the order tests open DddzxActivity with receive's intent. The tests check toasts,
 * the extras passed along, the fields shown and the status button's steps.
 */
package torremex.hust.edu.anxin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import wuliu.WuliuServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back. Each test gets
        // a server freshly loaded from the file, so status changes made by one test's Dddxg calls
        // don't carry into the next.
        server = WuliuServer.start(0, "stubs/wuliu/wuliu.txt");
        // getServer reads this property on every call, so setting it here takes effect before any
        // activity builds a URL.
        System.setProperty("wuliu.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/wuliu/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // clicks, then idles the main looper until a toast shows or an activity is started; returns that activity's intent
    private static Intent click(Activity activity, int id) throws InterruptedException {
        // Clearing toasts first keeps a toast from an earlier click from being taken as this
        // click's result.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        // Runs at most 200 rounds of 20 ms, about 4 seconds, and stops as soon as a toast or a
        // started activity shows. Idling runs the tasks queued on the main looper, which lets work
        // handed over from request threads reach the UI.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null when nothing was started, which the assertNull checks rely on, and takes
        // the intent off the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent login(String username, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return click(activity, R.id.button_login);
    }

    private static Intent receive(String username) throws InterruptedException {
        // Uses the password 123456 for every user and hands login's intent, with its username
        // extra, to IntroduceActivity.
        return click(Robolectric.buildActivity(IntroduceActivity.class, login(username, "123456")).setup().get(), R.id.bt_ddd);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginNeedsBothFields() throws Exception {
        // Each login call resets toasts through click, so the check that follows sees only that
        // call's toast.
        assertNull(login("", "123456"));
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(login("zhangsan", ""));
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOpensIntroduceWithTheUserName() throws Exception {
        Intent next = login("zhangsan", "123456");
        assertEquals(IntroduceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zhangsan", next.getStringExtra("username"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertNull(login("zhangsan", "654321"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiveOpensTheOpenOrder() throws Exception {
        Intent next = receive("zhangsan");
        assertEquals(DddzxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zhangsan", next.getStringExtra("username"));
        // The response extra carries the raw Dddinfo JSON, so a substring check on the did field
        // is enough.
        assertTrue(next.getStringExtra("response").contains("\"did\":\"1001\""));
    }

    @Test
    public void receiveToastsWithoutAnOpenOrder() throws Exception {
        // Both users log in, but the test expects no order screen: a no-order toast for wangwu and
        // a finished-order toast for lisi.
        assertNull(receive("wangwu"));
        assertEquals("您现在还没有调度单信息", ShadowToast.getTextOfLatestToast());
        assertNull(receive("lisi"));
        assertEquals("调度单已经完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderScreenShowsTheOrder() throws Exception {
        Intent order = receive("zhangsan");
        Activity screen = Robolectric.buildActivity(DddzxActivity.class, order).setup().get();
        int[] ids = {R.id.shr, R.id.hwmc, R.id.shrdh, R.id.qd, R.id.zd, R.id.xcfzr, R.id.sfdf};
        // Entries line up with ids by index; for the order as loaded, the sfdf field is expected
        // to read 不是到付.
        String[] shown = {"王芳", "钢材", "13800000001", "武汉", "长沙", "刘强", "不是到付"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(screen, ids[i]));
        }
        // Replacing 无 with 到付 anywhere in the JSON is expected to flip the sfdf field to 到付 on a
        // fresh screen.
        order.putExtra("response", order.getStringExtra("response").replace("无", "到付"));
        assertEquals("到付", text(Robolectric.buildActivity(DddzxActivity.class, order).setup().get(), R.id.sfdf));
    }

    @Test
    public void fiveStepsFinishTheOrder() throws Exception {
        Intent order = receive("zhangsan");
        ActivityController<DddzxActivity> screen = Robolectric.buildActivity(DddzxActivity.class, order).setup();
        Button button = screen.get().findViewById(R.id.zxddd);
        // Each click is expected to move the label one step from 应答, and a sixth click only
        // toasts.
        for (String step : new String[] {"在途", "到达", "装卸完成", "回程", "完成"}) {
            button.performClick();
            assertEquals(step, button.getText().toString());
        }
        button.performClick();
        assertEquals("您的调度单已完成，请退出", ShadowToast.getTextOfLatestToast());
        // the five Dddxg requests run on their own threads: wait until the stand-in has the order done
        URL dddinfo = new URL(HttpUtil.getServer() + "Dddinfo?username=zhangsan&time=2099-01-01");
        // The far-off date passes the server's string test date <= time for every order, so all of
        // zhangsan's orders are listed.
        String answer = "";
        // The server's Dddxg raises the status by one per call, capped at 09. The loop polls for
        // up to about 4 seconds until the five requests have all landed.
        for (int i = 0; i < 200 && !answer.contains("\"status\":\"09\""); i++) {
            Thread.sleep(20);
            answer = new String(dddinfo.openStream().readAllBytes(), UTF_8);
        }
        assertTrue(answer.contains("\"status\":\"09\""));
        // Once the status reads 09, receive is expected to give the finished-order toast and no
        // screen.
        assertNull(receive("zhangsan"));
        assertEquals("调度单已经完成", ShadowToast.getTextOfLatestToast());
        // a saved 完成 starts over
        screen.pause().stop().destroy();
        assertEquals("应答", text(Robolectric.buildActivity(DddzxActivity.class, order).setup().get(), R.id.zxddd));
    }

    @Test
    public void failedStepStaysPut() throws Exception {
        Intent order = receive("zhangsan");
        // an order the back end doesn't know answers fail
        order.putExtra("response", order.getStringExtra("response").replace("1001", "1003"));
        Activity screen = Robolectric.buildActivity(DddzxActivity.class, order).setup().get();
        click(screen, R.id.zxddd);
        // The label is expected to stay at 应答 after a refused step instead of moving on.
        assertEquals("应答", text(screen, R.id.zxddd));
        assertEquals("修改状态失败", ShadowToast.getTextOfLatestToast());
        // no back end at all
        server.stop(0);
        // With the server stopped, the connection itself fails and reaches onError. The same toast
        // and unchanged label are expected.
        click(screen, R.id.zxddd);
        assertEquals("应答", text(screen, R.id.zxddd));
        assertEquals("修改状态失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepOutlivesTheScreen() throws Exception {
        Intent order = receive("zhangsan");
        ActivityController<DddzxActivity> screen = Robolectric.buildActivity(DddzxActivity.class, order).setup();
        // The click is not followed by idling, so the request may still be in flight when the
        // screen is destroyed.
        screen.get().findViewById(R.id.zxddd).performClick();
        screen.pause().stop().destroy();
        // A new screen built from the same intent is expected to show the step already taken.
        assertEquals("在途", text(Robolectric.buildActivity(DddzxActivity.class, order).setup().get(), R.id.zxddd));
    }
}
