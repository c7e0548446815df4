/*
 * Tests for the live room list, the live room detail and the order list, each opened from the
 * launcher. Expected text is built from replies fetched with post() on the same paths and bodies
 * the screens use, so the assertions follow the server's data. row() scrolls, measures and lays
 * out a RecyclerView at 1080x1920 so the holder at a position exists. reload() clicks a control
 * and waits for a new adapter with no page pending. clip() reads the clipboard. The tests read the
 * list activity's own fields (adapter, items, loadingMore, sort tabs, search input) to wait on
 * loading and check state.
 */
package com.caltafen.xljm.ui.dk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class LiveScreensTest extends ScreenTestBase {

    @Test
    public void liveListShowsRowsSortsSearchesPagesAndRunsRowButtons() throws Exception {
        LiveListActivity a = open(home, R.id.home_live_list, LiveListActivity.class).get();
        // The adapter field is non-null once the first reply is rendered, so it serves as the
        // ready signal.
        waitFor(() -> a.adapter != null);
        assertEquals("共30条数据", text(a, R.id.total_text));
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The first row is expected to match page 1 of sort 1.
        JsonObject first = post("dk/live/list", "{\"sort_by\":1,\"page\":1}").getAsJsonArray("live_infos").get(0).getAsJsonObject();
        LiveListActivity.LiveViewHolder h = row(rv, 0);
        JsonArray cats = first.getAsJsonArray("product_category");
        int fans = first.get("fans_num").getAsInt();
        // Expected row text: fans above 10000 are shown in units of 10^4 with two decimals half-up
        // plus 万 (123456 gives 12.35万); then the first two categories joined by 、; then the
        // average rate halved to two places. Only the text before "\n看直播" is compared, leaving out
        // the buttons.
        assertEquals(first.get("author_name").getAsString() + "\n粉丝：" + (fans > 10000 ? new BigDecimal(fans).movePointLeft(4).setScale(2, BigDecimal.ROUND_HALF_UP)
                + "万" : fans) + "\n" + cats.get(0).getAsString() + "、" + cats.get(1).getAsString() + "\n平均佣金率："
                + new BigDecimal(first.get("average_commission_rate").getAsString()).divide(BigDecimal.valueOf(2)).setScale(2) + "%",
                texts(h.itemView).split("\n看直播")[0]);

        // scrolling to the end appends pages 2 and 3 in the server's order; page 4 is empty
        for (int n : new int[]{20, 30}) {
            // Each wait touches row 0 and then the last row, and laying out the end starts the
            // next page; counts of 20 and then 30 mean 10 rows per page.
            waitFor(() -> { row(rv, 0); row(rv, a.adapter.getItemCount() - 1); return a.adapter.getItemCount() >= n; });
        }
        // Scrolling past page 3 gets an empty page 4, which ends with this toast and leaves the
        // count at 30.
        waitFor(() -> { row(rv, 0); row(rv, 29); return "数据已经加载完了".equals(ShadowToast.getTextOfLatestToast()); });
        assertEquals(30, a.adapter.getItemCount());

        // a sort tab turns red, the previous one dark grey, and the list restarts from page 1
        reload(a, a.sortTab2);
        // Only the chosen tab is red; the other two use dark_gray.
        assertColors(a, R.color.dark_gray, R.color.red, R.color.dark_gray);
        // After the sort change, row 0 must be the first room of page 1 of sort 2.
        assertEquals(post("dk/live/list", "{\"sort_by\":2,\"page\":1}").getAsJsonArray("live_infos").get(0).getAsJsonObject()
                .get("author_openid").getAsString(), a.adapter.items.getJSONObject(0).getString("author_openid"));
        reload(a, a.sortTab3);
        assertColors(a, R.color.dark_gray, R.color.dark_gray, R.color.red);

        // the search box keeps the sort and filters by the author name
        a.searchInput.setText("美妆");
        reload(a, a.searchButton);
        // The search is sent with sort 3 still selected, and the reply has 3 matching rooms.
        assertEquals("共3条数据", text(a, R.id.total_text));
        assertEquals(3, a.adapter.getItemCount());

        // the row's buttons: open, copy password, copy zlink, details
        h = row(rv, 0);
        JSONObject item = a.adapter.items.getJSONObject(0);
        // Fetched with the row's ext and author_openid, the same fields the row's buttons are
        // expected to send.
        JsonObject link = post("dk/live/link", "{\"live_ext\":\"" + item.getString("ext") + "\",\"author_openid\":\"" + item.getString("author_openid") + "\"}");
        h.openButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(link.get("dy_deeplink").getAsString(), open.getDataString());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no other bits.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());
        h.passwordButton.performClick();
        waitFor(() -> link.get("dy_password").getAsString().equals(clip()));
        h.linkButton.performClick();
        waitFor(() -> link.get("dy_zlink").getAsString().equals(clip()));
        assertTrue(ShadowToast.showedToast("复制成功，快去分享吧！"));
        h.detailView.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the whole room JSON as the "data" extra.
        assertEquals(item.toString(), detail.getStringExtra("data"));

        // with no app for the deeplink the user is asked to install it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        h.openButton.performClick();
        waitFor(() -> "请安装'抖音APP'后重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nextPageAcrossASortChangeAndAfterAFailure() throws Exception {
        LiveListActivity a = open(home, R.id.home_live_list, LiveListActivity.class).get();
        waitFor(() -> a.adapter != null);
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // a next page still pending when the sort changes is not added to the new list
        TestScheduler held = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> held);
        // Laying out the first page already starts the next-page request, as loadingMore shows;
        // the TestScheduler holds that request until triggerActions.
        row(rv, 0);
        RxJavaPlugins.reset();
        assertTrue(a.loadingMore);
        Object old = a.adapter;
        // The sort change builds a new adapter while the old next-page request is still held.
        a.sortTab2.performClick();
        waitFor(() -> a.adapter != old);
        // Releasing the old request afterwards must leave the new list at its 10 rows.
        held.triggerActions();
        waitFor(() -> !a.loadingMore);
        assertEquals(10, a.adapter.getItemCount());

        // a refused next page is asked for again on the next scroll
        row(rv, 0);
        // Page 2 of the new sort brings the count to 20.
        waitFor(() -> a.adapter.getItemCount() == 20 && !a.loadingMore);
        // The next list request fails with status 400 and this message, which the screen shows as
        // a toast.
        server.failNext("dk/live/list", 400, "服务繁忙");
        waitFor(() -> { row(rv, 0); row(rv, 19); return "服务繁忙".equals(ShadowToast.getTextOfLatestToast()); });
        // Further scrolling asks for the same page again and reaches 30 rows, so the failure does
        // not stop paging.
        waitFor(() -> { row(rv, 0); row(rv, 19); return a.adapter.getItemCount() == 30; });
    }

    @Test
    public void liveDetailShowsTheRoomAndRunsHeaderAndProductButtons() throws Exception {
        LiveListActivity list = open(home, R.id.home_live_list, LiveListActivity.class).get();
        waitFor(() -> list.adapter != null);
        int k = 0;
        while (list.adapter.items.getJSONObject(k).getJSONArray("products").length() < 2) k++;
        JSONObject room = list.adapter.items.getJSONObject(k);
        LiveListActivity.LiveViewHolder lh = row(list.findViewById(R.id.recycle_view), k);
        lh.detailView.performClick();
        LiveDetailActivity a = follow(list, LiveDetailActivity.class).get();

        assertEquals(room.getString("author_name"), text(a, R.id.author_name));
        JSONArray cats = room.getJSONArray("product_category");
        assertEquals(cats.get(0) + "、" + cats.get(1), text(a, R.id.product_shop_name));
        RecyclerView rv = a.findViewById(R.id.products);
        JSONObject p0 = room.getJSONArray("products").getJSONObject(0), p1 = room.getJSONArray("products").getJSONObject(1);
        LiveDetailActivity.ProductViewHolder h0 = row(rv, 0), h1 = row(rv, 1);
        assertEquals(p0.getString("title"), h0.title.getText().toString());
        // the first product has no coupon (0): the list price shows; the second shows its coupon price
        assertEquals("价格:" + new BigDecimal(p0.getLong("price")).movePointLeft(2).setScale(1, BigDecimal.ROUND_HALF_UP) + "元", h0.price.getText().toString());
        // The second product's coupon_price is shown instead of its price.
        assertEquals("价格:" + new BigDecimal(p1.getLong("coupon_price")).movePointLeft(2).setScale(1, BigDecimal.ROUND_HALF_UP) + "元", h1.price.getText().toString());
        // The fan count ends with 万 exactly when it is above 10000.
        assertEquals(room.getInt("fans_num") > 10000, text(a, R.id.fensi).endsWith("万"));

        String ext = room.getString("ext"), owner = room.getString("author_openid");
        // q is left unclosed, so the product link can add product_id before the closing brace
        // while the room link closes it directly.
        String q = "{\"live_ext\":\"" + ext + "\",\"author_openid\":\"" + owner + "\"";
        JsonObject roomLink = post("dk/live/link", q + "}"), prodLink = post("dk/live/link", q + ",\"product_id\":" + p1.getLong("product_id") + "}");
        a.findViewById(R.id.linkBtn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(roomLink.get("dy_deeplink").getAsString(), shadowOf(a).getNextStartedActivity().getDataString());
        h1.buyButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(prodLink.get("dy_deeplink").getAsString(), shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.passwordBtn).performClick();
        waitFor(() -> roomLink.get("dy_password").getAsString().equals(clip()));
        a.findViewById(R.id.zlinkBtn).performClick();
        waitFor(() -> roomLink.get("dy_zlink").getAsString().equals(clip()));
        h1.passwordButton.performClick();
        waitFor(() -> prodLink.get("dy_password").getAsString().equals(clip()));
        h1.zlinkButton.performClick();
        waitFor(() -> prodLink.get("dy_zlink").getAsString().equals(clip()));

        // the QR code is downloaded by Glide and saved to the gallery
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Maps the MediaStore row .../images/media/1 to the byte stream, which assumes the first
        // insert gets id 1.
        shadowOf(a.getContentResolver()).registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
        h1.qrButton.performClick();
        waitFor(() -> "保存成功，请在相册中查看！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("image/png", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(saved.size() > 0);

        a.findViewById(R.id.header_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void orderSellListsTheOrdersAsSent() throws Exception {
        OrderSellActivity a = open(home, R.id.home_order_sell, OrderSellActivity.class).get();
        RecyclerView rv = a.findViewById(R.id.recycle_view_2);
        waitFor(() -> rv.getAdapter() != null);
        JsonArray orders = post("dk/order/list", "{}").getAsJsonArray("list");
        // Eight orders; each row must read the seven fields in this order, one per line.
        assertEquals(8, rv.getAdapter().getItemCount());
        for (int i = 0; i < orders.size(); i++) {
            JsonObject o = orders.get(i).getAsJsonObject();
            StringBuilder want = new StringBuilder();
            for (String f : new String[]{"productName", "typeName", "flowPoint", "localSplit", "ygAmount", "userIncome", "paySuccessTime"}) {
                want.append(o.get(f).getAsString()).append('\n');
            }
            assertEquals(want.toString(), texts(((RecyclerView.ViewHolder) row(rv, i)).itemView));
        }
    }

    @Test
    public void displayRulesAndErrorReplies() throws Exception {
        LiveListActivity a = open(home, R.id.home_live_list, LiveListActivity.class).get();
        waitFor(() -> a.adapter != null);
        a.searchInput.setText("无此人");
        reload(a, a.searchButton);
        // A search with no match reports a total of 0.
        assertEquals("共0条数据", text(a, R.id.total_text));
        // 万 only above 10000; first two categories; half the average rate, half-up to two places
        a.renderList(new JSONObject("{\"total\":2,\"live_infos\":[" + room(10000, "[\"A\"]", "15.25") + ","
                + room(123456, "[\"A\",\"B\",\"C\"]", "7") + "]}"));
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // Worked values: 10000 fans stay plain, 123456 gives 12.35万; 15.25 / 2 = 7.625 gives 7.63
        // half-up, 7 / 2 gives 3.50; of three categories only A and B show.
        String[] want = {"粉丝：10000\nA\n平均佣金率：7.63%", "粉丝：12.35万\nA、B\n平均佣金率：3.50%"};
        for (int i = 0; i < 2; i++) {
            assertEquals("n\n" + want[i], texts(((RecyclerView.ViewHolder) row(rv, i)).itemView).split("\n看直播")[0]);
        }
        assertEquals("共2条数据", text(a, R.id.total_text));
        // Waits until loadingMore is false before the error checks click search.
        waitFor(() -> !a.loadingMore);

        // server errors: its message, the fallback text, a broken reply
        String[] toasts = {"服务繁忙", "网络异常009", "加载数据失败"};
        for (int i = 0; i < 3; i++) {
            // The first case carries a message, the second a null message that shows the fallback
            // text, and the third a reply that cannot be read.
            if (i < 2) server.failNext("dk/live/list", 400, i == 0 ? "服务繁忙" : null);
            else server.breakNext("dk/live/list");
            ShadowToast.reset();
            a.searchButton.performClick();
            String t = toasts[i];
            waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
        }

        // detail: coupon 0 falls back to the price, cents shown in yuan; sales 万 above 10000;
        // commission ratios /100 and halved; estimates fee x 50
        JSONObject r = new JSONObject(room(10000, "[\"A\",\"B\"]", "9"));
        r.put("products", new JSONArray("[" + product(12345, "0", 10000) + "," + product(20000, "9950", 123456) + "]"));
        r.put("ext", "gone");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity.class).putExtra("data", r.toString());
        LiveDetailActivity d = Robolectric.buildActivity(LiveDetailActivity.class, i).setup().get();
        assertEquals("粉丝：10000", text(d, R.id.fensi));
        // 9 / 2 gives 4.50.
        assertEquals("平均返佣率：4.50%", text(d, R.id.author_commission));
        RecyclerView prv = d.findViewById(R.id.products);
        // 12345 cents gives 123.5 because coupon 0 falls back to the price; coupon 9950 gives
        // 99.5. 10000 sales stay plain, and 123456 gives 12.35万.
        String[] prices = {"价格:123.5元\nC\n销量：10000", "价格:99.5元\nC\n销量：12.35万"};
        for (int k = 0; k < 2; k++) {
            // Worked values: cos_ratio 2000 / 100 / 2 gives 10.000% and 1000 gives 5.000%; cos_fee
            // 3 x 50 = 150 and 1 x 50 = 50.
            assertEquals("t\n" + prices[k] + "\n新客佣金率：10.000%，老客5.000%\n新客预估：150，老客预估:50(积分)",
                    texts(((RecyclerView.ViewHolder) row(prv, k)).itemView).split("\n去购买")[0]);
        }
        // a link for a room the server does not know shows its message
        d.findViewById(R.id.passwordBtn).performClick();
        waitFor(() -> "直播间不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds one room as JSON text; cats is inserted raw as a JSON array and rate as a quoted
     * string.
     */
    private static String room(int fans, String cats, String rate) {
        return "{\"author_openid\":\"o\",\"author_name\":\"n\",\"author_pic\":\"\",\"product_category\":" + cats + ",\"fans_num\":" + fans
                + ",\"average_commission_rate\":\"" + rate + "\",\"room_id\":\"1\",\"ext\":\"e\",\"online_num\":\"1\"}";
    }

    /**
     * Builds one product as JSON text; coupon is inserted raw, so "0" becomes the number 0.
     */
    private static String product(long price, String coupon, int sales) {
        return "{\"product_id\":1,\"title\":\"t\",\"price\":" + price + ",\"coupon_price\":" + coupon
                + ",\"first_cname\":\"C\",\"sales\":" + sales + ",\"cover\":\"\",\"detail_url\":\"\",\"cos_ratio\":2000,\"cos_fee\":3,\"old_fans_cos_ratio\":1000,\"old_fans_cos_fee\":1}";
    }

    @SuppressWarnings("unchecked")
    private static <T> T row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return (T) rv.findViewHolderForAdapterPosition(pos);
    }

    private static void assertColors(LiveListActivity a, int... colors) {
        // The colour ids are given in tab order 1 to 3.
        TextView[] tabs = {a.sortTab1, a.sortTab2, a.sortTab3};
        for (int i = 0; i < 3; i++) {
            assertEquals(ContextCompat.getColor(a, colors[i]), tabs[i].getCurrentTextColor());
        }
    }

    private static void reload(LiveListActivity a, View button) {
        Object old = a.adapter;
        button.performClick();
        // A new adapter instance marks the restarted list; loadingMore false means no page is
        // still pending.
        waitFor(() -> a.adapter != old && !a.loadingMore);
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when there is no clip; String.valueOf turns null item text into "null".
        return cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
    }

}
