/*
 * Keeps an IM connection and a message listener running in a sticky background service, and turns
 * each incoming message into either a system notification or an EventBus event. onCreate connects
 * with a stored token, registers the custom TestMessage type, then installs a listener that checks
 * each message's conversation notification setting. It then derives five strings from the message
 * kind: body, name, type, roomId and extra. When the app is neither in the foreground nor has
 * MainActivity as a task base, frontService posts a notification and IsIngCallService keeps
 * non-text messages; otherwise the message goes to EventBus as a sticky map. getMapGson supplies
 * the parser whose map values stay JSON elements, which is why quotes are stripped from every
 * field read.
 */
package com.melmemex.xst_yunying;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.rong.flutter.imlib.MessageFactory;
import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class CallService extends Service {



    private MyBinder mBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same MyBinder instance, created together with the service.
        return mBinder;
    }

    class MyBinder extends Binder {
        public void toDo(){

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it and call this again
        // with a null intent; the intent is never read here, and the recreated service runs
        // onCreate again, repeating the connect and listener setup.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("onReceive======d","45677777777");
        // The token comes from the app's stored key-value preferences. When none is stored, no
        // connect is attempted, but the message type and listener below are still registered.
        String  token = (String) SPUtils.getBykey(getApplicationContext(),"token");
        if(token!=null) {
            Log.d("onReceive======d","token found");
            // Connection results are only logged; the incorrect-token case and every other error
            // code go through identical logging.
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onSuccess(String s) {
                    Log.d("onReceive======d",s);


                }

                @Override
                public void onError(RongIMClient.ConnectionErrorCode errorCode) {

                    if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {

                        Log.d("onReceive======d",errorCode.toString());

                    } else {

                        Log.d("onReceive======d",errorCode.toString());

                    }
                }

                @Override
                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                }
            });
        }

        // Registering TestMessage lets the library build incoming messages of that custom type as
        // TestMessage objects, which the listener's last branch casts to; a missing annotation on
        // the class is only printed.
        List<Class<? extends MessageContent>> messageContentList = new ArrayList<>();
        messageContentList.add(TestMessage.class);
        try {
            RongIMClient.registerMessageType(messageContentList);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }

        RongIMClient.getInstance();
        // Everything that follows runs inside this listener, and the per-message work runs later
        // still, once the asynchronous notification-status lookup calls back.
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {

            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                Log.d("onReceive======d","message.toString()");
                // Messages with null content are skipped entirely: no status lookup, notification,
                // stored call or event happens for them.
                if (message.getContent() != null) {
                    RongIMClient.getInstance().getConversationNotificationStatus(message.getConversationType(), message.getTargetId(), new RongIMClient.ResultCallback < Conversation.ConversationNotificationStatus > () {

                        @Override
                        public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {
                            Log.d("onReceive======d",conversationNotificationStatus.toString());
                            String message_name = "";
                            String message_type = "";
                            String message_roomId = "";
                            String message_extra="";
                            Log.d("onReceive======d",message.toString());
                            // Only conversations set to NOTIFY are processed; the five strings
                            // start empty so each branch below sets only what differs.
                            if (conversationNotificationStatus == Conversation.ConversationNotificationStatus.NOTIFY) {
                                // Text content and extra are read from the TextMessage itself into
                                // a map, so any text (spaces, commas, '=' or quotes) reads as sent.
                                String pushContentn = message.getContent().toString();
                                String objectName = message.getObjectName();

                                // A text is recognised by both its object name and the content's
                                // toString containing the class name; image and voice-message
                                // kinds are then matched by object name alone.
                                if (pushContentn != null && objectName.contains("RC:TxtMsg") && pushContentn.contains("TextMessage")) {
                                    //TextMessage
                                    TextMessage textMessage = (TextMessage) message.getContent();
                                    Map<String, String> map_content = new HashMap<>();
                                    map_content.put("content", textMessage.getContent());
                                    map_content.put("extra", textMessage.getExtra() == null ? "" : textMessage.getExtra());
                                    if(map_content != null) {
                                        Log.d("onReceive======d",map_content.get("content").toString());
                                        // A text counts as a call invitation only if its raw
                                        // content holds the exact compact pair
                                        // "flag":"video_roomId###"; the same JSON written with a
                                        // space after the colon takes the ordinary-text branch
                                        // instead.
                                        if(map_content.get("content").toString()!=null&&map_content.get("content").toString().contains("\"flag\":\"video_roomId###\"")){
                                            // Each value comes back as a JsonElement, so for
                                            // {"type":"video"} get("type").toString() yields
                                            // "\"video\"" and the replace turns it into "video";
                                            // content that is not a JSON object throws while
                                            // parsing.
                                            Map message_content_map =   getMapGson().fromJson(map_content.get("content").toString(), Map.class);
                                            if (message_content_map != null) {
                                                Log.d("onReceive======d",message_content_map.toString());
                                                // The type picks the body: "audio" gives the
                                                // voice-call label, "video" the video-call label,
                                                // and any other value an empty body while keeping
                                                // that type, so the message is still stored as a
                                                // call below.
                                                if (!message_content_map.get("type").toString().replace("\"","").equals("audio")) {
                                                    if (message_content_map.get("type").toString().replace("\"","").equals("video")) {
                                                        pushContentn = "[视频通话]";
                                                    } else {
                                                        pushContentn = "";
                                                    }

                                                }else{
                                                    pushContentn = "[语音通话]";
                                                }
                                                message_name = message_content_map.get("name").toString().replace("\"","");
                                                message_type = message_content_map.get("type").toString().replace("\"","");
                                                // String.valueOf on the JsonElement keeps quotes
                                                // around a string roomId, so they are stripped like
                                                // the others; a missing roomId gives "null".
                                                message_roomId = String.valueOf(message_content_map.get("roomId")).replace("\"","");
                                            } else {
                                                pushContentn = "";
                                                message_name = "";
                                                message_type = "";
                                                message_roomId = "";
                                            }

                                            // Invitations never carry the text's extra forward,
                                            // even when the TextMessage had one.
                                            message_extra = "";
                                        }else {
                                            // Ordinary text: the body is the content itself, the
                                            // type is "text", and extra is passed through ("" when
                                            // there is none).
                                            pushContentn = map_content.get("content").toString();
                                            message_name = "";
                                            message_type = "text";
                                            message_roomId = "";
                                            message_extra=map_content.get("extra").toString();
                                        }
                                    }else {
                                        pushContentn = "";
                                        message_name = "";
                                        message_type = "";
                                        message_roomId = "";
                                        message_extra="";
                                    }
                                } else if (pushContentn != null && objectName.contains("RC:ImgMsg")) {
                                    //"RC:ImgMsg"
                                    pushContentn = "[ 图片信息 ]";
                                    message_name = "";
                                    message_type = "text";
                                    message_roomId = "";
                                    message_extra="";
                                } else if (pushContentn != null && objectName.contains("RC:HQVCMsg")) {
                                    //"RC:HQVCMsg"
                                    pushContentn = "[ 语音留言 ]";
                                    message_name = "";
                                    message_type = "text";
                                    message_roomId = "";
                                    message_extra="";
                                } else if (!(message.getContent() instanceof TestMessage)) {
                                    // Any other message type (file, location, ...) is a text
                                    // notification with an empty body.
                                    pushContentn = "";
                                    message_name = "";
                                    message_type = "text";
                                    message_roomId = "";
                                    message_extra="";
                                } else {
                                    // TestMessage content is JSON with type, name and roomId,
                                    // handled like a call invitation. message_extra stays "" on
                                    // this path.
                                    TestMessage messageContent = (TestMessage) message.getContent();
                                    Log.d("onReceive======d",messageContent.getContent());
                                    String pushContent = messageContent.getContent();
                                    // The class name is removed from the content before parsing.
                                    // The same type-to-label rules as the text branch then apply.
                                    // A null parse result empties body, name, type and roomId, so
                                    // the message gets type "" and is stored as a call below.
                                    Map map_content = getMapGson().fromJson(pushContent.replace("TextMessage", ""), Map.class);
                                    if (map_content != null) {
                                        Log.d("onReceive======d",map_content.toString());
                                        if (!map_content.get("type").toString().replace("\"","").equals("audio")) {
                                            if (map_content.get("type").toString().replace("\"","").equals("video")) {
                                                pushContentn = "[视频通话]";
                                            } else {
                                                pushContentn = "";
                                            }

                                        }else{
                                            pushContentn = "[语音通话]";
                                        }
                                        message_name = map_content.get("name").toString().replace("\"","");
                                        message_type = map_content.get("type").toString().replace("\"","");
                                        message_roomId = String.valueOf(map_content.get("roomId")).replace("\"","");
                                    } else {
                                        pushContentn = "";
                                        message_name = "";
                                        message_type = "";
                                        message_roomId = "";


                                    }
                                }
                                Log.d("onReceive======d",isExistMainActivity(MainActivity.class)+"4444");
                                // Background case: the app process is not foreground and no
                                // running task checked has MainActivity as its base. A "text" type
                                // clears any stored call; any other type, including "" or an
                                // unknown value, is stored with its targetId for later reads
                                // through getisIngCallService. A notification is posted in both
                                // cases.
                                if(!isForeground(getApplicationContext())&&!isExistMainActivity(MainActivity.class)){
                                    if (message_type.equals("text")) {
                                        IsIngCallService.getInstance().removeIsIngCallService();
                                    } else {
                                        IsIngCallService.getInstance().setisIngCallService(pushContentn, message_name, message_type,message_extra, message_roomId,message.getTargetId());

                                    }
                                    frontService(message.getTargetId(),pushContentn,message_name,message_type,message_roomId,message_extra);


                                }else {
                                    // Foreground case: no notification is shown and stored call
                                    // state is cleared. The message is serialized by the Flutter
                                    // plugin's MessageFactory and posted as a sticky event with
                                    // left, hasPackage and offline. Being sticky, the latest such
                                    // map is also delivered to subscribers that register
                                    // afterwards.
                                    IsIngCallService.getInstance().removeIsIngCallService();
                                    Map<String, Object> map_push = new HashMap<>();
                                    map_push.put("message", MessageFactory.getInstance().message2String(message));
                                    map_push.put("left", left);
                                    map_push.put("hasPackage", hasPackage);
                                    map_push.put("offline", offline);
                                    EventBus.getDefault().postSticky(map_push);
                                }

                            } else {
                                // A conversation not set to NOTIFY gets no notification, stored
                                // call state or event; this branch only parses a fixed string and
                                // prints its pushContent value.
                                String pushContent = "MessagePushConfig{ disablePushTitle=false, pushTitle='', pushContent='[音频通话]', pushData='null', forceShowDetailContent=false, iOSConfig=null, androidConfig=null}";
                                pushContent = pushContent.replace("=", ":");
                                Gson gson = new Gson();
                                Map map_content = gson.fromJson(pushContent.replace("MessagePushConfig", ""), Map.class);
                                if (map_content != null) {
                                    String pushContentn = map_content.get("pushContent").toString();

                                    System.out.println(pushContentn);
                                }
                            }

                        }


                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // The lookup failed: the message is handled as in a notifying
                            // conversation rather than dropped.
                            onSuccess(Conversation.ConversationNotificationStatus.NOTIFY);
                        }
                    });

                }
                return false;
            }

        });


    }

    @Override
    public void onDestroy() {

        Log.d("onReceive======d","4444");
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
    /**
     * Returns true only when a running process whose name equals the package name reports
     * IMPORTANCE_FOREGROUND; a null context or no matching process gives false, and an app process
     * with a suffixed name never matches.
     */
    private  boolean isForeground(Context context) {
        if(context != null){
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * The manager and the last built notification are held in fields and replaced on every
     * frontService call.
     */
    NotificationManager mNotificationManager;
    Notification mNotification ;
    private void frontService(String targetId,String message_content, String message_name, String message_type, String message_roomId,String message_extra) {

        // Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300; it is
        // set on both the channel and the notification builder.
        long[] vibrate_time = new long[4];
        vibrate_time[0]=0;
        vibrate_time[1]=100;
        vibrate_time[2]=200;
        vibrate_time[3]=300;

        // Once a channel with id "call" exists, creating it again leaves its importance, vibration
        // and lights as they were, so editing these values does not reach installs that already
        // have the channel.
        NotificationChannel mChannel = new NotificationChannel("call", "Call", NotificationManager.IMPORTANCE_HIGH);
        mChannel.enableVibration(true);
        mChannel.enableLights(true);
        mChannel.setBypassDnd(true);
        mChannel.setShowBadge(true);
        mChannel.setVibrationPattern(vibrate_time);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.createNotificationChannel(mChannel);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class); // 设置跳转的activity

        //跳转传参
        Bundle bundle = new Bundle();
        bundle.putString("id", "123456");
        bundle.putString("targetId", targetId);
        // appData joins the five strings with commas in the order body, name, type, roomId, extra;
        // a plain text "hi" with no extra gives "hi,,text,,", and a video invitation with name "A"
        // and roomId 7 gives the video label followed by ",A,video,7,".
        bundle.putString("appData", message_content + "," + message_name + "," + message_type + "," + message_roomId+","+message_extra);
        notificationIntent.putExtras(bundle);
        // If MainActivity is already in the task, the activities above it are closed instead of a
        // new copy being stacked on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the current time in milliseconds truncated to int, so notifications
        // posted in different milliseconds get separate PendingIntents and FLAG_UPDATE_CURRENT
        // does not overwrite an earlier notification's extras.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title falls back to a fixed app name when name is empty, which holds for every text,
        // image and voice-message notification. On Android 8 and later the channel's own sound and
        // vibration settings take the place of setSound, setVibrate and setPriority.
        mNotification = new NotificationCompat.Builder(this,"call").setAutoCancel(true)
                // 点击通知后自动删除
                .setContentTitle(message_name.equals("") ? "校神童" : message_name)// 设置通知的标题
                .setContentText(message_content)// 设置通知的 消息内容
                .setWhen(System.currentTimeMillis()) // 通知产生的时间，会在通知信息里展示
                .setPriority(NotificationCompat.PRIORITY_MAX) //设置该通知优先级
                .setSound(Uri.parse("android.resource://" + this.getApplication().getPackageName() + "/" + R.raw.alarm))
                .setVibrate(vibrate_time)  // 设置通知的震动
                .setSmallIcon(R.mipmap.ic_launcher) //设置通知的图标 （ 注意，这里只能使用alpha图层 即 背景必须为透明）否则通知显示出来的是白色背景
                .setContentIntent(contentIntent)
                .build();

        // Any type other than "text" hands Singleton the alarm resource and starts it, while a
        // text notification calls stop instead.
        if(!message_type.equals("text") ) {
            Singleton.getInstance().setRaw(getApplicationContext(), R.raw.alarm);
            Singleton.getInstance().start();
        }else {
            Singleton.getInstance().stop();
        }

        // A random id means each post normally adds a separate notification; only an id collision
        // replaces an earlier one.
        mNotificationManager.notify(new Random().nextInt(), mNotification);
    }


    /**
     * 定义创建一个返回gson对象，Map 的值保留为原始的 JsonElement
     */
    public static Gson getMapGson() {
        // A new Gson is built on every call. Only the top-level object becomes a HashMap; nested
        // objects and arrays stay JsonElements. fromJson on empty input returns null without
        // reaching the deserializer, which is the case the callers' null checks catch.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Map.class, new JsonDeserializer < Map > () {
                    @Override
                    public Map deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jdc) throws JsonParseException {

                        Map map = new HashMap<>();
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        Set entrySet = jsonObject.entrySet();
                        for (Iterator iter = entrySet.iterator(); iter.hasNext(); ) {

                            Map.Entry entry = (Map.Entry) iter.next();
                            map.put(entry.getKey(), entry.getValue());
                        }
                        return map;
                    }

                }).create();
        return gson;
    }
    private boolean isExistMainActivity(Class < ? > activity) {
        // The activity is first resolved through the package manager; if it resolves, at most ten
        // running tasks are scanned for one whose base activity is that component. On recent
        // Android versions getRunningTasks lists only the caller's own tasks, and an unresolvable
        // activity gives false.
        Intent intent = new Intent(this, activity);
        ComponentName cmpName = intent.resolveActivity(this.getPackageManager());
        boolean flag = false;
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List < ActivityManager.RunningTaskInfo > taskInfoList = am.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo: taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    flag = true;
                    break; //跳出循环
                }
        }
        }
        return flag;
    }
}
