/*
 * Main screen after login, where one button asks the server for the user's dispatch order, sending
 * the user name and today's date. An empty array reply and a finished order each produce only a
 * toast. Any other order opens DddzxActivity with the raw response text, which that screen parses
 * again. A connection failure also ends in a toast.
 */
package torremex.hust.edu.anxin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceActivity extends AppCompatActivity {
    private Button bt_ddd;//接收调度单
    private Button bt_hh;
    private Button bt_sp;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        bt_ddd=findViewById(R.id.bt_ddd);
        bt_hh=findViewById(R.id.bt_hh);
        bt_sp=findViewById(R.id.bt_sp);

    }

    @Override
    protected void onResume(){
        super.onResume();

        // Read again on each resume from the intent that started this screen; the click handler
        // uses this field when it runs.
        username = getIntent().getStringExtra("username");//用户名
        //点击申请调度单
        bt_ddd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is URL-encoded; the date needs no encoding because it holds only digits
                // and hyphens.
                String address = HttpUtil.getServer()+"Dddinfo?username="+Uri.encode(username)+"&time="+getCurrentTime();
                HttpUtil.sendHttpRequest(address, new HttpCallbackListener() {
                    @Override
                    public void onFinish(final String response) {
                        // The exact text "[]" is the no-order reply; anything else is parsed as an
                        // array whose first element is the order.
                        if (response.equals("[]")) {
                            runOnUiThread(new Runnable() {//回调不在主线程，需切回UI线程显示提示
                                @Override
                                public void run() {
                                    Toast.makeText(IntroduceActivity.this, "您现在还没有调度单信息", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            try {
                                JSONArray array = new JSONArray(response);
                                JSONObject object = (JSONObject) array.get(0);
                                // get returns the raw JSON value, so the equals below holds only
                                // when status is the JSON string "09".
                                Object status = object.get("status");
                                //调度单走完全程，呈09状态,要提示用户
                                if (status.equals("09")) {
                                    runOnUiThread(new Runnable() {//回调不在主线程，需切回UI线程显示提示
                                        @Override
                                        public void run() {
                                            Toast.makeText(IntroduceActivity.this, "调度单已经完成", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {//调度还没传完，跳到调度单交互界面
                                    Intent intent = new Intent();//显示出调度单信息
                                    intent.setClass(IntroduceActivity.this, DddzxActivity.class);
                                    intent.putExtra("username", username);
                                    // The whole array text is passed rather than the first object;
                                    // DddzxActivity reads element 0 itself.
                                    intent.putExtra("response", response);//调度单信息也要传过去
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                // A reply that is not valid JSON is only logged, so the click
                                // shows the user nothing.
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(new Runnable() {//回调不在主线程，需切回UI线程显示提示
                            @Override
                            public void run() {
                                Toast.makeText(IntroduceActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
    }

    //得到时间
    private String getCurrentTime(){
        Calendar cale = Calendar.getInstance();
        Date tasktime = cale.getTime();
        // Formats the current date with four-digit year, two-digit month and two-digit day joined
        // by hyphens; a date in March, for example, has "03" as its middle part.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String time = df.format(tasktime);
        return time;
    }
}
