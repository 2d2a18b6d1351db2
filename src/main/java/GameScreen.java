/*
 * Loads localized strings, stored options, help text and MIDI players for the game, and draws
 * bitmap-font text, scrolling credits and a paged help screen. setGame must run first: it restores
 * options from the record store or sets defaults, then reads the string file chosen by
 * languageIndex into lines through readLine, which advances the shared readPos cursor. Text
 * drawing cuts glyphs from the controller's font images by clipping to one cell and shifting the
 * image strip. The measure methods use the same glyph widths so the centering helpers line up.
 * Credits and help each have load or reset, draw, and release steps that create and drop their
 * buffers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen {

    public GameController game;

    public final int first = 0;

    public final int second = 1;

    public final int third = 2;

    public final int fourth = 3;

    public final int charWidth = 8;

    public final int lineHeight = 12;

    public String[] lines;

    /**
     * Advance width in pixels of each small-font glyph frame; frame = char code - 32, so index 0
     * is space and index 33 is 'A', with width 6.
     */
    public byte[] charWidths = new byte[]{
            7, 4, 4, 6, 6, 7, 6, 3, 4, 4, 6, 6, 3, 4, 2, 5, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 6, 5, 6, 5,
            7, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 4, 3, 3, 6, 3, 6, 6,
            6, 6, 6, 5, 6, 6, 2, 3, 6, 2, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 6, 6, 4, 7, 3, 5, 7
    };

    /**
     * The four option fields from here are written by saveOptions and restored by loadOptions.
     */
    public int languageIndex;
    public boolean soundOn;
    public boolean sfxOn;
    public boolean minimapOn;

    /**
     * Cursor into the loaded text used by readLine; loadTexts resets it to 0 before splitting.
     */
    public int readPos = 0;

    private Player[] players;

    public static final String[] creditLines = new String[]{
            "^Metal Racers: Quad Bikes",
            " ",
            "  \u00a9 2005 Example Studio",
            " ",
            "Published by Sample Publishing",
            " ",
            "^Programming",
            "John Doe",
            "Jane Doe",
            " ",
            "^Graphics",
            "Richard Roe",
            " ",
            "^Music",
            "Mary Major",
            "Max Mustermann",
            " ",
            "^Special Thanks",
            "Erika Mustermann",
            "Joe Bloggs",
            "Fred Nerk",
            "Jan Kowalski",
            "Ola Nordmann",
            "Kari Nordmann",
            "Juan Perez",
            " ",
            "^www.studio.example",
            "^support@studio.example",
            " "
    };

    /**
     * Per credit line x position, created by resetScroll with every entry at screenWidth so lines
     * slide in from the right edge.
     */
    public int[] lineAnim = null;
    /**
     * Pixels scrolled so far; credit line i is drawn at y = i * lineHeight - scrollY +
     * screenHeight.
     */
    public int scrollY = 0;

    /**
     * 0 while loadHelp searches for its section, 1 once the section is read, 2 when loading
     * finished.
     */
    public byte helpState = 0;
    private String helpText;
    /**
     * Vertical offset added to the help text; 0 at the top, negative when scrolled down.
     */
    public int textOffset = 0;
    public boolean moreBelow = false;
    /**
     * Re-entry guard for drawWrappedLine.
     */
    private boolean wrapping = false;
    /**
     * Set by drawWrappedLine when the last laid-out row falls below the text area.
     */
    public boolean overflow = false;

    public GameScreen() {
        // Holds the 71 entries that loadTexts fills.
        lines = new String[71];
    }

    /**
     * Must run before any text is drawn: restores options, or sets defaults of language 0 with all
     * toggles on, then loads the strings.
     */
    public void setGame(GameController game) {
        this.game = game;
        if (!loadOptions()) {
            languageIndex = 0;
            soundOn = true;
            sfxOn = true;
            minimapOn = true;
        }
        // Runs after the options load because the file name depends on languageIndex.
        loadTexts();
    }

    /**
     * Reads the language file up to its '^' terminator into one string, then cuts it into 71
     * lines. If the read fails, whatever was read so far is kept, and lines past its end come back
     * empty from readLine.
     */
    public void loadTexts() {
        String line = ""; // string read from file
        char ch;
        readPos = 0;

        try {
            // open text file
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s" + languageIndex + ".txt"));

            // read file
            while ((ch = (char) dis.readUnsignedByte()) != '^') {
                line = line + ch;
            }
            // close file
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 71; i++) {
            lines[i] = readLine(line);
        }
    }

    /**
     * Returns the text from readPos up to the next newline, minus the last character before the
     * newline, and moves readPos past the newline. With no newline left, charAt throws before
     * readPos changes and "" is returned; an empty line makes substring throw after readPos has
     * advanced, also giving "".
     */
    public String readLine(String text) {
        char ch;
        String line = "";

        try {
            int pos = readPos;
            while ((ch = text.charAt(pos)) != '\n') {
                line = line + ch;
                pos++;
            }
            readPos = pos + 1;
            return line.substring(0, line.length() - 1);
        } catch (Exception e) {
            return "";
        }
    }

    public void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("OptionsQR", true);
            // Removes only the newest record (next ID minus one) before adding the new one, so one
            // record normally remains.
            if (rs.getNumRecords() > 0) rs.deleteRecord(rs.getNextRecordID() - 1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // Record layout is four ints in this order: sound, sfx, minimapOn, languageIndex.
                // loadOptions reads the same order.
                if (soundOn) dos.writeInt(1);
                else dos.writeInt(0);
                if (sfxOn) dos.writeInt(1);
                else dos.writeInt(0);
                if (minimapOn) dos.writeInt(1);
                else dos.writeInt(0);
                dos.writeInt(languageIndex);
            } catch (IOException e) {
            }
            byte[] buffer = baos.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        }
    }

    /**
     * Reads the four ints from the newest record in the order saveOptions writes them. Returns
     * true once the record was fetched, and false if the store does not exist or fetching fails.
     */
    public boolean loadOptions() {
        boolean result = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("OptionsQR", false);
            // Takes the newest record to have the ID one below the next ID, matching how
            // saveOptions replaces its record.
            int recordId = rs.getNextRecordID() - 1;
            byte[] record;
            try {
                record = rs.getRecord(recordId);
            } finally {
                // Closed even when the newest record is missing and getRecord throws.
                rs.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            try {
                soundOn = dis.readInt() == 1;
                sfxOn = dis.readInt() == 1;
                minimapOn = dis.readInt() == 1;
                languageIndex = dis.readInt();
            } catch (IOException e) {
            }
            result = true;
            dis.close();
            bais.close();
        } catch (RecordStoreNotFoundException rsnfe) {
            result = false;
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reports whether the options record store exists, without reading it.
     */
    public boolean hasOptions() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("OptionsQR", false);
            rs.closeRecordStore();
            result = true;
        } catch (RecordStoreNotFoundException rsnfe) {
            result = false;
        } catch (RecordStoreException rse) {
        }

        return result;
    }

    public void resetScroll() {
        lineAnim = new int[creditLines.length];
        for (int i = 0; i < creditLines.length; i++)
            lineAnim[i] = game.screenWidth;
        scrollY = 0;
    }

    /**
     * Draws only lines whose y lies strictly between 0 and screenHeight. In the top third a line's
     * x grows by an eighth per frame, pushing it off to the right; lower down x shrinks by an
     * eighth toward a floor of 4, e.g. 176 -> 154 -> 135. Lines starting with '^' drop the caret
     * and get a band behind them.
     */
    public void drawCredits(Graphics g) {
        game.fillScreen(0, g);
        for (int i = 0; i < creditLines.length; i++) {
            if (((i * lineHeight) - scrollY + game.screenHeight < game.screenHeight) && (((i * lineHeight) - scrollY + game.screenHeight) > 0)) {
                if ((i * lineHeight) - scrollY + game.screenHeight < (game.screenHeight / 3)) {
                    // An x below 8 would grow by 0, so it steps by 1 instead.
                    if (lineAnim[i] >> 3 == 0) lineAnim[i]++;
                    else lineAnim[i] += lineAnim[i] >> 3;
                } else {
                    lineAnim[i] -= lineAnim[i] >> 3;
                    if (lineAnim[i] < 4) lineAnim[i] = 4;
                }
                if (creditLines[i].charAt(0) == '^') {
                    String text = creditLines[i].substring(1);
                    g.setColor(0x333377);
                    // The band starts 2 px above the text and is one pixel taller than a line.
                    g.fillRect(0, (i * lineHeight) - scrollY + game.screenHeight - 2, game.screenWidth, lineHeight + 1);
                    drawBitmapText(g, text, lineAnim[i], (i * lineHeight) - scrollY + game.screenHeight);
                } else
                    drawBitmapText(g, creditLines[i], lineAnim[i], (i * lineHeight) - scrollY + game.screenHeight);
            }
        }
    }

    public void releaseCredits() {
        lineAnim = null;
        System.gc();
    }

    /**
     * Advances 2 px per call. Once the last line is more than 20 px above the top, the buffers are
     * freed and the menu opens. With L = creditLines.length * 12, that happens when scrollY
     * exceeds L + screenHeight + 20.
     */
    public void scrollCredits() {
        scrollY += 2;
        if ((creditLines.length * lineHeight) - scrollY + game.screenHeight < -20) {
            releaseCredits();
            game.goToMenu();
        }
    }

    /**
     * Keeps the section of help.txt at position languageIndex; sections end with '^'.
     */
    public void loadHelp() {
        char ch;
        helpText = "";
        textOffset = 0;
        helpState = 0;
        int count = 0;

        try {
            // open text file
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/help.txt"));

            // read required section
            while (helpState == 0) {
                // Sections end with '^' and are picked by languageIndex. Each skipped section also
                // has the two bytes after its '^' skipped.
                if (count == languageIndex) {
                    while ((ch = (char) dis.readUnsignedByte()) != '^') {
                        helpText = helpText + ch;
                    }
                    helpState++;
                } else {
                    // skip this section up to its ^
                    while ((ch = (char) dis.readUnsignedByte()) != '^') {
                    }
                    // skip the two bytes following the ^
                    dis.readUnsignedByte();
                    dis.readUnsignedByte();
                    count++;
                }
            }
            // Marks loading as finished (helpState 2).
            helpState++;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the background image and the help text, then the label from lines[9] inside a 78x27
     * clip at the bottom left.
     */
    public void drawHelp(Graphics g) {
        g.drawImage(game.gameImages[17], 0, 0, Graphics.LEFT | Graphics.TOP);

        drawHelpText(g, helpText);

        g.setClip(0, game.screenHeight - 27, 78, 27);
        drawBitmapText(g, lines[9], 5, game.screenHeight - 11);
    }

    /**
     * Word-wraps text at the last space within 24 characters of pos, drawing each row at x 5 and
     * stepping y by lineHeight. Rows are drawn only when y lies between topY and bottomY, and
     * overflow ends up describing the last row. Returns the y of the last row, not the one after
     * it. E.g. 30 chars with a space at index 20: row one is chars 0-19 and pos becomes 21; 45
     * exceeds 29, so the loop ends and chars 21-29 form row two.
     */
    private int drawWrappedLine(Graphics g, int y, String text) {
        String part;
        int maxChars = 24;
        int space;
        int bottomY = game.screenHeight - 25 - 40;
        int topY = 5, pos = 0;

        if (!wrapping) {
            wrapping = true;

            try {
                // The loop runs only while more than 24 characters remain after pos.
                while (((space = text.lastIndexOf(' ', pos + maxChars)) != -1) && (pos <= text.length()) && (pos + maxChars <= text.length() - 1)) {
                    part = text.substring(pos, space);
                    if (y < bottomY) {
                        if (y > topY) drawBitmapText(g, part, 5, y);
                        overflow = false;
                    } else overflow = true;
                    pos = space + 1;
                    y += lineHeight;
                }
                part = text.substring(pos, text.length());
                if (y < bottomY) {
                    if (y > topY) drawBitmapText(g, part, 5, y);
                    overflow = false;
                } else overflow = true;
            } catch (Exception e) {
            } // end of try-catch

            wrapping = false;
        } // end of if
        return y;
    }

    /**
     * Splits the help text at '%' into paragraphs, starting at y = textOffset + 7. Each later
     * paragraph begins two line heights below the previous one's last row, which leaves one blank
     * row. Afterwards it draws the scroll markers and copies overflow into moreBelow.
     */
    private void drawHelpText(Graphics g, String string) {
        // string is the string to draw
        int x, y, y1;
        int sep = 0;

        overflow = false;
        try {
            y1 = y = textOffset + 7;
            x = 0;
            while ((sep = string.indexOf('%', x)) != -1) {
                y1 = drawWrappedLine(g, y, string.substring(x, sep));
                x = sep + 1;
                y = y1 + 2 * lineHeight;
            }
            drawWrappedLine(g, y, string.substring(x, string.length()));

        } catch (Exception e) {
        }

        if (textOffset < 0) {
            // Up marker: image 9 clipped to a 12x8 window at the top right, shown only when
            // scrolled down.
            g.setClip(game.screenWidth - 14, 30, 12, 8);
            g.drawImage(game.gameImages[9], game.screenWidth - 14, 30, Graphics.LEFT | Graphics.TOP);
        }

        if (overflow) {
            g.setClip(game.screenWidth - 14, game.screenHeight - 15 - 40 + 5, 12, 8);
            // The same image drawn 8 px higher inside its clip, so its lower 8 rows show as the
            // down marker.
            g.drawImage(game.gameImages[9], game.screenWidth - 14, game.screenHeight - 15 - 40 + 5 - 8, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        moreBelow = overflow;
    }

    public void releaseHelp() {
        helpText = null;
        System.gc();
    }

    /**
     * Creates players 0 intro, 1 won and 2 lost, indexed by playSound; an exception leaves later
     * entries null.
     */
    public void loadSounds() {
        InputStream midi;
        players = new Player[3];
        try {
            midi = getClass().getResourceAsStream("/intro.mid");
            players[0] = Manager.createPlayer(midi, "audio/midi");

            midi = getClass().getResourceAsStream("/won.mid");
            players[1] = Manager.createPlayer(midi, "audio/midi");

            midi = getClass().getResourceAsStream("/lost.mid");
            players[2] = Manager.createPlayer(midi, "audio/midi");

            for (int i = 0; i < 3; i++) {
                players[i].realize();
            }

        } catch (Exception e) {
        }
    }

    public void stopSounds() {
        try {
            for (int i = 0; i < 3; i++) {
                players[i].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when soundOn is false; otherwise stops all three players and plays the chosen
     * one once.
     */
    public void playSound(int which) {
        if (!soundOn) return;
        try {
            stopSounds();
            players[which].setLoopCount(1);
            players[which].prefetch();
            players[which].start();
        } catch (Exception e) {
        }
    }

    public void drawBitmapText(Graphics g, String string, int xx, int yy) {
        int x = xx, frame;

        try {
            for (int i = 0; i < string.length(); i++) {
                frame = (string.charAt(i) - 33) + 1;
                if (string.charAt(i) == '\u00a9') frame = 92;
                g.setClip(x, yy, charWidth, lineHeight);
                g.drawImage(game.fontImage, x, yy - frame * lineHeight, Graphics.LEFT | Graphics.TOP);
                x += charWidths[frame];
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Uppercases first; letters map to frames 0-25 and digits '0'-'9' to 26-35. 'I' (frame 8) and
     * space (frame -33) advance 4 px, and every other glyph advances charWidth.
     */
    public void drawTitleText(Graphics g, String string, int xx, int yy) {
        int x = xx, frame;

        String string2 = string.toUpperCase();
        char ch;
        for (int i = 0; i < string2.length(); i++) {
            ch = string2.charAt(i);
            if ((ch >= '0') && (ch <= '9')) frame = (ch - 47) + 90 - 65;
            else frame = ch - 65;
            g.setClip(x, yy, charWidth, lineHeight);
            g.drawImage(game.bigFontImage, x, yy - frame * lineHeight, Graphics.LEFT | Graphics.TOP);

            if (frame == 8) x += 4;
            else if (frame == -33) x += 4;
            else x += charWidth;
        }
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Sums charWidths using the same frame formula as drawBitmapText.
     */
    public int measureText(String string) {
        int w = 0;
        int frame;

        for (int i = 0; i < string.length(); i++) {
            frame = (string.charAt(i) - 33) + 1;
            w += charWidths[frame];
        }
        return w;
    }

    /**
     * Mirrors the advances in drawTitleText so that drawCenteredTitle centers correctly.
     */
    public int measureTitle(String string) {
        String string2 = string.toUpperCase();
        int w = 0;
        char ch;
        int frame;

        for (int i = 0; i < string2.length(); i++) {
            ch = string2.charAt(i);
            if ((ch >= '0') && (ch <= '9')) frame = (ch - 47) + 90 - 65;
            else frame = ch - 65;
            if (frame == 8) w += 4;
            else if (frame == -33) w += 4;
            else w += charWidth;
        }
        return w;
    }

    /**
     * x = centerX minus half the measured width.
     */
    public void drawCentered(Graphics g, String string, int yy) {
        drawBitmapText(g, string, (game.centerX - (measureText(string) >> 1)), yy);
    }

    public void drawCenteredTitle(Graphics g, String string, int yy) {
        drawTitleText(g, string, (game.centerX - (measureTitle(string) >> 1)), yy);
    }
}
