/*
 * Shows a searchable, sortable list of live-stream hosts that the server returns page by page, and
 * lets each row open or copy a link for that host. loadFirstPage restarts at page 1 with the
 * current search text and sort, and on success renderList builds a fresh adapter and installs a
 * scroll listener. That listener calls loadNextPage near the bottom, which appends to the same
 * adapter. The fields page, keywords, sortBy and loadingMore are shared between these calls and
 * their network callbacks. Row buttons call openLiveLink, which either launches a returned deep
 * link or copies a returned string to the clipboard.
 */
package com.caltafen.xljm.ui.dk;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.BaseActivity;

import java.math.BigDecimal;

import api.ApiService;

import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import log.LogUtils;

public class LiveListActivity extends BaseActivity {

    /**
     * Self-reference used as the Context inside anonymous listeners and network callbacks, where
     * this would refer to the inner class instead.
     */
    public LiveListActivity activity;
    public EditText searchInput;
    public Button searchButton;

    public TextView sortTab1, sortTab2, sortTab3, sortTab4;
    /**
     * Selected sort order, 1 to 4, matching sortTab1 to sortTab4; it is sent as sort_by, and
     * greyCurrentSortTab relies on it naming the tab that is currently red.
     */
    public int sortBy = 1;
    /**
     * Number of the last page asked for; loadFirstPage sets it to 1, loadNextPage advances it, and
     * a failed next-page request steps it back.
     */
    public int page = 1;
    /**
     * The keyword loadFirstPage last sent. Next pages repeat it, so text typed into the box
     * without a search does not reach them.
     */
    public String keywords;
    /**
     * How near the end the last visible row must be before more rows are fetched: with 20 rows
     * loaded, reaching index 15 gives 20 <= 15 + 5 and triggers loadNextPage.
     */
    public final int pageThreshold = 5;

    public TextView totalText;

    /**
     * Created anew by each renderList call, so pages appended earlier are dropped when a search or
     * sort reloads the list.
     */
    public LiveAdapter adapter;

    public LoadingDialog loader = null;

