/*
 * Drives the search screen opened from the main toolbar through a Host harness under Robolectric.
 * It checks the three tabs' lists, stepping the year, word search, sorting, and the package and
 * course dialogs, down to the orders the host's server receives. Every test starts in openSearch,
 * which passes the login screen as a guest or a new member and then taps the toolbar search. The
 * helpers page, row, titles and year read the live fragment views, so each assertion sees what the
 * adapter would draw. A new Host is built before each test and closed after it, so no screen state
 * carries from one test to the next.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.fragments.SearchAll;
import com.fenlemex.newebsfm.fragments.SearchPackage;
import com.fenlemex.newebsfm.fragments.SearchRecommand;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search from Main's toolbar: the three tabs, year, word and sort, and the package and course dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The account openSearch(true) creates with app_member_insert and signs in with; the purchase
     * tests read their orders back from host.server under this key.
     */
    private static final String USER = "search@example.com";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test failed, so a failing test still releases its Host.
        host.close();
    }

    @Test
    public void opensOnAllTabWithEveryProductOfThisYear() throws Exception {
        openSearch(false);
        // The search screen opens with the third tab selected, and that tab's page is SearchAll.
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) host.view("search_tablayout")).getSelectedTabPosition());
        assertEquals("2026년", year(page(SearchAll.class)));
        assertEquals(Arrays.asList("기초 영어 회화 2026년 3월호", "기초 영어 회화 2026년 4월호", "영어 회화 2026 패키지+e-book"),
                titles(page(SearchAll.class)));
        // the recommended page loads with the screen; the package page only when shown
        assertEquals(Arrays.asList("기초 영어 회화 2026년 3월호", "영어 회화 2026 패키지+e-book"), titles(page(SearchRecommand.class)));
        // The package page is attached but has no rows until its tab is shown.
        assertTrue(titles(page(SearchPackage.class)).isEmpty());

        host.type("toolbar_search_text", "영어");
        host.click("패키지상품");
        host.until(() -> titles(page(SearchPackage.class)).size() == 1);
        assertEquals("영어 회화 2026 패키지+e-book", titles(page(SearchPackage.class)).get(0));
        // Switching tabs empties the search field that was typed into just before.
        assertEquals("", host.text("toolbar_search_text"));
    }

    @Test
    public void yearStepsBackAndForthAndAnEmptyYearKeepsTheList() throws Exception {
        openSearch(false);
        Fragment all = page(SearchAll.class);
        click(all, R.id.frag_search_prev);
        // Prev moves the year down by one, from 2026 to 2025, and replaces the list with that
        // year's products in name order.
        host.until(() -> year(all).equals("2025년"));
        assertEquals(Arrays.asList("2025 영어·일본어 패키지", "기초 영어 회화 2025년 3월호", "초급 일본어 2025년 4월호"), titles(all));

        // The count is taken first because earlier toasts stay counted, so a rise marks only the
        // toast from this click.
        int toasts = ShadowToast.shownToastCount();
        click(all, R.id.frag_search_prev);
        host.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("검색된 목록이 없습니다.", ShadowToast.getTextOfLatestToast());
        // A year with no products shows the toast and leaves both the 2025 label and its three
        // rows in place.
        assertEquals("2025년", year(all));
        assertEquals(3, titles(all).size());

        click(all, R.id.frag_search_next);
        host.until(() -> year(all).equals("2026년"));
        // Next from 2025 goes back to 2026 and its three rows.
        assertEquals(3, titles(all).size());
    }

    @Test
    public void sortsByDateNewestFirstAndBackByName() throws Exception {
        openSearch(false);
        Fragment all = page(SearchAll.class);
        click(all, R.id.search_sort_date);
        // A date sort puts the April issue before the March one, newest first, with the package
        // row last.
        assertEquals(Arrays.asList("기초 영어 회화 2026년 4월호", "기초 영어 회화 2026년 3월호", "영어 회화 2026 패키지+e-book"), titles(all));
        click(all, R.id.search_sort_name);
        // Sorting by name again brings the March issue back to the top.
        assertEquals("기초 영어 회화 2026년 3월호", titles(all).get(0));
    }

    @Test
    public void searchesTheWordInTheYearShown() throws Exception {
        openSearch(false);
        Fragment all = page(SearchAll.class);
        click(all, R.id.frag_search_prev);
        host.until(() -> year(all).equals("2025년"));
        host.type("toolbar_search_text", "일본어");
        host.click("toolbar_search_search");
        host.until(() -> titles(all).size() == 2);
        // The word is matched only within the year shown, so two 2025 products match and the label
        // stays at 2025.
        assertEquals(Arrays.asList("2025 영어·일본어 패키지", "초급 일본어 2025년 4월호"), titles(all));
        assertEquals("2025년", year(all));

        // a package row takes the place of a course row: it shows the package picture, not the course's
        host.click("추천상품");
        Fragment best = page(SearchRecommand.class);
        // The recommended page must have drawn its first image, with no dialog open, before the
        // search runs; otherwise the image check below could read a row that has not loaded yet.
        host.until(() -> titles(best).size() == 2 && host.dialog() == null
                && ((ImageView) row(best, 0).findViewById(R.id.frag_search_two_item_img)).getDrawable() != null);
        host.type("toolbar_search_text", "패키지");
        host.click("toolbar_search_search");
        host.until(() -> titles(best).size() == 1);
        ImageView img = row(best, 0).findViewById(R.id.frag_search_two_item_img);
        // The Robolectric shadow reports which resource the drawable was built from, which shows
        // the package picture was used.
        assertEquals(R.drawable.comm_package, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchAfterTheScreenIsRebuiltReachesTheShownPage() throws Exception {
        openSearch(false);
        // After the activity is rebuilt, the toolbar search must reach the newly created SearchAll
        // page and not one held from before.
        host.recreate();
        host.type("toolbar_search_text", "4월호");
        host.click("toolbar_search_search");
        host.until(() -> titles(page(SearchAll.class)).size() == 1);
    }

    @Test
    public void closeAndBackLeaveTheSearchAndItOpensAgain() throws Exception {
        openSearch(false);
        host.click("toolbar_search_close");
        // page() counts only fragments with a view, so null here means the search pages were taken
        // down; the toolbar's search button is visible again.
        host.until(() -> page(SearchAll.class) == null);
        assertEquals(View.VISIBLE, host.view("toolbar_search").getVisibility());
        assertNull(page(SearchRecommand.class));

        openSearchFromMain();
        host.type("toolbar_search_text", "4월호");
        host.click("toolbar_search_search");
        host.until(() -> titles(page(SearchAll.class)).size() == 1);
        // Back from the search screen leaves it, the same as the close button.
        host.back();
        host.until(() -> page(SearchAll.class) == null);
    }

    @Test
    public void packageDialogShowsThePackageAndAsksAGuestToSignIn() throws Exception {
        openSearch(false);
        Dialog d = openRow(page(SearchAll.class), "영어 회화 2026 패키지+e-book");
        assertEquals("패키지 구매하기", host.text("dialog_title"));
        assertEquals("영어 회화 2026 패키지+e-book", host.text("dialog_info_title"));
        assertEquals("2026.03 ~ 2026.04", host.text("dialog_info_sub"));
        assertEquals("20,000원  (VAT포함)", host.text("dialog_info_price"));
        assertEquals("2026년 3월호와 4월호를 함께 듣는 패키지입니다.", host.text("dialog_info_desc"));

        host.click("dialog_confirm");
        // A guest who confirms gets the sign-in toast, and the dialog stays open.
        assertEquals("로그인 후 이용 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        host.click("dialog_close");
        assertFalse(d.isShowing());

        // A course row opens a course purchase dialog with the same guest handling.
        d = openRow(page(SearchAll.class), "기초 영어 회화 2026년 4월호");
        assertEquals("강좌 구매하기", host.text("dialog_title"));
        host.click("dialog_confirm");
        assertEquals("로그인 후 이용 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void signedInPackagePurchaseOrdersItsCourses() throws Exception {
        openSearch(true);
        host.click("패키지상품");
        Fragment pkg = page(SearchPackage.class);
        host.until(() -> titles(pkg).size() == 1);
        openRow(pkg, "영어 회화 2026 패키지+e-book");
        host.click("dialog_confirm");
        // The first confirm opens a second dialog that has a cancel button; only confirming that
        // one places the order.
        host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_cancel) != null);
        host.click("dialog_confirm");
        // A package purchase places one order per course: two orders, for 1012 and 1013 in that
        // order, each carrying package 201 and its market id.
        host.until(() -> host.server.orders(USER).size() == 2);
        List<String> courses = new ArrayList<>();
        for (JsonObject o : host.server.orders(USER)) {
            courses.add(o.get("course_id").getAsString());
            assertEquals("201", o.get("package_id").getAsString());
            assertEquals("ebsfm.package.201", o.get("market_id").getAsString());
        }
        assertEquals(Arrays.asList("1012", "1013"), courses);
    }

    @Test
    public void courseDialogOfTheAllTabBuysTheCourse() throws Exception {
        openSearch(true);
        openRow(page(SearchAll.class), "기초 영어 회화 2026년 4월호");
        assertEquals("강좌 구매하기", host.text("dialog_title"));
        assertEquals("기초 영어 회화 2026년 4월호", host.text("dialog_info_title"));
        assertEquals("김하늘", host.text("dialog_info_sub"));
        host.click("dialog_confirm");
        host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_cancel) != null);
        host.click("dialog_confirm");
        host.until(() -> host.server.orders(USER).size() == 1);
        JsonObject o = host.server.orders(USER).get(0);
        // A single course order carries its course, product 101, its market id and is_book "N".
        assertEquals("1013", o.get("course_id").getAsString());
        assertEquals("101", o.get("product_id").getAsString());
        assertEquals("ebsfm.course.1013", o.get("market_id").getAsString());
        assertEquals("N", o.get("is_book").getAsString());
    }

    @Test
    public void courseDialogOfTheOtherTabsOnlyShowsDetails() throws Exception {
        openSearch(true);
        host.click("추천상품");
        Fragment best = page(SearchRecommand.class);
        Dialog d = openRow(best, "기초 영어 회화 2026년 3월호");
        // The same course opened from the recommended tab gives a details dialog that shows the
        // schedule instead of a price.
        assertEquals("상세보기", host.text("dialog_title"));
        assertEquals("기초 영어 회화", host.text("dialog_info_title"));
        assertEquals("김하늘", host.text("dialog_info_teacher"));
        assertEquals("월~금 06:00 ~ 06:20", host.text("dialog_info_time"));
        host.click("dialog_confirm");
        // Reference equality: confirm left the same dialog open and opened no purchase step, and
        // no order follows.
        assertTrue(d == host.dialog());
        assertTrue(host.server.orders(USER).isEmpty());
        host.click("dialog_close");
        assertNull(host.dialog());
    }

    // ---- helpers ----

    private void openSearch(boolean signedIn) throws Exception {
        // click returns the host so calls chain; the first confirm clears the entry dialog, and
        // the test goes on once LoginActivity is current.
        host.click("확인").until(() -> host.current() instanceof LoginActivity);
        if (signedIn) {
            // The member is created on the host's server before signing in, so the login form has
            // an account to match.
            host.call("app_member_insert", "userId", USER, "userName", "Searcher", "join_route", "dong-a", "passwd", "pass1234", "mobile_no", "01011112222");
            host.click("이메일 로그인").until(() -> host.current() instanceof SignInActivity);
            host.type("signin_email", USER).type("signin_pwd", "pass1234").click("로그인");
            // S.user being set is what proves the sign-in finished, beyond MainActivity being
            // shown.
            host.until(() -> host.current() instanceof MainActivity && S.user != null);
        } else {
            host.click("로그인 없이 둘러보기");
        }
        host.until(() -> host.current() instanceof MainActivity).settle(500);
        openSearchFromMain();
    }

    private void openSearchFromMain() throws Exception {
        host.click("toolbar_search");
        // The search screen counts as ready at three rows on the all tab, two on the recommended
        // tab and no dialog open, which matches the 2026 data these tests expect.
        host.until(() -> page(SearchAll.class) != null && titles(page(SearchAll.class)).size() == 3
                && titles(page(SearchRecommand.class)).size() == 2 && host.dialog() == null);
    }

    /**
     * Scans MainActivity's fragments and returns the first of this class that has a view, or null
     * when none does.
     */
    private <T extends Fragment> T page(Class<T> cls) {
        for (Fragment f : host.current(MainActivity.class).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static View row(Fragment page, int position) {
        ListView list = page.getView().findViewById(R.id.frag_search_list);
        // Builds a fresh row from the adapter with no recycled view, so the row reflects the
        // adapter's data whether or not the ListView has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(Fragment page) {
        List<String> titles = new ArrayList<>();
        ListView list = page.getView().findViewById(R.id.frag_search_list);
        // One title per adapter item; an empty adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(page, i).findViewById(R.id.frag_search_two_item_title)).getText().toString());
        }
        return titles;
    }

    private static String year(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.frag_search_year)).getText().toString();
    }

    private void click(Fragment page, int id) throws Exception {
        page.getView().findViewById(id).performClick();
        // The short settle lets the click's work finish before the caller asserts.
        host.settle(200);
    }

    /** Taps the row with this title and waits for its dialog. */
    private Dialog openRow(Fragment page, String title) throws Exception {
        // Any earlier dialog must be gone first, so the dialog found afterwards is the one this
        // tap opens.
        host.until(() -> host.dialog() == null);
        // A title not in the list gives -1, and row(-1) then fails the test.
        int position = titles(page).indexOf(title);
        ListView list = page.getView().findViewById(R.id.frag_search_list);
        list.performItemClick(row(page, position), position, 0);
        // The dialog counts as open only once its description text is filled in, which means its
        // details have loaded.
        host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_info_desc) != null
                && ((TextView) host.dialog().findViewById(R.id.dialog_info_desc)).length() > 0);
        return host.dialog();
    }
}
