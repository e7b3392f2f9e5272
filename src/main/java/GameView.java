/*
 * Draws the front-end menus, the loading bar, in-game boxes and panels and the soft-key labels,
 * and moves between the menu screens by key bits. Every string comes through text() from a
 * per-language line table that loadTexts fills. prepareScreen step 0 must run before drawing so
 * that the texts and box heights exist, and step 8 picks the screen to show and starts a
 * key-blocking countdown. drawMenuView then reads keys and draws every frame, while choose acts on
 * a selection by setting PoolCanvas statics and changing scene. openDialog records the item just
 * won so that screen 5 can show it.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameView
{
    /**
     * Indexes suffixes. The options screen cycles it modulo 5, and text 67 + languageId names the
     * current language.
     */
    public int languageId;
    /**
     * Frames left during which drawMenuView ignores keys; the frame that reaches 0 starts sound 4
     * looping.
     */
    public int menuTimer;
    /**
     * Bit 4 is toggled by the third options item and shown as text 65 when clear and 66 when set.
     */
    public int viewFlags;
    /**
     * [0] is the soft-key label height and [1] the box height, both set from the font height in
     * prepareScreen step 0; they are zero before that.
     */
    public int[] panelOffsets = new int[2];
    private Font font;
    /**
     * Empty until loadTexts succeeds, so before then text() gives "" for every id.
     */
    private String[] texts = new String[0];
    private static String[] suffixes = {"_en", "_fr", "_de", "_it", "_es"};
    // front-end screens: 0 main menu, 1 game type, 2 opponent, 3 challenges, 4 options, 5 win dialog
    private static int[] itemCounts = {6, 3, 10, 21, 3, 1};
    private static int[] titles = {32, 56, 60, 53, 54, 83};
    /**
     * Screen the back key leads to from each screen; only the opponent list (2) returns to the
     * game type (1).
     */
    private static int[] backScreens = {0, 0, 1, 0, 0, 0};
    private int screen;
    /**
     * One cursor per screen, kept between visits, so returning to a list highlights the last
     * choice.
     */
    private int[] cursors = new int[6];
    /**
     * Main-menu choice passed on as the game mode: items 0 and 1 keep their number, item 2 becomes
     * 3.
     */
    private int playMode;
    /**
     * Opponent list (2) or challenge list (3) that the last game was started from; the menu
     * returns there after the game.
     */
    private int lastList = 2;
    private int wonIndex;
    private Vector challengeLines = new Vector();

    public GameView(PoolCanvas canvas)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Ids at or past the loaded line count give "", so a short or missing table blanks labels
     * instead of throwing.
     */
    private String text(int id)
    {
        if(id < texts.length)
            return texts[id];
        else
            return "";
    }

    /**
     * Reads the whole resource as UTF-8 one char at a time and splits it on '\n'; "A\n\nB" gives
     * ["A", "", "B"], and a final '\n' adds no empty line. Any exception leaves the previous table
     * in place.
     */
    private void loadTexts()
    {
        try
        {
            InputStream input = PoolCanvas.midlet.getClass().getResourceAsStream("/text" + suffixes[languageId] + ".txt");
            InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            StringBuffer buffer = new StringBuffer();
            for(int c = reader.read(); c >= 0; c = reader.read())
                buffer.append((char)c);

            reader.close();
            String all = buffer.toString();
            Vector lines = new Vector();
            for(int start = 0; start < all.length(); )
            {
                int end = all.indexOf('\n', start);
                if(end < 0)
                    end = all.length();
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }

            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        catch(Exception e) { }
    }

    /**
     * Greedy wrap: end starts at the string's end and steps back to earlier spaces until the piece
     * fits. For "ab cd ef" with room for five chars, "ab cd" is cut at the space (index 5), then
     * "ef" follows from index 6. A piece with no space after start is kept whole even when too
     * wide.
     */
    private void wrap(String s, int width, Vector lines)
    {
        for(int start = 0; start < s.length(); )
        {
            int end = s.length();
            while(font.substringWidth(s, start, end - start) > width)
            {
                int space = s.lastIndexOf(' ', end - 1);
                if(space <= start)
                    break;
                end = space;
            }
            lines.addElement(s.substring(start, end));
            // Skips the space the line was cut at.
            start = end + 1;
        }

    }

    public void prepareScreen(int step, int kind)
    {
        if(step == 0)
        {
            loadTexts();
            // A label is the font height plus 2; a box is the font height plus 6, so text drawn at
            // y + 3 has 3 pixels above and below it.
            panelOffsets[0] = font.getHeight() + 2;
            panelOffsets[1] = font.getHeight() + 6;
        } else
        if(step == 8)
        {
            // Kind 5 returns to the list the game came from, kind 11 opens the win dialog, and any
            // other kind opens the main menu.
            if(kind == 5)
                screen = lastList;
            else
            if(kind == 11)
                screen = 5;
            else
                screen = 0;
            // keys settle and the title music starts once this has counted down
            menuTimer = 10;
        }
    }

    /**
     * Keeps the current item of the last list for the dialog and moves that cursor to the next
     * item unless it is the last, so the next visit highlights the following entry.
     */
    public void openDialog()
    {
        wonIndex = cursors[lastList];
        if(wonIndex < itemCounts[lastList] - 1)
            cursors[lastList]++;
    }

    public void resetView()
    {
        PoolCanvas.sound.stopAll();
    }

    /**
     * The challenge index is copied from the challenge cursor whatever the mode; the game scene 4
     * is queued behind scene 3.
     */
    private void startGame(int mode, int rules)
    {
        PoolCanvas.gameMode = mode;
        PoolCanvas.ruleSet = rules;
        PoolCanvas.challengeIndex = cursors[3];
        PoolCanvas.nextScene = 4;
        PoolCanvas.setScene(3);
    }

    /**
     * Main-menu items 0–2 go to the game type, 3 and 4 open the screen of the same number, and 5
     * switches to scene 7. Only mode 0 goes on to the opponent list; other modes start straight
     * from the game type.
     */
    private void choose(int cursor, int step)
    {
        switch(screen)
        {
        case 0:
            if(cursor < 3)
            {
                playMode = cursor == 2 ? 3 : cursor;
                screen = 1;
            } else
            if(cursor < 5)
                screen = cursor;
            else
                PoolCanvas.setScene(7);
            break;

        case 1:
            PoolCanvas.variant = cursor;
            if(playMode == 0)
                screen = 2;
            else
                startGame(playMode, 0);
            break;

        case 2:
        case 3:
            // The chosen opponent's nine AI values are copied in; a challenge keeps the current
            // ones.
            if(screen == 2)
                System.arraycopy(PoolCanvas.cpuLevels[cursor], 0, PoolCanvas.aiParams, 0, 9);
            lastList = screen;
            // The rule set is 0 from the opponent list and 1 from the challenge list.
            startGame(0, screen - 2);
            break;

        case 4:
            if(cursor == 0)
            {
                // Adding 5 keeps the value non-negative: language 0 with step -1 gives (0 - 1 + 5)
                // % 5 = 4.
                languageId = (languageId + step + 5) % 5;
                loadTexts();
            } else
            if(cursor == 1)
                PoolCanvas.colorIndex = (PoolCanvas.colorIndex + step) & 3;
            else
                viewFlags ^= 4;
            break;
        }
    }

    private String itemText(int list, int i)
    {
        switch(list)
        {
        case 0:
            return text(50 + i);

        case 1:
            return text(57 + i);

        case 2:
            return text(61) + " " + (i + 1);

        case 3:
            return text(42) + " " + (i + 1) + "  " + text(43) + " " + PoolCanvas.bestShots[i];

        case 4:
            if(i == 0)
                return text(62) + ": " + text(67 + languageId);
            if(i == 1)
                return text(63) + ": " + text(72 + PoolCanvas.colorIndex);
            return text(64) + ": " + text((viewFlags & 4) == 0 ? 65 : 66);

        default:
            // The win dialog repeats the won item's line from the list it came from.
            return itemText(lastList, wonIndex);
        }
    }

    /**
     * Key bits: 4 moves up, 8 moves down, 0x10 or 0x40 selects, 0x20 goes back, and on options 1
     * or 2 also selects, with bit 1 stepping backwards. Keys are handled before anything is drawn,
     * and count and cursor are read again afterwards because the screen may have changed.
     */
    public void drawMenuView(Graphics g, int keys)
    {
        if(menuTimer > 0)
        {
            menuTimer--;
            if(menuTimer == 0)
                PoolCanvas.sound.play(4, true);
            keys = 0;
        }
        int count = itemCounts[screen];
        int cursor = cursors[screen];
        if((keys & 4) != 0 && cursor > 0)
            cursor--;
        if((keys & 8) != 0 && cursor < count - 1)
            cursor++;
        cursors[screen] = cursor;
        // Any key closes the win dialog back to the list.
        if(screen == 5 && keys != 0)
        {
            screen = lastList;
        } else
        if((keys & 0x50) != 0 || (screen == 4 && (keys & 3) != 0))
        {
            PoolCanvas.sound.play(2, false);
            choose(cursor, (keys & 1) != 0 ? -1 : 1);
        } else
        if((keys & 0x20) != 0)
        {
            screen = backScreens[screen];
        }
        count = itemCounts[screen];
        cursor = cursors[screen];
        int h = font.getHeight() + 2;
        // Rows that fit below the two-row title gap and above the labels. With a font height of
        // 13, h = 15 and (220 - 15 - 8) / 15 - 2 = 11.
        int rows = (220 - panelOffsets[0] - 8) / h - 2;
        // Scrolls only when the cursor passes the window, keeping it on the last row: cursor 15
        // with 11 rows shows items 5 to 15.
        int first = cursor - rows + 1;
        if(first < 0)
            first = 0;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x102040);
        g.fillRect(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text(titles[screen]), 88, 4, Graphics.TOP | Graphics.HCENTER);
        for(int i = first; i < count && i < first + rows; i++)
        {
            // Rows start two row heights below the title.
            int y = 4 + (i - first + 2) * h;
            if(i == cursor)
            {
                g.setColor(0xffcc00);
                g.fillRect(4, y - 1, 168, h);
                g.setColor(0);
            } else
            {
                g.setColor(0xffffff);
            }
            g.drawString(itemText(screen, i), 88, y, Graphics.TOP | Graphics.HCENTER);
        }

        drawLeftLabel(g);
        // The main menu has no back label.
        if(screen != 0)
            drawRightLabel(g);
    }

    public void drawLoading(Graphics g, int step)
    {
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(text(47), 88, 96, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(37, 112, 101, 7);
        // Step 0–12 fills 0–98 pixels of the bar inside its 101-pixel frame; step 6 gives 49.
        if(step > 0)
            g.fillRect(39, 114, (step * 98) / 12, 4);
    }

    private void drawBox(Graphics g, String s, int x, int y, boolean selected)
    {
        // Box width is the text plus 12 pixels of margin, capped at the 176-pixel screen and
        // centred on x.
        int w = font.stringWidth(s) + 12;
        if(w > 176)
            w = 176;
        // A selected box is drawn in yellow with black text, inverting the normal colours.
        g.setColor(selected ? 0xffcc00 : 0);
        g.fillRect(x - (w >> 1), y, w, panelOffsets[1]);
        g.setColor(0xffffff);
        g.drawRect(x - (w >> 1), y, w - 1, panelOffsets[1] - 1);
        g.setColor(selected ? 0 : 0xffffff);
        g.setFont(font);
        g.drawString(s, x, y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawMessage(Graphics g, int id, int x, int y)
    {
        drawBox(g, text(id), x, y, false);
    }

    /**
     * Title box at y 55; box i sits one box height plus 4 pixels below the previous one, with the
     * first at 59 + (box + 4).
     */
    public void drawOptions(Graphics g, int title, int first, int count, int cursor)
    {
        drawMessage(g, title, 88, 55);
        for(int i = 0; i < count; i++)
            drawBox(g, text(first + i), 88, 59 + (i + 1) * (panelOffsets[1] + 4), i == cursor);

    }

    /**
     * items holds menu item numbers shown as text 25 + n, so the menu can leave some items out;
     * the title is text 33 + rules.
     */
    public void drawMenu(Graphics g, int rules, int cursor, int[] items, int count)
    {
        drawMessage(g, 33 + rules, 88, 55);
        for(int i = 0; i < count; i++)
            drawBox(g, text(25 + items[i]), 88, 59 + (i + 1) * (panelOffsets[1] + 4), i == cursor);

    }

    private void drawLabel(Graphics g, String s, boolean right)
    {
        int h = panelOffsets[0];
        int w = font.stringWidth(s) + 8;
        // A right label is aligned to the right edge of the 176-pixel screen; both sit on the
        // bottom of the 220-pixel screen.
        int x = right ? 176 - w : 0;
        g.setColor(0);
        g.fillRect(x, 220 - h, w, h);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(s, x + 4, 221 - h, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLeftLabel(Graphics g)
    {
        drawLabel(g, text(45), false);
    }

    public void drawRightLabel(Graphics g)
    {
        drawLabel(g, text(46), true);
    }

    /**
     * Six rows, texts 35 to 40, each with two right-aligned values: stats[2i] ending at x 136 and
     * stats[2i + 1] ending at x 168.
     */
    public void drawStats(Graphics g)
    {
        int h = font.getHeight();
        int y = 59 + panelOffsets[1];
        g.setColor(0);
        g.fillRect(4, y, 168, h * 6 + 4);
        g.setColor(0xffffff);
        g.drawRect(4, y, 167, h * 6 + 3);
        g.setFont(font);
        for(int i = 0; i < 6; i++)
        {
            g.drawString(text(35 + i), 8, y + 2 + i * h, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + PoolCanvas.stats[i * 2], 136, y + 2 + i * h, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + PoolCanvas.stats[i * 2 + 1], 168, y + 2 + i * h, Graphics.TOP | Graphics.RIGHT);
        }

    }

    private void drawPanel(Graphics g, Vector lines, int x, int y, int width)
    {
        int h = font.getHeight();
        g.setColor(0);
        // The panel is one font height per line plus 4 pixels of border above and below.
        g.fillRect(x, y, width, lines.size() * h + 8);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, lines.size() * h + 7);
        g.setFont(font);
        for(int i = 0; i < lines.size(); i++)
            g.drawString((String)lines.elementAt(i), x + 4, y + 4 + i * h, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Builds the lines once for drawChallenge, which draws only what was built here, so this must
     * run first. The width less 8 matches drawPanel's 4-pixel margins.
     */
    public void setChallenge(int index, int width)
    {
        challengeLines.removeAllElements();
        challengeLines.addElement(text(42) + " " + (index + 1));
        wrap(text(84), width - 8, challengeLines);
        challengeLines.addElement(text(43) + " " + PoolCanvas.bestShots[index]);
    }

    public void drawChallenge(Graphics g, int index, int cursor, int x, int y, int width, boolean intro)
    {
        drawPanel(g, challengeLines, x, y, width);
        // Text 45 is the left label for the intro and text 46 otherwise.
        drawLabel(g, text(intro ? 45 : 46), false);
    }

    public void drawChallengeComplete(Graphics g, int index, int x, int y, int width)
    {
        Vector lines = new Vector();
        lines.addElement(text(44));
        lines.addElement(text(42) + " " + (index + 1));
        lines.addElement(text(43) + " " + PoolCanvas.bestShots[index]);
        drawPanel(g, lines, x, y, width);
        drawLeftLabel(g);
    }

    /**
     * Seven pages: page 0 shows "… 1/7" above text 76, and page 6 shows text 82.
     */
    public void drawHelp(Graphics g, int page, int x, int width)
    {
        Vector lines = new Vector();
        lines.addElement(text(26) + " " + (page + 1) + "/7");
        wrap(text(76 + page), width - 8, lines);
        drawPanel(g, lines, x, 16, width);
        drawLeftLabel(g);
    }
}