    /**
     * Guards against duplicate page requests while scrolling. It is set when a page request is
     * issued and cleared when its reply or failure arrives.
     */
    public boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dk_live_list);

        activity = this;
        loader = new LoadingDialog(this);

        searchInput = findViewById(R.id.search_input);
        searchButton = findViewById(R.id.search_button);

        sortTab1 = findViewById(R.id.sort_tab1);
        sortTab2 = findViewById(R.id.sort_tab2);
        sortTab3 = findViewById(R.id.sort_tab3);
        sortTab4 = findViewById(R.id.sort_tab4);
        totalText = findViewById(R.id.total_text);
        // Tab 1 starts highlighted because sortBy starts at 1; the two must agree, or
        // greyCurrentSortTab will later grey the wrong tab.
        sortTab1.setTextColor(ContextCompat.getColor(activity, R.color.red));

        // The first page is requested before any listener is attached; the search box is still
        // empty, so no author_info is sent.
        loadFirstPage();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching keeps the current sort and reads the box's text again.
                loadFirstPage();
                loader.dismiss();
            }
        });

        sortTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters here. greyCurrentSortTab greys the tab for the current sortBy, so it
                // must run before sortBy is changed.
                greyCurrentSortTab();
                sortTab1.setTextColor(ContextCompat.getColor(activity, R.color.red));
                sortBy = 1;
                loadFirstPage();
                loader.dismiss();
            }
        });

        sortTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                greyCurrentSortTab();
                sortTab2.setTextColor(ContextCompat.getColor(activity, R.color.red));
                sortBy = 2;
                loadFirstPage();
                loader.dismiss();
            }
        });

        sortTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                greyCurrentSortTab();
                sortTab3.setTextColor(ContextCompat.getColor(activity, R.color.red));
                sortBy = 3;
                loadFirstPage();
                loader.dismiss();
            }
        });

        sortTab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                greyCurrentSortTab();
                sortTab4.setTextColor(ContextCompat.getColor(activity, R.color.red));
                sortBy = 4;
                loadFirstPage();
                loader.dismiss();
            }
        });

        ImageView backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * Requests page 1 for the current search text and sort and, on a 200 status, hands the data to
     * renderList, which replaces the adapter. A non-200 reply shows the server's message, or a
     * fixed fallback text when that message is empty. A parsing exception or a network failure
     * shows a toast and leaves the current list as it is.
     */
    @SuppressLint("CheckResult")
    public final void loadFirstPage() {
        // Resetting page also makes a next-page reply still in flight fail the page check in
        // loadNextPage, unless later scrolls have advanced page back to that same number.
        page = 1;
        JSONObject params = JsonUtils.createParams();
        try {
            keywords = searchInput.getText().toString();
            // When isNotEmpty rejects the text, author_info is left out, and the request carries
            // only sort_by and page.
            if (JsonUtils.isNotEmpty(keywords)) {
                params.put("author_info", keywords);
            }
            params.put("sort_by", sortBy);
            params.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).getLiveList(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean model) {
                        try {
                            // Status is compared as the string 200, so any other value, null
                            // included, takes the error branch.
                            if ("200".equals(model.getStatus())) {
                                JSONObject data = JsonUtils.getData(model);
                                renderList(data);
                            } else {
                                String message = model.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(LiveListActivity.this.activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(LiveListActivity.this.activity, "参数解析异常");
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("LiveListActivity",e.toString());
                        ToastUtil.show(LiveListActivity.this.activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Fetches the following page and appends it to the existing adapter. Only call it after
     * renderList has created that adapter. A page that fails is asked for again on the next scroll.
     */
    @SuppressLint("CheckResult")
    public final void loadNextPage() {
        // The page number is advanced before the request goes out. If loadFirstPage restarts the
        // list before the reply, page no longer matches the number asked for.
        page += 1;
        // Captured so the callbacks can tell whether page still refers to this request when its
        // reply arrives.
        int requested = page;
        JSONObject params = JsonUtils.createParams();
        try {
            if (JsonUtils.isNotEmpty(keywords)) {
                params.put("author_info", keywords);
            }
            params.put("sort_by", sortBy);
            params.put("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).getLiveList(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean model) {
                        try {
                            if (page != requested) {
                                // A reply for the list before a new search or sort is dropped.
                                loadingMore = false;
                            } else if ("200".equals(model.getStatus())) {
                                JSONObject data = JsonUtils.getData(model);
                                JSONArray liveInfos = JsonUtils.getJSONArray(data, "live_infos");
                                // An empty or absent array ends the data. page stays advanced, so
                                // the next scroll near the bottom asks for the page after it.
                                if (liveInfos != null && liveInfos.length() > 0) {
                                    // Appends into the adapter's own array and notifies only the
                                    // inserted range, so rows already shown are not rebound.
                                    adapter.appendItems(liveInfos);
                                } else {
                                    ToastUtil.show(LiveListActivity.this.activity, "数据已经加载完了");
                                }
                                loadingMore = false;
                            } else {
                                // The failed page number is handed back, so the next scroll near
                                // the bottom asks for the same page again.
                                page -= 1;
                                loadingMore = false;
                                String message = model.getMessage() ;
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(LiveListActivity.this.activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(LiveListActivity.this.activity, "参数解析异常");
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("LiveListActivity",e.toString());
                        // Only rolled back if no restart has reset page since: after a restart
                        // page is 1, and decrementing would make the next scroll ask for page 1
                        // again instead of 2.
                        if (page == requested) {
                            page -= 1;
                        }
                        // Cleared on every failure so that scrolling can issue a retry.
                        loadingMore = false;
                        ToastUtil.show(LiveListActivity.this.activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Turns grey the tab that matches sortBy. A sortBy outside 1 to 4 matches no branch, and
     * nothing changes.
     */
    public final void greyCurrentSortTab() {
        if (sortBy == 1) {
            sortTab1.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        } else if (sortBy == 2) {
            sortTab2.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        } else if (sortBy == 3) {
            sortTab3.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        } else if (sortBy == 4) {
            sortTab4.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        }
    }

    /**
     * Shows the total count and installs a new adapter over live_infos, replacing any earlier one,
     * then reattaches the paging scroll listener. A null data object returns at once and leaves
     * the previous list and listener in place.
     */
    public final void renderList(JSONObject data) {
        if (data == null) {
            return;
        }
        // total is the server's count for the whole query, not the number of rows loaded so far.
        int total = JsonUtils.getInt(data, "total");
        totalText.setText("共" + total + "条数据");

        JSONArray liveInfos = JsonUtils.getJSONArray(data, "live_infos");

        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LiveAdapter(liveInfos);
        recyclerView.setAdapter(adapter);

        // Without this, each reload would stack another listener, and one scroll could start
        // several page loads.
        recyclerView.clearOnScrollListeners();
        // 接近列表底部时加载下一页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getItemCount covers every row loaded so far, appended pages included, because
                // the adapter reports its array's current length.
                int totalNum = layoutManager.getItemCount();
                int lastPos = layoutManager.findLastVisibleItemPosition();
                if ((!loadingMore) && (totalNum <= lastPos + pageThreshold)) {
                    loadNextPage();
                    // Set right after the request is issued, so further scroll events are ignored
                    // until that request's callback clears it.
                    loadingMore = true;
                }
            }
        });
    }

    /**
     * Replaces the clipboard's primary clip with the text as plain text, then confirms with a
     * toast.
     */
    public final void copyToClipboard(String text){
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", text);
        cm.setPrimaryClip(mClipData);
        ToastUtil.show(activity, "复制成功，快去分享吧！");
    }

    // 获取链接
    @SuppressLint("CheckResult")
    public final void openLiveLink(String liveExt, int type, String authorOpenid) {
        // Asks the server for the link data of one live room. type picks the action on a 200
        // reply: 0 opens dy_deeplink through an intent carrying only the URI, in a new task; 1
        // copies dy_password; 2 copies dy_zlink. Any other type, or a reply without data, does
        // nothing visible.
        JSONObject params = JsonUtils.createParams();
        try {
            params.put("live_ext", liveExt);
            params.put("author_openid", authorOpenid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = JsonUtils.toRequestBody(params);
        NetworkApi.createService(ApiService.class).getLiveLink(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean model) {
                        try {
                            if ("200".equals(model.getStatus())) {
                                JSONObject data = JsonUtils.getData(model);
                                if (data != null) {
                                    if (type == 0) {
                                        try {
                                            String deeplink = JsonUtils.getString(data, "dy_deeplink");
                                            Intent i = new Intent();
                                            i.setData(Uri.parse(deeplink));
                                            i.putExtra("", "");
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // If no installed app can handle the URI,
                                            // startActivity throws ActivityNotFoundException, and
                                            // the catch asks the user to install the app the link
                                            // is meant for.
                                            startActivity(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastUtil.show(activity, "请安装\'抖音APP\'后重试！");
                                        }
                                    } else if (type == 1) {
                                        String dyPassword = JsonUtils.getString(data,"dy_password");
                                        copyToClipboard(dyPassword);
                                    } else if (type == 2) {
                                        String dyZlink = JsonUtils.getString(data,"dy_zlink");
                                        copyToClipboard(dyZlink);
                                    }
                                }
                            } else {
                                String message = model.getMessage();
                                if (!JsonUtils.isNotEmpty(message)) {
                                    message = "网络异常009";
                                }
                                ToastUtil.show(LiveListActivity.this.activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(LiveListActivity.this.activity, "参数解析异常，请稍后重试！");
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("LiveListActivity", e.toString());
                        ToastUtil.show(LiveListActivity.this.activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Backs the list with the JSONArray it is given and grows that same array in place through
     * appendItems. The count it reports is therefore always the array's current length.
     */
    public class LiveAdapter extends RecyclerView.Adapter<LiveViewHolder> {

        public JSONArray items;

        public LiveAdapter(JSONArray items) {
            this.items = items;
        }

        public void appendItems(JSONArray newItems) {
            int start = items.length();
            try {
                for (int i = 0; i < newItems.length(); i++) {
                    items.put(newItems.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: with 20 rows and 10 new ones, start is 20 and the range is 10; if put fails
            // partway, the range covers only the items already copied.
            notifyItemRangeInserted(start, items.length() - start);
        }

        @NonNull
        @Override
        public LiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_dk_live_list, parent, false);
            return new LiveViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull LiveViewHolder holder, int position) {
            try {
                // Each field is read with a JSONObject getter that throws when the key is missing.
                // The catch then ends binding for this row, and views not yet set keep what the
                // recycled holder showed before.
                JSONObject item = items.getJSONObject(position);

                String authorOpenid = item.getString("author_openid");
                String authorName = item.getString("author_name");
                String authorPic = item.getString("author_pic");
                JSONArray category = item.getJSONArray("product_category");
                Integer fansNum = item.getInt("fans_num");
                String averageRate = item.getString("average_commission_rate");
                item.getString("room_id");
                String ext = item.getString("ext");
                item.getString("online_num");

                Glide.with(activity).load(authorPic).into(holder.avatarView);
                holder.nameText.setText(authorName);

                String fansText = "粉丝：" + fansNum;
                // Above 10,000 fans the count is shown in units of ten thousand with two decimals:
                // 123456 becomes 12.3456, rounded to 12.35. Exactly 10,000 is shown as is.
                // Dividing an integer by 10,000 always gives a terminating decimal, so the exact
                // divide cannot throw.
                if (fansNum > 10_000) {
                    fansText = "粉丝：" + new BigDecimal(fansNum).divide(new BigDecimal(10_000)).setScale(2, BigDecimal.ROUND_HALF_UP) + "万";
                }
                holder.fansText.setText(fansText);

                if (category != null) {
                    String categoryText = null;
                    // One category is shown alone, and two or more show only the first two,
                    // joined. An empty array leaves categoryText null.
                    if (category.length() == 1) {
                        categoryText = category.get(0).toString();
                    } else if (category.length() >= 2) {
                        categoryText = category.get(0).toString() + "、" + category.get(1).toString();
                    }
                    holder.categoryText.setText(categoryText);
                }

                // averageRate is parsed as a decimal and halved: "15" gives 7.5, shown as 7.50.
                // Halving always terminates; text that is not a number throws into the catch.
                BigDecimal rate = new BigDecimal(averageRate).divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                holder.rateText.setText("平均佣金率：" + rate + "%");

                // Listeners are set again on every bind because holders are recycled; each one
                // captures this row's ext and authorOpenid.
                holder.openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLiveLink(ext, 0, authorOpenid);
                        loader.dismiss();
                    }
                });

                holder.passwordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLiveLink(ext, 1, authorOpenid);
                        loader.dismiss();
                    }
                });

                holder.linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLiveLink(ext, 2, authorOpenid);
                        loader.dismiss();
                    }
                });

                holder.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, LiveDetailActivity.class);
                        // The detail screen receives the whole row as a JSON string under the key
                        // data.
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                        loader.dismiss();
                    }
                });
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
     * Looks up a row's views once per holder, so binding does not search the layout again.
     */
    public class LiveViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarView;
        public TextView nameText;
        public TextView fansText;
        public TextView categoryText;
        public TextView rateText;
        public Button openButton;
        public TextView passwordButton;
        public TextView linkButton;
        public TextView detailView;

        public LiveViewHolder(@NonNull View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.avatar_img);
            nameText = itemView.findViewById(R.id.name_text);
            fansText = itemView.findViewById(R.id.fans_text);
            openButton = itemView.findViewById(R.id.open_btn);
            categoryText = itemView.findViewById(R.id.category_text);
            passwordButton = itemView.findViewById(R.id.copy_visible);
            linkButton = itemView.findViewById(R.id.copy_hidden);
            detailView = itemView.findViewById(R.id.view_details);
            rateText = itemView.findViewById(R.id.rate_text);
        }
    }
}
