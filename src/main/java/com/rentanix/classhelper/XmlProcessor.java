/*
 * Loads one XML settings file into class-wide static strings and serves them through static
 * getters. Constructing an instance first nulls every field via clear_xmldata, then runs a SAX
 * parse whose handler copies the trimmed text of each recognised leaf element into the field of
 * the same name. Because the state is static, all instances and callers share the values from the
 * most recent construction, so a new XmlProcessor must be created before the getters reflect
 * another file. Parse errors are swallowed, leaving whatever was set before the failure and null
 * elsewhere.
 */
package com.rentanix.classhelper;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProcessor {

    /**
     * These stay null until a parse finds a matching element with non-blank text, and they are
     * reset at the start of each construction.
     */
    private static String 제목, 참고, 세부내용, 예제파일, 실행파일, html파일, 모드, 에뮬레이터파일, 수업도구파일, 수업도구파일2, 수업도구파일3, 수업도구파일4, 수업도구파일5, 수업도구파일6, 수업도구파일7, 수업도구파일8, 수업도구파일9, 수업도구파일10, API설정파일;
    /**
     * These follow the same lifecycle as the private fields above, but they are public, so other
     * code can read or overwrite them without going through the getters.
     */
    public static String 교재파일, 인터넷파일, 인터넷파일2, 인터넷파일3, 인터넷파일4, 인터넷파일5, 인터넷파일6, 인터넷파일7, 인터넷파일8, 인터넷파일9, 인터넷파일10;

    public XmlProcessor(File file) {
        try {
            clear_xmldata();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // This buffer is reused across elements; characters may deliver one element's text
                // in several chunks, so the chunks are appended here and the buffer is cleared at
                // each start tag so that text from an earlier element never carries over.
                private final StringBuilder currentValue = new StringBuilder();
                // This holds the name of the most recently opened element, or null once that
                // element has been consumed or abandoned.
                private String currentElement;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Opening any element, including a child, replaces the pending one, so a
                    // parent's text is discarded and only leaf elements end up stored.
                    currentElement = qName;
                    currentValue.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Text that arrives while no element is pending, such as text after a child
                    // closes inside its parent, is dropped.
                    if (currentElement != null && length > 0) currentValue.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // When a child has already closed, currentElement is null, so the parent's end
                    // tag stores nothing: in <a><제목>x</제목></a>, only 제목 receives "x".
                    if (currentElement != null) {
                        // A closing name that differs from the pending one resets the state
                        // without storing a value.
                        if (!qName.equals(currentElement)) {
                            currentElement = null;
                            currentValue.setLength(0);
                            return;
                        }
                        String value = currentValue.toString().trim();
                        // Empty or whitespace-only elements such as <참고>  </참고> leave the field
                        // null after clearing; a repeated tag with text overwrites the earlier
                        // value, so the last occurrence wins.
                        if (!value.isEmpty()) {
                            // Tag names must match the field names exactly and case-sensitively;
                            // unrecognised tags fall through and are ignored.
                            switch (currentElement) {
                                case "제목":
                                    제목 = value;
                                    break;
                                case "참고":
                                    참고 = value;
                                    break;
                                case "세부내용":
                                    세부내용 = value;
                                    break;
                                case "교재파일":
                                    교재파일 = value;
                                    break;
                                case "예제파일":
                                    예제파일 = value;
                                    break;
                                case "실행파일":
                                    실행파일 = value;
                                    break;
                                case "인터넷파일":
                                    인터넷파일 = value;
                                    break;
                                case "인터넷파일2":
                                    인터넷파일2 = value;
                                    break;
                                case "인터넷파일3":
                                    인터넷파일3 = value;
                                    break;
                                case "인터넷파일4":
                                    인터넷파일4 = value;
                                    break;
                                case "인터넷파일5":
                                    인터넷파일5 = value;
                                    break;
                                case "인터넷파일6":
                                    인터넷파일6 = value;
                                    break;
                                case "인터넷파일7":
                                    인터넷파일7 = value;
                                    break;
                                case "인터넷파일8":
                                    인터넷파일8 = value;
                                    break;
                                case "인터넷파일9":
                                    인터넷파일9 = value;
                                    break;
                                case "인터넷파일10":
                                    인터넷파일10 = value;
                                    break;
                                case "html파일":
                                    html파일 = value;
                                    break;
                                case "모드":
                                    모드 = value;
                                    break;
                                case "에뮬레이터파일":
                                    에뮬레이터파일 = value;
                                    break;
                                case "수업도구파일":
                                    수업도구파일 = value;
                                    break;
                                case "수업도구파일2":
                                    수업도구파일2 = value;
                                    break;
                                case "수업도구파일3":
                                    수업도구파일3 = value;
                                    break;
                                case "수업도구파일4":
                                    수업도구파일4 = value;
                                    break;
                                case "수업도구파일5":
                                    수업도구파일5 = value;
                                    break;
                                case "수업도구파일6":
                                    수업도구파일6 = value;
                                    break;
                                case "수업도구파일7":
                                    수업도구파일7 = value;
                                    break;
                                case "수업도구파일8":
                                    수업도구파일8 = value;
                                    break;
                                case "수업도구파일9":
                                    수업도구파일9 = value;
                                    break;
                                case "수업도구파일10":
                                    수업도구파일10 = value;
                                    break;
                                case "API설정파일":
                                    API설정파일 = value;
                                    break;
                            }
                        }
                        // Consuming the pending element here makes the enclosing element's end tag
                        // store nothing.
                        currentElement = null;
                        currentValue.setLength(0);
                    }
                }
            };
            // The parse runs synchronously, so the fields are filled by the time the constructor
            // returns, unless an exception aborts it partway.
            saxParser.parse(file, handler);
        } catch (Exception exception) {
        }
    }

    /**
     * This runs before every parse so that values from a previously loaded file never survive into
     * the next one.
     */
    private static void clear_xmldata() {
        제목 = null;
        참고 = null;
        세부내용 = null;
        교재파일 = null;
        예제파일 = null;
        실행파일 = null;
        인터넷파일 = null;
        인터넷파일2 = null;
        인터넷파일3 = null;
        인터넷파일4 = null;
        인터넷파일5 = null;
        인터넷파일6 = null;
        인터넷파일7 = null;
        인터넷파일8 = null;
        인터넷파일9 = null;
        인터넷파일10 = null;
        html파일 = null;

        모드 = null;
        에뮬레이터파일 = null;

        수업도구파일 = null;
        수업도구파일2 = null;
        수업도구파일3 = null;
        수업도구파일4 = null;
        수업도구파일5 = null;
        수업도구파일6 = null;
        수업도구파일7 = null;
        수업도구파일8 = null;
        수업도구파일9 = null;
        수업도구파일10 = null;
        API설정파일 = null;
    }

    public static String get제목() {
        return 제목;
    }

    public static String get참고() {
        return 참고;
    }

    public static String get세부내용() {
        return 세부내용;
    }

    public static String get교재파일() {
        return 교재파일;
    }

    public static String get예제파일() {
        return 예제파일;
    }

    public static String get실행파일() {
        return 실행파일;
    }

    public static String get인터넷파일() {
        // This returns 수업도구파일 when it has non-whitespace text and falls back to 인터넷파일 otherwise,
        // the same result as get주수업도구파일.
        if (수업도구파일 != null && !수업도구파일.trim().isEmpty()) return 수업도구파일;
        return 인터넷파일;
    }

    public static String get인터넷파일2() {
        return 인터넷파일2;
    }

    public static String get인터넷파일3() {
        return 인터넷파일3;
    }

    public static String get인터넷파일4() {
        return 인터넷파일4;
    }

    public static String get인터넷파일5() {
        return 인터넷파일5;
    }

    public static String get인터넷파일6() {
        return 인터넷파일6;
    }

    public static String get인터넷파일7() {
        return 인터넷파일7;
    }

    public static String get인터넷파일8() {
        return 인터넷파일8;
    }

    public static String get인터넷파일9() {
        return 인터넷파일9;
    }

    public static String get인터넷파일10() {
        return 인터넷파일10;
    }

    public static String getHtml파일() {
        // This returns 에뮬레이터파일 when it has non-whitespace text and falls back to html파일 otherwise.
        if (에뮬레이터파일 != null && !에뮬레이터파일.trim().isEmpty()) return 에뮬레이터파일;
        return html파일;
    }

    public static String get모드() {
        return 모드;
    }

    public static String get에뮬레이터파일() {
        return 에뮬레이터파일;
    }

    public static String get수업도구파일() {
        return 수업도구파일;
    }

    public static String get수업도구파일2() {
        return 수업도구파일2;
    }

    public static String get수업도구파일3() {
        return 수업도구파일3;
    }

    public static String get수업도구파일4() {
        return 수업도구파일4;
    }

    public static String get수업도구파일5() {
        return 수업도구파일5;
    }

    public static String get수업도구파일6() {
        return 수업도구파일6;
    }

    public static String get수업도구파일7() {
        return 수업도구파일7;
    }

    public static String get수업도구파일8() {
        return 수업도구파일8;
    }

    public static String get수업도구파일9() {
        return 수업도구파일9;
    }

    public static String get수업도구파일10() {
        return 수업도구파일10;
    }

    public static String getAPI설정파일() {
        return API설정파일;
    }

    // 기본 수업도구파일 반환
    // 고정된 수업도구파일이 있으면 반환하고, 없으면 기존 인터넷파일을 반환합니다.
    public static String get주수업도구파일() {
        if (수업도구파일 != null && !수업도구파일.trim().isEmpty()) {
            return 수업도구파일;
        }
        return 인터넷파일;
    }

    // 주 파일과 수업도구파일2~10, 기존 인터넷파일2~10 반환
    public static String[] get모든수업도구파일() {
        // The array always has 19 entries in a fixed order: the main file at index 0, 수업도구파일2 to
        // 10 at indexes 1 to 9, and 인터넷파일2 to 10 at indexes 10 to 18; unset entries stay null
        // rather than being filtered out, so callers must skip them.
        return new String[]{
                get주수업도구파일(), // 주 파일
                수업도구파일2, 수업도구파일3, 수업도구파일4, 수업도구파일5, 수업도구파일6, 수업도구파일7, 수업도구파일8, 수업도구파일9, 수업도구파일10, // 추가된 파일들
                인터넷파일2, 인터넷파일3, 인터넷파일4, 인터넷파일5, 인터넷파일6, 인터넷파일7, 인터넷파일8, 인터넷파일9, 인터넷파일10 // 기존 파일 포함
        };
    }

    // * 모드 값이 "codingclass" 인지 확인하여 boolean 값으로 반환하는 함수 *
    public static boolean isCodingClass() {
        // A null mode yields false, and surrounding spaces and letter case are ignored, so "
        // CodingClass " counts as true.
        return 모드 != null && 모드.trim().equalsIgnoreCase("codingclass");
    }
}
