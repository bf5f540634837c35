package com.fenlemex.newebsfm;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Fails when a name that src/main/java uses as R.type.name (not android.R) is missing from the R
 * class that aapt generated from src/main/res.
 */
public class ResourceNamesTest {
    private static final Pattern REF = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");

    @Test
    public void everyResourceTheCodeNamesIsInR() throws Exception {
        List<Path> sources;
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
            sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        Set<String> missing = new TreeSet<>();
        for (Path p : sources) {
            Matcher m = REF.matcher(new String(Files.readAllBytes(p), "UTF-8"));
            while (m.find()) {
                try {
                    Class.forName("com.fenlemex.newebsfm.R$" + m.group(1)).getField(m.group(2));
                } catch (ClassNotFoundException | NoSuchFieldException e) {
                    missing.add("R." + m.group(1) + "." + m.group(2) + " (" + p.getFileName() + ")");
                }
            }
        }
        assertTrue("missing from R: " + missing, sources.size() > 0 && missing.isEmpty());
    }
}
