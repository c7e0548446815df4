/*
 * Lists the user's income records page by page through getIncomeRecords. loadFirstPage requests
 * page 0, and renderList builds the adapter and registers a scroll listener. When the last visible
 * row comes within prefetchDistance of the end, the listener calls loadNextPage and sets
 * loadingMore. loadNextPage advances page, appends a non-empty reply through appendItems and
 * clears the flag; on an error it steps page back so the same page is asked for again. A status
 * other than the string "200" counts as an error and shows the server message or a fallback text.
 */
package com.caltafen.xljm.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import log.LogUtils;

public class ShareIncomeOrderActivity extends BaseActivity {

    public ShareIncomeOrderActivity activity;
    /**
     * Created by renderList from the first page and appended to by loadNextPage. It already exists
     * whenever a next page is requested, because only the scroll listener registered in renderList
     * starts those requests.
     */
    public IncomeRecordAdapter adapter;
    /**
     * Zero-based index of the last page requested; each request sends it as the page field.
     */
    public int page = 0;
    /**
     * Number of rows below the last visible one at which the next page is fetched.
     */
    public final int prefetchDistance = 5;
    public LoadingDialog loadingDialog = null;
    /**
     * Stops overlapping next-page requests. It is set when a page is requested and cleared when
     * the reply is handled, so a failed page is asked for again on the next scroll; after an empty
     * page it stays true, since every record is loaded.
     */
    public boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_income_order);

        activity = this;

        loadingDialog = new LoadingDialog(this);

        // The first request starts before the back button is wired; its reply looks up the
        // RecyclerView, which exists because the content view is already set.
        loadFirstPage();

        // 返回
        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.dismiss();
                activity.finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) loadingDialog.release();
    }

    //加载第一页
    @SuppressLint("CheckResult")
    public final void loadFirstPage() {

        // Reset to 0 so that this method always starts from the first page.
        page = 0;

        JSONObject jsonObject = JsonUtils.createParams();
        try {
            jsonObject.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = JsonUtils.toRequestBody(jsonObject);
        NetworkApi.createService(ApiService.class).getIncomeRecords(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {
                       try {

                           // A failed first page leaves the screen with no adapter and no scroll
                           // listener, so nothing more is loaded here.
                           if (!"200".equals(baseResponseBean.getStatus())) {
                               String error = baseResponseBean.getMessage();
                               if (!JsonUtils.isNotEmpty(error)) {
                                   error = "网络异常009";
                               }
                               ToastUtil.show(activity, error);
                               return;
                           }

                           JSONObject resultObj = JsonUtils.getData(baseResponseBean);
                           // An exception thrown while rendering is caught below and shown as a
                           // parse error.
                           renderList(resultObj);

                       } catch (Exception e){
                           e.printStackTrace();
                           ToastUtil.show(activity, "参数解析异常");
                       }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.log("LiveListActivity", throwable.toString());
                        ToastUtil.show(activity, "加载数据失败");
                    }

                }));
    }

    //加载下一页
    @SuppressLint("CheckResult")
    public final void loadNextPage() {

        // page advances before the request and is rolled back on failure, so a failed page is
        // requested again.
        page = page + 1;
        JSONObject jsonObject = JsonUtils.createParams();
        try {
            jsonObject.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = JsonUtils.toRequestBody(jsonObject);
        NetworkApi.createService(ApiService.class).getIncomeRecords(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean baseResponseBean) {

                        try {

                            if (!"200".equals(baseResponseBean.getStatus())) {
                                String error = baseResponseBean.getMessage();
                                if (!JsonUtils.isNotEmpty(error)) {
                                    error = "网络异常009";
                                }
                                ToastUtil.show(activity, error);
                                // page is stepped back and the flag cleared, so the next scroll
                                // sends the same number again: a failed page 3 is requested again
                                // as 3.
                                page = page - 1;
                                loadingMore = false;
                                return;
                            }

                            JSONObject resultObj = JsonUtils.getData(baseResponseBean);
                            JSONArray jsonArray = JsonUtils.getJSONArray(resultObj, "list");

                            // On an empty page the flag stays set, so further scrolling asks for no
                            // more pages and this toast shows once.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                adapter.appendItems(jsonArray);
                            } else {
                                ToastUtil.show(activity, "数据已经加载完了");
                                return;
                            }

                            // Reached only after rows were appended, which re-enables the scroll
                            // trigger for the page after this one.
                            loadingMore = false;

                        } catch (Exception e){
                            e.printStackTrace();
                            ToastUtil.show(activity, "参数解析异常");
                            page = page - 1;
                            loadingMore = false;
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.log("LiveListActivity", throwable.toString());
                        ToastUtil.show(activity, "加载数据失败");
                        page = page - 1;
                        loadingMore = false;
                    }

                }));
    }

    //渲染结果列表
    public final void renderList(JSONObject resultObj) {

        // A null data object leaves the screen with no adapter and no scroll listener.
        if (resultObj == null) {
            return;
        }

        JSONArray jsonArray = JsonUtils.getJSONArray(resultObj, "list");

        RecyclerView recyclerView = findViewById(R.id.income_record_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The array from the reply becomes the adapter's backing store; later pages are put into
        // this same array.
        adapter = new IncomeRecordAdapter(jsonArray);
        recyclerView.setAdapter(adapter);

        // 接近列表底部时加载下一页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // LinearLayoutManager.getItemCount returns the adapter's total row count, not only
                // the visible rows. With 20 rows and the last visible at position 15, 20 <= 15 + 5
                // triggers a load; at position 14, 20 <= 19 is false.
                int visibleItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Checked before the threshold so that scroll events during a pending request, or
                // after the last page, do nothing.
                if (loadingMore) {
                    return;
                }

                if (visibleItemCount <= (lastVisibleItem + prefetchDistance)) {
                    loadNextPage();
                    // The flag is set right after the request starts; only the reply handlers in
                    // loadNextPage clear it.
                    loadingMore = true;
                }

            }
        });

    }

    /**
     * Adapter over the income-record JSONArray, one row per element, which grows in place as pages
     * are appended.
     */
    public class IncomeRecordAdapter extends RecyclerView.Adapter<IncomeRecordViewHolder> {

        public JSONArray items;

        public IncomeRecordAdapter(JSONArray items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.length();
        }

        @NonNull
        @Override
        public IncomeRecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View mView = mInflater.inflate(R.layout.income_history_item, parent, false);
            return new IncomeRecordViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull IncomeRecordViewHolder holder, int position) {
            try {

                JSONObject item = this.items.getJSONObject(position);

                // getString throws on a missing key before any text is set. So a row missing any
                // of the three keys updates none of them, and the holder keeps its earlier text.
                String amount = item.getString("amount");
                String typeName = item.getString("typeName");
                String incomeTime = item.getString("incomeTime");

                holder.amountView.setText(amount);
                holder.typeView.setText(typeName);
                holder.timeView.setText(incomeTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //追加数据
        public void appendItems(JSONArray items) {
            // start is the old length: appending 10 items to 20 gives notifyItemRangeInserted(20,
            // 10).
            int start = this.items.length();
            try {
                for (int i = 0; i < items.length(); i++) {
                    this.items.put(items.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The count is taken after the loop, so if a put fails partway only the items actually
            // added are announced.
            notifyItemRangeInserted(start, this.items.length() - start);
        }

    }

    public class IncomeRecordViewHolder extends RecyclerView.ViewHolder {

        public TextView amountView;
        public TextView typeView;
        public TextView timeView;

        public IncomeRecordViewHolder(@NonNull View itemView) {
            super(itemView);
            this.amountView = itemView.findViewById(R.id.amount);
            this.typeView = itemView.findViewById(R.id.type);
            this.timeView = itemView.findViewById(R.id.income_time);
        }

    }


}
