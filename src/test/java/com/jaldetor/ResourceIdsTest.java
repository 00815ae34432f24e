/*
 * Checks the hand-written R.java against the linked resource table in two directions. First, every
 * int field of every nested R class whose id resolves must resolve to exactly that type/name.
 * Second, every resource found by scanning src/main/res must be among those matched ids. Ids that
 * do not resolve are skipped, so R.java may name more than the app ships, but never less.
 */
package com.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's R.java is hand-given: every resource the app ships must sit in the linked table at
 * the id R.java gives it.
 */
@RunWith(AppTestRunner.class)
public class ResourceIdsTest {
    /**
     * Captures a values element's tag and its name attribute. string-array is folded into array
     * because that is the R class it lands in.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string|bool|integer|array|string-array|attr|style)\\s+name=\"([^\"]+)\"");
    /**
     * Any "@+id/" declaration inside an XML file adds an id entry, wherever it appears.
     */
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    @Test
    public void everyShippedResourceIsAtItsRJavaId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Set<String> found = new TreeSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Skips fields that are not plain ints, such as int[] arrays.
                if (field.getType() != int.class) continue;
                int id = field.getInt(null);
                String actual;
                try {
                    actual = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    continue; // R.java names it, the app does not ship it
                }
                String expected = type.getSimpleName() + "/" + field.getName();
                assertEquals("resource at 0x" + Integer.toHexString(id), expected, actual);
                found.add(expected);
            }
        }

        Set<String> missing = shippedResources(new File("src/main/res"));
        missing.removeAll(found);
        assertTrue("shipped but not at R.java's id: " + missing, missing.isEmpty());
    }

    /** type/name of each resource defined under src/main/res. */
    private static Set<String> shippedResources(File resDir) throws Exception {
        Set<String> names = new TreeSet<>();
        for (File dir : resDir.listFiles()) {
            // The resource qualifier is dropped from the directory name, for example drawable-hdpi
            // becomes drawable.
            String type = dir.getName().split("-")[0];
            for (File file : dir.listFiles()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) names.add(m.group(1).replace("string-array", "array") + "/" + m.group(2));
                } else {
                    // A file resource is named by its file name up to the first dot, for example
                    // icon.9.png becomes drawable/icon.
                    names.add(type + "/" + file.getName().split("\\.")[0]);
                }
                // Only XML files are searched for "@+id/". Any other file is matched against empty
                // text and adds nothing.
                Matcher m = NEW_ID.matcher(file.getName().endsWith(".xml") ? text : "");
                while (m.find()) names.add("id/" + m.group(1));
            }
        }
        return names;
    }
}
