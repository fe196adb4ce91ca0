/*
 * Runs HTTP GET requests off the calling thread. getServer supplies the base address, which the
 * wuliu.server system property overrides, and sendHttpRequest fetches a URL on a fresh thread and
 * passes either the UTF-8 body or the exception to a listener.
 */
package torremex.hust.edu.anxin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    //后台地址，可用系统属性wuliu.server改指
    public static String getServer() {
        return System.getProperty("wuliu.server", "http://203.0.113.10:8080/wuliu/");
    }

    //在新线程里发GET请求，结果交给回调
    public static void sendHttpRequest(final String address, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("GET");
                    // An HTTP error status makes getInputStream throw, so it ends up in onError;
                    // readLine drops line breaks, so a multi-line body arrives joined.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    listener.onFinish(response.toString());
                } catch (Exception e) {
                    // This also catches anything onFinish throws, so a single request can call
                    // both onFinish and onError.
                    listener.onError(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
