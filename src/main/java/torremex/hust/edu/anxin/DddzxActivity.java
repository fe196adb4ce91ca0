/*
 * Shows one dispatch order passed in as JSON and moves a single button through its status
 * sequence, reporting each step to the server. onResume fills the text views from the first array
 * element, stores its did, and restores the button label that onDestroy last wrote to the private
 * file "data". Each click calls gaistatus while the old label is still shown, then advances the
 * label. gaistatus sends did to the server and, if the call fails, puts the old label back. The
 * button label is therefore the order's only local status.
 */
package torremex.hust.edu.anxin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DddzxActivity extends AppCompatActivity {
    private TextView tx_shr; //收货人
    private TextView tx_hwmc;//货物名称
    private TextView tx_shrdh;//收货人电话
    private TextView tx_qd;//起点
    private TextView tx_zd;//终点
    private TextView tx_xcfzr;//现场负责人
    private TextView tx_sfdf;//是否到付

    private Button zxddd;//在途调度单

    /**
     * Set from the order's "did" in onResume and appended to the status-change URL; it keeps its
     * earlier value, null at first, if parsing fails before this key is read.
     */
    private String did;//调度id


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dddzx);
        tx_shr=findViewById(R.id.shr);
        tx_hwmc=findViewById(R.id.hwmc);
        tx_shrdh=findViewById(R.id.shrdh);
        tx_qd=findViewById(R.id.qd);
        tx_zd=findViewById(R.id.zd);
        tx_xcfzr=findViewById(R.id.xcfzr);
        tx_sfdf=findViewById(R.id.sfdf);
        zxddd=findViewById(R.id.zxddd);

    }

    @Override
    protected void onResume(){
        super.onResume();

        String response=getIntent().getStringExtra("response");//获取调度单信息
        try {
            JSONArray array = new JSONArray(response);
            // Only the first order in the array is shown; an empty array or a missing key throws
            // JSONException, and the views after that point keep their old text.
            JSONObject object=(JSONObject)array.get(0);

            did=object.getString("did");
            tx_shr.setText(object.getString("linkman")); //收货人名称
            tx_hwmc.setText(object.getString("pname"));//货物名称
            tx_shrdh.setText(object.getString("linkmethod"));//收货人电话
            tx_qd.setText(object.getString("startpoint"));//起点
            tx_zd.setText(object.getString("endpoint"));//终点
            tx_xcfzr.setText(object.getString("chargeman"));//现场负责人

            //是否到付
            if(object.getString("jzfs").equals("无")){
                tx_sfdf.setText("不是到付");
            }else{
                tx_sfdf.setText("到付");
            }

        }catch(JSONException e){
            e.printStackTrace();
        }

        //接收状态,调度单的状态和按钮的状态是紧紧联系在一起的，所以再设置按钮的状态
        String result = load();//获取当前状态
        if (!TextUtils.isEmpty(result)){
            zxddd.setText(result);
        }

        // A saved "完成" means the previous order finished, so the next order starts again from the
        // first step.
        if (result.equals("完成")){
            zxddd.setText("应答");//上一单已完成，按钮重置为应答
        }

        //按钮状态的更改
        zxddd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is 应答 → 在途 → 到达 → 装卸完成 → 回程 → 完成. For example, clicking on "在途" sends
                // the change, shows "到达", and goes back to "在途" if the server does not answer
                // "success". "完成" only shows a toast and sends nothing, and a label outside this
                // list does nothing.
                if (zxddd.getText().toString().equals("应答")){
                    gaistatus();//修改状态
                    zxddd.setText("在途");
                } else if (zxddd.getText().toString().equals("在途")){
                    gaistatus();//修改状态
                    zxddd.setText("到达");
                }else if (zxddd.getText().toString().equals("到达")){
                    gaistatus();//修改状态
                    zxddd.setText("装卸完成");
                }else if (zxddd.getText().toString().equals("装卸完成")){
                    gaistatus();//修改状态
                    zxddd.setText("回程");
                }else if (zxddd.getText().toString().equals("回程")){
                    gaistatus();//修改状态
                    zxddd.setText("完成");
                }else if (zxddd.getText().toString().equals("完成")){
                    Toast.makeText(DddzxActivity.this, "您的调度单已完成，请退出", Toast.LENGTH_LONG).show();

                }
            }
        });

    }

    //保存活动的状态，根据状态来改变按钮的显示
    private void save(String result) {
        BufferedWriter writer = null;
        try{
            // MODE_PRIVATE replaces any earlier content, so the file holds only the last saved
            // label.
            FileOutputStream out = openFileOutput("data", Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(result);

        } catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if (writer != null){
                    writer.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    //读入保存的状态，读不到时返回空字符串
    private String load(){
        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            FileInputStream in = openFileInput("data");
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            //注意，下面这一行代码要在括号里写
            while ((line = reader.readLine())!=null){
                content.append(line);
            }
        } catch(IOException e){
            e.printStackTrace();
        }finally {
            if (reader!=null){
                try {
                    reader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    //退出程序的时候，就保存数据
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Saving here lets the label survive closing and reopening the screen, where load in
        // onResume reads it back.
        String result = zxddd.getText().toString();
        save(result);
    }


    // 修改状态的HTTP连接，修改失败时按钮退回原状态
    private void gaistatus(){
        // Read before the click handler changes the label, so this is the status to restore on
        // failure.
        final String step = zxddd.getText().toString();//修改前的状态
        // Only the order id goes in the request; the new status is not part of it.
        String address = HttpUtil.getServer()+"Dddxg?did="+did;
        HttpUtil.sendHttpRequest(address, new HttpCallbackListener(){

            @Override
            public void onFinish(String response) {
                // Any reply other than exactly "success" is handled like a connection error.
                if (!response.equals("success")){
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {//回调不在主线程，需切回UI线程
                    @Override
                    public void run() {
                        zxddd.setText(step);
                        Toast.makeText(DddzxActivity.this, "修改状态失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
