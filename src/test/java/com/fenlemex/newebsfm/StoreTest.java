/*
 * Robolectric tests that drive the app's store through the Host helper and check the results in
 * three places: on-screen text and the latest toast, the order records held by host.server, and
 * rows of the app's local product table. Each test first calls toStore, and every helper below
 * reads host.current(), so they only work once MainActivity is showing. setUp builds a fresh Host
 * for every test. tearDown disarms the static payment hooks of BillingClient, IapHelper and
 * IapPlugin before closing the Host, so an order id armed but never spent cannot make a later
 * test's purchase succeed. A purchase only succeeds when one of those hooks is armed just before
 * the last confirm; an unarmed BillingClient flow answers USER_CANCELED.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.billingclient.api.BillingClient;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Mp3;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.LectureMp3;
import com.fenlemex.newebsfm.fragments.Package;
import com.fenlemex.newebsfm.fragments.Subscribe;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-17: store, buying through the billing stand-in, restoring and the subscription sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoreTest {
    /**
     * The one account used for the member that the test inserts, for the email login, and for
     * filtering server orders and local product rows by account.
     */
    private static final String USER = "buyer@test.kr";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // BillingClient only completes a flow while its nextOrderId is non-null, so passing null
        // disarms it. A test that armed a hook and then failed before buying would otherwise leave
        // it armed.
        BillingClient.succeedNextPurchase(null);
        com.samsung.android.sdk.iap.lib.helper.IapHelper.succeedNextPayment(null);
        com.skplanet.dodo.IapPlugin.succeedNextPayment(null);
        host.close();
    }

    /** Through the entry gate to the store, as a guest or signed in with a new member. */
    private void toStore(boolean signedIn) throws Exception {
        // Waiting until no dialog is left and LoginActivity is current keeps the next click off
        // the entry screen.
        host.click("확인").until(() -> host.dialog() == null && host.current() instanceof LoginActivity);
        if (signedIn) {
            // Inserts the member on the server with the same password that is typed below, so the
            // email login can succeed.
            host.call("app_member_insert", "userId", USER, "userName", "구매자", "passwd", "pw1234", "join_route", "dong-a", "mobile_no", "01012345678");
            host.click("이메일 로그인").type("signin_email", USER).type("signin_pwd", "pw1234").click("로그인");
        } else {
            host.click("로그인 없이 둘러보기");
        }
        // Every test starts with MainActivity current and the catalogue grid already holding
        // products.
        host.until(() -> host.current() instanceof MainActivity && grid().getCount() > 0);
    }

    /**
     * Opens the app's database.sqlite file directly, runs one statement with bound arguments and
     * closes it, going around the Product and Mp3 helpers. Flags 0 is OPEN_READWRITE without
     * CREATE_IF_NECESSARY, so the file must already exist.
     */
    private void sql(String sql, Object... args) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                new java.io.File(host.current().getExternalFilesDir(null), "database.sqlite").getPath(), null, 0);
        db.execSQL(sql, args);
        db.close();
    }

    private AdapterView<?> grid() {
        // The store catalogue list; its getCount is the number of products in the tab that is
        // selected.
        return (AdapterView<?>) host.view("main_store_lecture_list");
    }

    private void slide(int n) throws Exception {
        // Slides are picked only after the banner's first child has children, which means the
        // slides have been built.
        host.until(() -> ((ViewGroup) ((ViewGroup) host.view("main_store_banner")).getChildAt(0)).getChildCount() > 0);
        host.item("main_store_banner", n);
    }

    private Object top() {
        return ((MainActivity) host.current()).getTopFragment();
    }

    private String toast() {
        // String.valueOf turns a missing toast (null) into the text "null", so a comparison fails
        // cleanly instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private int owned(String sql) {
        // Counts the rows that Product.getData returns for raw SQL, so assertions check what the
        // app stored locally.
        return Product.getInstance(host.current()).getData(sql).size();
    }

    /** Opens product row n of the catalogue grid (all tab) and waits for its MP3 list. */
    private void openProduct(int n) throws Exception {
        host.item("main_store_lecture_list", n).until(() -> host.view("frag_product_title").isShown()
                && ((AdapterView<?>) host.view("frag_product_list")).getCount() > 0);
    }

    @Test
    public void bannersOpenPackageSubscribeOrTheBrowser() throws Exception {
        toStore(false);
        slide(0);
        assertTrue(top() instanceof Package);
        host.until(() -> ((AdapterView<?>) host.view("frag_package_list")).getCount() == 1);
        assertEquals("2026년", host.text("frag_package_year"));
        // Back returns to the store, because slide() finds main_store_banner in the current
        // screen.
        host.click("toolbar_back");
        slide(1);
        assertTrue(top() instanceof Subscribe);
        host.click("toolbar_back");
        slide(2);
        // Slide 2 leaves the app: host.outside holds the ACTION_VIEW intent that was sent out,
        // with the event page as its data.
        assertEquals(android.content.Intent.ACTION_VIEW, host.outside.getAction());
        assertEquals("https://www.example.com/event", host.outside.getDataString());
    }

    @Test
    public void categoryTabsShowTheirOwnCategoryAndOpenTheProductPage() throws Exception {
        toStore(false);
        // The all tab shows 2 products, and the language tabs give 1 + 0 + 1 = 2, so each product
        // sits in exactly one tab.
        assertEquals(2, grid().getCount());
        host.click("main_store_english");
        assertEquals(1, grid().getCount());
        host.click("main_store_chinese");
        assertEquals("no current Chinese product", 0, grid().getCount());
        host.click("main_store_japanese");
        assertEquals(1, grid().getCount());
        host.item("main_store_lecture_list", 0).until(() -> host.text("frag_product_title").equals("초급 일본어"));
    }

    @Test
    public void gridImageIsSavedUnderItsOwnProductWhenTheTabChangesWhileLoading() throws Exception {
        toStore(false);
        // S.getImage gives the file that product 102's image is saved under. The test waits for
        // it, deletes it, starts a load from the Japanese tab, then switches tabs while the load
        // is running.
        java.io.File saved = S.getImage(host.current(), "102");
        host.until(saved::exists);
        saved.delete();
        host.view("main_store_japanese").performClick();
        // Calling getView directly binds row 0, which starts its image load before the switch.
        grid().getAdapter().getView(0, null, grid()); // the Japanese grid's image starts loading
        host.view("main_store_chinese").performClick();
        // The file must come back under 102 even though the grid now shows the Chinese tab, which
        // has no products.
        host.until(saved::exists);
    }

    @Test
    public void packageDialogAsksGuestsToSignIn() throws Exception {
        toStore(false);
        slide(0);
        host.until(() -> ((AdapterView<?>) host.view("frag_package_list")).getCount() == 1);
        host.click("구매").until(() -> host.dialog() != null);
        assertEquals("패키지 구매하기", host.text("dialog_title"));
        // The amount is only a prefix, because the price text goes on after it.
        assertTrue(host.text("dialog_info_price").startsWith("20,000원"));
        host.click("dialog_confirm");
        assertEquals("로그인 후 이용 가능합니다.", toast());
    }

    @Test
    public void buyPackage() throws Exception {
        toStore(true);
        slide(0);
        host.until(() -> ((AdapterView<?>) host.view("frag_package_list")).getCount() == 1);
        // Two confirm dialogs come before the purchase; the hook is armed between them, so it is
        // set before the flow starts.
        host.click("구매").until(() -> host.dialog() != null).click("dialog_confirm");
        BillingClient.succeedNextPurchase("GPA.201");
        // One purchase of package 201 must give two server orders, both paid and both carrying the
        // same order id, plus two local product rows.
        host.click("dialog_confirm").until(() -> host.server.orders(USER).stream().allMatch(o -> o.get("state").getAsString().equals("paid"))
                && host.server.orders(USER).size() == 2 && owned("SELECT * FROM product") == 2);
        for (JsonObject o : host.server.orders(USER)) {
            assertEquals("GPA.201", o.get("order_id").getAsString());
            assertEquals("201", o.get("package_id").getAsString());
        }
        // One of those two rows is course 1013 of product 101 for this account.
        assertEquals(1, owned("SELECT * FROM product WHERE account='" + USER + "' AND pid='101' AND cid='1013'"));
    }

    @Test
    public void unpaidCoursePurchaseIsRecordedAsCancelled() throws Exception {
        toStore(true);
        openProduct(0);
        host.click("강좌").pass(1000).until(() -> host.view("구매").isShown());
        host.click("구매").until(() -> host.dialog() != null);
        assertEquals("강좌 구매하기", host.text("dialog_title"));
        // No hook is armed, so the flow is cancelled. The server must end with exactly one order,
        // in state cancelled, and no product row is written.
        host.click("dialog_confirm").click("dialog_confirm")
                .until(() -> host.server.orders(USER).size() == 1 && host.server.orders(USER).get(0).get("state").getAsString().equals("cancelled"));
        assertTrue(toast().startsWith("상품구매중 문제가 발생하였습니다."));
        assertEquals(0, owned("SELECT * FROM product"));
    }

    @Test
    public void buyCourseFromTheCoursePage() throws Exception {
        toStore(true);
        openProduct(0);
        host.click("강좌").pass(1000).until(() -> host.view("구매").isShown());
        assertEquals("12,000원", host.text("frag_product_price"));
        host.click("구매").until(() -> host.dialog() != null).click("dialog_confirm");
        BillingClient.succeedNextPurchase("GPA.1012");
        host.click("dialog_confirm").until(() -> host.server.orders(USER).size() == 1
                && host.server.orders(USER).get(0).get("state").getAsString().equals("paid") && owned("SELECT * FROM product") == 1);
        JsonObject o = host.server.orders(USER).get(0);
        assertEquals("1013", o.get("course_id").getAsString());
        assertEquals("GPA.1012", o.get("order_id").getAsString());
        assertEquals("구매가 완료되었습니다.", toast());
    }

    @Test
    public void buyMp3SeriesThenOpenIt() throws Exception {
        toStore(true);
        openProduct(0);
        assertEquals("2026년", host.text("frag_product_year"));
        host.click("구매").until(() -> host.dialog() != null);
        assertEquals("본문 구매하기", host.text("dialog_title"));
        assertEquals("3,300원", host.text("dialog_info_price"));
        host.click("dialog_confirm");
        BillingClient.succeedNextPurchase("GPA.9001");
        // MP3 series orders are kept apart in mp3Orders and are marked paid by order_flag "y", not
        // by a state field.
        host.click("dialog_confirm").until(() -> host.server.mp3Orders(USER).size() == 1
                && host.server.mp3Orders(USER).get(0).get("order_flag").getAsString().equals("y"));
        host.until(() -> host.view("강의 보기").isShown()).click("강의 보기");
        assertTrue(top() instanceof LectureMp3);
    }

    @Test
    public void guestSeesTheMp3ListAndAnEmptyYearKeepsTheShownOne() throws Exception {
        toStore(false);
        openProduct(0);
        // A year with no results only raises the toast; the year label and the single list row
        // stay as they were.
        host.click("frag_product_prev").until(() -> "조회결과가 없습니다.".equals(toast()));
        assertEquals("2026년", host.text("frag_product_year"));
        assertEquals(1, ((AdapterView<?>) host.view("frag_product_list")).getCount());
    }

    @Test
    public void mp3RowIsOwnedByItsLocalSeriesRecord() throws Exception {
        toStore(true);
        // Called only so that the app opens its database through the Mp3 helper before the direct
        // insert below.
        Mp3.getInstance(host.current()).getData("SELECT * FROM mp3");
        sql("INSERT INTO mp3 (mp3_idx, name, account) VALUES ('9001', 'x', ?)", USER);
        openProduct(0);
        // A local mp3 row for series 9001 and this account is enough to show the view button, with
        // no server order involved.
        assertTrue(host.view("강의 보기").isShown());
    }

    @Test
    public void subscriptionScreenOptionsAndDisabledPurchase() throws Exception {
        toStore(false);
        slide(1);
        host.until(() -> host.text("frag_subscribe_halfyear_price").equals("66,000"));
        assertEquals("2026-03 ~ 2026-08", host.text("frag_subscribe_halfyear_date"));
        assertEquals("강좌를 선택해 주세요.", host.text("frag_subscribe_lecture_name"));
        host.click("frag_subscribe_lecture").item("dialog_list", 0).click("dialog_confirm");
        assertEquals("기초 영어 회화 정기권", host.text("frag_subscribe_lecture_name"));
        host.click("frag_subscribe_pdf_on");
        // Turning the PDF option on raises the half-year price from 66,000 to 84,000 (18,000
        // more), and the yearly price shows 156,000.
        assertEquals("84,000", host.text("frag_subscribe_halfyear_price"));
        assertEquals("156,000", host.text("frag_subscribe_year_price"));
        host.click("frag_subscribe_purchase");
        assertEquals("구매 진행 불가능한 상품입니다.", toast());
    }

    @Test
    public void restoreAndSubscriptionSync() throws Exception {
        // Seeds the server before the app starts: a member, a one-off order of course 1011 with
        // commuter_YN "N", and an order with commuter_YN "Y", an empty course_id and
        // commuter_range 2.
        host.call("app_member_insert", "userId", USER, "userName", "구매자", "passwd", "pw1234", "join_route", "dong-a", "mobile_no", "01012345678");
        host.call("app_member_order_result", "userIdx", "1", "userId", USER, "course_id", "1011", "product_id", "101", "product_name", "기초 영어 회화",
                "market_id", "ebsfm.course.1011", "product_market", "google", "order_id", "GPA.old", "commuter_YN", "N", "is_book", "y");
        host.call("app_member_order_result", "userIdx", "1", "userId", USER, "course_id", "", "product_id", "101", "product_name", "기초 영어 회화",
                "market_id", "ebsfm.sub.101.m6", "product_market", "google", "order_id", "GPA.sub", "commuter_YN", "Y", "is_book", "Y",
                "commuter_range", "2", "lecture_start_date", "2026-3");
        toStore(true);
        // After sign-in, the sync must store one fixedtime row and local rows for courses 1012 and
        // 1013.
        host.until(() -> FixedTime.getInstance(host.current()).getData("SELECT * FROM fixedtime").size() == 1
                && owned("SELECT * FROM product WHERE cid IN ('1012','1013')") == 2);
        assertEquals(0, owned("SELECT * FROM product WHERE cid='1011'"));
        // Course 1011 is not stored by the sync (checked above). It only comes back through
        // purchase_restore, and the wait also needs the restore dialog to close.
        host.click("My Study").click("main_mystudy_purchase").click("purchase_restore").click("dialog_confirm")
                .until(() -> owned("SELECT * FROM product WHERE cid='1011'") == 1 && host.dialog() == null);
    }

    @Test
    public void samsungStoreBuysAndRestoresACourse() throws Exception {
        // S.market is set before toStore so the app starts with it; this purchase is then answered
        // by IapHelper's hook rather than BillingClient's.
        S.market = 2;
        toStore(true);
        openProduct(0);
        host.click("강좌").pass(1000).until(() -> host.view("구매").isShown());
        host.click("구매").until(() -> host.dialog() != null).click("dialog_confirm");
        com.samsung.android.sdk.iap.lib.helper.IapHelper.succeedNextPayment("SS.1013");
        host.click("dialog_confirm").until(() -> host.server.orders(USER).size() == 1
                && host.server.orders(USER).get(0).get("state").getAsString().equals("paid") && owned("SELECT * FROM product") == 1);
        assertEquals("SS.1013", host.server.orders(USER).get(0).get("order_id").getAsString());
        // The market id is nine characters, the course id 1013 padded with leading zeros.
        assertEquals("000001013", host.server.orders(USER).get(0).get("market_id").getAsString());
        // Emptying the local table directly means restore is the only way row 1013 can come back.
        sql("DELETE FROM product");
        host.back().back().click("My Study").click("main_mystudy_purchase").click("purchase_restore").click("dialog_confirm")
                .until(() -> owned("SELECT * FROM product WHERE cid='1013'") == 1 && host.dialog() == null);
    }

    @Test
    public void oneStoreBuysAnMp3SeriesAndRestores() throws Exception {
        S.market = 1;
        toStore(true);
        openProduct(0);
        host.click("구매").until(() -> host.dialog() != null).click("dialog_confirm");
        com.skplanet.dodo.IapPlugin.succeedNextPayment("TX.9001");
        host.click("dialog_confirm").until(() -> host.server.mp3Orders(USER).size() == 1
                && host.server.mp3Orders(USER).get(0).get("order_flag").getAsString().equals("y"));
        assertEquals("TX.9001", host.server.mp3Orders(USER).get(0).get("order_id").getAsString());
        assertEquals("onestore", host.server.mp3Orders(USER).get(0).get("market").getAsString());
        host.back().click("My Study").click("main_mystudy_purchase").click("purchase_restore").click("dialog_confirm").pass(1500);
        // the owned MP3 product is asked for (inapp_find knows no course under it) and the progress closes
        host.until(() -> host.dialog() == null);
        assertEquals(0, owned("SELECT * FROM product"));
    }
}
