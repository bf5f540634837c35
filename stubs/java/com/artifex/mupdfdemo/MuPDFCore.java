// Stand-in for MuPDF's document core (the mupdfdemo renderer, only the members this app calls).
// A plain stand-in, not a renderer: it reads the PDF file and counts its pages (the "/Type /Page"
// objects in the bytes, not "/Pages"); the reader shows each page as a plain numbered view, and a
// text search finds nothing.
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;

    public MuPDFCore(Context context, String path) throws IOException {
        this(context, read(path), null);
    }

    public MuPDFCore(Context context, byte[] buffer, String magic) {
        // Any bytes are accepted and give 0 pages when nothing matches, whereas the library's
        // constructor throws when it cannot open the document.
        Matcher m = PAGE.matcher(new String(buffer, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (m.find()) {
            count++;
        }
        pageCount = count;
    }

    private static byte[] read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        }
    }

    public int countPages() {
        return pageCount;
    }

    public void save() {
        // Plain pages take no annotations, so there is nothing to write back.
    }
}
