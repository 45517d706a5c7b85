/*
 * Sample content for the content-server stand-in (ContentServer): writes, from text, one book of
 * each kind the app treats differently (Book, Bible, Dictionary, Devotional, Periodical) as SQLite
 * files, their covers, chapter audio for one book and a catalog of items and groups.
 */
package contentserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public final class SampleContent {
    private static final String[] WORDS = {"faith", "hope", "light", "grace", "peace", "truth",
            "mercy", "river", "mountain", "garden", "morning", "harvest", "shepherd", "prayer"};
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private SampleContent() {
    }

    /** Writes the sample store of language en-us into dir, unless it is there already. */
    public static void writeIfMissing(File dir) throws IOException, SQLException {
        File lang = new File(dir, "en-us");
        if (new File(lang, ContentServer.CATALOG).exists()) {
            return;
        }
        lang.mkdirs();
        book(new File(lang, "SB.sqlite"));
        bible(new File(lang, "SBV.sqlite"), 50);
        bible(new File(lang, "SBW.sqlite"), 70);
        dictionary(new File(lang, "SD.sqlite"));
        devotional(new File(lang, "SDV.sqlite"));
        periodical(new File(lang, "SP.sqlite"));
        String[][] covers = {{"SB", "3060A0"}, {"SBV", "A03030"}, {"SBW", "C05050"}, {"SD", "30A060"}, {"SDV", "C08020"},
                {"SP", "7040A0"}, {"group-required", "2080C0"}, {"group-more", "808080"}};
        for (String[] cover : covers) {
            Files.write(new File(lang, cover[0] + ".png").toPath(), png(Integer.parseInt(cover[1], 16)));
        }
        for (int chapter = 1; chapter <= 3; chapter++) {
            Files.write(new File(lang, "SB-" + chapter + ".wav").toPath(), wav(220 * chapter));
        }
        StringBuilder c = new StringBuilder();
        c.append(item(101, "SB", "Book", "A Sample Book", "A book of three chapters and a preface."));
        c.append(item(102, "SBV", "Bible", "Sample Bible Version", "Genesis 1-2 and John 3."));
        c.append(item(106, "SBW", "Bible", "Sample Bible Other Version", "Genesis 1-2 and John 3, another wording."));
        c.append(item(103, "SD", "Dictionary", "Sample Dictionary", "Words and their meanings."));
        c.append(item(104, "SDV", "Devotional", "Sample Devotional", "A reading for each day of the year."));
        c.append(item(105, "SP", "Periodical", "Sample Periodical", "Articles dated by issue."));
        for (int chapter = 1; chapter <= 3; chapter++) {
            c.append("audio\t101\t").append(chapter).append("\tSB-").append(chapter).append(".wav\taudio/x-wav\n");
        }
        c.append("group\t1\ttrue\tfalse\tEssentials\tgroup-required.png\t101,102\n");
        c.append("group\t2\tfalse\tfalse\tMore books\tgroup-more.png\t103,104,105\n");
        c.append("group\t3\tfalse\ttrue\tHidden extras\tgroup-more.png\t105\n");
        c.append("group\t4\tfalse\tfalse\tOther versions\tgroup-more.png\t106\n");
        Files.write(new File(lang, ContentServer.CATALOG).toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String item(int id, String code, String type, String title, String description) {
        return "item\t" + id + "\t" + code + "\t" + type + "\t2013-01-01\t" + title + "\t" + description + "\n"
                + "file\t" + id + "\t" + code + ".sqlite\tapplication/x-sqlite3\n"
                + "file\t" + id + "\t" + code + ".png\timage/png\n";
    }

    /** A sentence made from the word list in an order shuffled by the seed, different for each seed. */
    static String sentence(int seed, int words) {
        List<String> order = new ArrayList<>(Arrays.asList(WORDS));
        Collections.shuffle(order, new Random(seed));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < words; i++) {
            String word = order.get(i % order.size());
            s.append(i == 0 ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word).append(i + 1 < words ? " " : ".");
        }
        return s.toString();
    }

    private static Connection open(File file) throws SQLException {
        file.delete();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    private static void book(File file) throws SQLException {
        try (Connection db = open(file); Statement st = db.createStatement()) {
            bookTables(st, "");
            int[] numbers = {-2, -1, 1, 2, 3};
            String[] titles = {"Foreword", "Introduction", "The <i>First</i> Chapter", "The Second Chapter", "The Third Chapter"};
            int paragraph = 1;
            for (int c = 0; c < numbers.length; c++) {
                insert(db, "INSERT INTO chapter VALUES (?, ?, ?)", c + 1, titles[c], numbers[c]);
                for (int p = 1; p <= 12; p++, paragraph++) {
                    String content = sentence(paragraph, 12) + " " + sentence(paragraph + 1, 10)
                            + (p == 2 ? " See <a class='footnote'>SB 1.1</a> and <a class='bible' title='John 3:16'>John 3:16</a>." : "");
                    insert(db, "INSERT INTO paragraph VALUES (?, ?, ?, ?, ?, ?, ?)", paragraph, p, c + 1,
                            p == 1 ? "chapter-head" : "standard", content, 1 + (paragraph - 1) / 4, 1 + (paragraph - 1) % 4);
                    insert(db, "INSERT INTO search (content, paragraph_id) VALUES (?, ?)", content, paragraph);
                }
            }
        }
    }

    private static void bible(File file, int seed) throws SQLException {
        try (Connection db = open(file); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE book (id INTEGER PRIMARY KEY, title TEXT, book_code TEXT, alt_bookcodes TEXT)");
            st.execute("CREATE TABLE chapter (id INTEGER PRIMARY KEY, book_id INTEGER, title TEXT, number INTEGER)");
            st.execute("CREATE TABLE paragraph (id INTEGER PRIMARY KEY, chapter_id INTEGER, book_code TEXT, "
                    + "chapter INTEGER, verse INTEGER, content TEXT)");
            st.execute("CREATE VIRTUAL TABLE search USING fts4(content, paragraph_id)");
            Object[][] books = {{1, "Genesis", "Gen", "Gen|Genesis|Ge|Gn", new int[]{1, 2}}, {2, "John", "John", "John|Jn|Jhn", new int[]{3}}};
            int chapterId = 1;
            int verseId = 1;
            for (Object[] book : books) {
                insert(db, "INSERT INTO book VALUES (?, ?, ?, ?)", book[0], book[1], book[2], book[3]);
                for (int chapter : (int[]) book[4]) {
                    insert(db, "INSERT INTO chapter VALUES (?, ?, ?, ?)", chapterId, book[0], book[1] + " " + chapter, chapter);
                    for (int verse = 1; verse <= 20; verse++, verseId++) {
                        String content = sentence(verseId + seed, 14);
                        insert(db, "INSERT INTO paragraph VALUES (?, ?, ?, ?, ?, ?)", verseId, chapterId, book[2], chapter, verse, content);
                        insert(db, "INSERT INTO search (content, paragraph_id) VALUES (?, ?)", content, verseId);
                    }
                    chapterId++;
                }
            }
        }
    }

    private static void dictionary(File file) throws SQLException {
        try (Connection db = open(file); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE dictionary (id INTEGER PRIMARY KEY, word TEXT, definition TEXT)");
            for (int i = 0; i < WORDS.length; i++) {
                insert(db, "INSERT INTO dictionary VALUES (?, ?, ?)", i + 1, WORDS[i].toUpperCase(),
                        "<p>" + sentence(i + 200, 16) + "</p>");
            }
        }
    }

    private static void devotional(File file) throws SQLException {
        try (Connection db = open(file); Statement st = db.createStatement()) {
            bookTables(st, "");
            db.setAutoCommit(false);
            int chapterId = 1;
            int paragraph = 1;
            insert(db, "INSERT INTO chapter VALUES (?, ?, ?)", chapterId++, "Preface", -2);
            insert(db, "INSERT INTO chapter VALUES (?, ?, ?)", chapterId++, "Introduction", -1);
            for (int month = 0; month < 12; month++) {
                for (int day = 1; day <= MONTH_DAYS[month]; day++) {
                    insert(db, "INSERT INTO chapter VALUES (?, ?, ?)", chapterId, MONTHS[month] + " " + day, chapterId - 2);
                    chapterId++;
                }
            }
            for (int chapter = 1; chapter < chapterId; chapter++) {
                for (int p = 1; p <= 3; p++, paragraph++) {
                    String content = sentence(paragraph + 300, 12);
                    insert(db, "INSERT INTO paragraph VALUES (?, ?, ?, ?, ?, ?, ?)", paragraph, p, chapter,
                            "standard", content, chapter, p);
                    insert(db, "INSERT INTO search (content, paragraph_id) VALUES (?, ?)", content, paragraph);
                }
            }
            db.commit();
        }
    }

    private static void periodical(File file) throws SQLException {
        try (Connection db = open(file); Statement st = db.createStatement()) {
            bookTables(st, ", day INTEGER, month TEXT, year INTEGER");
            int paragraph = 1;
            for (int chapter = 1; chapter <= 3; chapter++) {
                String month = MONTHS[chapter * 2];
                insert(db, "INSERT INTO chapter VALUES (?, ?, ?)", chapter, "Issue of " + month + " " + chapter * 5 + ", 1890", chapter);
                for (int p = 1; p <= 6; p++, paragraph++) {
                    String content = sentence(paragraph + 900, 12);
                    insert(db, "INSERT INTO paragraph VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", paragraph, p, chapter,
                            "standard", content, chapter, p, chapter * 5, month, 1890);
                    insert(db, "INSERT INTO search (content, paragraph_id) VALUES (?, ?)", content, paragraph);
                }
            }
        }
    }

    /** The chapter, paragraph and full-text search tables of a book, with extra paragraph columns. */
    private static void bookTables(Statement st, String extraColumns) throws SQLException {
        st.execute("CREATE TABLE chapter (id INTEGER PRIMARY KEY, title TEXT, number INTEGER)");
        st.execute("CREATE TABLE paragraph (id INTEGER PRIMARY KEY, number INTEGER, chapter_id INTEGER, "
                + "css_classes TEXT, content TEXT, page INTEGER, para INTEGER" + extraColumns + ")");
        st.execute("CREATE VIRTUAL TABLE search USING fts4(content, paragraph_id)");
    }

    private static void insert(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /** A cover: one solid rectangle. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 48, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One second of a tone, 8 kHz 16-bit mono PCM. */
    private static byte[] wav(int hertz) {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000.0)));
        }
        return b.array();
    }
}
