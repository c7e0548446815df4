/*
 * Shows the list of sold orders, fetched in one request when the screen opens, with no paging or
 * search. loadOrders posts empty parameters and, on a 200 status, sets up the RecyclerView with an
 * OrderAdapter over the reply's list array. Other statuses and failures only show a toast.
 * OrderAdapter reads each order's text fields and image URL from its JSONObject and fills an
 * OrderViewHolder. The LoadingDialog created in onCreate is released in onDestroy.
 */
package com.caltafen.xljm.ui.dk;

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
import com.caltafen.xljm.ui.BaseActivity;

import api.ApiService;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import log.LogUtils;

public class OrderSellActivity extends BaseActivity {

    public OrderSellActivity activity;
    /**
     * Application context, used only for the layout manager; the activity itself is passed to
     * Glide and to toasts.
     */
    public Context context;

    public LoadingDialog loader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dk_order_sell);

        activity = this;
        context = getApplicationContext();
        loader = new LoadingDialog(activity);

        ImageView backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.dismiss();
                activity.finish();
            }
        });

        loadOrders();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loader is assigned in onCreate, so on the normal lifecycle it is set by the time this
        // runs.
        loader.release();
    }

    /**
     * Fetches the whole list at once. Each success creates a new layout manager and adapter, so
     * calling it again replaces what is shown rather than appending to it.
     */
    @SuppressLint("CheckResult")
    public final void loadOrders() {
        JSONObject params = JsonUtils.createParams();
        RequestBody body = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).getOrderSellList(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean model) {
                        try {
                            // The status is compared as the string 200; any other value shows the
                            // server's message, or a fixed fallback text when that message is
                            // empty.
                            if ("200".equals(model.getStatus())) {
                                JSONObject data = JsonUtils.getData(model);
                                JSONArray items = JsonUtils.getJSONArray(data, "list");
                                RecyclerView recyclerView = findViewById(R.id.recycle_view_2);
                                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                                layoutManager.setOrientation(RecyclerView.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);
                                OrderAdapter adapter = new OrderAdapter(items);
                                recyclerView.setAdapter(adapter);
                            } else {
                                String message = model.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(OrderSellActivity.this.activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(OrderSellActivity.this.activity, "参数解析异常");
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("OrderSellActivity", e.toString());
                        ToastUtil.show(OrderSellActivity.this.activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Binds one order per position straight from the JSONArray, which it keeps by reference;
     * getItemCount reads the array's length on each call.
     */
    public class OrderAdapter extends RecyclerView.Adapter<OrderViewHolder> {

        public JSONArray items;

        public OrderAdapter(JSONArray items) {
            this.items = items;
        }

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_dk_order_sell, parent, false);
            return new OrderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            try {
                JSONObject item = items.getJSONObject(position);

                // Every value is taken as a string through JsonUtils and shown unchanged, with no
                // formatting of amounts, points or times.
                String productName = JsonUtils.getString(item, "productName");
                String typeName = JsonUtils.getString(item, "typeName");
                String flowPoint = JsonUtils.getString(item, "flowPoint");
                String localSplit = JsonUtils.getString(item, "localSplit");
                String productImg = JsonUtils.getString(item, "productImg");
                String userIncome = JsonUtils.getString(item, "userIncome");
                String ygAmount = JsonUtils.getString(item, "ygAmount");
                String paySuccessTime = JsonUtils.getString(item, "paySuccessTime");

                // Glide is tied to the activity, so image loads follow its lifecycle.
                Glide.with(activity).load(productImg).into(holder.imageView);
                holder.titleText.setText(productName);
                holder.typeText.setText(typeName);
                holder.flowPointText.setText(flowPoint);
                holder.localSplitText.setText(localSplit);
                holder.incomeText.setText(userIncome);
                holder.amountText.setText(ygAmount);
                holder.payTimeText.setText(paySuccessTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.length();
        }
    }

    /**
     * Finds the order row's views once, when the holder is created, so each bind only sets their
     * contents.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleText;
        public TextView typeText;
        public TextView flowPointText;
        public TextView localSplitText;
        public TextView amountText;
        public TextView incomeText;
        public TextView payTimeText;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            typeText = itemView.findViewById(R.id.type_text);
            flowPointText = itemView.findViewById(R.id.flow_point);
            localSplitText = itemView.findViewById(R.id.local_split);
            amountText = itemView.findViewById(R.id.amount_text);
            imageView = itemView.findViewById(R.id.product_img);
            incomeText = itemView.findViewById(R.id.income_text);
            payTimeText = itemView.findViewById(R.id.pay_time_text);
        }
    }
}
