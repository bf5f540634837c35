package com.fenlemex.newebsfm;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    /** From the start: sign up, sign in, buy the first course of the store's first product, download its lessons and listen to them all. */
    private void openPlayer() throws Exception {
        host.click("확인").until(() -> host.current() instanceof LoginActivity);
        host.click("회원가입");
        host.type("signup_name", "홍길동").type("signup_phone", "01012345678").type("signup_email", "a@b.com")
                .type("signup_pwd", "abcd1234").type("signup_pwd_confirm", "abcd1234").click("signup_check_all").click("가입하기");
        host.click("이메일 로그인").type("signin_email", "a@b.com").type("signin_pwd", "abcd1234").click("로그인");
        host.until(() -> host.current() instanceof MainActivity);
        host.item("main_store_lecture_list", 0).settle(1000);
        host.click("강좌");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BillingClient.succeedNextPurchase("GPA.0001");
        host.click("구매").click("dialog_confirm").settle(1000);
        host.click("dialog_confirm").settle(2000);
        host.dump();
        host.click("강의 보기").settle(1000);
        host.dump();
        host.click("lecture_selectall").click("lecture_bottom_download");
        host.until(() -> new File(host.app.getExternalFilesDir(null), "audio/1013/10133_005.m4a.ncg").exists());
        host.click("lecture_selectall").click("lecture_bottom_listen");
        host.until(() -> host.current() instanceof PlayerActivity);
    }
}
