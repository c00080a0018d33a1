package com.minezo.commoncgi.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResG10NToolTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheLocaleFileWithTranslatedAndOldTexts() throws Exception
    {
        File dir = folder.getRoot();
        // The relative source path means the test must run from the project root.
        Files.copy(new File("src/main/java/com/minezo/commoncgi/res/Message.java").toPath(), new File(dir, "Message.java").toPath());
        Files.write(new File(dir, "ja.res").toPath(), "200 \"ログインしていません。\"\n".getBytes(StandardCharsets.UTF_8));

        // A separate process lets the working directory be the temporary folder, where the tool
        // finds its files by name. The tool's arguments are the resource file, the encoding and
        // the locale.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                ResG10NTool.class.getName(), "ja.res", "UTF-8", "ja").directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());

        // The default charset is enough here because the generated file is expected to hold only
        // ASCII escapes.
        String out = new String(Files.readAllBytes(new File(dir, "Message_ja.java").toPath()));
        assertTrue(out, out.contains("public class Message_ja extends ListResourceBundle"));
        assertTrue(out, out.contains("{ new Integer(200).toString(),\n          \"\\u30ed\\u30b0\\u30a4\\u30f3\\u3057\\u3066\\u3044\\u307e\\u305b\\u3093\\u3002\"},\n        { new Integer(201)"));
        assertTrue(out, out.contains("{ new Integer(201).toString(),\n          \"Your session has timed out.\"},"));
    }
}
