/*
 * Fetches the user's collected questions from the server, shows them in a vertical list and lets
 * the user remove each one. onCreate sets the layout and stores the activity and application
 * context, then calls loadCollectList. Its success callback builds a QuestionAdapter from the
 * "list" array inside the response data. The adapter binds each JSON question into a row with two
 * or three answers and records closed rows by questionId. A row's close button hides the card and
 * passes the id to toggleCollect. Both requests treat only status "200" as success, and otherwise
 * toast the server message or a fixed fallback text.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;

import api.ApiService;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import log.LogUtils;

/**
 * Screen listing the user's collected questions. The list is requested once from onCreate, and
 * each row's close button sends that row's questionId through toggleCollect.
 */
public class QuestionCollectActivity extends BaseActivity {

    /**
     * Set to this in onCreate; the network callbacks and click handlers use it for view lookups,
     * toasts and finish.
     */
    public QuestionCollectActivity activity;
    /**
     * Null until onCreate creates it, which is why onDestroy checks before releasing it.
     */
    public LoadingDialog loadingDialog = null;
    /**
     * Application context, read by loadCollectList for the list's layout manager.
     */
    public Context appContext;


    /**
     * Posts the common params with no extra fields; each successful call installs a new layout
     * manager and a new adapter, so closedIds starts empty again.
     */
    @SuppressLint("CheckResult")
    public final void loadCollectList() {
        JSONObject jsonObject = JsonUtils.createParams();
        RequestBody requestBody = JsonUtils.toRequestBody(jsonObject);
        NetworkApi.createService(ApiService.class)
                .getCollectList(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        try {
                            // Any other status, including a null one, counts as failure; when the
                            // server message is empty the fixed fallback text is shown instead.
                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String errorMsg = baseResponseBean.getMessage();
                                if (!JsonUtils.isNotEmpty(errorMsg)) errorMsg = "网络异常009";
                                ToastUtil.show(activity, errorMsg);
                                return;
                            }
                            // A missing data or list field gives a null list, which the adapter
                            // cannot count when the list is laid out.
                            JSONArray questions = JsonUtils.getJSONArray(JsonUtils.getData(baseResponseBean), "list");
                            RecyclerView questionListView = activity.findViewById(R.id.questionListView);
                            // appContext holds the application context stored in onCreate, so
                            // this needs onCreate to have run first.
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity.appContext);
                            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            questionListView.setLayoutManager(linearLayoutManager);
                            // QuestionAdapter is an inner class, so this instance gets the
                            // activity as its enclosing instance, which its colour lookups and
                            // toggleCollect calls use.
                            questionListView.setAdapter(new QuestionCollectActivity.QuestionAdapter(questions));

                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(activity, "参数解析异常");
                        }
                    }
                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity", e.toString());
                        ToastUtil.show(activity, "加载数据失败");
                    }
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        // activity and appContext must be set before loadCollectList, because the callbacks read
        // them.
        activity = this;
        appContext = activity.getApplicationContext();
        // Created here so that the close handler and onDestroy have a dialog to dismiss and
        // release.
        loadingDialog = new LoadingDialog(activity);
        ImageView closeButton = activity.findViewById(R.id.closeView);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finishing so it does not outlive the screen.
                loadingDialog.dismiss();
                activity.finish();
            }
        });
        loadCollectList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != loadingDialog) loadingDialog.release();
    }

    /**
     * Sends questionId in the common params; on success nothing further happens because the row
     * was already hidden by the click handler, and a failed request only shows a toast while the
     * id stays in closedIds.
     */
    @SuppressLint("CheckResult")
    public final void toggleCollect(Long questionId) {
        JSONObject jsonObject = JsonUtils.createParams();
        try {
            jsonObject.put("questionId", questionId);
        } catch (Exception e) {}
        RequestBody requestBody = JsonUtils.toRequestBody(jsonObject);
        NetworkApi.createService(ApiService.class)
                .toggleCollect(requestBody)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                        try {
                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String errorMsg = baseResponseBean.getMessage();
                                if (!JsonUtils.isNotEmpty(errorMsg)) errorMsg = "网络异常009";
                                ToastUtil.show(activity, errorMsg);
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(activity, "参数解析异常");
                        }
                    }
                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("WithdrawActivity", e.toString());
                        ToastUtil.show(activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Looks up the five row views once per inflated collect_item, so binding can reuse them when
     * the row is recycled.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder{
        public TextView titleView;
        public TextView option1View;
        public TextView option2View;
        public TextView option3View;
        public TextView closeView;
        public QuestionViewHolder(@NonNull View item) {
            super(item);
            titleView = item.findViewById(R.id.titleView);
            option1View = item.findViewById(R.id.option1View);
            option2View = item.findViewById(R.id.option2View);
            option3View = item.findViewById(R.id.option3View);
            closeView = item.findViewById(R.id.itemCloseView);
        }
    }

    /**
     * Each element needs questionId, title and answers with at least two entries. A third answer
     * is shown only when present, and hidden again when a reused row has two.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {
        /**
         * Must be non-null, because getItemCount reads its length when the list is laid out.
         */
        public JSONArray questions;
        /**
         * Keyed by questionId rather than position, so a recycled holder is checked against the
         * question it is about to show.
         */
        public Set<Long> closedIds = new HashSet<>();

        public QuestionAdapter(JSONArray questions){
            this.questions = questions;
        }

        @Override
        public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
            try {
                // getLong, getString and getJSONArray throw on a missing field; the catch then
                // leaves the holder showing whatever it was last bound to.
                JSONObject question = questions.getJSONObject(position);
                Long questionId = question.getLong("questionId");
                // A closed row stays hidden; a reused row shows its new question again.
                holder.itemView.setVisibility(closedIds.contains(questionId) ? View.INVISIBLE : View.VISIBLE);
                String title = question.getString("title");
                JSONArray options = question.getJSONArray("answers");
                holder.titleView.setText(title);
                // The first two answers are read without a length check, so a question with fewer
                // than two answers throws here.
                JSONObject option1 = options.getJSONObject(0);
                holder.option1View.setText(option1.getString("code") + " " + option1.getString("title"));
                // An answer with isRight equal to "Y" is the correct one and is drawn in red, the others in the normal colour.
                if ("Y".equals(option1.getString("isRight"))) {
                    holder.option1View.setTextColor(Color.RED);
                } else {
                    holder.option1View.setTextColor(ContextCompat.getColor(QuestionCollectActivity.this, R.color.dark_gray));
                }
                JSONObject option2 = options.getJSONObject(1);
                holder.option2View.setText(option2.getString("code") + " " + option2.getString("title"));
                if ("Y".equals(option2.getString("isRight"))) {
                    holder.option2View.setTextColor(Color.RED);
                } else {
                    holder.option2View.setTextColor(ContextCompat.getColor(QuestionCollectActivity.this, R.color.dark_gray));
                }
                // With three answers the third view is shown and filled; with two it is set to
                // GONE, so the row shrinks instead of keeping an empty line.
                if (options.length() > 2) {
                    holder.option3View.setVisibility(View.VISIBLE);
                    JSONObject option3 = options.getJSONObject(2);
                    holder.option3View.setText(option3.getString("code") + " " + option3.getString("title"));
                    if ("Y".equals(option3.getString("isRight"))) {
                        holder.option3View.setTextColor(Color.RED);
                    } else {
                        holder.option3View.setTextColor(ContextCompat.getColor(QuestionCollectActivity.this, R.color.dark_gray));
                    }
                } else {
                    holder.option3View.setVisibility(View.GONE);
                }
                // Each bind sets a new listener that replaces the previous one, so the captured
                // questionId always matches the question currently bound.
                holder.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide the item's card, then send the request for this question
                        ((RelativeLayout)(holder.closeView.getParent().getParent())).setVisibility(View.INVISIBLE);
                        // Recording the id keeps the row invisible if it is rebound after
                        // scrolling; INVISIBLE keeps the row's space, so the list does not shift.
                        closedIds.add(questionId);
                        toggleCollect(questionId);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching gives the row the RecyclerView's
            // layout params and leaves attaching to the RecyclerView.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.collect_item, parent, false);
            return new QuestionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // One row per array element, with no header or footer rows.
            return questions.length();
        }
    }
}
