/*
 * Shows settings for a sleep timer, a push toggle, a storage line and the app version. The timer
 * seek bar ranges from 0 to 120 minutes and is saved in TinyDB under "finish". Touching the bar
 * cancels any pending alarm. Releasing it stores the value and, when the value is not zero,
 * schedules a repeating one-minute broadcast to AlarmService through registerAlarm. The push
 * toggle flips the stored "push" flag and recolors its labels. onHiddenChanged and updateProgress
 * reload the seek bar from storage.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.AlarmService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;

import java.util.Calendar;

import me.yokeyword.fragmentation.SupportFragment;

public class Setting extends SupportFragment {

    private Toolbar mToolbar;
    private SeekBar mSeek;
    private ImageView mPush;
    private TextViewR mPushOn, mPushOff;
    private TextViewR mSeekTime, mStorage, mVersion;
    /**
     * Start time in the elapsed-realtime clock and repeat period in milliseconds, both passed to
     * registerAlarm.
     */
    private long firstTime, interval;
    private TinyDB tinyDB;

    /**
     * Only R.id.setting_push is handled. The stored flag is flipped and then read back. When on,
     * the comm_push_on background is shown with the on label black and the off label white; when
     * off, both are reversed. This is the same styling initView applies at startup.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.setting_push) {
                tinyDB.putBoolean("push", !tinyDB.getBoolean("push"));

                if (tinyDB.getBoolean("push")) {
                    mPush.setBackgroundResource(R.drawable.comm_push_on);
                    mPushOn.setTextColor(Color.BLACK);
                    mPushOff.setTextColor(Color.WHITE);
                } else {
                    mPush.setBackgroundResource(R.drawable.comm_push_off);
                    mPushOn.setTextColor(Color.WHITE);
                    mPushOff.setTextColor(Color.BLACK);
                }
            }
        }
    };

    /**
     * Returns a new fragment on each call, with no arguments set.
     */
    public static Setting getInstance() {
        return new Setting();
    }

    @Override
    public boolean onBackPressedSupport() {
        pop();
        return true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_setting, container, false);
        // tinyDB must exist before initView, which reads "finish" and "push".
        tinyDB = new TinyDB(getActivity());
        initView(v);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (mSeek != null) {
                mSeek.setMax(120);
                mSeek.setProgress(tinyDB.getInt("finish", 0));
            }
            if (mSeekTime != null) mSeekTime.setText(mSeek.getProgress() + "분 후 꺼짐");
        }
    }

    private void initView(View v) {
        mToolbar = v.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        ((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("설정");
        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        mSeek = v.findViewById(R.id.setting_seek);
        // Progress is in minutes and 0 means no timer. The start position comes from "finish",
        // which defaults to 0 when unset.
        mSeek.setMax(120);
        mSeek.setProgress(tinyDB.getInt("finish", 0));
        mSeekTime = v.findViewById(R.id.setting_seek_time);
        mSeekTime.setText(mSeek.getProgress() + "분 후 꺼짐");

        // set time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 60);
        // Taken again when the timer is set: the first alarm fires one interval after that.
        firstTime = SystemClock.elapsedRealtime();
        // 1000 * 60 = 60000 ms, so the alarm repeats every minute.
        interval = 1000 * 60;

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label changes; nothing is stored until the bar is
                // released.
                mSeekTime.setText(progress + "분 후 꺼짐");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any pending alarm is cancelled as soon as the bar is touched. Releasing at 0
                // therefore leaves no alarm, and releasing elsewhere registers a fresh one.
                unregisterAlarm(getActivity().getApplicationContext());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, releasing at 30 stores finish=30 and sets firstTime to now + 60000.
                // The first broadcast then comes one minute later and repeats every minute after
                // that.
                if (seekBar.getProgress() == 0) {
                    tinyDB.putInt("finish", 0);
                    Toast.makeText(getActivity(), "종료 설정이 해제되었습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    tinyDB.putInt("finish", seekBar.getProgress());
                    Toast.makeText(getActivity(), "종료 설정이 완료되었습니다. " + seekBar.getProgress() + " 분 후 재생이 종료됩니다.", Toast.LENGTH_SHORT).show();
                    firstTime = SystemClock.elapsedRealtime() + interval;
                    registerAlarm(getActivity().getApplicationContext(), firstTime, interval);
                }
            }
        });

        mStorage = v.findViewById(R.id.setting_storage);
        mVersion = v.findViewById(R.id.setting_version);

        mStorage.setText(S.formatSize(S.getAvailableExternalMemorySize()) + " 남음");

        PackageManager manager = getActivity().getPackageManager();
        try {
            // getPackageInfo can throw NameNotFoundException. Any exception here shows "Unknown"
            // as the version.
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            mVersion.setText(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            mVersion.setText("Unknown");
        }

        mPush = v.findViewById(R.id.setting_push);
        mPush.setOnClickListener(listener);
        mPushOn = v.findViewById(R.id.setting_push_on);
        mPushOff = v.findViewById(R.id.setting_push_off);
        // Applies the same push styling as the click listener, based on the stored flag.
        if (tinyDB.getBoolean("push")) {
            mPush.setBackgroundResource(R.drawable.comm_push_on);
            mPushOn.setTextColor(Color.BLACK);
            mPushOff.setTextColor(Color.WHITE);
        } else {
            mPush.setBackgroundResource(R.drawable.comm_push_off);
            mPushOn.setTextColor(Color.WHITE);
            mPushOff.setTextColor(Color.BLACK);
        }
    }

    /**
     * Refreshes the seek bar and label from the stored "finish" value without a hide/show change,
     * by running the same code as becoming visible.
     */
    public void updateProgress() {
        onHiddenChanged(false);
    }

    public static void unregisterAlarm(Context context) {
        // The intent target and request code 0 match registerAlarm, so getBroadcast returns a
        // matching PendingIntent and cancel removes the alarm set there.
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    public static void registerAlarm(Context context, long start, long interval) {
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, like SystemClock.elapsedRealtime, so
        // start must come from that clock, and the alarm wakes the device. Registering again with
        // the matching PendingIntent replaces the earlier alarm instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, interval, pIntent);
    }
}
