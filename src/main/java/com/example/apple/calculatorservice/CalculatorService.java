/*
 * Runs as a started service that draws a navigation overlay through WindowManager and refreshes it
 * from the "komyo" preferences that the broadcast receiver fills. onCreate clears those
 * preferences, adds the full overlay, then starts a 500 ms loop on mHandler. Each tick calls
 * showDialog to reread the keys and update speed, distances, road names and the turn icon. Tapping
 * the overlay swaps it for a small mini window, and tapping that swaps back. Both paths reassign
 * the shared wmParams, mWindowManager and mFloatLayout fields, which onDestroy uses to stop the
 * loop and remove whichever window was added last.
 */
package com.example.apple.calculatorservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class CalculatorService extends Service {
    private static final String TAG = "CalculatorService";
    private int lastX;//上一次触摸的X坐标
    private int lastY;
    /**
     * Opened in onCreate before any refresh; showDialog reads it on the main thread each tick.
     */
    SharedPreferences sharedPreferences;//数据存储
    int screenHeight;//获取屏幕高度
    int screenWidth;//获取屏幕宽度
    private TextView showROAD_NAME;//道路名
    private ImageView image_ICONid;//转向图标
    private TextView nowrRoad;//当前路名
    /**
     * Toggled by the full-screen button; it is not reset when createFloatView builds a new window
     * with wrap-content size.
     */
    private  boolean  isfull; //是否是全屏状态
    private int SEG_REMAIN_DIS = 0;//剩余距离
    private  TextView  showspeed;//显示当前速度
    private Button popupbtn;
    private ImageView miniView;//缩小图标
    private  LinearLayout  linear_mini;//缩小容器
    Random r = new Random();
    WindowManager mWindowManager;
    WindowManager.LayoutParams wmParams;
    /**
     * Holds whichever overlay root was added most recently, full or mini; showDialog's visibility
     * change and onDestroy's removal both act on it.
     */
    RelativeLayout  mFloatLayout;//根容器
    private RelativeLayout  mbtnRl;//按钮容器
    private TextView showText;//显示导航距离
    private LinearLayout mFloatView;//灰色悬浮窗容器
    private TextView showSong;//显示歌曲名字
    private TextView  showResidualMileage;//显示剩余公里数
    private ImageView closeIv;//关闭图标
    private ImageView fullIv;//全屏图标
    private LinearLayout mTable;//表格容器
    private LinearLayout deletell;//删除容器

    /**
     * Created during service construction on the main thread, so it is bound to the main looper
     * and showDialog touches views on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showDialog();        }
    };

    /**
     * 刷新悬浮窗中的导航信息
     */
    public void showDialog() {
        // Every value falls back to a default when its key is absent, which is the case right
        // after onCreate clears the file.
        int ROUTE_REMAIN_DIS=sharedPreferences.getInt("ROUTE_REMAIN_DIS",0);
        String  songName=sharedPreferences.getString("title","notrack");
        int iconId=sharedPreferences.getInt("iconid",0);
        SEG_REMAIN_DIS=sharedPreferences.getInt("SEG_REMAIN_DIS",0);
        String  NEXT_ROAD_NAME=sharedPreferences.getString("NEXT_ROAD_NAME","");
        int  CUR_SPEED=sharedPreferences.getInt("CUR_SPEED",0);
        nowrRoad.setText(sharedPreferences.getString("CUR_ROAD_NAME",""));
        sharedPreferences.getBoolean("ARRIVE_STATUS",false);//是否到达第目的地
        //判断悬浮窗是否该隐藏
        if (ROUTE_REMAIN_DIS == 0) {
            //没有导航剩余距离时，自动隐藏当前悬浮框面板
            L.log(TAG,"-----"+ROUTE_REMAIN_DIS);
            // A zero remaining route distance, for example before any navigation broadcast has
            // stored one, hides the whole overlay root while the refresh loop keeps running.
            mFloatLayout.setVisibility(View.INVISIBLE);
        } else {
            mFloatLayout.setVisibility(View.VISIBLE);
        }
        //根据当前速度范围动态修改字体
        if(CUR_SPEED<20){
            // Text size grows in 20-unit speed bands from 40 up to 70; speed 45 fails the <20 and
            // <40 tests, matches <60 and gets size 50.
            showspeed.setTextSize(40);
        }else if(CUR_SPEED<40){
            showspeed.setTextSize(45);
        }else if (CUR_SPEED<60){
            showspeed.setTextSize(50);
        }else if(CUR_SPEED<80){
            showspeed.setTextSize(60);
        }else if(CUR_SPEED<100){
            showspeed.setTextSize(65);
        }else{
            showspeed.setTextSize(70);
        }

        // Shown as the raw stored integer with no unit appended.
        showspeed.setText(String.valueOf(CUR_SPEED));
        //歌曲名称栏始终隐藏
        if (songName.equals("notrack")){
            showSong.setVisibility(View.GONE);
        }else {
            showSong.setVisibility(View.GONE);
            showSong.setText(songName);
        }
        //显示剩余距离
        if(ROUTE_REMAIN_DIS>=1000){
            // Distances of 1000 m or more are shown in kilometres with one decimal: 12345 becomes
            // Math.round(123.45) = 123, then 12.3.
            double  REMAIN=Math.round(ROUTE_REMAIN_DIS / 100.0) / 10.0;
            showResidualMileage.setText(String.valueOf(REMAIN+"公里"));
        }else{
            if(ROUTE_REMAIN_DIS==0){
                // Zero is read as arrival here, though the same zero also hid the overlay above.
                showResidualMileage.setText("到达目的地");
            } else {
                showResidualMileage.setText(String.valueOf(ROUTE_REMAIN_DIS+"米"));
            }
        }
        //显示转向距离
        if(SEG_REMAIN_DIS>=1000){
            // Same one-decimal kilometre rounding as the route distance: 1049 gives
            // Math.round(10.49) = 10, so 1.0.
            double  REMAIN=Math.round(SEG_REMAIN_DIS/ 100.0) / 10.0;
            showText.setText(String.valueOf(REMAIN+"公里"));
            showROAD_NAME.setText("     "+NEXT_ROAD_NAME);
        }else{
            // Values of 2 m or less, including 0 when no segment distance is stored, show the
            // turn-now prompt instead of a metre count.
            if(SEG_REMAIN_DIS<=2){
                showText.setText("现在转入");
            } else {
                showText.setText(String.valueOf(SEG_REMAIN_DIS+"米"));
            }
            // The next road name is shown in both branches, padded with five spaces, and is empty
            // when none has been stored.
            showROAD_NAME.setText("     "+NEXT_ROAD_NAME);
        }
        //显示转向图标
        setIconView(iconId);
    }

    /**
     * 设置转向图表
     * @param  iconId
     */
    public void setIconView(int  iconId){
        // Icon ids 1 to 20 map directly to drawables sou1 to sou20; 0 (no icon stored) and any
        // other value get the default guidepost drawable.
        switch (iconId){
            case 1:
                image_ICONid.setImageResource(R.drawable.sou1);
                break;
            case 2:
                image_ICONid.setImageResource(R.drawable.sou2);
                break;
            case 3:
                image_ICONid.setImageResource(R.drawable.sou3);
                break;
            case 4:
                image_ICONid.setImageResource(R.drawable.sou4);
                break;
            case 5:
                image_ICONid.setImageResource(R.drawable.sou5);
                break;
            case 6:
                image_ICONid.setImageResource(R.drawable.sou6);
                break;
            case 7:
                image_ICONid.setImageResource(R.drawable.sou7);
                break;
            case 8:
                image_ICONid.setImageResource(R.drawable.sou8);
                break;
            case 9:
                image_ICONid.setImageResource(R.drawable.sou9);
                break;
            case 10:
                image_ICONid.setImageResource(R.drawable.sou10);
                break;
            case 11:
                image_ICONid.setImageResource(R.drawable.sou11);
                break;
            case 12:
                image_ICONid.setImageResource(R.drawable.sou12);
                break;
            case 13:
                image_ICONid.setImageResource(R.drawable.sou13);
                break;
            case 14:
                image_ICONid.setImageResource(R.drawable.sou14);
                break;
            case 15:
                image_ICONid.setImageResource(R.drawable.sou15);
                break;
            case 16:
                image_ICONid.setImageResource(R.drawable.sou16);
                break;
            case 17:
                image_ICONid.setImageResource(R.drawable.sou17);
                break;
            case 18:
                image_ICONid.setImageResource(R.drawable.sou18);
                break;
            case 19:
                image_ICONid.setImageResource(R.drawable.sou19);
                break;
            case 20:
                image_ICONid.setImageResource(R.drawable.sou20);
                break;
            default:
                image_ICONid.setImageResource(R.drawable.guidepost);
                break;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "oncreat");
        //取得数据
        sharedPreferences = getSharedPreferences("komyo", MODE_PRIVATE);
        // Clearing the shared file at startup drops values left from a previous run, so the
        // overlay starts hidden until a broadcast stores a nonzero route distance.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        // Must run before the refresh loop starts, since showDialog dereferences the view fields
        // this method binds.
        createFloatView();//创建悬浮窗
        //开启线程每五百毫秒刷新悬浮窗信息
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first message is sent from this thread. postDelayed then queues this
                // Runnable on mHandler, so later ticks repeat every 500 ms on the main thread
                // until onDestroy.
                mHandler.sendEmptyMessage(0);
                mHandler.postDelayed(this, 500);
            }
        });
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding gets no interface.
        return null;
    }

    /**
     * 创建缩小悬浮窗
     */
    private void createMiniView() {
        // Fresh layout params mean the mini window always appears at x 0, y 200, regardless of
        // where the full window was dragged.
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        // 设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置Window flag
        wmParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗显示的停靠位置为左侧置顶
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = 0;
        wmParams.y = 200;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.mini_layout, null);
        linear_mini = mFloatView.findViewById(R.id.linear_mini);//绑定缩小容器
        // 添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);
        miniView = mFloatLayout.findViewById(R.id.miniView);//绑定缩小按钮
        miniView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mini window is removed before the full one is re-added, so only one overlay
                // root is attached; createFloatView also rebinds every view field showDialog uses.
                mWindowManager.removeView(mFloatLayout);
                createFloatView();
            }
        });
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * 创建全屏悬浮窗
     */
    private void createFloatView() {
        // New params each time, so the full window starts at the top-left corner with wrap-content
        // size.
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        // 设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置Window flag
        wmParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗显示的停靠位置为左侧置顶
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = 0;
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.calculator_layout, null);
        // 添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);
        showSong=mFloatLayout.findViewById(R.id.showSong);//歌名
        showROAD_NAME=mFloatLayout.findViewById(R.id.showROAD_NAME);//下一道路名
        // Screen size is cached here for the full-screen toggle below.
        screenWidth = SystemUtil.getScreenWidth();//获取宽度
        screenHeight = SystemUtil.getScreenHeight();//获取高度
        mFloatView = mFloatLayout.findViewById(R.id.calculator_ll);//层容器  层
        mbtnRl=mFloatLayout.findViewById(R.id.btn_rl);//层容器  层
        image_ICONid=mFloatLayout.findViewById(R.id.showImageId);//显示转向图表
        showText=mFloatLayout.findViewById(R.id.showText);//显示转向距离
        closeIv = mFloatLayout.findViewById(R.id.close_iv);//关闭按钮
        fullIv = mFloatLayout.findViewById(R.id.full_iv);//全屏按钮
        //为关闭按钮添加事件
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "感谢您的使用，小明", Toast.LENGTH_LONG).show();
                // stopSelf leads to onDestroy, which stops the refresh loop and removes this
                // window.
                stopSelf();
            }
        });
        // 右上角最大化按钮事件
        fullIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the cached screen size and wrap-content, then reapplies
                // the same params object to the attached window.
                isfull = !isfull;
                wmParams.width = isfull ? screenWidth : WindowManager.LayoutParams.WRAP_CONTENT;
                wmParams.height = isfull ? screenHeight : WindowManager.LayoutParams.WRAP_CONTENT;
                mWindowManager.updateViewLayout(mFloatLayout, wmParams);
            }
        });
        showResidualMileage=mFloatLayout.findViewById(R.id.showResidualMileage);
        nowrRoad=mFloatLayout.findViewById(R.id.nowrRoad);
        showspeed=mFloatLayout.findViewById(R.id.showspeed);
        // Measuring up front gives mFloatView a measured size that the drag handler uses to center
        // the window on the finger.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 设置监听浮动窗口的触摸移动
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                L.log("komyo","拖动");
                // The handler returns false, so the view's own click handling still sees the
                // gesture and the click listener that switches to the mini window stays active.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        //获取按下时X坐标 Y坐标
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        //获取横移动值  竖向移动值
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        // The window moves only once the pointer is at least 100 px away from
                        // the press point in any direction, so small jitters don't drag it.
                        if(Math.abs(dx)>=100||Math.abs(dy)>=100){
                            //移动界面
                            wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth() / 2;
                            Log.i(TAG, "RawX" + event.getRawX());
                            Log.i(TAG, "X" + event.getX());
                            // The window is centered on the finger: a raw touch at (600, 500) on a
                            // 300 by 200 view gives x = 600 - 150 = 450 and y = 500 - 100 - 25 =
                            // 375.
                            wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight() / 2 - 25; // 25是系统状态栏的高度
                            Log.i(TAG, "RawY" + event.getRawY());
                            Log.i(TAG, "Y" + event.getY());
                            // Reusing wmParams keeps the current size, including the full-screen
                            // size if it was toggled on.
                            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                        }

                        break;

                    default:
                        break;
                }

                return false;
            }
        });
        mFloatView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // The full window is removed before the mini one is added; createMiniView
                // overwrites wmParams and mFloatLayout, so afterwards the refresh loop's
                // visibility change applies to the mini root.
                mWindowManager.removeView(mFloatLayout);
                createMiniView();
            }
        });

    }
    //销毁悬浮窗
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending callback ends the self-reposting 500 ms loop; without it the
        // Runnable would keep calling showDialog after the service stops.
        mHandler.removeCallbacksAndMessages(null);

        // Only the most recently added root is removed here.
        if (mFloatLayout != null) {
            // 移除悬浮窗口
            mWindowManager.removeView(mFloatLayout);
        }
    }
}
