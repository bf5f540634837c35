/*
 * Shows the saved PDF bookmarks of one course item as a list and hands the picked page back to the
 * caller. onCreate reads a list of JSON strings from TinyDB under a key built from the "pid" and
 * "cid" extras. It fills two parallel lists: page numbers for the result and row labels for the
 * adapter. A tap returns RESULT_OK with that row's page, the close button finishes with no result,
 * and a FinishEvent on EventBus closes the screen while it is started.
 */
package com.fenlemex.newebsfm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Lists the PDF page bookmarks PlayerActivity keeps under bookmark_<pid>_<cid> and returns the
 * chosen 1-based page in the "page" extra.
 */
public class BookmarkPDF extends AppCompatActivity {

    public static final int BOOKMARK_REQUESTCODE = 1001;

    private ListView mList;
    /**
     * Page of each row, in the same order as the adapter's items, so a clicked position indexes it
     * directly.
     */
    private ArrayList<Integer> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_pdf);

        TinyDB tinyDB = new TinyDB(this);
        ArrayList<String> bookmarkArray = tinyDB.getListString("bookmark_" + getIntent().getStringExtra("pid") + "_" + getIntent().getStringExtra("cid"));

        ArrayList<String> items = new ArrayList<>();
        // One try surrounds the whole loop, so a malformed entry stops reading: rows before it
        // still show and later ones are dropped. pages is added to before items, so a failure on
        // the title can leave one extra trailing page, but every shown row still matches its
        // index.
        try {
            for (int i = 0; i < bookmarkArray.size(); i++) {
                JSONObject jsonObject = new JSONObject(bookmarkArray.get(i));
                pages.add(jsonObject.getInt("page"));
                // For example, an entry with page 12 and title "Intro" becomes the row "12 페이지
                // Intro".
                items.add(jsonObject.getInt("page") + " 페이지  " + jsonObject.getString("title"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mList = (ListView) findViewById(R.id.bookmark_pdf_list);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("page", pages.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.bookmark_pdf_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent finishEvent) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the finish event only reaches a
        // started screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
