/*
 * Shows the signed-in user's id, name, phone number and how the account was joined, all read from
 * S.user. S.user must already be set when the view is created, or this throws
 * NullPointerException.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;

/**
 * "개인 정보 수정" page of EditInfo: the signed-in user's details as saved at sign-in.
 */
public class EditInfoUser extends Fragment {

    public static EditInfoUser getInstance(){
        return new EditInfoUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_edit_info_user, container, false);

        String route = S.user.getJoin_route();
        // The route match ignores case, so "Kakao" and "KAKAO" both map. Anything else, including
        // null because the literal is the receiver, shows the email label.
        if("kakao".equalsIgnoreCase(route)) route = "카카오";
        else if("facebook".equalsIgnoreCase(route)) route = "페이스북";
        else route = "이메일";

        ((TextView) view.findViewById(R.id.edit_info_user_id)).setText(S.user.getUserId());
        ((TextView) view.findViewById(R.id.edit_info_user_name)).setText(S.user.getUserName());
        ((TextView) view.findViewById(R.id.edit_info_user_phone)).setText(S.user.mobile_no);
        ((TextView) view.findViewById(R.id.edit_info_user_route)).setText(route);
        return view;
    }
}
