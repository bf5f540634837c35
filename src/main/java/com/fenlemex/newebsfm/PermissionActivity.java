/*
 * Gates entry to the login screen behind runtime permissions and a server version check. A click
 * calls CheckPermission, which requests any permission from the fixed list that is not yet
 * granted. The answer arrives in onRequestPermissionsResult, and once every permission is granted
 * versionTask runs. The task fetches version data off the main thread, then either opens
 * LoginActivity or shows an update dialog whose buttons open a store page or continue to login.
 * Each path that leaves the screen finishes this activity with no transition animation.
 */
package com.fenlemex.newebsfm;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; the switch there
     * ignores results carrying any other code.
     */
    private static final int MULTIPLE_PERMISSIONS = 101;

    /**
     * The third entry is chosen when the instance is built: READ_PHONE_NUMBERS on API 30 (R) and
     * above, READ_PHONE_STATE below that.
     */
    private String[] permissions= new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE)
    };

    private Handler myHandler;

    public PermissionActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes a View so it can serve as a click handler. The task starts here only when everything
     * is already granted; otherwise the system dialog is shown and the flow continues in
     * onRequestPermissionsResult.
     */
    public void CheckPermission(View v) {
        if (checkPermissions()) {
                new versionTask().execute();
        }
    }
    /**
     * Requests only the missing permissions, so if only read storage is granted, the other two are
     * asked for. A false return means a request has just been sent and its result is still
     * pending.
     */
    private boolean checkPermissions() {

        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, is handled the same way as a denial.
                if (grantResults.length > 0) {
                    // The first denied entry shows a toast and closes the screen, so the version
                    // task runs only after the loop finds every result granted.
                    for (int i=0; i<grantResults.length; i++) {
                        S.Log(grantResults[i] + " / " + permissions[i]);
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "권한 허용이 필수로 필요합니다!", Toast.LENGTH_SHORT).show();
                            finish();
                            overridePendingTransition(0, 0);
                            return;
                        }
                    }
                    new versionTask().execute();
                }
                else {
                    Toast.makeText(this, "권한 허용이 필수로 필요합니다!", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(0, 0);
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rechecks all-files access, and only when it is granted goes on through checkPermissions,
        // which may still request the remaining runtime permissions.
        if (requestCode == 1111) {
            S.Log("ALLOW ALL FILES STATE == " + Environment.isExternalStorageManager());
            if (Environment.isExternalStorageManager()) {
                if (checkPermissions()) {
                    new versionTask().execute();
                }
            }
        }
    }

    /**
     * The network call runs in doInBackground, while the HUD and dialog work run on the main
     * thread in onPreExecute and onPostExecute. The progress field is created before the call and
     * dismissed after it.
     */
    private class versionTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancellable HUD blocks interaction until the result arrives.
            progress = KProgressHUD.create(PermissionActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            String url;
            // Picks the endpoint key by S.market: 0, 1, or any other value.
            if(S.market == 0) {
                url = S.getUrl("check_version");
            } else if(S.market == 1) {
                url = S.getUrl("check_version_one");
            } else {
                url = S.getUrl("check_version_samsung");
            }

            WebRequest webreq = new WebRequest();

            // The returned string becomes the result parameter of onPostExecute.
            return webreq.makeWebServiceCall(url, 2);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress.dismiss();

            // Any failure, such as a null or malformed body or a missing data, version or update
            // key, is caught and printed. The HUD is already gone, and the activity stays open
            // without navigating anywhere.
            try {
                JSONObject versionObj = new JSONObject(result);
                // The check is an exact string match. A server version of "2.2.23" goes to login;
                // any other value, older or newer (for example "2.2.22"), shows the update dialog.
                String versionStr = "2.2.23";

                if (versionObj.getJSONObject("data").getString("version").equals(versionStr)) {
                    Intent loginIntent = new Intent(PermissionActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    final Dialog dialog = new Dialog(PermissionActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // An update value of "y", in any case, means a forced update: it uses the
                    // dialog_alert2 layout and gets no cancel handler. Any other value gives the
                    // optional dialog with a later button.
                    if(versionObj.getJSONObject("data").getString("update").equalsIgnoreCase("y")) {
                        dialog.setContentView(R.layout.dialog_alert2);
                    } else {
                        dialog.setContentView(R.layout.dialog_alert);
                    }

                    // Full width with a transparent window background so the layout's own shape
                    // shows, and not cancellable so the back key cannot skip the choice.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    TextViewR dialogText = dialog.findViewById(R.id.dialog_edit);
                    dialogText.setGravity(Gravity.CENTER);

                    if(versionObj.getJSONObject("data").getString("update").equalsIgnoreCase("y")) {
                        ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("최신버전이 출시되었습니다.\n업데이트후 이용하시기 바랍니다.");
                    } else {
                        ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("업데이트된 버전이 있습니다.\n설치하시겠습니까?");
                    }

                    ((ButtonEB) dialog.findViewById(R.id.dialog_confirm)).setText("업데이트");

                    ((ButtonEB) dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            // The store URI follows the same S.market value that chose the version
                            // endpoint.
                            marketIntent.setData(Uri.parse(S.market == 0 ? "market://details?id=com.fenlemex.newebsfm" : S.market == 1 ? "onestore://common/product/OA00652248" : "samsungapps://ProductDetail/" + getPackageName()));

                            startActivity(marketIntent);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });

                    // In the forced case dialog_cancel is left untouched, so the confirm button is
                    // the only wired way out.
                    if(versionObj.getJSONObject("data").getString("update").equalsIgnoreCase("y")) {
                    } else {
                        ((ButtonEB) dialog.findViewById(R.id.dialog_cancel)).setText("다음에하기");

                        ((ButtonEB) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the login screen opens and this
                                // activity finishes.
                                dialog.dismiss();
                                Intent loginIntent = new Intent(PermissionActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                    }

                    dialog.show();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
