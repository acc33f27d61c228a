package com.rentanix.classhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File lesson(String body) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><수업>" + body + "</수업>")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsLessonFile() throws Exception {
        new XmlProcessor(lesson("<제목> 1차시 </제목><교재파일>book.pdf</교재파일><인터넷파일>http://127.0.0.1/v</인터넷파일>"
                + "<수업도구파일>tool1.html</수업도구파일><수업도구파일3>tool3.html</수업도구파일3><모드>  </모드>"));
        assertEquals("1차시", XmlProcessor.get제목());
        assertEquals("book.pdf", XmlProcessor.get교재파일());
        assertEquals("http://127.0.0.1/v", XmlProcessor.인터넷파일);
        // the class tool file, when given, stands before the internet file
        assertEquals("tool1.html", XmlProcessor.get인터넷파일());
        assertNull(XmlProcessor.get모드());
        assertEquals("tool1.html", XmlProcessor.get주수업도구파일());
        String[] tools = XmlProcessor.get모든수업도구파일();
        assertEquals(19, tools.length);
        assertEquals("tool3.html", tools[2]);
        assertNull(tools[1]);
    }

    @Test
    public void newFileClearsOldValuesAndBrokenFileLeavesNulls() throws Exception {
        new XmlProcessor(lesson("<교재파일>a.pdf</교재파일>"));
        new XmlProcessor(lesson("<제목>t</제목><교재파일>b.pdf"));
        assertEquals("t", XmlProcessor.get제목());
        assertNull(XmlProcessor.get교재파일());
    }
}
