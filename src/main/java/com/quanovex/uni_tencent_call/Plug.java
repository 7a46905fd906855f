/*
 * Connects a Weex module's script calls to the Tencent TRTC SDK in two ways. openCall checks and
 * fills in defaults for a large option set, checks camera and microphone permission, saves the
 * options in opendata, and starts one of three call activities. It starts the activity at once, or
 * later from onRequestPermissionsResult through openCarmer. Those activities report back through
 * the static _jsCallback via setRteurn and setAllRteurn. joinRoom instead runs an audio-only room
 * in this module: TRTCCloud, a participant list and a kicked flag live in fields that the inner
 * listener updates and reports to roomCallback.
 */
package com.quanovex.uni_tencent_call;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import io.dcloud.PandoraEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Plug extends WXModule {

    /**
     * Used only as the log tag of the inner listener.
     */
    private String TAG = "chatPlug";
    /**
     * Callback of the audio-only room, set by joinRoom; every listener event and the pre-M
     * microphone denial report through it, so joinRoom must run before any of them can fire.
     */
    private JSCallback roomCallback;

    /**
     * Engine for the audio room: null until joinRoomData runs, and set back to null by exitRoom or
     * a matching kick command, after which the mute, route and removal methods do nothing and send
     * no reply.
     */
    private TRTCCloud trtcCloud;
    private TRTCCloudDef.TRTCParams trtcParams;
    private TRTCCloudListenerImpl trtcListener;
    /**
     * Reset to false on each join and set to true just before exitRoom when a kick command
     * arrives, so onExitRoom can answer code 3 instead of code 1.
     */
    private boolean isout = false; //是否被踢出房间
    /**
     * Participant IDs: seeded with the own ID on join, appended on remote enter, removed on remote
     * leave; the whole array goes out with each change.
     */
    private JSONArray UserList_live;
    /**
     * Own user ID, compared with each incoming custom command payload to decide whether this
     * client was removed.
     */
    private String myuserid;
    private static final int REQ_PERMISSION_CODE = 4096;
    /**
     * Arguments of the last joinRoom call, kept so the result for request code 1006 can resume
     * joinRoomData with them.
     */
    private JSONObject joinDataJson;

    /**
     * Counts the app as in front when the top activity of the single most recent running task
     * belongs to this package; a null or empty task list gives false.
     */
    public boolean IsForeground(Context context){
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && !list.isEmpty() && list.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
            isTop = true;
        }
        return isTop;
    }



    /**
     * Starts the entry activity only when another package is in front; NEW_TASK allows starting
     * from a non-activity context, and SINGLE_TOP avoids a second copy if the entry activity
     * already sits on top.
     */
    @JSMethod(uiThread = true)
    public void openApp(){
        if(!IsForeground(mWXSDKInstance.getContext())){
            Intent intent = new Intent(mWXSDKInstance.getContext(), PandoraEntry.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mWXSDKInstance.getContext().startActivity(intent);
        }


    }


    /**
     * Static, so the call activities can report through setRteurn and setAllRteurn without a
     * module reference; each openCall replaces it, and the latest caller receives every later
     * event and lifecycle warning.
     */
    private static JSCallback _jsCallback;
    @JSMethod(uiThread = true)
    public void openCall(JSONObject data, JSCallback callback){
        // Assigned first because checkPermission's pre-M denial branch invokes it before this
        // method returns.
        _jsCallback = callback;
        Integer sdkAppId = getSdkAppId();
        Integer roomId = data.getIntValue("roomid");
        String userId = data.getString("userid");
        String userSig= data.getString("usersig");
        String strRoomId = data.getString("strRoomId");
        String privateMapKey = data.getString("privateMapKey");

        String username = data.getString("username");
        String useravatar = data.getString("useravatar");
        String myname = data.getString("myname");
        String myavatar = data.getString("myavatar");
        String type = data.getString("type"); //呼叫方式，
        String callType = data.getString("callType"); //呼叫类型，
        String wait = data.getString("wait");
        String prompt = data.getString("prompt");
        Boolean isAudioType = data.getBoolean("isAudioType");
        int isShowBackIcon = data.getIntValue("isShowBackIcon");
        JSONObject setBeautyStyle = data.getJSONObject("setBeautyStyle");
        JSONObject buttonsData = data.getJSONObject("buttons");
        int isshowFloat = data.getIntValue("isshowFloat");
        int orientation = data.getIntValue("orientation");
        int setVideoRotation = data.getIntValue("setVideoRotation"); //图像的方向
        int videoEncoderRotation = data.getIntValue("setVideoEncoderRotation"); //设置编码图像的方向
        int videoResolutionMode = data.getIntValue("setVideoResolutionMode"); //设置分辨率大小
        boolean isEnableVideo = data.getBooleanValue("isEnableVideo");
        int minImageMode = data.getIntValue("minImageMode");
        int maxImageMode = data.getIntValue("maxImageMode");
        boolean isCall = data.getBooleanValue("isCall");
        String AudioPath;
        // An empty or missing path becomes "" so the AudioPath extra is never null.
        if(TextUtils.isEmpty(data.getString("AudioPath"))){
            AudioPath = "";
        }else{
            AudioPath = data.getString("AudioPath"); //设置音乐路径
        }
        boolean enableVibrator = data.getBooleanValue("enableVibrator"); //设置震动
        boolean enableAudio = data.getBooleanValue("enableAudio"); //设置响铃

        boolean hideTabVoice = data.getBooleanValue("hideTabVoice"); //设置显示按钮

        // 如果是请用 strRoomId 做房间号
        if(!TextUtils.isEmpty(strRoomId)){
            // A non-empty strRoomId forces the numeric room to 0, so the two room IDs are never
            // both sent as non-zero.
            roomId = 0;
        }

        // A missing buttons object becomes all five flags set to 0; it travels to the activity as
        // a JSON string.
        if(buttonsData == null){
            buttonsData = new JSONObject();
            buttonsData.put("float",0);
            buttonsData.put("beauty",0);
            buttonsData.put("videoEnable",0);
            buttonsData.put("mic",0);
            buttonsData.put("camera",0);

        }
        int videoFps = data.getIntValue("videoFps");
        int videoBitrate = data.getIntValue("videoBitrate");

        // getIntValue yields 0 for an absent key, so an absent value and an explicit 0 both become
        // the defaults, e.g. {"videoFps":0} gives 15 fps and no bitrate key gives 600.
        if(videoFps == 0){
            videoFps = 15;
        }
        if(videoBitrate == 0){
            videoBitrate = 600;
        }


        // Default beauty settings when none are given; like buttons, they are passed on as a JSON
        // string.
        if (setBeautyStyle == null) {
            setBeautyStyle = new JSONObject();
            setBeautyStyle.put("beautyStyle", 1);
            setBeautyStyle.put("beautyLevel", 6);
            setBeautyStyle.put("whitenessLevel", 4);
            setBeautyStyle.put("ruddinessLevel", 3);
        }
        // getBoolean returns a boxed value that is null for an absent key; it becomes false before
        // it is stored and unboxed later.
        if (isAudioType == null) {
            isAudioType = false;
        }
        JSONObject allData = new JSONObject();
        // getSdkAppId yields null when the manifest meta-data lacks the key, because
        // Bundle.get returns null for it.
        if (sdkAppId == null) {
            allData.put("code", 2);
            allData.put("msg", "sdkAppId 不能为空,如没有请到腾讯云申请");
            callback.invoke(allData);

            return;
        }

        if (roomId == null) {
            allData.put("code", 3);
            allData.put("msg", "roomid 房间参数不能为空");
            callback.invoke(allData);
            return;
        }
        // Each rejection answers once with invoke, not invokeAndKeepAlive, and returns before any
        // permission prompt or activity start.
        if (TextUtils.isEmpty(userId)) {
            allData.put("code", 3);
            allData.put("msg", "userid 用户ID参数不能为空");
            callback.invoke(allData);
            return;
        }
        if (TextUtils.isEmpty(userSig)) {
            allData.put("code", 3);
            allData.put("msg", "usersig 用户sig参数不能为空");
            callback.invoke(allData);
            return;
        }
        if(TextUtils.isEmpty(type)){ //全部
            // onJoinRoom parses this with Integer.parseInt, so type must be a numeric string; the
            // default "0" selects TRTCMainActivity.
            type = "0";
        }
        //呼叫类型，数据是 video 视频，voice 语音
        int callTypenum = 0;
        // Maps callType to callTypenum: "video" is 2, "voice" is 3, a "|" list whose first item is
        // voice is 1, and anything else stays 0.
        if(!TextUtils.isEmpty(callType)){
            //判断数组类型
            if(callType.indexOf("|")>1){
                // Trace: "voice|video" has "|" at index 5, which is above 1, and arr[0] is voice,
                // giving 1; "video|voice" stays 0. A "|" at index 0 or 1 falls to the else branch,
                // where the whole string matches neither word and the value stays 0.
                String[] arr = callType.split("\\|");
                if(arr[0].equals("voice")){
                    callTypenum = 1;
                }
            }else{
                if(callType.equals("video")){
                    callTypenum = 2;
                }else  if(callType.equals("voice")){
                    callTypenum = 3;
                }
            }

        }

        // Empty waiting and in-call texts fall back to fixed Chinese defaults, as do the four
        // button texts below.
        if(TextUtils.isEmpty(wait)){
            wait = "正在等待对方接受邀请...";
        }
        if(TextUtils.isEmpty(prompt)){
            prompt = "通话中...";
        }

        JSONObject btnText = new JSONObject();
        String cancelText = data.getString("cancelButtonText");
        String hangUpText = data.getString("hangUpText");
        String leftButtonText = data.getString("leftButtonText");
        String rightButtonText = data.getString("rightButtonText");
        if(TextUtils.isEmpty(cancelText)){
            cancelText = "取消";
        }
        if(TextUtils.isEmpty(hangUpText)){
            hangUpText = "挂断";
        }
        // The left and right defaults depend on callTypenum: 0 and 2 get two "|"-separated labels,
        // while 1 and 3 get one label; e.g. callType "voice" gives 3, so the left text is "静音" and
        // the right text is "免提".
        if(TextUtils.isEmpty(leftButtonText)){
            if(callTypenum==0 || callTypenum==2){
                leftButtonText = "切换到语音|切换到视频";
            }else{
                leftButtonText = "静音";
            }
        }
        if(TextUtils.isEmpty(rightButtonText)){
            if(callTypenum==0 || callTypenum==2){
                rightButtonText = "切换摄像头|免提";
            }else{
                rightButtonText = "免提";
            }
        }

        btnText.put("cancelText", cancelText);
        btnText.put("hangUpText", hangUpText);
        btnText.put("leftButtonText", leftButtonText);
        btnText.put("rightButtonText", rightButtonText);


        // May open a system dialog and return false; opendata is still filled afterwards so the
        // 1005 result can rebuild the same call.
        boolean granted = checkPermission();
        // Stores every option under the keys openCarmer reads back; some keys differ from the
        // input keys (usersig to sig, type to typenum, callType to callTypes, avatar), so both
        // methods must change together.
        opendata = new JSONObject();
        opendata.put("roomid", roomId);
        opendata.put("userid", userId);
        opendata.put("sig", userSig);
        opendata.put("sdkappid", sdkAppId);

        opendata.put("username", username);
        opendata.put("avatar", useravatar);
        opendata.put("myname", myname);
        opendata.put("myavatar", myavatar);
        opendata.put("typenum", type);
        opendata.put("callTypes", callTypenum);
        opendata.put("wait", wait);
        opendata.put("prompt", prompt);
        // Nested objects are stored as JSON strings and parsed again in openCarmer before being
        // passed to onJoinRoom.
        opendata.put("btuText", btnText.toJSONString());
        opendata.put("isAudioType", isAudioType);
        opendata.put("isShowBackIcon", isShowBackIcon);
        opendata.put("setBeautyStyle", setBeautyStyle.toJSONString());
        opendata.put("videoFps", videoFps);
        opendata.put("videoBitrate", videoBitrate);
        opendata.put("buttons", buttonsData.toJSONString());
        opendata.put("isshowFloat", isshowFloat);
        opendata.put("orientation", orientation);
        opendata.put("strRoomId", strRoomId);
        opendata.put("privateMapKey", privateMapKey);
        opendata.put("setVideoRotation", setVideoRotation);
        opendata.put("videoEncoderRotation", videoEncoderRotation);
        opendata.put("videoResolutionMode", videoResolutionMode);
        opendata.put("isEnableVideo", isEnableVideo);
        opendata.put("minImageMode", minImageMode);
        opendata.put("maxImageMode", maxImageMode);
        opendata.put("isCall", isCall);
        opendata.put("AudioPath", AudioPath);
        opendata.put("enableVibrator", enableVibrator);
        opendata.put("enableAudio", enableAudio);
        opendata.put("hideTabVoice", hideTabVoice);

        // When not granted, nothing more happens here; the launch continues from
        // onRequestPermissionsResult with code 1005, or never on pre-M denial.
        if(granted){
            onJoinRoom(roomId,userId,userSig,sdkAppId,username,useravatar,myname,myavatar,type,callTypenum,wait,prompt,btnText,isAudioType,
                    isShowBackIcon,setBeautyStyle,videoFps,videoBitrate,buttonsData,isshowFloat,orientation,strRoomId,privateMapKey,
                    setVideoRotation,videoEncoderRotation,videoResolutionMode,isEnableVideo,minImageMode,maxImageMode,isCall,AudioPath,
                            enableVibrator,enableAudio,hideTabVoice);
        }



    }
    /**
     * Options of the last openCall; only openCarmer reads them, so the 1005 path depends on
     * openCall having run on this instance.
     */
    private JSONObject opendata;

    /**
     * On API 23 and above, one dialog asks for camera and microphone together, listing both even
     * if one is already granted, so grantResults index 0 is camera and index 1 is microphone.
     * Below 23 it relies on the CheckAudioPermission probes and reports denial through _jsCallback
     * with the string code "-1" plus a toast.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.RECORD_AUDIO);
            }
            // Returning false means the prompt is pending; the caller does not launch, and the
            // call resumes only through onRequestPermissionsResult.
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{permission.CAMERA, permission.RECORD_AUDIO}, 1005);
                return false;
            }
        }else{
            boolean voicePermission = CheckAudioPermission.isVoicePermission();
            boolean cameraCanUse =  CheckAudioPermission.isCameraCanUse();
            if (voicePermission && cameraCanUse) {
            }else{
                JSONObject json = new JSONObject();
                try{
                    json.put("code", "-1");
                    json.put("msg","请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用");
                }catch (Exception e){
                }
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:摄像头/录音权限，才可正常使用", Toast.LENGTH_SHORT).show();
                _jsCallback.invoke(json);
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every onJoinRoom argument from opendata after the 1005 grant; it runs none of
     * openCall's checks again, since opendata holds values that already passed them.
     */
    private void openCarmer() {
        Log.i("updateVideoStatus", "======openCarmer== 000==");
        // getIntValue and getBooleanValue give 0 or false for missing keys; getBoolean on
        // isEnableVideo is unboxed into a boolean.
        int roomId = opendata.getIntValue("roomid");
        String userSig= opendata.getString("sig");
        String userId = opendata.getString("userid");
        Integer sdkAppId = opendata.getInteger("sdkappid");

        String username = opendata.getString("username");
        String useravatar = opendata.getString("avatar");
        String myname = opendata.getString("myname");
        String myavatar = opendata.getString("myavatar");
        String type = opendata.getString("typenum"); //呼叫方式，
        int callTypes = opendata.getIntValue("callTypes"); //呼叫类型，

        String wait = opendata.getString("wait");
        String prompt = opendata.getString("prompt");

        // JSONObject.parseObject turns the string forms back into objects, because onJoinRoom
        // serializes them again for the Intent.
        JSONObject btuText = JSONObject.parseObject(opendata.getString("btuText"));
        boolean isAudioType = opendata.getBooleanValue("isAudioType");
        int isShowBackIcon = opendata.getIntValue("isShowBackIcon");
        JSONObject setBeautyStyle = JSONObject.parseObject(opendata.getString("setBeautyStyle"));

        int videoFps = opendata.getIntValue("videoFps");
        int videoBitrate = opendata.getIntValue("videoBitrate");
        int isshowFloat = opendata.getIntValue("isshowFloat");
        int orientation = opendata.getIntValue("orientation");

        int setVideoRotation = opendata.getIntValue("setVideoRotation");
        int videoEncoderRotation = opendata.getIntValue("videoEncoderRotation");
        int videoResolutionMode = opendata.getIntValue("videoResolutionMode");
        boolean isEnableVideo = opendata.getBoolean("isEnableVideo");
        String strRoomId = opendata.getString("strRoomId");
        String privateMapKey = opendata.getString("privateMapKey");

        onJoinRoom(roomId,userId,userSig,sdkAppId,username,useravatar,myname,myavatar,type,callTypes,wait,prompt,btuText,isAudioType,
                isShowBackIcon,setBeautyStyle,videoFps,videoBitrate,JSONObject.parseObject(opendata.getString("buttons")),isshowFloat,
                orientation,strRoomId,privateMapKey,setVideoRotation,videoEncoderRotation,videoResolutionMode,isEnableVideo,
                opendata.getIntValue("minImageMode"),opendata.getIntValue("maxImageMode"),
                opendata.getBooleanValue("isCall"),opendata.getString("AudioPath"),opendata.getBooleanValue("enableVibrator"),
                opendata.getBooleanValue("enableAudio"),opendata.getBooleanValue("hideTabVoice"));

    }

    @JSMethod(uiThread = true)
   public void close() {
        // Sends a global broadcast with action trtc_close and state close to whatever receiver
        // registers for that action; this module keeps no call state to reset here.
        Log.i("updateVideoStatus", "======close====");
        Intent intent = new Intent("trtc_close");
        intent.putExtra("state","close");
        mWXSDKInstance.getContext().sendBroadcast(intent);
    }

    //读取 manifest 中配置的 TRTC sdkAppId
    private Integer getSdkAppId(){
        String appIdKey = "tencenttrtc:appid";
        Integer sdkappid = 0;
        try {
            ApplicationInfo appInfo = mWXSDKInstance.getContext().getPackageManager().getApplicationInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    sdkappid = (Integer) metaData.get(appIdKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sdkappid;
    }


    /**
     * Static reporter used by the call activities when an info object is attached: type 1 gives
     * code 1, 2 gives 4, 3 gives 6 with info, and 4 gives 5 with info; any other type sends an
     * empty object. invokeAndKeepAlive keeps _jsCallback usable, so openCall must have set it
     * first.
     */
    public static void setAllRteurn(Integer type,JSONObject info){
        JSONObject map1 = new JSONObject();
        if(type == 1){
            map1.put("code",1);
            map1.put("msg","用户主动退出了当前视频通话");
        }
        if(type == 2){
            map1.put("code",4);
            map1.put("msg","成功进入房间");
        }
        if(type == 3){
            map1.put("code",6);
            map1.put("info",info);
            map1.put("msg","有用户离开了当前视频房间");
        }
        if(type == 4){
            map1.put("code",5);
            map1.put("info",info);
            map1.put("msg","有新的用户加入了当前视频房间");
        }
        _jsCallback.invokeAndKeepAlive(map1);

    }
    /**
     * Variant taking a string: msg is sent as "time" only for types 1 and 3, while 8 and 9 give
     * codes 1 and 7. Example: setRteurn(9, "") sends {"code":7,"msg":"用户拒绝接听"}, and types 1 and 8
     * share code 1 with different texts.
     */
    public static void setRteurn(Integer type,String msg){
        Log.i("data_Name"," msg == "  + type+"=="+msg);
        JSONObject map1 = new JSONObject();
        if(type == 1){
            map1.put("code",1);
            map1.put("time",msg);
            map1.put("msg","用户主动退出了当前视频通话");
        }
        if(type == 2){
            map1.put("code",4);
            map1.put("msg","成功进入房间");
        }
        if(type == 3){
            map1.put("code",6);
            map1.put("time",msg);
            map1.put("msg","对方已挂断当前视频通话");
        }
        if(type == 4){
            map1.put("code",5);
            map1.put("msg","有新的用户加入了当前视频房间");
        }
        if(type == 8){
            map1.put("code",1);
            map1.put("msg","当前视频通话,被挂断");
        }
        if(type == 9){
            map1.put("code",7);
            map1.put("msg","用户拒绝接听");
        }
        _jsCallback.invokeAndKeepAlive(map1);

    }
    // 启动通话界面
    private void onJoinRoom(int roomId, String userId, String userSig, Integer sdkappid, String username, String useravatar, String myname, String myavatar, String typenum, int callType, String wait, String prompt , JSONObject btuText,
                            boolean isAudioType,int isShowBackIcon,JSONObject setBeautyStyle,int videoFps,int videoBitrate,JSONObject buttonsData,int isshowFloat,int orientation,String strRoomId,String privateMapKey,
                            int setVideoRotation,int videoEncoderRotation,int videoResolutionMode,boolean isEnableVideo,int minImageMode,int maxImageMode,boolean isCall,String AudioPath,boolean  enableVibrator,boolean  enableAudio,boolean hideTabVoice) {

        Intent intent;
        // Type 0 opens TRTCMainActivity whatever callType is; otherwise callType 3 (plain "voice")
        // opens the voice one-to-one screen, and every other value, including 1 for "voice|…",
        // opens the video one-to-one screen.
        if(Integer.parseInt(typenum) == 0){
            intent = new Intent(mWXSDKInstance.getContext(), TRTCMainActivity.class);
        }else{
            if(callType==3){
                intent = new Intent(mWXSDKInstance.getContext(), TRTCMainActivity_OneByOneVoice.class);
            }else{
                intent = new Intent(mWXSDKInstance.getContext(), TRTCMainActivity_OneByOneVideo.class);
            }
        }
        // Extras are flat primitives and strings; the receiving activities must read these exact
        // keys.
        intent.putExtra("roomId", roomId);
        intent.putExtra("userId", userId);
        intent.putExtra("sdkAppId", sdkappid);
        intent.putExtra("userSig", userSig);
        intent.putExtra("username", username);
        intent.putExtra("avatar", useravatar);
        intent.putExtra("myname", myname);
        intent.putExtra("myavatar", myavatar);
        intent.putExtra("callType", callType);
        intent.putExtra("wait", wait);
        intent.putExtra("prompt", prompt);
        intent.putExtra("btuText", btuText.toJSONString());
        intent.putExtra("isAudioType", isAudioType);
        intent.putExtra("isShowBackIcon", isShowBackIcon);
        intent.putExtra("setBeautyStyle", setBeautyStyle.toJSONString());
        intent.putExtra("videoFps", videoFps);
        intent.putExtra("videoBitrate", videoBitrate);
        intent.putExtra("buttons", buttonsData.toJSONString());
        intent.putExtra("isshowFloat", isshowFloat);
        // Sent under the key isorientation, unlike the orientation key used in opendata and the
        // input.
        intent.putExtra("isorientation", orientation);
        intent.putExtra("strRoomId", strRoomId);
        intent.putExtra("privateMapKey", privateMapKey);
        intent.putExtra("setVideoRotation", setVideoRotation);
        intent.putExtra("videoEncoderRotation", videoEncoderRotation);
        intent.putExtra("videoResolutionMode", videoResolutionMode);
        intent.putExtra("isEnableVideo", isEnableVideo);
        intent.putExtra("minImageMode", minImageMode);
        intent.putExtra("maxImageMode", maxImageMode);
        intent.putExtra("isCall", isCall);
        intent.putExtra("AudioPath", AudioPath);
        intent.putExtra("enableVibrator", enableVibrator);
        intent.putExtra("enableAudio", enableAudio);
        intent.putExtra("hideTabVoice", hideTabVoice);


        // NEW_TASK lets the module context start an activity; EXCLUDE_FROM_RECENTS keeps the call
        // screen out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        mWXSDKInstance.getContext().startActivity(intent);
    }




    @JSMethod(uiThread = true)
    public void floatPermission() {
        // Opens the system overlay-permission screen for this package; nothing reports the
        // outcome, so script must call checkPermission(JSCallback) afterwards.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
        mWXSDKInstance.getContext().startActivity(intent);
    }


    //小程序从前台进入后台执行此方法
    @Override
    public void onActivityPause() {
        // Runs only on API 23 and above, where Settings.canDrawOverlays exists. It warns with code
        // -1 only while FloatingService.isStart is true, overlays are not allowed and an openCall
        // callback exists, and it can repeat on every pause.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(FloatingService.isStart){
                if (!Settings.canDrawOverlays(mWXSDKInstance.getContext()) && _jsCallback != null) {
                    //检测到没有开启该权限
                    JSONObject map1 = new JSONObject();
                    map1.put("code",-1);
                    map1.put("msg","当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                    _jsCallback.invokeAndKeepAlive(map1);
                }
            }

        }
    }
    //小程序从后台进入前台执行此方法
    @Override
    public void onActivityResume() {
        // Same check as onActivityPause; a user who granted overlays in settings stops receiving
        // the -1 warning on return.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(FloatingService.isStart){
                if (!Settings.canDrawOverlays(mWXSDKInstance.getContext()) && _jsCallback != null) {
                    //检测到没有开启该权限
                    JSONObject map1 = new JSONObject();
                    map1.put("code",-1);
                    map1.put("msg","当前应用没有开启悬浮窗权限，无法使用悬浮窗功能，可以引导用户开通权限");
                    _jsCallback.invokeAndKeepAlive(map1);
                }
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        //销毁悬浮窗
        LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).sendBroadcast(new Intent(FloatingService.ACTION_DISMISS_FLOATING));

        Intent intent = new Intent("trtc_close");
        intent.putExtra("state", "close");
        mWXSDKInstance.getContext().sendBroadcast(intent);
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("onRequestPermissions", "requestCode===" + requestCode);
        // Code 1005 comes from checkPermission; index 0 is camera and index 1 is microphone,
        // following the request order. Both must be granted to reach openCarmer, and a denial
        // shows only a toast, with no script callback.
        if (requestCode == 1005) {
            Log.i("onRequestPermissions", "requestCode===grantResults.length=====" + grantResults.length);
            if (grantResults.length >= 1) {
                boolean isCamera = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                boolean isAudio = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (isCamera || !isAudio) {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限摄像头/录音权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                } else {
                    Log.i("onRequestPermissions", "requestCode===通过权限检测");
                    openCarmer();
                }
            }
        }

        // Code 1006 comes from checkAudioPermission with a single microphone result; a grant
        // resumes joinRoomData with the saved joinDataJson.
        if (requestCode == 1006) {
            if (grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                } else {
                    Log.i("onRequestPermissions", "requestCode===通过权限检测");
                    joinRoomData(joinDataJson);
                }
            }
        }
    }



    //===============  纯语音的方法开始==========

    @JSMethod(uiThread = true)
    public void joinRoom(JSONObject jsonBean,JSCallback callback){
        // Callback and arguments are saved before the check, because the pre-M branch of
        // checkAudioPermission uses roomCallback and the 1006 result uses joinDataJson.
        roomCallback = callback;
        joinDataJson = jsonBean;

        boolean granted = checkAudioPermission();
        if (granted) {
            joinRoomData(jsonBean);
        }
    }

    /**
     * Does nothing and sends no reply unless userid and usersig are non-empty and roomid is at
     * least 10; the roomid check comes first, so roomid 5 with a strRoomId still returns. sdkAppId
     * is unboxed here, so the manifest key must exist.
     */
    private void joinRoomData(JSONObject data) {
        Integer sdkAppId = getSdkAppId();
        Integer roomId = data.getIntValue("roomid");
        String userId = data.getString("userid");
        String userSig= data.getString("usersig");
        String strRoomId = data.getString("strRoomId");
        String privateMapKey = data.getString("privateMapKey");

        if(!TextUtils.isEmpty(userId)) {
            if(!TextUtils.isEmpty(userSig)) {
                if(roomId>=10){
                    isout = false;
                    if(!TextUtils.isEmpty(strRoomId)){
                        // A non-empty strRoomId wins over the numeric room; privateMapKey is
                        // passed through, and the last argument is empty.
                        trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, strRoomId, privateMapKey, "");
                    }else{
                        trtcParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId, privateMapKey, "");
                    }
                    // The listener is attached before audio starts and enterRoom runs, so
                    // onEnterRoom and onError reach roomCallback.
                    trtcListener = new TRTCCloudListenerImpl(mWXSDKInstance.getContext());
                    trtcCloud = TRTCCloud.sharedInstance(mWXSDKInstance.getContext());
                    trtcCloud.setListener(trtcListener);
                    trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
                    trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);

                    // The participant list is rebuilt on each join with the own ID first, and
                    // myuserid is set before any kick command can arrive.
                    UserList_live  = new JSONArray();
                    UserList_live.add(userId);
                    myuserid = userId;
                    // Uses the video-call scene even for this audio-only room; success and failure
                    // arrive later through onEnterRoom and onError.
                    trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
                }

            }
        }
    }

    @JSMethod(uiThread = true)
    public void exitRoom(){
        // Setting trtcCloud to null makes later control calls do nothing; the exit itself is
        // reported by the listener's onExitRoom, with code 1 because isout stays false.
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
            trtcCloud = null;
        }
    }



    @JSMethod(uiThread = true)
    public void muteLocalAudio(JSONObject jsonBean,JSCallback callback){


        // mute 0 restarts local capture and answers code 0; any other value stops it and answers
        // code 1; without a room there is no reply.
        int mute = jsonBean.getIntValue("mute");
        JSONObject jsonObject = new JSONObject();
        if(trtcCloud != null){
            if(mute==0){
                trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
                jsonObject.put("code", 0);
                jsonObject.put("msg","本地音频已开启");
                callback.invokeAndKeepAlive(jsonObject);
            }else{
                trtcCloud.stopLocalAudio();
                jsonObject.put("code", 1);
                jsonObject.put("msg","本地音频已关闭");
                callback.invokeAndKeepAlive(jsonObject);
            }
        }


    }

    @JSMethod(uiThread = true)
    public void setAudioRoute(JSONObject jsonBean,JSCallback callback){
        // The route value goes to setAudioRoute unchanged; the reply labels 0 as speaker and any
        // other value as earpiece, with codes 0 and 1.
        int mute = jsonBean.getIntValue("route");
        JSONObject jsonObject = new JSONObject();
        if(trtcCloud != null){
            if(mute==0){
                trtcCloud.setAudioRoute(mute);
                jsonObject.put("code", 0);
                jsonObject.put("msg","已开启扬声器");
                callback.invokeAndKeepAlive(jsonObject);
            }else{
                trtcCloud.setAudioRoute(mute);
                jsonObject.put("code", 1);
                jsonObject.put("msg","已开启听筒");
                callback.invokeAndKeepAlive(jsonObject);
            }
        }
    }
    @JSMethod(uiThread = true)
    public void muteRemoteAudio(JSONObject jsonBean,JSCallback callback){
        String userid = jsonBean.getString("userid");
        // mute 0 means silence: {"userid":"all","mute":0} calls muteAllRemoteAudio(true) and
        // answers code 0, while a single user answers code 1. An empty userid or no room gives no
        // reply.
        int mute = jsonBean.getIntValue("mute");
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(userid)) {
            return;
        }
        if (trtcCloud != null) {
            if (userid.equals("all")) {
                trtcCloud.muteAllRemoteAudio(mute == 0);
                jsonObject.put("code", 0);
                jsonObject.put("msg",mute==0?"禁止所有人发言":"开启所有人发言");
                callback.invokeAndKeepAlive(jsonObject);
            } else {
                trtcCloud.muteRemoteAudio(userid, mute == 0);
                jsonObject.put("code", 1);
                jsonObject.put("msg",mute==0?"禁止发言":"开启发言");
                callback.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void removeUser(JSONObject jsonBean,JSCallback callback){
        String userid = jsonBean.getString("userid");
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(userid)) {
            return;
        }
        if (trtcCloud != null) {
            // Sends custom command ID 2, reliable but unordered, with the userid bytes as payload.
            // A receiver leaves when the payload equals its own ID or "all", so userid "all"
            // removes everyone. The reply reflects only the send result, not whether the target
            // left.
            boolean sent = trtcCloud.sendCustomCmdMsg(2, userid.getBytes(), true, false);
            if(sent){
                jsonObject.put("code", 0);
                jsonObject.put("msg","踢出用户成功");
                callback.invokeAndKeepAlive(jsonObject);
            }else{
                jsonObject.put("code", 1);
                jsonObject.put("msg","踢出用户失败");
                callback.invokeAndKeepAlive(jsonObject);
            }


        }
    }







    /**
     * Non-static, so it writes isout, UserList_live and trtcCloud of the module; every event goes
     * to roomCallback with invokeAndKeepAlive, and the constructor ignores its context.
     */
    class TRTCCloudListenerImpl extends TRTCCloudListener implements TRTCCloudListener.TRTCVideoRenderListener {
        public TRTCCloudListenerImpl(Context context) {
            super();
        }
//>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>直播回调<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<


        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.i(TAG, "错误:errCode===" + errCode + "====" + errMsg);
            JSONObject map1 = new JSONObject();
            // Every error answers code 2; three specific codes get fixed Chinese descriptions in
            // errMsg, and all other codes pass on the SDK's own message.
            if (errCode == -100013) {
                map1.put("code", 2);
                map1.put("msg", "错误原因");
                map1.put("errCode", errCode);
                map1.put("errMsg", "欠费导致服务暂停");
                roomCallback.invokeAndKeepAlive(map1);

            } else if (errCode == -102005) {
                map1.put("code", 2);
                map1.put("msg", "错误原因");
                map1.put("errCode", errCode);
                map1.put("errMsg", "房间不存在");
                roomCallback.invokeAndKeepAlive(map1);
            } else if (errCode == -102003) {
                map1.put("code", 2);
                map1.put("msg", "错误原因");
                map1.put("errCode", errCode);
                map1.put("errMsg", "签名错误");
                roomCallback.invokeAndKeepAlive(map1);

            } else {
                map1.put("code", 2);
                map1.put("msg", "错误原因");
                map1.put("errCode", errCode);
                map1.put("errMsg", errMsg);
                roomCallback.invokeAndKeepAlive(map1);

            }
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            Log.i(TAG, "sdk callback onWarning");

        }

        public void onFirstVideoFrame(String userId, int width, int height) {

        }

        @Override
        public void onEnterRoom(long elapsed) {
            Log.i(TAG, "加入房间:elapsed===" + elapsed);
            // Code 0 marks successful entry; the elapsed time is only logged.
            JSONObject map1 = new JSONObject();
            map1.put("code", 0);
            map1.put("msg", "进入房间成功");
           roomCallback.invokeAndKeepAlive(map1);
        }

        @Override
        public void onExitRoom(int reason) {
            Log.i(TAG, "离开房间:elapsed===" + reason);
            // isout picks the answer: code 3 after a kick command, code 1 after a normal exit.
            if (isout) {
                JSONObject map1 = new JSONObject();
                map1.put("code", 3);
                map1.put("msg", "被踢出房间");
                roomCallback.invokeAndKeepAlive(map1);
            } else {
                JSONObject map1 = new JSONObject();
                map1.put("code", 1);
                map1.put("msg", "离开房间成功");
                roomCallback.invokeAndKeepAlive(map1);
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // The new ID is appended and the full list is sent with code 101.
            UserList_live.add(userId);
            JSONObject map1 = new JSONObject();
            map1.put("code", 101);
            map1.put("msg", "有用户加入房间");
            map1.put("newsUserid", userId);
            map1.put("list", UserList_live);
            roomCallback.invokeAndKeepAlive(map1);


        }

        @Override
        public void onRemoteUserLeaveRoom( String userId, int reason) {
            // JSONArray.remove(Object) drops the first matching entry; the updated list is sent
            // with code 102.
            UserList_live.remove(userId);
            JSONObject map1 = new JSONObject();
            map1.put("code", 102);
            map1.put("msg", "有用户离开房间");
            map1.put("outUserid", userId);
            map1.put("list", UserList_live);
            roomCallback.invokeAndKeepAlive(map1);


        }


        @Override
        public void onUserVideoAvailable(String userId, boolean available) {

        }

        //用户开启关闭语音
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // Fires for each user whose audio starts or stops, sending code 103 with available and
            // the userid.
            JSONObject map1 = new JSONObject();
            map1.put("code", 103);
            map1.put("msg", available ? "本地音频已开启" : "本地音频已关闭");
            map1.put("available", available);

            map1.put("userid", userId);
            roomCallback.invokeAndKeepAlive(map1);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onStatistics(TRTCStatistics statis) {
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        }

        @Override
        public void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        }


        @Override
        public void onStartPublishCDNStream(int code, String msg) {
        }


        @Override
        public void onStopPublishCDNStream(int code, String msg) {
        }

        @Override
        public void onConnectOtherRoom(String nType, int code, String msg) {
        }

        @Override
        public void onDisConnectOtherRoom(int code, String msg) {

        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            // Decodes with the default charset, the same one getBytes uses in removeUser. cmdID is
            // not checked, so any command with a matching payload triggers the exit.
            String msg = new String(message);
            // isout is set before exitRoom so onExitRoom reports code 3; trtcCloud is then null,
            // so when the own ID matched, the "all" check below is skipped.
            if (myuserid.equals(msg) && trtcCloud != null) {
                isout = true;
                trtcCloud.exitRoom();
                trtcCloud = null;
            }
            if (msg.equals("all") && trtcCloud != null) {
                isout = true;
                trtcCloud.exitRoom();
                trtcCloud = null;
            }
            Log.i(TAG, "接收自定义消息===" + userId + "==msg==" + msg);
        }


    }


    /**
     * Microphone-only counterpart of checkPermission using code 1006; a pre-M denial answers once
     * through roomCallback with the string code "-1" and a toast.
     */
    private boolean checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.RECORD_AUDIO);
            }
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{permission.RECORD_AUDIO}, 1006);
                return false;
            }
        }else{
            boolean voicePermission = CheckAudioPermission.isVoicePermission();
            if (voicePermission) {

            }else{
                JSONObject json = new JSONObject();
                try{
                    json.put("code", "-1");
                    json.put("msg","请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用");
                }catch (Exception e){
                }
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                roomCallback.invoke(json);
                return false;
            }

        }
        return true;
    }

    /**
     * Runs off the UI thread and answers once with code 0 plus two booleans; it overloads the
     * private checkPermission() by signature.
     */
    @JSMethod(uiThread = false)
    public void checkPermission(JSCallback callback) {
        JSONObject json = new JSONObject();
        json.put("code", 0);
        json.put("msg", "权限检测完成");
        json.put("floatPermission", checkFloatPermission());
        json.put("backgroundStart", canBackgroundStart(mWXSDKInstance.getContext()));
        callback.invoke(json);
    }

    /**
     * Calls checkOpNoThrow through reflection with a fixed operation code for the app's own uid
     * and package; it is true only for MODE_ALLOWED. Any failure gives false, including below
     * KitKat, where ops stays null and the exception from getClass is caught.
     */
    private boolean canBackgroundStart(Context ctx) {
        AppOpsManager ops = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        }
        try {
            Integer op = 10021;
            Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class});
            Integer result = (Integer) method.invoke(ops, op, android.os.Process.myUid(), ctx.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }





    /**
     * On API 23 and above it asks Settings.canDrawOverlays; from KitKat it uses the app-op check
     * in getAppOps; older versions return true, as the existing comment says.
     */
    private boolean checkFloatPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Class cls = Settings.class;
            Boolean result = false;
            try {
                // canDrawOverlays is static, so the receiver passed to invoke is ignored; any
                // reflection failure is printed and leaves the result false.
                Method method = cls.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) method.invoke(cls, mWXSDKInstance.getContext());

            } catch (Exception e) {

                e.printStackTrace();
            }
            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getAppOps(mWXSDKInstance.getContext());
        } else {
            // 4.4以下的API不存在 认为都可以正常使用
            return true;
        }
    }

    /**
     * Calls checkOp through reflection with a fixed operation number, Binder.getCallingUid and the
     * package name; a missing service, missing method or any exception gives false, and only
     * MODE_ALLOWED gives true.
     */
    private boolean getAppOps(Context context) {
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Class cls = object.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method method = cls.getMethod("checkOp", parameterTypes);
            if (method == null) {
                return false;
            }
            Object[] args = new Object[3];
            args[0] = 24;
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();
            int mode = (Integer) method.invoke(object, args);
            return mode == AppOpsManager.MODE_ALLOWED;

        } catch (Exception e) {

        }
        return false;
    }




}
