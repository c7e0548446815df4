/*
 * Fetches the withdrawal records once when the screen is created and lists them in a RecyclerView.
 * The reply's data.list array goes unparsed to a RecordAdapter, which binds one JSON object per
 * row into a holder's three text views; a failed call or a non-200 status shows a toast and no
 * adapter is set, so the list stays empty.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiService;
import log.LogUtils;
import util.JsonUtils;
import util.ToastUtil;

/**
 * The user's withdrawals: amount, time and status.
 */
public class WithdrawRecordActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loaded only here, so coming back to this screen does not refresh the list.
        loadRecords();
    }

    @SuppressLint("CheckResult")
    public final void loadRecords() {
        NetworkApi.createService(ApiService.class)
                .withdrawRecords(JsonUtils.toRequestBody(JsonUtils.createParams()))
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean bean) {
                        // Same check as HomeActivity: only status "200" goes on to read data.
                        if (!"200".equals(bean.getStatus())) {
                            String msg = bean.getMessage();
                            ToastUtil.show(WithdrawRecordActivity.this, JsonUtils.isNotEmpty(msg) ? msg : "网络异常009");
                            return;
                        }
                        // A null list becomes an empty JSONArray so the adapter never sees null
                        // and reports zero rows.
                        JSONArray list = JsonUtils.getJSONArray(JsonUtils.getData(bean), "list");
                        RecyclerView recyclerView = findViewById(R.id.withdraw_record_list);
                        // Layout manager and adapter are set on success, not in onCreate, so
                        // nothing is bound until data arrives.
                        recyclerView.setLayoutManager(new LinearLayoutManager(WithdrawRecordActivity.this));
                        recyclerView.setAdapter(new RecordAdapter(list == null ? new JSONArray() : list));
                    }

                    @Override
                    public void onFail(Throwable e) {
                        LogUtils.log("WithdrawRecordActivity", e.toString());
                        ToastUtil.show(WithdrawRecordActivity.this, "加载数据失败");
                    }
                }));
    }

    /**
     * Looks up the three row text views once per holder, so binding only sets text.
     */
    private static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView amountText, timeText, statusText;

        RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.record_amount);
            timeText = itemView.findViewById(R.id.record_time);
            statusText = itemView.findViewById(R.id.record_status);
        }
    }

    private static class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        /**
         * Rows index straight into this array; the adapter never changes it.
         */
        private final JSONArray records;

        RecordAdapter(JSONArray records) {
            this.records = records;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself; the parent only
            // supplies layout params.
            return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_withdraw_record, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            // optJSONObject returns null for an entry that is not an object, and that null is
            // passed on to getString.
            JSONObject record = records.optJSONObject(position);
            holder.amountText.setText(JsonUtils.getString(record, "amount"));
            holder.timeText.setText(JsonUtils.getString(record, "time"));
            holder.statusText.setText(JsonUtils.getString(record, "status"));
        }

        @Override
        public int getItemCount() {
            // The row count equals the array length, so positions 0 to length-1 match the indices
            // onBindViewHolder reads.
            return records.length();
        }
    }
}
