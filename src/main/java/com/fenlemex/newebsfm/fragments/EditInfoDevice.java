/*
 * Fills the device page at once with Build.MODEL and "Android" plus the OS release. It then asks
 * the DeviceName library for the market name and puts it into the same TextView when the answer
 * comes back non-empty. getInstance returns a new fragment on each call.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlemex.newebsfm.R;
import com.jaredrummler.android.device.DeviceName;

/**
 * "기기 등록 관리" page of EditInfo: the model name and OS version of this device.
 */
public class EditInfoDevice extends Fragment {

    public static EditInfoDevice getInstance(){
        return new EditInfoDevice();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_edit_info_device, container, false);

        // final so the anonymous callback can change this view after onCreateView has returned.
        final TextView name = (TextView) view.findViewById(R.id.edit_info_device_name);
        name.setText(Build.MODEL);
        ((TextView) view.findViewById(R.id.edit_info_device_os)).setText("Android " + Build.VERSION.RELEASE);

        // Same lookup as the sign-in: the market name when known, else Build.MODEL stays.
        DeviceName.with(getActivity()).request(new DeviceName.Callback() {
            @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                // A null or empty market name leaves the model name set above in place.
                if (null != info.marketName && !info.marketName.equals("")) {
                    name.setText(info.marketName);
                }
            }
        });
        return view;
    }
}
