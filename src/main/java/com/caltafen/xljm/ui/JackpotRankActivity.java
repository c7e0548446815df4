/*
 * Shows the jackpot ranking. onCreate wires the back button and calls loadRankList, which posts
 * the shared empty parameters. On a "200" status it installs a vertical LinearLayoutManager and a
 * RankAdapter over the response's "list" array. RankAdapter reads each row's JSON object by
 * position and fills the five views that a RankViewHolder looks up once per inflated row. A bad
 * status, a parse error or a network failure each show a toast instead of a list.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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

import log.LogUtils;

public class JackpotRankActivity extends BaseActivity {

    /**
     * Self reference for the callbacks, where `this` would mean the observer or the click
     * listener.
     */
    public JackpotRankActivity activity;
    public Context context;
    public LoadingDialog helper = null;

    @SuppressLint("CheckResult")
    public final void loadRankList(){
        RequestBody requestBody = JsonUtils.toRequestBody(JsonUtils.createParams());
        NetworkApi.createService(ApiService.class).jackpotRank(requestBody).compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
            @Override
            public void onSuccess(BaseResponseBean resp) {
                // Exceptions thrown while reading the data or building the list are caught here
                // and reported as a parse-error toast.
                try {
                    String respCode = resp.getStatus();
                    if (!"200".equals(respCode)) {
                        String message = resp.getMessage();
                        if (!JsonUtils.isNotEmpty(message)) {
                            message = "网络异常009";
                        }
                        ToastUtil.showLong(activity,message);
                    }else {
                        JSONObject respBody = JsonUtils.getData(resp);
                        JSONArray list = JsonUtils.getJSONArray(respBody, "list");
                        RecyclerView recyclerView = findViewById(R.id.jackpot_rank_list);
                        // activity.context is set in onCreate before loadRankList is called, so it
                        // is filled by the time this callback runs.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.context);
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(new RankAdapter(list));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showLong(activity,"参数解析异常");
                }
            }

            @Override
            public void onFail(Throwable e) {
                e.printStackTrace();
                // Besides the stack trace, the failure text goes to LogUtils under this screen's
                // tag.
                LogUtils.log("JackpotRankActivity",e.toString());
                ToastUtil.showLong(activity,"加载数据失败");
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jackpot_rank);
        this.activity = this;
        // The rank list's layout manager receives this application context.
        this.context = getApplicationContext();
        // Created in onCreate for click sounds and released in onDestroy.
        helper = new LoadingDialog(this.activity);

        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.playClick();
                activity.finish();
            }
        });

        // Called after setContentView, because the success callback finds the RecyclerView in this
        // layout.
        loadRankList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (helper != null) {
            helper.release();
        }
    }

    /**
     * 排行列表适配器
     */
    public class RankAdapter extends RecyclerView.Adapter<RankViewHolder> {

        /**
         * The response array; rows are read from it by position, and its length is the item count.
         */
        public JSONArray items;

        public RankAdapter(JSONArray items){
            this.items = items;
        }

        @NonNull
        @Override
        public RankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches rows itself.
            return new RankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_jackpot_rank,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull RankViewHolder holder, int position) {
            try {
                // getString throws when a key is missing. All five reads come before any setText,
                // so a row missing any key sets none of its views.
                JSONObject json = this.items.getJSONObject(position);
                String name = json.getString("nickname");
                String amount = json.getString("amount");
                String createTime = json.getString("createTime");
                String imgUrl = json.getString("headImgUrl");
                // The displayed rank comes from the row's "index" field, not from the adapter
                // position.
                String rank = json.getString("index");

                holder.rankText.setText(rank);
                holder.nameText.setText(name);
                holder.amountText.setText(amount);

                // The avatar is loaded only for a non-empty URL; otherwise the image view is left
                // as it is.
                if (JsonUtils.isNotEmpty(imgUrl)) {
                    Glide.with(activity)
                            .load(imgUrl)
                            .into(holder.avatarView);
                }

                // Times longer than ten characters are cut to their first ten; shorter ones are
                // shown as they are.
                if (createTime != null && createTime.length() > 10) {
                    createTime = createTime.substring(0,10);
                }
                holder.timeText.setText(createTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per array element; an empty array shows no rows.
            return this.items.length();
        }
    }

    /**
     * 排行列表持有者
     */
    public class RankViewHolder extends RecyclerView.ViewHolder {

        public TextView amountText;
        public ImageView avatarView;
        public TextView nameText;
        public TextView timeText;
        public TextView rankText;

        /**
         * Looks up the row's five views once per inflated row, so binding only sets their values.
         */
        public RankViewHolder(@NonNull View itemView) {
            super(itemView);
            this.amountText = itemView.findViewById(R.id.list_rank_amount);
            this.avatarView = itemView.findViewById(R.id.list_rank_avatar);
            this.nameText = itemView.findViewById(R.id.nickname);
            this.timeText = itemView.findViewById(R.id.list_rank_time);
            this.rankText = itemView.findViewById(R.id.list_rank_index);
        }
    }

}
