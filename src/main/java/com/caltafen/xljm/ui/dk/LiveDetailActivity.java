/*
 * Shows a live-stream author's profile and product list from a JSON string passed in the launching
 * Intent, and turns button taps into server requests for share material. onCreate parses the extra
 * into detail, which showAuthorInfo and the ProductAdapter both read. Each wires four buttons to
 * requestLiveLink with a type code; the author buttons send no product id and the product rows
 * send their own. requestLiveLink posts the request and, depending on the type, opens the returned
 * deep link, copies a password or link through copyToClipboard, or downloads a QR image through
 * saveImage. The activity and loader fields are set in onCreate before any of these paths can run.
 */
package com.caltafen.xljm.ui.dk;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;
import com.caltafen.xljm.R;
import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.BaseActivity;

import java.io.File;
import java.math.BigDecimal;

import api.ApiService;

import util.GalleryUtils;
import util.JsonUtils;
import util.LoadingDialog;
import util.ToastUtil;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import log.LogUtils;

public class LiveDetailActivity extends BaseActivity {
    /**
     * Holds this instance for the anonymous listeners and inner classes, where a bare this would
     * mean the listener or adapter; assigned in onCreate before any view is populated.
     */
    public LiveDetailActivity activity;
    /**
     * Parsed from the "data" extra and read by showAuthorInfo, showProducts and every product row
     * bind; stays null when the extra is absent.
     */
    public JSONObject detail;
    /**
     * Shown by requestLiveLink when a request starts; the back button's handler dismisses it.
     */
    public LoadingDialog loader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_detail);
        activity = this;
        loader = new LoadingDialog(this);
        // Without this extra neither the author section nor the product list is filled, but the
        // back button is still wired below.
        String data_str = getIntent().getStringExtra("data");
        if (data_str != null) {
            detail = JsonUtils.parse(data_str);
            showAuthorInfo();
            showProducts();
        }
        ImageView backBtn = findViewById(R.id.header_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * Attaches a vertical list only when detail has a non-empty "products" array; otherwise the
     * RecyclerView is left with no adapter and shows nothing.
     */
    public final void showProducts() {
        JSONArray products = JsonUtils.getJSONArray(detail, "products");
        if (products != null && products.length() > 0) {
            RecyclerView mRecyclerView = findViewById(R.id.products);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
            ProductAdapter adapter = new ProductAdapter(products);
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Puts the text on the system clipboard as plain text and confirms with a toast; used for the
     * password and link results of requestLiveLink.
     */
    public final void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", content);
        clipboard.setPrimaryClip(clip);
        ToastUtil.show(activity, "复制成功，快去分享吧！");
    }

    /**
     * Sends one request per tap and acts on the response according to type. Types outside 0 to 3
     * still send the request, but a successful response then does nothing.
     */
    @SuppressLint("CheckResult")
    public final void requestLiveLink(String ext, int type /*0=打开抖音，1=复制口令，2=复制链接，3=保存二维码*/, String owner, Long product_id) {
        loader.show();
        JSONObject json = JsonUtils.createParams();
        try {
            // A failure while building the params is only printed, so the request is still sent
            // with whatever fields were set.
            json.put("live_ext", ext);
            json.put("author_openid", owner);
            // Author-level buttons pass null, so product_id is left out of the request and only
            // the live and author are sent.
            if (product_id != null) {
                json.put("product_id", product_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = JsonUtils.toRequestBody(json);
        NetworkApi.createService(ApiService.class)
                .getLiveLink(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                    @Override
                    public void onSuccess(BaseResponseBean result) {
                        try {
                            // Status is compared as a string; any other value, including a missing
                            // one, takes the error branch and shows the server message.
                            if ("200".equals(result.getStatus())) {
                                JSONObject response = JsonUtils.getData(result);
                                if (response != null) {
                                    if (type == 0) {
                                        // startActivity throws when no installed app handles the
                                        // deep link URI, and a null link makes Uri.parse throw.
                                        // Both land in this catch and show the install prompt
                                        // instead of the generic parse error.
                                        try {
                                            String dy_deeplink = JsonUtils.getString(response, "dy_deeplink");
                                            Intent intent = new Intent();
                                            intent.setData(Uri.parse(dy_deeplink));
                                            intent.putExtra("", "");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            LiveDetailActivity.this.startActivity(intent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            ToastUtil.show(activity, "请安装'抖音APP'后重试！");
                                        }
                                    } else if (type == 1) {
                                        String dy_password = JsonUtils.getString(response, "dy_password");
                                        copyToClipboard(dy_password);
                                    } else if (type == 2) {
                                        String dy_zlink = JsonUtils.getString(response, "dy_zlink");
                                        copyToClipboard(dy_zlink);
                                    } else if (type == 3) {
                                        JSONObject dy_qr_code = JsonUtils.getJSONObject(response, "dy_qr_code");
                                        // If dy_qr_code has no "url", getString throws and the
                                        // outer catch shows the parse-error toast instead of
                                        // starting a download.
                                        saveImage(dy_qr_code.getString("url"));
                                    }
                                }
                            } else {
                                String msg = result.getMessage();
                                // Falls back to a fixed message whenever JsonUtils.isNotEmpty
                                // rejects the server message, so the toast is never blank.
                                if (!JsonUtils.isNotEmpty(msg)) {
                                    msg = "网络异常009";
                                }
                                ToastUtil.show(activity, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(activity, "参数解析异常，请稍后重试！");
                        }

                    }

                    @Override
                    public void onFail(Throwable e) {
                        e.printStackTrace();
                        LogUtils.log("LiveListActivity", e.toString());
                        ToastUtil.show(activity, "加载数据失败");
                    }
                }));
    }

    /**
     * Binds one row per element of the products array; getItemCount reads its length on each call,
     * so the list size follows the array it was given.
     */
    public class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
        public JSONArray products;

        public ProductAdapter(JSONArray products) {
            this.products = products;
        }

        @Override
        public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
            try {
                // Live ext and author id come from the activity's detail, not the product, so
                // every row requests links for the same live and author with its own product_id.
                String ext = detail.getString("ext");
                String author_openid = detail.getString("author_openid");
                JSONObject product = products.getJSONObject(position);
                Long product_id = product.getLong("product_id");
                String title = product.getString("title");
                Long price = product.getLong("price");
                // Only coupon_price uses the helper that can return null, since the code checks
                // for null below; the other getLong and getInt calls throw when a field is missing
                // and send the row to the catch.
                Long coupon_price = JsonUtils.getLong(product, "coupon_price");
                String sub_title = product.getString("first_cname");
                Integer sales = product.getInt("sales");
                String cover = product.getString("cover");
                product.getString("detail_url");
                Integer cos_ratio = product.getInt("cos_ratio");
                Integer cos_fee = product.getInt("cos_fee");
                Integer old_fans_cos_ratio = product.getInt("old_fans_cos_ratio");
                Integer old_fans_cos_fee = product.getInt("old_fans_cos_fee");


                if (coupon_price == null || coupon_price == 0) {
                    coupon_price = price;//当没有优惠券价格时，使用商品价格
                }

                Glide.with(activity)
                        .load(cover)
                        .into(holder.cover);
                holder.title.setText(title);

                // Price is divided by 100 and rounded half-up to one decimal; for example, 12345
                // becomes 123.45 and then 123.5, giving "价格:123.5元".
                BigDecimal p = new BigDecimal(coupon_price).divide(new BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP);
                String price_text = "价格:" + p.toPlainString() + "元";
                holder.price.setText(price_text);
                holder.shopName.setText(sub_title);
                //积分预估收益为 cos_fee * 50
                String estimatePrice = "新客预估：" + cos_fee * 50 + "，老客预估:" + old_fans_cos_fee * 50 + "(积分)";
                holder.estimateText.setText(estimatePrice);
                // The ratio is divided by 100 and then by 2, with three decimals; for example,
                // 2000 gives 20, then 10, shown as "10.000%".
                BigDecimal cosRatio = new BigDecimal(cos_ratio).divide(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(2)).setScale(3, BigDecimal.ROUND_HALF_UP);
                BigDecimal old_fans_cosRatio = new BigDecimal(old_fans_cos_ratio).divide(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(2)).setScale(3, BigDecimal.ROUND_HALF_UP);
                String commissionRatio = "新客佣金率：" + cosRatio + "%，老客" + old_fans_cosRatio + "%";
                holder.commissionText.setText(commissionRatio);

                String sale_text = "销量：" + sales;
                // Only counts above 10000 switch to 万 units with two decimals; for example, 12345
                // gives 1.2345, rounded to "销量：1.23万". Exactly 10000 stays as "销量：10000".
                if (sales > 10000) {
                    BigDecimal s = new BigDecimal(sales).divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    sale_text = "销量：" + s + "万";
                }

                holder.sales.setText(sale_text);

                // Each bind replaces all four listeners, so a recycled row sends the product_id
                // captured for its current position rather than the previous one's.
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //打开抖音链接
                        requestLiveLink(ext, 0, author_openid, product_id);
                    }
                });
                holder.passwordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //抖音口令
                        requestLiveLink(ext, 1, author_openid, product_id);
                    }
                });
                holder.zlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //抖音zlink链接
                        requestLiveLink(ext, 2, author_openid, product_id);
                    }
                });
                holder.qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //抖音二维码
                        requestLiveLink(ext, 3, author_openid, product_id);
                    }
                });
                // Reset on every successful bind because a recycled holder may have been hidden by
                // an earlier failed bind.
                holder.itemView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                // A product missing a field leaves the row blank, not showing the recycled row's
                // previous product and buttons.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, so the RecyclerView can attach the row itself and
            // the row keeps its layout params.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_layout_product, parent, false);
            return new ProductViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return products.length();
        }
    }

    /**
     * Fills the header views from detail and wires the four author buttons. Everything runs in one
     * try, so any missing field or unparsable rate stops all later steps, including the listener
     * setup, leaving those buttons without handlers.
     */
    public final void showAuthorInfo() {
        try {
            ImageView cover = activity.findViewById(R.id.author_cover);
            TextView author_name = activity.findViewById(R.id.author_name);
            TextView fansText = activity.findViewById(R.id.fensi);
            Button linkButton = activity.findViewById(R.id.linkBtn);
            TextView shopName = activity.findViewById(R.id.product_shop_name);
            TextView passwordButton = activity.findViewById(R.id.passwordBtn);
            TextView zlinkButton = activity.findViewById(R.id.zlinkBtn);
            TextView qrButton = activity.findViewById(R.id.qrLinkBtn);

            TextView author_commission_text = activity.findViewById(R.id.author_commission);
            String owner = detail.getString("author_openid");
            String name = detail.getString("author_name");
            String icon = detail.getString("author_pic");
            JSONArray categories = detail.getJSONArray("product_category");
            Integer fanNum = detail.getInt("fans_num");
            // Read as a string and parsed by BigDecimal below; a non-numeric value throws
            // NumberFormatException, which is caught with the rest.
            String commissionRatio = detail.getString("average_commission_rate");
            String ext = detail.getString("ext");

            Glide.with(activity)
                    .load(icon)
                    .into(cover);
            author_name.setText(name);
            String fans_text = "粉丝：" + fanNum;
            // Same 万 conversion as product sales; for example, 25000 fans gives "粉丝：2.50万".
            if (fanNum > 10000) {
                BigDecimal fans_wan = new BigDecimal(fanNum).divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_HALF_UP);
                fans_text = "粉丝：" + fans_wan + "万";
            }
            fansText.setText(fans_text);
            // The rate string is halved and rounded half-up to two decimals; for example, "12.5"
            // becomes "6.25" and "7" becomes "3.50".
            BigDecimal cosPercent = new BigDecimal(commissionRatio).divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP);
            author_commission_text.setText("平均返佣率：" + cosPercent + "%");
            if (categories != null) {
                String shop_name_str = null;
                // At most the first two categories are shown, joined with 、. Any further
                // categories are dropped, and an empty array sets the text to null.
                if (categories.length() == 1) {
                    shop_name_str = categories.get(0).toString();
                } else if (categories.length() >= 2) {
                    shop_name_str = categories.get(0).toString() + "、" + categories.get(1).toString();
                }
                shopName.setText(shop_name_str);
            }

            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //打开抖音链接
                    requestLiveLink(ext, 0, owner, null);
                }
            });
            passwordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //抖音口令
                    requestLiveLink(ext, 1, owner, null);
                }
            });
            zlinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //抖音zlink链接
                    requestLiveLink(ext, 2, owner, null);
                }
            });

            qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //抖音二维码
                    requestLiveLink(ext, 3, owner, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the image into Glide's cache as a file, decodes it into a Bitmap and passes that
     * to GalleryUtils, with a toast reporting the Boolean result.
     */
    public final void saveImage(String url) {
        Glide
                .with(activity)
                .downloadOnly()
                .load(url)
                .into(new CustomTarget<File>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                        // The callback receives the cached file's path, which is decoded in full
                        // here before saving.
                        Bitmap bitmap = BitmapFactory.decodeFile(resource.getPath());
                        Boolean saved = GalleryUtils.saveBitmap(activity, bitmap);
                        if (saved) {
                            ToastUtil.show(activity, "保存成功，请在相册中查看！");
                        } else {
                            ToastUtil.show(activity, "保存失败，请用其他方式分享！");
                        }
                    }

                });
    }

    /**
     * Looks up the row's views once per inflated layout, so onBindViewHolder only sets text,
     * images and listeners. The shopName field is bound to the product_category view and shows the
     * product's first_cname.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView price;
        public TextView shopName;
        public TextView sales;
        public TextView commissionText;
        public TextView estimateText;

        public TextView passwordButton;
        public TextView zlinkButton;
        public TextView qrButton;
        public Button buyButton;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.product_cover);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.product_price);
            shopName = itemView.findViewById(R.id.product_category);
            sales = itemView.findViewById(R.id.product_sales);
            commissionText = itemView.findViewById(R.id.product_commission);
            estimateText = itemView.findViewById(R.id.product_estimate);

            buyButton = itemView.findViewById(R.id.product_linkBtn);
            passwordButton = itemView.findViewById(R.id.product_passwordBtn);
            zlinkButton = itemView.findViewById(R.id.product_zlinkBtn);
            qrButton = itemView.findViewById(R.id.product_qrLinkBtn);
        }
    }

}
