/*
 * Listens for boot and media or navigation broadcasts and copies their extras into the private
 * "komyo" SharedPreferences, which CalculatorService reads back every 500 ms to redraw its
 * floating window. On boot it starts that service. Each matched action writes its own keys and
 * commits before returning, so the preference file carries the data between the two classes.
 */
package com.example.apple.calculatorservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    private static final String TAG="BroadcastReceiver";
    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String QQMUSIC_DETAILS = "com.tencent.qqmusic.ACTION_META_CHANGED.QQMusicPhone";
    private static final String TRACK_DETAILS = "cn.flyaudio.media.action.TRACK_DETAILS";
    private static final String MUSIC_DETAILS = "com.android.music.metachanged";
    private static final String Auto = "AUTONAVI_STANDARD_BROADCAST_SEND";
    @Override
    public void onReceive(final Context context, Intent intent) {
        L.log(TAG,"onReceive-----");
        // Same file name and mode as CalculatorService uses, so the keys written here are the ones
        // its showDialog reads.
        SharedPreferences  mySharedPreferences = context.getSharedPreferences("komyo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // The action constants are distinct, so at most one of these independent if blocks runs
        // for a given broadcast.
        if (intent.getAction().equals(TRACK_DETAILS)) {
            L.log(TAG,"飞歌音乐");
            String title = intent.getStringExtra("title");//歌曲名
            // Shares the "title" key with the MUSIC_DETAILS branch, so the latest broadcast of
            // either kind decides the stored song name.
            editor.putString("title",title);
            editor.commit();
            L.log(TAG,title);

        }
        if (intent.getAction().equals(MEDIA_MOUNTED)) {
            L.log(TAG,"MEDIA_MOUNTED");
        }
//开机启动悬浮窗
        if (intent.getAction().equals(BOOT_COMPLETED)) {
            L.log(TAG,"开机成功");
            // 启动一个计算器服务
            Intent    mIntent = new Intent();
            // Explicit component intent; the service's onCreate then clears old preferences and
            // builds the overlay.
            mIntent.setClass(context, CalculatorService.class);
            context.startService(mIntent);
        }
        if(intent.getAction().equals(MUSIC_DETAILS)) {
            L.log(TAG,"监听到第三方音乐");
            String title = intent.getStringExtra("track");//歌曲名
            String album = intent.getStringExtra("album");//专辑
            String artist = intent.getStringExtra("artist");//演唱者
            L.log(TAG,"歌曲名："+title+"\n专辑："+album+"\n歌手："+artist);
            editor.putString("title",title);
            editor.putString("album",album);
            editor.putString("artist",artist);
            // commit writes synchronously, so the service's next 500 ms read sees title, album and
            // artist together.
            editor.commit();
        }
        //高德导航广播
        if(intent.getAction().equals(Auto)){
            L.log(TAG,"高德广播");
            int iconid = intent.getIntExtra("ICON", 0);//小图标
            int CUR_SPEED = intent.getIntExtra("CUR_SPEED", 0);//当前速度
            int ROUTE_REMAIN_DIS = intent.getIntExtra("ROUTE_REMAIN_DIS",0);//路径剩余距离
            int  SEG_REMAIN_DIS=intent.getIntExtra("SEG_REMAIN_DIS",0);//当前导航段剩余距离
            String  NEXT_ROAD_NAME=intent.getStringExtra("NEXT_ROAD_NAME");//下一段路
            String  CUR_ROAD_NAME=intent.getStringExtra("CUR_ROAD_NAME");//当前道路的名称
            boolean  ARRIVE_STATUS=intent.getBooleanExtra("ARRIVE_STATUS",false);//是否到达第目的地
            int  LIMITED_SPEED=intent.getIntExtra("LIMITED_SPEED",0);//当前道路限速
            // Speed limit, arrival flag and current speed are written on every navigation
            // broadcast, even when they fall back to their defaults of 0 or false.
            editor.putInt("LIMITED_SPEED",LIMITED_SPEED);
            editor.putBoolean("ARRIVE_STATUS",ARRIVE_STATUS);
            // Null road names and zero icon or distance values leave the previously stored value
            // in place instead of overwriting it. For example, a broadcast with ROUTE_REMAIN_DIS 0
            // keeps the last nonzero distance, so the service's hide-on-zero check only sees zero
            // before the first nonzero value arrives after its onCreate clear.
            if(CUR_ROAD_NAME!=null) {
                editor.putString("CUR_ROAD_NAME", CUR_ROAD_NAME);
            }
            if(iconid!=0) {
                editor.putInt("iconid", iconid);//转向图标
            }

            if(ROUTE_REMAIN_DIS!=0) {
                editor.putInt("ROUTE_REMAIN_DIS", ROUTE_REMAIN_DIS);
            }
            if(SEG_REMAIN_DIS!=0) {
                editor.putInt("SEG_REMAIN_DIS",SEG_REMAIN_DIS);
            }
            if(NEXT_ROAD_NAME!=null) {
                editor.putString("NEXT_ROAD_NAME", NEXT_ROAD_NAME);
            }
           editor.putInt("CUR_SPEED",CUR_SPEED);
            editor.commit();
            L.log(TAG,"是否到达目的地："+ARRIVE_STATUS+"\n转向图标："+String.valueOf(iconid)+"\n下一道路名:"+NEXT_ROAD_NAME
        +"\n路径剩余距离："+ROUTE_REMAIN_DIS+"\n导航段剩余距离"+SEG_REMAIN_DIS+"\n当前车速："+CUR_SPEED
            );
        }
    }

}
