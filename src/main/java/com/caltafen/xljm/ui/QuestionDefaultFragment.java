/*
 * Shows the current quiz question and handles the answer tap. showQuestion picks a presentation
 * from the media file's extension: images load through Glide with ImageLoadListener, audio plays
 * on an AudioPlayTask thread, text appears directly, and bindAnswers reveals the choices either at
 * once or from those listeners after the media. A tap updates UserSession counters, records the
 * choice and calls onAnswerFinished, which refills the question pool and reports to
 * QuestionActivity. Other methods call the server for energy, collect status, answer count,
 * questions and user config, the last of which can start a full-screen video ad.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.Answer;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.bean.Question;

import ad.AdSdkManager;
import api.AdEventTracker;
import api.AnswerRecorder;
import api.ApiService;
import dialog.DialogUtil;
import log.LogUtils;
import config.UserSession;
import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuestionDefaultFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "TMediationSDK_";

    /**
     * Inflated once in onCreateView and kept, so later calls return the same view tree.
     */
    public View rootView;

    /**
     * Also serves as the first-time flag in onCreateView: the one-time set-up runs only while it
     * is null.
     */
    public TextView balanceView=null;
    public TextView energyView=null;
    public TextView questionNoView;
    public TextView comboView;
    public TextView remainView;
    public TextView collectView;
    public TextView jackpotView;

    /**
     * Plays the click, tick, reward and wrong-answer sounds; created in onCreateView and released
     * in onDestroy.
     */
    public LoadingDialog soundHelper=null;
    public Context context;

    /**
     * Read from UserSession when the fragment is constructed, so a later reassignment there does
     * not reach this instance.
     */
    public String adCodeId= UserSession.fullScreenAdCodeId;
    public TTAdNative.FullScreenVideoAdListener fullScreenAdListener;
    public TTFullScreenVideoAd.FullScreenVideoAdInteractionListener fullScreenAdInteractionListener;
    /**
     * Set by the ad load callbacks; showFullScreenAd does nothing while it is null.
     */
    public TTFullScreenVideoAd fullScreenAd;

    public QuestionActivity activity;
    /**
     * Set once in onCreateView; answer taps within answerInterval ms of it are refused.
     */
    public long startTime=0;
    /**
     * Created lazily by speakText and shut down and cleared in onPause, so speaking after a resume
     * builds a new engine.
     */
    public TextToSpeech tts;
    /**
     * Created by AudioPlayTask and released in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Shared by the AudioPlayTask polling thread and CompletionListener; true ends polling and
     * blocks a second completion run.
     */
    public boolean playbackDone = false;
    /**
     * Set on the first accepted answer tap so later taps on this question are ignored.
     */
    public boolean answered = false;

    /**
     * Holds the image countdown started by ImageLoadListener so onDestroy can cancel it.
     */
    public CountDownTimer countDownTimer=null;

    /**
     * Displays UserSession.currentQuestion(). For images and audio the title speech and answer
     * binding are left to ImageLoadListener/Countdown or CompletionListener; for text questions
     * they run here. It also fetches the collect state and wires the collect toggle.
     */
    public final void showQuestion(Context context){
        Question bean = UserSession.currentQuestion();
        String mediaPath = bean.getImgUrl();
        String mediaType = getMediaType(mediaPath);
        if (mediaType!=null){
            if (mediaType.equals("TP")){
                RelativeLayout imageRelativeLayout=rootView.findViewById(R.id.image_relative_layout);
                imageRelativeLayout.setVisibility(View.VISIBLE);
                TextView questionView = rootView.findViewById(R.id.image_title_view);
                questionView.setText(bean.getTitle());
                ImageView imageView=rootView.findViewById(R.id.question_image_view);
                imageView.setVisibility(View.VISIBLE);
                // For "cat.png" this gives mediaBaseUrl + "tp/cat.png"; AudioPlayTask uses the
                // same folder rule for audio.
                String url=UserSession.mediaBaseUrl+mediaType.toLowerCase(Locale.ROOT)+"/"+mediaPath;
                TextView countdown_view=rootView.findViewById(R.id.countdown_view);
                final Integer seconds=bean.getShowTimeLength();
                // Hidden until ImageLoadListener decides a countdown is needed.
                countdown_view.setVisibility(View.GONE);
                Glide.with(activity)
                        .asBitmap()
                        .load(url)
                        .listener(new ImageLoadListener(this,countdown_view,questionView,bean,seconds,imageView))
                        .into(imageView);

            }else if (mediaType.equals("YP")){
                // Audio gets its own thread because AudioPlayTask blocks in a polling loop until
                // playback ends.
                Thread audio = new Thread(new AudioPlayTask(this, bean, mediaPath));
                audio.start();
            }else if (mediaType.equals("SP")){
                //播放视频-暂时搞不定
            }
        }else{
            TextView questionView = rootView.findViewById(R.id.question_text_view);
            questionView.setVisibility(View.VISIBLE);
            questionView.setText(bean.getTitle());
        }

        // A null type means a text question, answered right away; image and audio questions skip
        // this block.
        if(mediaType==null || mediaType.equals("JM") || mediaType.equals("BK")){
            //播报题目
            speakText(bean.getTitle());
            //显示答案选项
            bindAnswers(bean);
        }
        // Captured for the collect check and the click handler below, which toggles the server
        // state and flips the label.
        long questionId=bean.getId();

        //check 后，默认文字颜色是灰色，已收藏 是红色。
        checkCollected(questionId);
        //收藏切换
        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               toggleCollect(questionId);
            }
        });


    }
    //刷新
    @SuppressLint("CheckResult")
    public final void refreshEnergy(){
        // The local energy is updated and shown first, then the server is told; its reply is only
        // checked for a failure status.
        UserSession.updateEnergy();
        energyView.setText(String.valueOf(UserSession.energy));

        JSONObject params = JsonUtils.createParams();
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
                .updateEnergy(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        try{
                            // Any status other than "200" is a failure; an empty message is
                            // replaced by the fallback text before the toast.
                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String errorMsg =baseResponseBean.getMessage();
                                if(!JsonUtils.isNotEmpty(errorMsg)){
                                    errorMsg="网络异常009";
                                }
                                ToastUtil.show(activity, errorMsg);
                                return;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.log("QuestionDefaultFragment",e.toString());
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("QuestionDefaultFragment",e.toString());
                        ToastUtil.show(activity, "访问失败");
                    }
                }));

    }


    /**
     * Asks the server for the user's config and loads a full-screen ad when its data has showad
     * true. If building the parameters throws, a disconnect toast is shown and nothing is sent.
     */
    @SuppressLint("CheckResult")
    public final void loadUserConfig(){
        JSONObject params = null;
        try {
            params = JsonUtils.createParams();
        }catch(Exception e){
            Toast.makeText(activity,"已断开连接，重新加载...",Toast.LENGTH_SHORT).show();
            return;
        }

        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
        .getUserConfig(requestBody)
        .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
            @Override
            public void onSuccess(BaseResponseBean baseResponseBean) {
                if (!"200".equals(baseResponseBean.getStatus())) {
                    String errorMsg =baseResponseBean.getMessage();
                    if(!JsonUtils.isNotEmpty(errorMsg)){
                        errorMsg="网络异常009";
                    }
                    ToastUtil.show(activity, errorMsg);
                    return;
                }
                JSONObject dataJsonObj=JsonUtils.getData(baseResponseBean);


                //初始化收破屏
                Boolean showad= JsonUtils.getBoolean(dataJsonObj,"showad");
                // showad may be absent, so a null Boolean counts as false.
                if(showad != null && showad){
                    loadFullScreenAd();
                }

            }

            @Override
            public void onFail(Throwable e) {
                e.printStackTrace();
                LogUtils.log("QuestionDefaultFragment", e.toString());
                Toast.makeText(activity, "初始化数据失败", Toast.LENGTH_SHORT).show();
            }
        }));

    }

    /**
     * Handles the back, withdraw and jackpot buttons registered in onCreateView; each plays the
     * click sound and opens its activity, and other ids only play the sound.
     */
    @Override
    public void onClick(View v) {
        soundHelper.playClick();
        int vId=v.getId();
        if (vId == R.id.back_btn){
            Intent intent = new Intent(context, HomeActivity.class);
            context.startActivity(intent);
        }else if(vId == R.id.withdraw_btn){
            //收钱按钮
            Intent intent = new Intent(context, WithdrawActivity.class);
            context.startActivity(intent);
        }
        else if(vId == R.id.jackpot_btn){
            Intent intent = new Intent(context, JackpotActivity.class);
            context.startActivity(intent);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Inflates the layout once and, on the first call only, binds the views, fills the header from
     * UserSession, shows a question or loads questions first, and starts the answer-count and
     * config requests.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_page_question, container, false);
        }
        //第一次调用oncreateview，只初始化一次。后续不再初始化
        if (balanceView == null) {
            // Start of the answer cooldown checked in bindAnswers.
            startTime = System.currentTimeMillis();

            // The cast requires the host to be a QuestionActivity; any other host throws
            // ClassCastException here.
            activity = (QuestionActivity)getActivity();//默认已经是activity了。activity即Question页面
            context = rootView.getContext();

            this.soundHelper = new LoadingDialog(context);
            balanceView =  rootView.findViewById(R.id.energy_text_view);
            energyView = rootView.findViewById(R.id.score_text_view);

            questionNoView = rootView.findViewById(R.id.question_num_view);
            comboView = rootView.findViewById(R.id.combo_view);
            collectView = rootView.findViewById(R.id.collect_view);

            questionNoView.setText("第" + (UserSession.answerCount + 1) + "题");
            // The bonus shown is capped at 10: a combo of 14 reads "14" with 10%.
            int combo=UserSession.comboCount>10?10:UserSession.comboCount;//提升最多10%
            comboView.setText("连对" + UserSession.comboCount + "题 提升" + combo + "%");


            balanceView.setText(String.valueOf(UserSession.balance));
            energyView.setText(String.valueOf(UserSession.energy));

            ImageView homeBtn= rootView.findViewById(R.id.back_btn);
            homeBtn.setOnClickListener(this);
            Button extractBtn =  rootView.findViewById(R.id.withdraw_btn);
            extractBtn.setOnClickListener(this);

            //填充首页数据，其实是loadQuestion之后，才能拿到data
            //如果question列表没有数据，刷新即可。
            if(UserSession.questionCount()==0){
                // With an empty pool, the question is shown later from the loadQuestions success
                // callback because showFlag is true.
                loadQuestions(true);
            }else{
                //显示问题
                this.showQuestion(rootView.getContext());
            }



            //显示剩余斩棘数量
            remainView=rootView.findViewById(R.id.remain_view);
            jackpotView=rootView.findViewById(R.id.jackpot_btn);
            // Negative remainders clamp to 0, e.g. target 20 and done 23 give 0; with status 0 and
            // nothing left, none of the branches below sets the text.
            Integer retainCount = UserSession.targetCount- UserSession.doneCount;
            if(retainCount<0){
                retainCount=0;
            }
            if(retainCount!=0&&UserSession.targetStatus==0){
                remainView.setText("再答"+retainCount+"题");
            }else if(UserSession.targetStatus==1){
                remainView.setText("已达标");
            }else if(UserSession.targetStatus==2){
                remainView.setText("已完成");
            }

            jackpotView.setOnClickListener(this);

            //初始化已答题数量
            loadAnswerCount();

            //加载用户配置
            if("OPEN".equals(UserSession.configSwitch)){
                // Config, and with it the ad, is requested only when UserSession.configSwitch is
                // "OPEN".
                loadUserConfig();
            }


        }

        return rootView;
    }

    /**
     * Releases the sound helper, speech engine, media player, countdown and ad mediation
     * resources, each only if it was created.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(this.soundHelper!=null){
            this.soundHelper.release();
        }
        if (tts != null) {
            tts.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }

        //释放收破屏资源
        if (fullScreenAd != null) {
            if (fullScreenAd.getMediationManager() != null) {
                fullScreenAd.getMediationManager().destroy();
            }
        }
    }

    /**
     * Stops and shuts down speech and clears the field, so speakText creates a new engine next
     * time.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Repeats the header and remaining-count updates from onCreateView so values changed on
     * another screen are shown; it relies on onCreateView having bound the views first.
     */
    @Override
    public void onResume(){
        super.onResume();
        //刷新页面
        balanceView.setText(String.valueOf(UserSession.balance));
        energyView.setText(String.valueOf(UserSession.energy));

        int questionNo = UserSession.answerCount + 1;
        questionNoView.setText("第" + questionNo + "题");
        int combo=UserSession.comboCount>10?10:UserSession.comboCount;//提升最多10%
        comboView.setText("连对" + UserSession.comboCount + "题 提升" + combo + "%");

        //显示剩余斩棘数量
        remainView=rootView.findViewById(R.id.remain_view);
        jackpotView=rootView.findViewById(R.id.jackpot_btn);
        Integer retainCount = UserSession.targetCount - UserSession.doneCount;
        if(retainCount<0){
            retainCount=0;
        }
        if(retainCount!=0&&UserSession.targetStatus==0){
            remainView.setText("再答"+retainCount+"题");
        }else if(UserSession.targetStatus==1){
            remainView.setText("已达标");
        }else if(UserSession.targetStatus==2){
            remainView.setText("已完成");
        }

    }
    /**
     * Sends the question id to the server's collect toggle and, on success, flips the label
     * between collected (red) and not collected (gray) by reading its current text, not the server
     * reply.
     */
    @SuppressLint("CheckResult")
    public void toggleCollect(Long questionId) {


        JSONObject params = JsonUtils.createParams();
        // A failure to add the id is printed and the request still goes out without it.
        try {
            params.put("questionId",questionId);
        }catch(Exception e){
            e.printStackTrace();
        }

        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
                .toggleCollect(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        try{
                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String errorMsg =baseResponseBean.getMessage();
                                if(!JsonUtils.isNotEmpty(errorMsg)){
                                    errorMsg="网络异常009";
                                }
                                ToastUtil.show(activity, errorMsg);
                                return;
                            }
                            if("收藏".equals(collectView.getText().toString())){
                                collectView.setText("已收藏");
                                collectView.setTextColor(Color.RED);
                            }else{
                                collectView.setText("收藏");
                                collectView.setTextColor(Color.GRAY);
                            }


                        }catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.log("QuestionDefaultFragment",e.toString());
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("QuestionDefaultFragment",e.toString());
                        ToastUtil.show(activity, "访问失败");
                    }
                }));
    }

    /**
     * Copies the server's answered count into UserSession.answerCount; a missing value keeps the
     * current count. The header is not redrawn here, so the new number shows at the next onResume.
     */
    @SuppressLint("CheckResult")
    public final void loadAnswerCount(){
        JSONObject params = JsonUtils.createParams();
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
                .getAnswerCount(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        if (!"200".equals(baseResponseBean.getStatus())) {
                            String errorMsg =baseResponseBean.getMessage();
                            if(!JsonUtils.isNotEmpty(errorMsg)){
                                errorMsg="网络异常009";
                            }
                            ToastUtil.show(activity, errorMsg);
                            return;
                        }
                        JSONObject dataJsonObj=JsonUtils.getData(baseResponseBean);
                        Integer answeredCount = JsonUtils.getInt(dataJsonObj,"answerCount");
                        if(answeredCount!=null){
                            UserSession.answerCount=answeredCount;
                        }



                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("HomeActivity",e.toString());
                        Toast.makeText(activity, "初始化数据失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
    /**
     * Speaks only when UserSession.speakEnabled. The first call builds the engine and speaks from
     * onInit once it reports success; later calls speak at once. QUEUE_FLUSH drops anything still
     * being spoken.
     */
    public final void speakText(String text){
        //根据用户的设置决定是否播报
        if(UserSession.speakEnabled){
            if (tts == null) {
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            tts.setLanguage(Locale.CHINA);
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

    }

    /**
     * Maps the text after the last dot, lower-cased, to a type code: "TP" for images, "YP" for
     * audio, "SP" for video, null otherwise or for empty input. E.g. "a/b.PNG" gives "png" and so
     * "TP"; with no dot, lastIndexOf returns -1 and the whole string is matched.
     */
    public final String getMediaType(String url) {
        if (JsonUtils.isNotEmpty(url) ) {
            String fileExt = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
            switch (fileExt) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                    return "TP";
                case "mp3":
                case "wav":
                    return "YP";
                case "avi":
                case "mp4":
                    return "SP";
                default:
                    return null;
            }
        }
        return null;
    }

   /**
    * Asks the server whether the question is collected and sets the label to red "已收藏" or gray
    * "收藏" to match.
    */
   @SuppressLint("CheckResult")
    public void checkCollected(Long questionId) {


        JSONObject params = JsonUtils.createParams();
        try {
            params.put("questionId",questionId);
        }catch(Exception e){
            e.printStackTrace();
        }

        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
                .checkCollected(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        try{
                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String errorMsg =baseResponseBean.getMessage();
                                if(!JsonUtils.isNotEmpty(errorMsg)){
                                    errorMsg="网络异常009";
                                }
                                ToastUtil.show(activity, errorMsg);
                                return;
                            }
                            JSONObject dataJsonObj=JsonUtils.getData(baseResponseBean);
                            // getBoolean throws when hasExist is missing; the catch below logs it
                            // and the label keeps its current text.
                            Boolean flag=Boolean.valueOf(dataJsonObj.getBoolean("hasExist"));
                            if(flag){
                                collectView.setText("已收藏");
                                collectView.setTextColor(Color.RED);
                            }else{
                                collectView.setText("收藏");
                                collectView.setTextColor(Color.GRAY);
                            }

                        }catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.log("QuestionDefaultFragment",e.toString());
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("QuestionDefaultFragment",e.toString());
                        ToastUtil.show(activity, "访问失败");
                    }
                }));


    }
    /**
     * Builds the load and interaction listeners for the full-screen video ad; loadFullScreenAd
     * calls it before loading so the load listener is not null.
     */
    public final void initAdCallbacks() {
        fullScreenAdListener = new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "InterstitialFull onError code = " + code + " msg = "+ message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.d(TAG, "InterstitialFull onFullScreenVideoLoaded");
                fullScreenAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d(TAG, "InterstitialFull onFullScreenVideoCached");
            }

            // Once the video is cached the ad is stored and shown at once; the earlier load
            // callback only stores it.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.d(TAG, "InterstitialFull onFullScreenVideoCached");
                fullScreenAd = ad;
                showFullScreenAd();
            }
        };

        fullScreenAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "InterstitialFull onAdShow");
            }

            @Override
            public void onAdVideoBarClick() {
                // Bar clicks are reported with the ad code id and the code "CP".
                AdEventTracker.report(adCodeId, "CP", getClass().getName());
                Log.d(TAG, "InterstitialFull onAdVideoBarClick");
            }

            @Override
            public void onAdClose() {
                Log.d(TAG, "InterstitialFull onAdClose");
            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "InterstitialFull onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                Log.d(TAG, "InterstitialFull onSkippedVideo");
            }
        };

    }

    /**
     * 加载全屏视频广告
     */
    public final void loadFullScreenAd() {
        // Requests a vertical full-screen video for adCodeId; the result arrives in
        // fullScreenAdListener, which shows it once cached.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(adCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();

        TTAdNative mTTAdNative = AdSdkManager.getAdManager().createAdNative(activity);
        initAdCallbacks();
        mTTAdNative.loadFullScreenVideoAd(adSlot, fullScreenAdListener);
    }

    /**
     * 显示全屏视频广告
     */
    public void showFullScreenAd() {
        // Does nothing until an ad has been received; the interaction listener is attached just
        // before showing.
        if (null == fullScreenAd) {
            return;
        }
        fullScreenAd.setFullScreenVideoAdInteractionListener(fullScreenAdInteractionListener);
        fullScreenAd.showFullScreenVideoAd(activity);
    }
    /**
     * Fetches questions for UserSession.userId, turns each list entry and its answers into
     * Question and Answer beans added to the session, then shows the current question when
     * showFlag is true.
     */
    @SuppressLint("CheckResult")
    public final void loadQuestions(boolean showFlag){

        //获取当前账号的用户编号
        JSONObject params = JsonUtils.createParams();
        try {
            params.put("visitorNo", UserSession.userId);
        } catch (Exception e) {
            // A failure here ends the call with a RuntimeException rather than sending a request
            // without the id.
            throw new RuntimeException(e);
        }
        RequestBody requestBody = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class)
        .getQuestionList(requestBody)
        .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
            @Override
            public void onSuccess(BaseResponseBean baseResponseBean) {
                try{
                    if (!"200".equals(baseResponseBean.getStatus())) {
                        String errorMsg =baseResponseBean.getMessage();
                        if(!JsonUtils.isNotEmpty(errorMsg)){
                            errorMsg="网络异常009";
                        }
                        ToastUtil.show(activity, errorMsg);
                        return;
                    }
                    JSONObject dataObj=JsonUtils.getData(baseResponseBean);
                    JSONArray jsonArray=JsonUtils.getJSONArray(dataObj,"list");
                    // An empty or missing list adds nothing to the session.
                    if(jsonArray!=null&&jsonArray.length()>0){
                        for(int i=0;i<jsonArray.length();i++){
                            //处理问题类
                            JSONObject mJsonObject=jsonArray.getJSONObject(i);
                            Question bean=new Question();
                            // getString, getLong and getJSONArray throw on missing keys; the catch
                            // below logs it, and questions added before the bad entry stay in the
                            // session. imgUrl and showTimeLength go through the JsonUtils readers
                            // instead.
                            bean.setTitle(mJsonObject.getString("title"));
                            bean.setId(mJsonObject.getLong("id"));
                            bean.setImgUrl(JsonUtils.getString(mJsonObject,"imgUrl"));
                            bean.setShowTimeLength(JsonUtils.getInt(mJsonObject,"showTimeLength"));

                            //处理答案
                            JSONArray answerJsonArr=mJsonObject.getJSONArray("answers");
                            List<Answer> list=new ArrayList<>();
                            for(int j=0;j<answerJsonArr.length();j++){
                                JSONObject answerJsonObj=answerJsonArr.getJSONObject(j);
                                Answer ab=new Answer();
                                ab.setTitle(answerJsonObj.getString("title"));
                                ab.setAnswerCode(answerJsonObj.getString("answerCode"));
                                ab.setIsRightStatus(answerJsonObj.getString("isRight"));
                                ab.setId(answerJsonObj.getLong("id"));
                                list.add(ab);
                            }
                            bean.setAnswerList(list);
                            //添加到Session
                            UserSession.addQuestion(bean);
                        }

                    }
                    //需要时显示第一个问题。
                    if(showFlag){
                        showQuestion(rootView.getContext());
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.log("QuestionDefaultFragment",e.toString());
                }
            }

            @Override
            public void onFail(Throwable e) {
                e.printStackTrace();
                LogUtils.log("QuestionDefaultFragment",e.toString());
                ToastUtil.show(activity, "访问失败");
            }
        }));

    }

    /**
     * Shows the answer choices with a slide-in animation and attaches the touch handler that
     * scores a tap. Answers fill views A, B and C in list order, so the list must hold at most
     * three.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void bindAnswers(Question bean){

        long questionId=bean.getId();
        List<Answer> answers=bean.getAnswerList();
        TextView answerA_view=null;
        TextView answerB_view=null;
        TextView answerC_view=null;

        // 动画从上方移动到原位置
        Map <String,TextView> mapTextBtn=new HashMap<>();
        // Starts five of the view's own heights above its place and slides down over
        // answerInterval ms; one animation object is shared by all buttons.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -5.0f,
                Animation.RELATIVE_TO_SELF, 0f);

        animation.setDuration(UserSession.answerInterval);
        int count=1;
        for(Answer answer:answers){
            TextView currentBtn=null;
            if(count==1){
                answerA_view=rootView.findViewById(R.id.answerA_view);
                currentBtn=answerA_view;
            }else if(count==2){
                answerB_view=rootView.findViewById(R.id.answerB_view);
                currentBtn=answerB_view;
            }else if(count==3){
                answerC_view=rootView.findViewById(R.id.answerC_view);
                currentBtn=answerC_view;
            }
            currentBtn.startAnimation(animation);
            currentBtn.setVisibility(View.VISIBLE);
            count++;
            currentBtn.setText(answer.getTitle());
            final String isRightStatus =answer.getIsRightStatus();
            // Remembers the right answer's view so a wrong tap can mark it; with several "Y"
            // answers the last one wins.
            if("Y".equals(isRightStatus)){
                mapTextBtn.put("btn",currentBtn);
            }
            //设置触摸事件
            currentBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN is acted on, and true is returned for every event so the
                    // view consumes the whole touch.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Checks run in order: too soon after startTime, no energy left, already answered;
                // each refuses the tap without setting answered.
                if (System.currentTimeMillis() - startTime < UserSession.answerInterval) {
                    Toast.makeText(activity,"答题速度太快了！",Toast.LENGTH_SHORT).show();
                    return true;//注意此处不改变返回值。为true时，事件处理不再继续，那么点击事每次只触发一次。
                }
                soundHelper.playClick();
                if(UserSession.energy<=0){
                DialogUtil.showMessage("消息","能量不足，请明日继续挑战",getActivity().getSupportFragmentManager());
                return true;
                }
                if(answered){
                    return true;//这道题已经答过
                }
                // Set before any scoring so a second tap on any choice of this question is
                // ignored.
                answered=true;
                if(tts!=null){tts.stop();}
                //判断对错
                String xyPos=event.getX()+":"+event.getY();
                if ("Y".equals(isRightStatus)){

                    //更新能量
                    refreshEnergy();

                    UserSession.answerCount++;
                    UserSession.comboCount++;
                    UserSession.doneCount +=1;

                    UserSession.rightCount++;
                    // Every redPacketInterval-th right answer gives the reward: with an interval
                    // of 5, the fifth right answer passes TRUE and resets rightCount to 0; other
                    // right answers pass null. The interval must not be 0.
                    if (UserSession.rightCount % UserSession.redPacketInterval == 0) {
                        soundHelper.playReward();
                        onAnswerFinished(Boolean.TRUE);
                        AdEventTracker.trackEvent("click", "答题_进入打开红包", xyPos, activity.getLocalClassName());
                        UserSession.rightCount = 0;
                    } else {
                        //进入下一题
                        onAnswerFinished(null);
                        AdEventTracker.trackEvent("click", "答题_进入下一题", xyPos, activity.getLocalClassName());
                    }

                    //保存正确答案的选择
                    AnswerRecorder.recordRight(questionId,answer.getId());
                } else {
                    //答错
                    TextView btn=mapTextBtn.get("btn");
                    // The right answer's view is tinted red; it is null only when no answer was
                    // marked "Y".
                    if(btn!=null){
                        btn.setBackgroundResource(R.drawable.answer_background_red);
                    }

                    //保存答错的选择
                    AnswerRecorder.recordWrong(questionId,answer.getId());

                    // A wrong answer also resets the combo and passes false, so onAnswerFinished
                    // receives TRUE, null or false.
                    soundHelper.playWrong();

                    //连胜数量清零
                    UserSession.comboCount=0;

                    //进入下一题
                    onAnswerFinished(false);
                }
                // Runs for right and wrong answers alike, after onAnswerFinished has already
                // checked the pool size.
                UserSession.finishQuestion(bean);
                }
            return true;
            }
            });
        }


    }

    /**
     * Refills the pool when three or fewer questions remain, without showing one, then passes the
     * result to the host if it is a QuestionActivity; TRUE comes from a reward answer, null from a
     * plain right answer and false from a wrong one.
     */
    public final void onAnswerFinished(Boolean passed) {
        if (UserSession.questionCount() <= 3) {
            loadQuestions(false);
        }
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof QuestionActivity) {
            ((QuestionActivity) hostActivity).onAnswerResult(passed);
        }
    }
}
