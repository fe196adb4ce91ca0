/*
 * Login screen: reads name and password, rejects empty fields on the device, then sends both
 * URL-encoded to the server's Login endpoint. Only the exact reply "success" opens
 * IntroduceActivity with the user name, and any other reply is reported as wrong credentials. A
 * transport error reaches the same connection-failure toast as a null response, because onError
 * forwards to onFinish(null).
 */
package torremex.hust.edu.anxin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {
    private Button bt_dl;//登录
    private EditText et_username;
    private EditText et_password;
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bt_dl=findViewById(R.id.button_login);
        et_username=findViewById(R.id.username);
        et_password=findViewById(R.id.password);

    }

    @Override
    protected void onResume(){
        super.onResume();

        //把需要转到的下一个活动的view事件监听器加上
        bt_dl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Read at click time into member fields, which the callback reads later when it
               // builds the intent.
               username=et_username.getText().toString();
               password=et_password.getText().toString();
               // An empty field stops here with a toast and no request is sent; whitespace-only
               // input is not empty and is sent.
               if (username.equals("")||password.equals("")) {
                   Toast.makeText(LoginActivity.this, "用户名或密码不能为空", Toast.LENGTH_LONG).show();
               } else {

                   // Uri.encode keeps characters such as & or = in the name or password from
                   // breaking the query string.
                   String address = HttpUtil.getServer()+"Login?username="+Uri.encode(username)+"&password="+Uri.encode(password);
                   //调用封装的方法
                   HttpUtil.sendHttpRequest(address, new HttpCallbackListener() {
                       @Override
                       public void onFinish(final String response) {
                           // Null comes from onError below, so this branch covers connection
                           // failures.
                           if(response==null){
                                 runOnUiThread(new Runnable() {  //回调不在主线程，需切回UI线程显示提示
                                     @Override
                                     public void run() {
                                         Toast.makeText(LoginActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
                                     }
                                 });
                           }else if(response.equals("success")){
                               // The user name passed here is what IntroduceActivity puts in its
                               // Dddinfo request.
                               Intent intent=new Intent();         //登录成功后把用户名传给下一个活动
                               intent.putExtra("username",username);
                               intent.setClass(LoginActivity.this,IntroduceActivity.class);
                               startActivity(intent);
                           }else{
                               runOnUiThread(new Runnable() {  //回调不在主线程，需切回UI线程显示提示
                                   @Override
                                   public void run() {
                                       Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
                                   }
                               });

                           }
                       }

                       @Override
                       public void onError(Exception e) {
                           onFinish(null);//连接失败，同样提示连接服务器失败
                       }
                   });
               }

            }
        });
    }
}
