package com.fenlemex.newebsfm;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void walk() throws Exception {
        openPlayer();
        host.dump();
    }

    private boolean shown(String id) {
        try {
            return host.view(id).isShown();
        } catch (AssertionError e) {
            return false;
        }
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From the start: sign up, sign in, buy the first course of the store's first product, download its lessons and listen to them all. */
    private void openPlayer() throws Exception {
        host.click("확인").until(() -> host.current() instanceof LoginActivity);
        host.click("회원가입");
        host.type("signup_name", "홍길동").type("signup_phone", "01012345678").type("signup_email", "a@b.com")
                .type("signup_pwd", "abcd1234").type("signup_pwd_confirm", "abcd1234").click("signup_check_all").click("가입하기");
        host.until(() -> host.current() instanceof LoginActivity);
        host.click("이메일 로그인").type("signin_email", "a@b.com").type("signin_pwd", "abcd1234").click("로그인");
        host.until(() -> host.current() instanceof MainActivity);
        host.item("main_store_lecture_list", 0).until(() -> host.view("frag_product_list").isShown());
        host.click("강좌");
        ((ViewPager) host.view("purchase_viewpager")).setCurrentItem(1, false); // the swipe's end
        BillingClient.succeedNextPurchase("GPA.0001");
        ViewGroup courses = (ViewGroup) ((ViewGroup) host.view("purchase_viewpager")).getChildAt(1);
        withText(courses, "구매").performClick();
        host.settle(500).click("dialog_confirm").settle(1000);
        host.click("dialog_confirm").until(() -> host.dialog() == null);
        host.until(() -> shown("lecture_selectall"));
        host.click("lecture_selectall").click("lecture_bottom_download");
        host.until(() -> new File(host.app.getExternalFilesDir(null), "audio/1013/10133_005.m4a.ncg").exists());
        host.click("lecture_selectall").click("lecture_bottom_listen");
        host.until(() -> host.current() instanceof PlayerActivity);
        host.settle(1000);
    }
}
