package torremex.hust.edu.anxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wuliu.WuliuServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = WuliuServer.start(0, "stubs/wuliu/wuliu.txt");
        System.setProperty("wuliu.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/wuliu/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // clicks, then idles the main looper until a toast shows or an activity is started; returns that activity's intent
    private static Intent click(Activity activity, int id) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent login(String username, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return click(activity, R.id.button_login);
    }

    @Test
    public void loginNeedsBothFields() throws Exception {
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
}
