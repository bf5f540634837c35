/*
 * Checks the rules of the database DAOs and the S helpers that the screens rely on, using the real
 * database file copied from assets under Robolectric. Each test begins and ends with
 * Host.forgetDatabase so every DAO singleton opens the file afresh, and setUp puts a User into
 * S.user because the DAOs save rows only for a signed-in account. The tests save through each
 * DAO's getInstance(ctx).setData, read back with getData or getSingleData and raw SQL, and compare
 * row counts and values to show which saves update an existing row and which add a new one. A few
 * tests open the SQLite file directly to set up or inspect state that the DAOs do not expose.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.User;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Mp3;
import com.fenlemex.newebsfm.database.Product;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on in the foundation classes: the DAOs through the real
 * MySQLiteOpenHelper and the asset database, and the S helpers the jobs use.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * The Robolectric application, whose external files dir is where these tests expect
     * database.sqlite.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Forgetting first matters because a singleton left by an earlier test would still hold
        // that test's database.
        Host.forgetDatabase();
        signIn("a@b.c");
    }

    @After
    public void tearDown() throws Exception {
        Host.forgetDatabase();
        S.user = null;
    }

    /**
     * Only userId is set; the tests use the same string as each row's account, and bookmark()
     * copies it from here.
     */
    private static void signIn(String userId) {
        S.user = new User();
        S.user.userId = userId;
    }

    private File dbFile() {
        return new File(ctx.getExternalFilesDir(null), "database.sqlite");
    }

    @Test
    public void databaseIsCopiedFromAssetsUpgradedAndKept() throws Exception {
        // The first query through any DAO is what copies the database from assets, so the file
        // exists only after this line.
        Product.getInstance(ctx).getData("SELECT * FROM product");
        assertTrue(dbFile().exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(2, db.getVersion());
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name='mp3'", null);
        assertEquals("onUpgrade made the mp3 table", 1, c.getCount());
        c.close();
        // The row is inserted with raw SQL and an upper-case flag, bypassing the DAO, so only the
        // next open can change the flag.
        db.execSQL("INSERT INTO product (pid, cid, productname, ispdf, date, account) VALUES ('101','1011','x','Y','2020-03','a@b.c')");
        db.close();

        // A later start opens the existing file (no second copy) and lower-cases the PDF flags.
        Host.forgetDatabase();
        Product.product p = Product.getInstance(ctx).getSingleData("SELECT * FROM product WHERE pid='101'");
        assertEquals("y", p.ispdf);
        assertEquals("기본 폴더", BookFolder.getInstance(ctx).getData().get(0).name);
    }

    @Test
    public void databaseOfAnOldInstallIsMovedOnce() throws Exception {
        // An old install kept the database under the app's internal databases path; the row put
        // there must show up after the DAOs move the file outside.
        File internal = ctx.getDatabasePath("database.sqlite");
        internal.getParentFile().mkdirs();
        java.nio.file.Files.copy(ctx.getAssets().open("database.sqlite"), internal.toPath());
        SQLiteDatabase old = SQLiteDatabase.openDatabase(internal.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("INSERT INTO product (pid, cid, productname, ispdf, date, account) VALUES ('101','1011','x','n','2020-03','a@b.c')");
        old.close();

        // Book is the first DAO to open the database, so the move happens here, and the bookmark
        // is saved into the moved file.
        Book.getInstance(ctx).setData(bookmark(1, "1011", "00001", "7000"));
        // the next DAO's helper must not copy the old file over what was saved since
        assertEquals(1, BookFolder.getInstance(ctx).getData().size());
        assertEquals(1, Book.getInstance(ctx).getData(1).size());
        assertEquals("x", Product.getInstance(ctx).getSingleData("SELECT * FROM product WHERE pid='101'").productname);
    }

    @Test
    public void emptyLegacyFolderLeavesTheBundledDatabase() {
        // An empty legacy folder on shared storage must not be taken for a database to import, so
        // the bundled default folder is still read.
        new File(android.os.Environment.getExternalStorageDirectory(), "ebsfm/files").mkdirs();
        assertEquals("기본 폴더", BookFolder.getInstance(ctx).getData().get(0).name);
    }

    @Test
    public void httpsConnectionTakesItsTimeouts() {
        // Only the returned connection's timeouts are checked: the second argument becomes the
        // connect timeout and the third the read timeout.
        javax.net.ssl.HttpsURLConnection c = new com.fenlemex.newebsfm.common.SSLCertificateUtil().postHttps("https://127.0.0.1/", 3000, 5000);
        assertEquals(3000, c.getConnectTimeout());
        assertEquals(5000, c.getReadTimeout());
    }

    @Test
    public void bookmarksLiveInFoldersAndGoWithThem() {
        BookFolder folders = BookFolder.getInstance(ctx);
        // Key 1 is the asset database's default folder; renaming it must update that row rather
        // than add one.
        BookFolder.BookFolderData def = folders.getData().get(0);
        assertEquals(1, def.key);
        def.name = "내 폴더";
        def.account = "a@b.c";
        folders.setData(def);
        BookFolder.BookFolderData f = folders.getFolderData();
        // The apostrophe checks that names are quoted safely in the DAO's SQL; the bookmark name
        // "It's 1" checks the same for Book.
        f.name = "Tom's";
        f.favorite = "n";
        f.account = "a@b.c";
        folders.setData(f);
        ArrayList<BookFolder.BookFolderData> all = folders.getData();
        assertEquals("the default folder is renamed, the new one added", 2, all.size());
        assertEquals("내 폴더", all.get(0).name);
        int folderKey = all.get(1).key;
        assertEquals("Tom's", all.get(1).name);

        Book book = Book.getInstance(ctx);
        // Three bookmarks go in: one in the new folder and two in folder 1; looking up by pid and
        // cid finds the two of cid 1011.
        book.setData(bookmark(folderKey, "1011", "00001", "7000"));
        book.setData(bookmark(1, "1011", "00002", "9000"));
        book.setData(bookmark(1, "1012", "00001", "0"));
        assertEquals(2, book.getData("101", "1011").size());
        Book.BookData b = book.getData(folderKey).get(0);
        assertEquals("7000", b.time);
        assertEquals("It's 1", b.name);

        // Renaming, moving and a new page update the row of the signed-in account ...
        b.title = "renamed";
        // Saving the same key again moves the row, so the counts go to 0 in the new folder and 3
        // in folder 1.
        b.folder_key = 1;
        b.page = "3";
        book.setData(b);
        assertEquals(0, book.getData(folderKey).size());
        assertEquals(3, book.getData(1).size());
        assertEquals("renamed", book.getData(1).get(0).title);
        assertEquals("3", book.getData(1).get(0).page);
        // ... another account's save of the same key adds its own row
        signIn("other@b.c");
        b.account = "other@b.c";
        b.folder_key = folderKey;
        book.setData(b);
        assertEquals(3, book.getData(1).size());
        assertEquals(1, book.getData(folderKey).size());

        // Deleting by key takes one row out of folder 1 (3 to 2); deleting the folder then leaves
        // none of its bookmarks and only the default folder.
        book.deleteBookmark(b.key);
        assertEquals(2, book.getData(1).size());
        folders.deleteFolder(folderKey);
        assertEquals(0, book.getData(folderKey).size());
        assertEquals(1, folders.getData().size());
    }

    private Book.BookData bookmark(int folder, String cid, String lessonId, String time) {
        // getBookData gives an empty record; every column is filled here so one line of a test
        // changes only what it is about, and the account comes from S.user, so signIn must come
        // first.
        Book.BookData b = Book.getInstance(ctx).getBookData();
        b.folder_key = folder;
        b.pid = "101";
        b.cid = cid;
        b.lessonId = lessonId;
        b.name = "It's 1";
        b.subname = "sub";
        b.title = "t";
        b.time = time;
        b.ispdf = "n";
        b.page = "0";
        b.date = "2020-03";
        b.account = S.user.userId;
        return b;
    }

    @Test
    public void lessonCacheKeepsOneRowPerLesson() {
        Buy buy = Buy.getInstance(ctx);
        String sql = "SELECT * FROM buy WHERE pid='101' AND cid='1011' AND account='a@b.c'";
        assertNull(buy.getSingleData(sql));
        // Two rounds of the same three lessons: the second round must update rather than add, so
        // three rows remain and each carries the later time 12:00.
        for (int round = 0; round < 2; round++) {
            for (int i = 1; i <= 3; i++) {
                Buy.Lecture l = buy.getLecture();
                l.lectureindex = i;
                l.pid = "101";
                l.cid = "1011";
                l.lessonid = "0000" + i;
                l.lessontime = round == 0 ? "10:00" : "12:00";
                l.title = "수능특강";
                l.account = "a@b.c";
                buy.setData(l);
            }
        }
        ArrayList<Buy.Lecture> list = buy.getData(sql);
        assertEquals(3, list.size());
        assertEquals("12:00", list.get(2).lessontime);
        assertEquals(3, list.get(2).lectureindex);
        // The cache is kept per account: the same pid and cid under another account finds nothing.
        assertNull(buy.getSingleData("SELECT * FROM buy WHERE pid='101' AND cid='1011' AND account='other@b.c'"));
    }

    @Test
    public void subscriptionPeriodIsStoredOncePerStartAndRange() {
        FixedTime ft = FixedTime.getInstance(ctx);
        // The first two rows repeat the same pid, start and range, so only two rows are stored;
        // the third differs in pid and range.
        String[][] rows = {{"301", "2020-03", "6"}, {"301", "2020-03", "6"}, {"302", "2020-03", "12"}};
        for (String[] r : rows) {
            FixedTime.Fixed f = ft.getFixed();
            f.pid = r[0];
            f.startDate = r[1];
            f.range = r[2];
            f.account = "a@b.c";
            ft.setData(f);
        }
        ArrayList<FixedTime.Fixed> list = ft.getData("SELECT * FROM fixedtime WHERE account='a@b.c'");
        assertEquals(2, list.size());
        assertEquals("12", list.get(1).range);
        assertEquals(0, ft.getData("SELECT * FROM fixedtime WHERE account='other@b.c'").size());
    }

    @Test
    public void mp3AndProductOwnershipArePerAccount() {
        Mp3 mp3 = Mp3.getInstance(ctx);
        // Two saves of one mp3_idx for one account keep a single row holding the later page, 5.
        for (String page : new String[] {"1", "5"}) {
            Mp3.mp3 m = mp3.getMp3();
            m.mp3_idx = "9001";
            m.name = "MP3";
            m.book_page = page;
            m.account = "a@b.c";
            mp3.setData(m);
        }
        assertEquals(1, mp3.getData("SELECT * FROM mp3 WHERE mp3_idx='9001' AND account='a@b.c'").size());
        assertEquals("5", mp3.getSingleData("SELECT * FROM mp3 WHERE account='a@b.c' AND mp3_idx='9001'").book_page);
        assertNull(mp3.getSingleData("SELECT * FROM mp3 WHERE account='other@b.c' AND mp3_idx='9001'"));

        Product pr = Product.getInstance(ctx);
        // Two saves of one pid and cid keep a single row with the later name, and the flag saved
        // as "Y" reads back as "y".
        for (String name : new String[] {"old", "수능특강"}) {
            Product.product p = pr.getProduct();
            p.pid = "101";
            p.cid = "1011";
            p.productname = name;
            p.ispdf = "Y";
            p.date = "2020-03";
            p.account = "a@b.c";
            pr.setData(p);
        }
        String owned = "SELECT * FROM product WHERE account='a@b.c' AND pid='101' AND cid='1011'";
        Product.product p = pr.getSingleData(owned);
        assertEquals("수능특강", p.productname);
        assertEquals("y", p.ispdf);
        assertEquals(1, pr.getData("SELECT * FROM product WHERE account='a@b.c' GROUP BY pid, ispdf, date").size());
        assertNull(pr.getSingleData("SELECT * FROM product WHERE account='other@b.c' AND pid='101' AND cid='1011'"));

        // A guest owns nothing: the save needs a signed-in account.
        S.user = null;
        Product.product g = pr.getProduct();
        g.pid = "102";
        g.cid = "1021";
        g.ispdf = "n";
        pr.setData(g);
        assertNull(pr.getSingleData("SELECT * FROM product WHERE pid='102'"));

        // deleteData matches on pid, date, flag and account, the values of the row read back
        // above.
        pr.deleteData(p.pid, p.date, p.ispdf, "a@b.c");
        assertNull(pr.getSingleData(owned));
    }

    @Test
    public void lessonFileNamesAndFolders() {
        // Lesson ids are left-padded with zeros to five digits (42 becomes 00042); a longer id
        // such as 123456 is kept whole, and the suffix is fixed.
        assertEquals("00042_005.m4a.ncg", S.getNCGFilePath("42"));
        assertEquals("123456_005.m4a.ncg", S.getNCGFilePath("123456"));
        // getAudioPath is expected to create the per-cid folder, hence the isDirectory check; the
        // PDF path lies under the internal files dir instead.
        File audio = S.getAudioPath(ctx, "1011");
        assertTrue(audio.isDirectory());
        assertEquals(new File(ctx.getExternalFilesDir(null), "audio/1011"), audio);
        assertEquals(new File(ctx.getExternalFilesDir(null), "mp3/9001"), S.getMp3Path(ctx, "9001"));
        assertEquals(ctx.getFilesDir() + "/pdf/101_1011.pdf", S.getPDFFilePath(ctx, "101", "1011"));
    }

    @Test
    public void timersSizesDatesAndNames() {
        // Times come out as minutes and zero-padded seconds: 65000 ms is 1:05 and 750000 ms is
        // 12:30.
        assertEquals("0:00", S.milliSecondsToTimer(0));
        assertEquals("1:05", S.milliSecondsToTimer(65000));
        assertEquals("12:30", S.milliSecondsToTimer(750000));
        // Below 1024 a size is a plain number with a thousands separator; 999999 / 1024 = 976.6
        // gives "976 kb", and 5000000000 / 1024^3 = 4.66 gives "4 gb", so fractions are dropped.
        assertEquals("1,023", S.formatSize(1023));
        assertEquals("976 kb", S.formatSize(999999));
        assertEquals("4 gb", S.formatSize(5000000000L));
        // With -1 the padding goes on the left up to width 2, giving 03; a value already two wide
        // is returned as it is.
        assertEquals("2020-03", "2020-" + S.pad("3", "0", 2, -1));
        assertEquals("12", S.pad("12", "0", 2, -1));
        // Course names are cut before their " NN년" part; without one the whole name stays.
        assertEquals(4, S.printMatches("수능특강 2020년 영어"));
        assertEquals(0, S.printMatches("수능특강 영어"));
    }
}
