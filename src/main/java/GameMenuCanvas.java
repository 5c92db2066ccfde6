/*
 * Runs the front end of a game on a MIDP canvas: the splash, the intro pictures, the main menu,
 * options, level and stage lists, a password reveal, text pages, credits, and the hand-off to a
 * Stage that plays a level. drawContent is called once per frame and works as a state machine. A
 * case sets nextState, and on the next frame that value becomes state, with firstEntry true, so
 * the case builds its list through setItems or showItems. runMenu, runPasswordScreen,
 * runIntroScreen and runCreditsScreen each draw one frame, read prevAction and return a code that
 * the case maps to the next state. progress and the sound and vibration flags persist through
 * loadSettings and saveSettings, and progress decides which levels and stages can be chosen. The
 * drawing code uses sprites and fonts without null checks, so loadResources must have run since
 * the last freeResources.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameMenuCanvas extends BaseCanvas
{

    /**
     * Screen that drawContent is currently running; its values are the case labels of that switch,
     * and runMenu also checks it to pick a layout and key handling for each screen.
     */
    private char state;
    /**
     * Screen requested for the next frame. Any nonzero value makes drawContent treat that frame as
     * a first entry and run the case's setup block; it is then cleared to 0.
     */
    private char nextState;
    public final boolean debugMode = false;
    public static Font menuFont;
    public static int menuColor;
    public Font titleFont;
    public Font bodyFont;
    public static int scratchValue;
    public static int scratchIndex;
    /**
     * Picture for the current screen, taken from the cursorId passed to setItems. The intro swaps
     * it through sprites 1, 0 and 2 and compares it by identity to tell which picture is showing.
     */
    private SpriteFrame portrait;
    private SpriteFrame headerSprite;
    private SpriteFrame cursorSprite;
    private final int baseOffset;
    private int headerTextId;
    private int footerTextId;
    private String items[];
    private boolean scrollable;
    /**
     * Index into items of the highlighted row; runMenu returns it plus 2 when the player selects.
     */
    private int selectedIndex;
    /**
     * Row to restore the next time a scrollable list is built; setItems uses it once and then
     * resets it to 0.
     */
    private int savedSelection;
    private int itemX;
    private int itemTop;
    /**
     * Number of rows that fit the list area, never more than items.length. The stage menu
     * overrides it each frame with progress minus 6.
     */
    private int visibleCount;
    private int listTop;
    public boolean selectionChanged;
    /**
     * First item drawn. In scrollable lists it trails selectedIndex so the highlight stays in
     * view; otherwise it equals selectedIndex.
     */
    private int scrollOffset;
    private int itemFlags[];
    private SpriteFrame arrowSprite;
    private SpriteFrame logoSprite;
    /**
     * Guards the one-time downward shift of itemTop on the level list, so the heading row is added
     * only once per visit.
     */
    private boolean introShown;
    /**
     * Saved unlock value. Up to 5, choosing the level list starts that level directly; above 5 the
     * six-entry list is shown. At 6 the password screen reveals passwords[5] and raises it to 7,
     * at 7 or more the password screen is skipped, and the stage menu lists progress minus 6
     * entries, so 10 shows all four.
     */
    public char progress;
    private int savedLevel;
    /**
     * Set when action 5 is pressed on the last intro picture, so the intro ends even while its
     * sound is still playing.
     */
    private boolean endingTriggered;
    private Random random;
    /**
     * Level index passed to the Stage constructor: 0 to 5 come from the level list, and 6 to 9
     * from the stage menu or from the chain in state 13.
     */
    public char selectedLevel;
    private Stage levelScreen;
    public boolean showSplash;
    /**
     * Entry of passwords that the password screen reveals: 5 when progress is 6, otherwise a
     * random 0 to 3.
     */
    public char phraseIndex;
    public String passwords[];
    /**
     * Frame counter shared by the intro, credits and password screens; each resets it on entry and
     * compares it against fixed frame counts.
     */
    private char timer;
    /**
     * Password screen phase: 0 waits for a select key, 1 reveals the digits, 2 shows the result
     * text before leaving.
     */
    public char subState;
    private boolean initialized;
    /**
     * Number of password digits already fixed on screen during the reveal.
     */
    public char charIndex;
    public String displayText;
    public final int maxSlots;
    /**
     * Position in cheatCode of the next key expected.
     */
    public int cheatIndex;
    /**
     * 255 means no sequence is in progress; any other value means the first key has matched.
     */
    public int cheatState;
    /**
     * Key codes that must be pressed in order on the main menu; completing them sets progress to
     * 10.
     */
    public final int cheatCode[];

    /**
     * -2 gives grey small text and -1 gives white. Any other value clears the style and leaves
     * menuFont null.
     */
    public static void setMenuStyle(int i)
    {
        switch(i)
        {
        case -2:
            menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            menuColor = 0x736d6f;
            break;

        case -1:
            menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            menuColor = 0xffffff;
            break;

        default:
            menuFont = null;
            menuColor = 0;
            break;
        }
    }

    public static int getStyleValue(int i)
    {
        return 0;
    }

    public static void setStyleValue(int i, int i1)
    {
    }

    public void resetSavedSelection()
    {
        savedSelection = 0;
    }

    /**
     * Builds the list from text resource textId, passing prefix on to loadTextLines, then
     * configures it exactly as setItems does.
     */
    public void showItems(int textId, String prefix[], int cursorId, int headerId, int footerId, boolean scrollable, int itemX, int itemTop)
    {
        setItems(loadTextLines(textId, prefix), cursorId, headerId, footerId, scrollable, itemX, itemTop);
    }

    /**
     * Configures a screen's list and resets its selection; first-entry blocks call it before their
     * screen runs. A cursorId of -1 clears the picture, and a headerId or footerId of -1 leaves
     * that soft key blank in runMenu and runPasswordScreen.
     */
    public void setItems(String items[], int cursorId, int headerId, int footerId, boolean scrollable, int itemX, int itemTop)
    {
        this.items = items;
        selectionChanged = false;
        headerTextId = headerId;
        footerTextId = footerId;
        if(cursorId != -1)
            portrait = getSprite(cursorId);
        else
            portrait = null;
        this.scrollable = scrollable;
        this.itemX = itemX;
        this.itemTop = itemTop;
        // The list area runs from itemTop + 1 down to scaleY(90), in rows of scaleY(11). If those
        // return 11 and 90 and itemTop is 10, space is 79, seven rows fit, and listTop adds half
        // of the 2 spare pixels to land at 12.
        int rowHeight = scaleY(11);
        int top = 1 + this.itemTop;
        int space = scaleY(90) - top;
        visibleCount = space / rowHeight;
        if(visibleCount > this.items.length)
            visibleCount = this.items.length;
        listTop = top + (space - visibleCount * rowHeight) / 2;
        // Only scrollable lists get an itemFlags array, with one int per item.
        if(scrollable)
            itemFlags = new int[this.items.length];
        selectedIndex = 0;
        scrollOffset = 0;
        // Scrollable lists reopen on the row saved by closeMenu, falling back to 0 when that row
        // no longer exists, for example a saved row 5 in a three-item list.
        if(scrollable)
        {
            selectedIndex = savedSelection;
            if(selectedIndex > this.items.length - 1)
                selectedIndex = 0;
            savedSelection = 0;
        }
        setViewport(0, 0, super.screenWidth, super.screenHeight);
    }

    /**
     * Ends a screen. With releasePortrait true the picture goes through releaseSprite; otherwise
     * only the reference is dropped. A scrollable list also records i as the row to reopen on.
     */
    public void closeMenu(boolean releasePortrait, int i)
    {
        if(releasePortrait)
        {
            if(portrait != null)
                portrait = releaseSprite(portrait);
        } else
        {
            portrait = null;
        }
        itemFlags = null;
        if(scrollable)
            savedSelection = i;
    }

    /**
     * Draws one frame of the current list screen and handles one key: prevAction 1 moves the
     * highlight back, 2 moves it forward, 10 or 5 returns 2 + selectedIndex, 11 returns 1, and
     * anything else returns 0. headerSprite and titleFont must already be loaded.
     */
    public int runMenu()
    {
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        String headerText = null;
        String footerText = null;
        if(headerTextId != -1)
            headerText = readString(headerTextId);
        if(footerTextId != -1)
            footerText = readString(footerTextId);
        setSoftKeys(headerText, footerText, true, 0, false);
        // The stage menu lists only progress minus 6 entries, so with progress 8 just the first
        // two stages appear.
        if(state == 9)
            visibleCount = progress - 6;
        // Scrollable lists move the window only when the highlight leaves it: with visibleCount 4,
        // scrollOffset 0 and selectedIndex 6, the second branch sets scrollOffset to 3, so rows 3
        // to 6 show. Non-scrollable lists use the highlight itself as the top row, so the keys
        // page the text.
        if(scrollable)
        {
            if(scrollOffset > selectedIndex)
                scrollOffset = selectedIndex;
            else
            if(scrollOffset < selectedIndex - (visibleCount - 1))
                scrollOffset = selectedIndex - (visibleCount - 1);
        } else
        {
            scrollOffset = selectedIndex;
        }
        headerSprite.draw(0, 0, 0, 0);
        if(portrait != null)
            portrait.draw(scaleX(8) + 10, 30 + scaleY(7), 0, 0);
        if(logoSprite != null)
            logoSprite.draw((super.screenWidth / 2 - logoSprite.frameWidth / 2), scaleY(92), 0, 0);
        resetClip();
        super.graphics.setFont(titleFont);
        scaleY(11);
        // Drawing uses a fixed 15-pixel row pitch, separate from the scaled row height that
        // setItems uses to count rows.
        int ih = 15;
        // The options screen draws every item and adds an on/off word from text 85 or 86 after the
        // first row, chosen by soundEnabled.
        if(state == 2)
        {
            for(int i = 0; i < items.length; i++)
            {
                int itemWidth = itemX;
                int index = i;
                if(selectedIndex == i)
                    super.graphics.setColor(0);
                else
                    super.graphics.setColor(0x736d6f);
                super.graphics.drawString(items[index], itemWidth + 10, i * ih + itemTop + 30, 20);
                if(i == 0)
                {
                    String label = "";
                    int labelX = 60;
                    int sx = itemWidth + labelX + 10;
                    if(i == 0)
                    {
                        if(super.soundEnabled)
                            label = readString(85);
                        else
                            label = readString(86);
                    }
                    if(i == 1)
                    {
                        if(super.vibrationEnabled)
                            label = readString(85);
                        else
                            label = readString(86);
                    }
                    super.graphics.drawString(label, sx, i * ih + itemTop + 30, 20);

                }
            }
        } else
        {
            // Other screens draw only the visibleCount rows starting at scrollOffset and skip
            // indices past the end.
            for(int i = 0; i < visibleCount; i++)
            {
                int index = scrollOffset + i;
                if(index < items.length)
                {
                    int itemWidth = itemX;
                    int sx = itemWidth;
                    // On the level and stage lists, whether text 99 equals a fixed word decides
                    // the x position: one case centers the label on the screen, shifted 30 pixels
                    // left, and the other centers it around x 49.
                    if(state == 7 || state == 9)
                    {
                        String temp = readString(99);
                        if(temp.equals("COMBATTIMENTO"))
                            sx = (super.screenWidth / 2 - titleFont.stringWidth(items[index]) / 2) - 30;
                        else
                            sx = 41 - titleFont.stringWidth(items[index]) / 2 + 8;
                    }
                    // The about screen and the two text pages center each line in blue. The arrow
                    // is drawn at the bottom left when lines are scrolled off above, and at the
                    // bottom right with frame 1 when more lines remain below.
                    if(state == 11 || ((state == 12) || (state == 3)))
                    {
                        sx = (super.screenWidth / 2 - titleFont.stringWidth(items[index]) / 2);
                        super.graphics.setColor(0x4795d0);
                        if(scrollOffset != 0)
                            arrowSprite.draw(20, 145 - arrowSprite.frameHeight, 0, 0);
                        if(scrollOffset < items.length - visibleCount)
                            arrowSprite.draw((super.screenWidth - 20 - arrowSprite.frameWidth), 145 - arrowSprite.frameHeight, 1, 0);
                    } else
                    if(selectedIndex == index)
                    {
                        // Only the main menu draws the cursor sprite beside the highlighted row
                        // and gives that row near-white text.
                        if(state == 1)
                        {
                            cursorSprite.draw(sx - 2 + 5, i * ih + itemTop - 1 + 31, 0, 0);
                            super.graphics.setColor(0xf4f4f4);
                        } else
                            super.graphics.setColor(0);
                    } else
                    {
                        super.graphics.setColor(0x736d6f);
                    }
                    // On the first frame of the level list, itemTop is pushed down one row so the
                    // heading from text 92 fits above the first entry. introShown stops this from
                    // repeating, and the main menu clears it before each visit.
                    if(state == 7 && i == 0 && !introShown)
                    {
                        itemTop += ih;
                        introShown = true;
                    }
                    if(state == 17)
                        drawString(items[index], (sx + 10), i * ih + itemTop + 31, super.graphics, super.graphics.getColor());
                    else
                        drawString(items[index], (sx + 5), i * ih + itemTop + 31, super.graphics, super.graphics.getColor());
                    if(state == 7 && i == 0)
                        drawString(readString(92), (sx + 5), (itemTop - ih) + 30, super.graphics, 0);
                }
            }

        }
        // The reset confirmation screen returns 2 for select and 3 for key 11, and never moves the
        // highlight.
        if(state == 17)
        {
            if(super.prevAction == 10 || super.prevAction == 5)
                return 2;
            if(super.prevAction == 11)
                return 3;
            return 0;
        }
        // Movement is applied after drawing, so it appears on the next frame. The stage menu stops
        // at row progress minus 7 (rows 0 and 1 for progress 8), and scrollable lists stop at the
        // last item. A page that does not scroll stops at items.length - visibleCount, so with 10
        // lines and 7 visible the top row can reach 3 and the last page stays full.
        if(super.prevAction == 1)
        {
            if(selectedIndex > 0)
                selectedIndex--;
        } else
        if(super.prevAction == 2)
            if(state == 9)
            {
                if(selectedIndex < (progress - 6) - 1)
                    selectedIndex++;
            } else
            if(scrollable)
            {
                if(selectedIndex < items.length - 1)
                    selectedIndex++;
            } else
            if(selectedIndex < items.length - visibleCount)
                selectedIndex++;
        // Select on row 0 returns 2; callers treat 0 as no input and 1 as back.
        if(super.prevAction == 10 || super.prevAction == 5)
            return 2 + selectedIndex;
        if(super.prevAction == 11)
            return 1;
        return 0;
    }

    /**
     * Starts with sound and vibration on and with progress and savedLevel at 0, then overwrites
     * them from the record store if it loads. Fields are read in the order saveSettings writes
     * them, so the two methods must change together. discardBuffer runs either way.
     */
    public void loadSettings()
    {
        super.soundEnabled = true;
        super.vibrationEnabled = true;
        progress = 0;
        savedLevel = 0;
        if(loadRecords("rms_irobot_v2"))
        {
            progress = (char)readUnsignedByte();
            super.soundEnabled = readBoolean();
            super.vibrationEnabled = readBoolean();
            savedLevel = readUnsignedByte();
            setPageBase(savedLevel);
        }
        discardBuffer();
    }

    /**
     * Writes progress, the two flags and savedLevel in the order loadSettings reads them back.
     */
    public void saveSettings()
    {
        createBuffer();
        writeByte(progress);
        writeBoolean(super.soundEnabled);
        writeBoolean(super.vibrationEnabled);
        writeByte(savedLevel);
        saveRecords("rms_irobot_v2");
    }

    /**
     * Creates each font, the password table and the four sprites only when they are missing, so
     * any menu entry can call it. freeResources nulls them, so the next call rebuilds them.
     */
    public void loadResources()
    {
        if(titleFont == null)
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if(bodyFont == null)
            bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if(passwords == null)
        {
            passwords = new String[6];
            passwords[0] = "1972";
            passwords[1] = "3128";
            passwords[2] = "2154";
            passwords[3] = "1420";
            passwords[4] = "5823";
            passwords[5] = "2035";
        }
        if(cursorSprite == null)
            cursorSprite = getSprite(7);
        if(logoSprite == null)
            logoSprite = getSprite(8);
        if(headerSprite == null)
            headerSprite = getSprite(6);
        if(arrowSprite == null)
            arrowSprite = getSprite(9);
        System.gc();
    }

    /**
     * Runs when state 4 is entered, before the Stage is built. Afterwards any menu drawing needs
     * loadResources again.
     */
    public void freeResources()
    {
        portrait = releaseSprite(portrait);
        cursorSprite = releaseSprite(cursorSprite);
        arrowSprite = releaseSprite(arrowSprite);
        logoSprite = releaseSprite(logoSprite);
        headerSprite = releaseSprite(headerSprite);
        freeAllSprites();
        titleFont = null;
        bodyFont = null;
        passwords = null;
        displayText = null;
        System.gc();
    }

    /**
     * showSplash and nextState 6 make the first frame draw the splash and the second enter the
     * intro sequence.
     */
    public GameMenuCanvas(CMIDlet midlet)
    {
        super(midlet);
        baseOffset = 0;
        // Time-seeded generator used for the password choice and for the flickering digit in the
        // reveal.
        random = new Random(System.currentTimeMillis());
        maxSlots = 1;
        cheatIndex = 0;
        cheatState = 255;
        cheatCode = (new int[] {
            50, 56, 54, 56, 55
        });
        initialized = false;
        showSplash = true;
        nextState = 6;
        endingTriggered = false;
    }

    /**
     * Runs once, on the first frame after the splash, so saved settings are loaded before any menu
     * is built.
     */
    private void initialize()
    {
        resetSavedSelection();
        loadSettings();
        initialized = true;
    }

    /**
     * Called once per frame. A splash frame draws and returns. Otherwise a pending nextState
     * becomes state with firstEntry true, nextState is cleared, and the case for state sets up on
     * first entry, runs its screen and may set nextState for the next frame.
     */
    public void drawContent()
    {
        if(showSplash)
        {
            drawSplash();
            showSplash = false;
            return;
        }
        if(!initialized)
            initialize();
        boolean firstEntry = nextState != 0;
        if(firstEntry)
            state = nextState;
        nextState = 0;
        switch(state)
        {
        case 6: // '\006'
            if(firstEntry)
            {
                loadResources();
                showItems(75, null, 1, 121, 120, true, 0, 0);
                timer = 0;
            }
            // runIntroScreen returns nonzero only when the sequence ends; its 1 opens the main
            // menu, with a splash frame first. timer advances after each call, and
            // runIntroScreen's frame counts depend on that.
            if((nextState = runIntroScreen()) != 0)
                showSplash = true;
            timer++;
            break;

        case 8: // '\b'
        case 15: // '\017'
        default:
            break;

        // The text pages from texts 91 and 90 only respond to back (1), which returns to the main
        // menu.
        case 11: // '\013'
        case 12: // '\f'
            if(firstEntry)
            {
                String menuItems[] = null;
                if(state == 11)
                    menuItems = loadTextLines(91, null);
                else
                    menuItems = loadTextLines(90, null);
                setItems(menuItems, -1, -1, 120, false, 0, scaleY(10));
            }
            switch(runMenu())
            {
            case 1: // '\001'
                nextState = 1;
                closeMenu(true, 0);
                break;
            }
            break;

        // Main menu. The cheat check runs before runMenu each frame. Results 2 to 8 lead to states
        // 7, 10 or 9, 2, 12, 11, 3 and 16, and back (1) is ignored.
        case 1: // '\001'
            if(firstEntry)
            {
                loadResources();
                String menuItems[] = null;
                menuItems = new String[7];
                menuItems[0] = readString(75);
                menuItems[1] = readString(76);
                menuItems[2] = readString(77);
                menuItems[3] = readString(78);
                menuItems[4] = readString(122);
                menuItems[5] = readString(125);

                menuItems[6] = readString(79);

                setItems(menuItems, 3, 121, 0, true, scaleX(50), scaleY(8));
            }
            checkCheatCode();
            switch(runMenu())
            {
            case 2: // '\002'
                introShown = false;
                nextState = 7;
                closeMenu(true, 0);
                break;

            case 3: // '\003'
                // Below progress 7, the stage menu is reached through the password screen first.
                if(progress < 7)
                    nextState = 10;
                else
                    nextState = 9;
                closeMenu(true, 0);
                break;

            case 4: // '\004'
                nextState = 2;
                closeMenu(true, 0);
                break;

            case 5: // '\005'
                nextState = 12;
                closeMenu(true, 0);
                break;

            case 6: // '\006'
                nextState = 11;
                closeMenu(true, 0);
                break;

            case 7: // '\007'
                nextState = 3;
                closeMenu(true, 0);
                break;

            case 8: // '\b'
                nextState = 16;
                closeMenu(true, 0);
                break;

            case 0: // '\0'
            default:
                break;
            }
            break;

        // Options. Selecting row 0 flips soundEnabled and stays on the screen, row 1 opens the
        // reset confirmation, and back returns to the main menu. Settings are saved only when
        // leaving, so a toggle is written at that point.
        case 2: // '\002'
            if(firstEntry)
            {
                String menuItems[] = null;
                menuItems = new String[2];
                menuItems[0] = readString(82);
                menuItems[1] = readString(87);
                setItems(menuItems, 5, 121, 120, true, scaleX(10), scaleY(10));
            }
            switch(runMenu())
            {
            case 1: // '\001'
                nextState = 1;
                closeMenu(false, 0);
                break;

            case 2: // '\002'
                super.soundEnabled = !super.soundEnabled;
                break;

            case 3: // '\003'
                nextState = 17;
                closeMenu(false, 0);
                break;

            case 0: // '\0'
            default:
                break;
            }
            if(nextState != 0)
                saveSettings();
            break;

        // Level list. With progress 5 or below there is no list: the level equal to progress is
        // played directly, and the break leaves the switch before runMenu. Otherwise results 2 to
        // 7 become levels 0 to 5; for example, row 3 returns 5 and plays level 3.
        case 7: // '\007'
            if(firstEntry)
            {
                String menuItems[] = null;
                if(progress <= 5)
                {
                    selectedLevel = progress;
                    nextState = 4;
                    showSplash = true;
                    break;
                }
                menuItems = new String[6];
                menuItems[0] = "1 - 1";
                menuItems[1] = "1 - 2";
                menuItems[2] = "2 - 1";
                menuItems[3] = "2 - 2";
                menuItems[4] = "3 - 1";
                menuItems[5] = "3 - 2";
                setItems(menuItems, 5, 121, 120, true, 0, scaleY(10));
            }
            int levelChoice = runMenu();
            switch(levelChoice)
            {
            case 0: // '\0'
            default:
                break;

            case 1: // '\001'
                nextState = 1;
                closeMenu(true, 0);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                nextState = 4;
                selectedLevel = (char)(levelChoice - 2);
                closeMenu(true, 0);
                showSplash = true;
                break;
            }
            break;

        // Stage menu. Results 2 to 5 become levels 6 to 9 before the remap below; for example,
        // result 3 gives 7, which is then played as level 8.
        case 9: // '\t'
            if(firstEntry)
            {
                loadResources();
                String menuItems[] = null;
                menuItems = new String[4];
                menuItems[0] = readString(99);
                menuItems[1] = readString(101);
                menuItems[2] = readString(102);
                menuItems[3] = readString(100);
                setItems(menuItems, 5, 121, 120, true, 0, scaleY(10));
            }
            int stageChoice = runMenu();
            switch(stageChoice)
            {
            case 1: // '\001'
                nextState = 1;
                closeMenu(true, 0);
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                showSplash = true;
                nextState = 4;
                selectedLevel = (char)((stageChoice - 2) + 6);
                // Levels 7 to 9 are listed in a different order than their numbers
                if(selectedLevel > 6)
                    if(selectedLevel == 7)
                        selectedLevel = 8;
                    else
                    if(selectedLevel == 8)
                        selectedLevel = 9;
                    else
                    if(selectedLevel == 9)
                        selectedLevel = 7;
                closeMenu(true, 0);
                break;

            default:
                break;
            }
            break;

        // Credits. When runCreditsScreen reports 5, state 5 saves and exits.
        case 16: // '\020'
            if(firstEntry)
            {
                setItems(loadTextLines(98, null), -1, -1, -1, false, 0, scaleY(35));
                timer = 0;
            }
            if(runCreditsScreen() == 5)
            {
                nextState = 5;
                closeMenu(true, 0);
            }
            break;

        // About screen. Text 119 is shown with the "MIDlet-Version" application property passed as
        // prefix, and any key result returns to the main menu.
        case 3: // '\003'
            if(firstEntry)
            {
                String menuItems[] = null;
                menuItems = new String[1];
                menuItems[0] = super.midlet.getAppProperty("MIDlet-Version");
                showItems(119, menuItems, -1, -1, 120, false, 0, scaleY(10));
            }
            if(runMenu() != 0)
            {
                nextState = 1;
                closeMenu(false, 0);
            }
            break;

        // On entry all menu resources are freed and a Stage is built for selectedLevel. Each frame
        // its tick result becomes nextState, and any nonzero value disposes the stage and calls
        // resetState.
        case 4: // '\004'
            if(firstEntry)
            {
                freeResources();
                levelScreen = new Stage(this, selectedLevel);
                levelScreen.state = 0;
            }
            if((nextState = levelScreen.tick()) != 0)
            {
                levelScreen.dispose();
                levelScreen = null;
                System.gc();
                resetState();
            }
            break;

        case 5: // '\005'
            saveSettings();
            super.midlet.exit();
            break;

        // Reset confirmation. Result 3 restores sound, vibration, progress and savedLevel to their
        // defaults and saves them; result 2 returns to options unchanged.
        case 17: // '\021'
            if(firstEntry)
            {
                String menuItems[] = null;
                menuItems = loadTextLines(88, null);
                setItems(menuItems, 5, 81, 80, false, scaleX(10), scaleY(10));
            }
            switch(runMenu())
            {
            case 0: // '\0'
            default:
                break;

            case 3: // '\003'
                super.soundEnabled = true;
                super.vibrationEnabled = true;
                progress = 0;
                savedLevel = 0;
                saveSettings();
                nextState = 2;
                closeMenu(false, 0);
                break;

            case 2: // '\002'
                nextState = 2;
                closeMenu(false, 0);
                break;
            }
            break;

        // Password screen. Results 1 (back) and 2 (reveal finished with progress under 6) go to
        // the main menu; result 3 opens the stage menu after progress has been raised.
        case 10: // '\n'
            if(firstEntry)
            {
                String menuItems[] = null;
                menuItems = new String[5];
                menuItems[0] = readString(93);
                menuItems[1] = readString(94);
                menuItems[2] = readString(97);
                menuItems[3] = readString(96);
                menuItems[4] = readString(95);
                setItems(menuItems, 4, 121, 120, true, 0, 0);
                // Math.abs of a remainder by 4 gives 0 to 3; the absolute value is needed because
                // nextInt can return a negative number.
                if(progress == 6)
                    phraseIndex = 5;
                else
                    phraseIndex = (char)Math.abs(random.nextInt() % 4);
                charIndex = 0;
                subState = 0;
            }
            switch(runPasswordScreen())
            {
            case 1: // '\001'
            case 2: // '\002'
                nextState = 1;
                closeMenu(true, 0);
                break;
            case 3: // '\003'
                nextState = 9;
                closeMenu(true, 0);
                break;

            default:
                break;
            }

            break;

        // Level finished; this runs only on first entry. Below 6, the next level follows and
        // progress is raised to it. On reaching level 6 the run ends at the ending text if
        // progress is exactly 6, otherwise at the main menu; for example, finishing level 5 with
        // progress 5 makes both 6 and shows the ending. From 6 up the levels chain 6, 8, 9, 7,
        // raising progress to 8, 9 and 10, and finishing 7 returns to the stage menu.
        case 13: // '\r'
            if(firstEntry)
                if(selectedLevel < 6)
                {
                    nextState = 4;
                    selectedLevel++;
                    if(progress < selectedLevel)
                    {
                        progress = selectedLevel;
                        saveSettings();
                    }
                    if(selectedLevel == 6)
                        if(progress == 6)
                            nextState = 18;
                        else
                            nextState = 1;
                } else
                if(selectedLevel == 7)
                    nextState = 9;
                else
                if(selectedLevel == 6)
                {
                    if(progress < 8)
                        progress = 8;
                    saveSettings();
                    selectedLevel = 8;
                    nextState = 4;
                } else
                if(selectedLevel == 8)
                {
                    if(progress < 9)
                        progress = 9;
                    saveSettings();
                    selectedLevel = 9;
                    nextState = 4;
                } else
                if(selectedLevel == 9)
                {
                    if(progress < 10)
                        progress = 10;
                    saveSettings();
                    selectedLevel = 7;
                    nextState = 4;
                }
            break;

        // Ending text from text 130; any key result returns to the main menu.
        case 18: // '\022'
            if(firstEntry)
            {
                loadResources();
                setItems(loadTextLines(130, null), 5, -1, 120, false, scaleX(20), scaleY(10));
            }
            if(runMenu() != 0)
            {
                nextState = 1;
                closeMenu(false, 0);
            }
            break;
        }
    }

    /**
     * Draws one frame of the password screen. It returns 0 while running, 1 on back before the
     * reveal starts, 2 when the reveal ends with progress under 6, and 3 after raising progress by
     * one when it was 6 or more. Back is accepted only in phase 0.
     */
    public int runPasswordScreen()
    {
        super.graphics.setColor(0);
        super.graphics.fillRect(0, headerSprite.frameHeight, super.screenWidth, super.screenHeight - headerSprite.frameHeight);
        String headerText = null;
        String footerText = null;
        if(headerTextId != -1)
            headerText = readString(headerTextId);
        if(footerTextId != -1)
            footerText = readString(footerTextId);
        setSoftKeys(headerText, footerText, true, 0, false);
        if(portrait != null)
        {
            headerSprite.draw(0, 0, 0, 0);
            portrait.draw(scaleX(8) + 10, 30 + scaleY(7), 0, 0);
        }
        super.graphics.setFont(bodyFont);
        super.graphics.setColor(0xa4b5);
        // items[0] is split at its first newline into two lines, so text 93 must contain a
        // newline; without one, indexOf gives -1 and substring throws.
        super.graphics.drawString(items[0].substring(0, items[0].indexOf("\n")), scaleX(10) + 10, 30 + scaleY(12), 20);
        super.graphics.drawString(items[0].substring(1 + items[0].indexOf("\n")), scaleX(10) + 10, 30 + scaleY(25), 20);
        super.graphics.setFont(titleFont);
        super.graphics.setColor(0xf66f00);
        if(subState == 0)
            super.graphics.drawString(items[1], (super.screenWidth / 2 - titleFont.stringWidth(items[1]) / 2 + 10), 15 + scaleY(46), 20);
        else
        if(subState == 1)
        {
            // Each frame shows the fixed digits plus one random digit. Once timer passes 12, the
            // next real digit is fixed: with charIndex 1 the first digit shows, and 13 frames
            // later the first two. After the fourth digit, phase 2 begins with timer back at 0.
            super.graphics.drawString(items[2], (super.screenWidth / 2 - titleFont.stringWidth(items[2]) / 2 + 5), 15 + scaleY(46), 20);
            timer++;
            int i = Math.abs(random.nextInt() % 10);
            displayText = (new StringBuffer()).append(passwords[phraseIndex].substring(0, charIndex)).append(i).toString();
            if(timer > 12)
            {
                timer = 0;
                charIndex++;
                if(!displayText.equals(passwords[phraseIndex].substring(0, charIndex)))
                    displayText = passwords[phraseIndex].substring(0, charIndex);
                if(charIndex == 4)
                    subState++;
            }
        } else
        if(subState == 2)
        {
            timer++;
            if(progress == 6)
            {
                // The newline in the result text is replaced with a space inside items itself, so
                // the change lasts while the list is open.
                items[3] = items[3].replace('\n', ' ');
                drawString(items[3], (super.screenWidth / 2 - titleFont.stringWidth(items[3]) / 2), 15 + scaleY(46), super.graphics, super.graphics.getColor());
            } else
            {
                items[4] = items[4].replace('\n', ' ');
                drawString(items[4], (super.screenWidth / 2 - titleFont.stringWidth(items[4]) / 2), 15 + scaleY(46), super.graphics, super.graphics.getColor());
            }
            // After 13 frames of result text, a progress below 6 just closes the screen. Otherwise
            // progress rises by one, for example from 6 to 7, which lists the first stage entry.
            if(timer > 12)
            {
                if(progress < 6)
                    return 2;
                progress++;
                return 3;
            }
        }
        if(subState != 0)
            super.graphics.drawString(displayText, 10 + scaleX(49), 10 + scaleY(67), 20);
        // Select in phase 0 starts the reveal with "0" showing as the first flicker.
        if((super.prevAction == 10 || super.prevAction == 5) && subState == 0)
        {
            subState++;
            charIndex = 0;
            displayText = "0";
            timer = 0;
        }
        if(super.prevAction == 11 && subState == 0)
            return 1;
        return 0;
    }

    /**
     * Draws the first two lines of text 129 centered in white on black. The shift applies after
     * the subtraction, so the first line starts at (screenHeight - fontHeight) / 2 and the second
     * sits one line below. It creates titleFont itself because the first splash runs before
     * loadResources.
     */
    public void drawSplash()
    {
        resetClip();
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        if(titleFont == null)
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        super.graphics.setFont(titleFont);
        String strings[] = loadTextLines(129, null);
        super.graphics.setColor(0xffffff);
        int middle = super.screenWidth >> 1;
        int textLen = titleFont.stringWidth(strings[0]);
        int fontH = titleFont.getHeight();
        int y = super.screenHeight - fontH >> 1;
        drawString(strings[0], middle - (textLen >> 1), y, super.graphics, super.graphics.getColor());
        y += fontH;
        textLen = titleFont.stringWidth(strings[1]);
        drawString(strings[1], middle - (textLen >> 1), y, super.graphics, super.graphics.getColor());
    }

    /**
     * Intro sequence paced by timer. The list's own picture, sprite 1, shows on white until timer
     * 36. Sprite 0 shows from 72 with both lines of text 127. Sprite 2 shows from 108 with sound
     * 146, the logo and the first line of text 127. Returns 1 only when the sequence ends,
     * otherwise 0.
     */
    public char runIntroScreen()
    {
        if(scrollable)
        {
            // Pictures are told apart by identity against getSprite, so a branch matches only
            // while getSprite returns the same instance that was stored in portrait.
            if(portrait == getSprite(2))
            {
                super.graphics.setColor(0);
                super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawAligned(portrait, 0, 0, true, 0, true, 0);
                logoSprite.draw((super.screenWidth / 2 - logoSprite.frameWidth / 2), scaleY(92), 0, 0);
                String text = readString(127);
                int lineWidth = titleFont.stringWidth(text.substring(0, text.indexOf("\n")));
                super.graphics.setColor(0xffffff);
                drawString(text.substring(0, text.indexOf("\n")), (super.screenWidth / 2 - lineWidth / 2), super.screenHeight - titleFont.getHeight(), super.graphics, super.graphics.getColor());
                // Action 5 here sets timer to 168 and marks the intro as skipped, so the check
                // below ends it in this same call.
                if(super.prevAction == 5)
                {
                    endingTriggered = true;
                    timer = 168;
                }
            } else
            if(portrait == getSprite(0))
            {
                super.graphics.setColor(0);
                super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawAligned(portrait, 0, 0, true, 0, true, 0);
                String text = readString(127);
                int lineWidth = titleFont.stringWidth(text.substring(0, text.indexOf("\n")));
                super.graphics.setColor(0xffffff);
                drawString(text.substring(0, text.indexOf("\n")), (super.screenWidth / 2 - lineWidth / 2), super.screenHeight - titleFont.getHeight() * 2, super.graphics, super.graphics.getColor());
                lineWidth = titleFont.stringWidth(text.substring(1 + text.indexOf("\n")));
                drawString(text.substring(1 + text.indexOf("\n")), (super.screenWidth / 2 - lineWidth / 2), super.screenHeight - titleFont.getHeight(), super.graphics, super.graphics.getColor());
            } else
            {
                super.graphics.setColor(0xffffff);
                super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawAligned(portrait, 0, 0, true, 0, true, 0);
            }
        } else
        {
            super.graphics.setColor(0);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        }
        // Jumping from 36 to 71 makes the first picture last 36 frames and the second begin at 72
        // once drawContent adds one.
        if(timer == 36)
            timer = 71;
        else
        if(timer == 72)
        {
            portrait = releaseSprite(portrait);
            portrait = getSprite(0);
        } else
        if(timer == 108)
        {
            portrait = releaseSprite(portrait);
            portrait = getSprite(2);
            playSound(146);
        } else
        if(timer == 168)
            // Stay on the last picture until the sound ends or the player skips it
            if(isSoundPlaying(146) && (!endingTriggered))
            {
                // Undoing drawContent's coming increment keeps timer at 168 for the next frame.
                timer--;
            } else
            {
                portrait = releaseSprite(portrait);
                stopSound(146);
                return 1;
            }
        return 0;
    }

    /**
     * Draws the credit lines centered in blue from itemTop down, with the two lines of text 127 at
     * the bottom. It reports 5 once timer reaches 36, and the credits state turns that into exit.
     */
    public int runCreditsScreen()
    {
        super.graphics.setColor(0);
        super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        logoSprite.draw((super.screenWidth / 2 - logoSprite.frameWidth / 2), 5, 0, 0);
        super.graphics.setFont(titleFont);
        int rowHeight = scaleY(11);
        for(int i = 0; i < items.length; i++)
        {
            int index = scrollOffset + i;
            if(index < items.length)
            {
                int textWidth = titleFont.stringWidth(items[index]);
                int sx = super.screenWidth / 2 - textWidth / 2;
                super.graphics.setColor(0x4795d0);
                drawString(items[index], sx, rowHeight * i + itemTop, super.graphics, super.graphics.getColor());
                String text = readString(127);
                int lineWidth = titleFont.stringWidth(text.substring(0, text.indexOf("\n")));
                super.graphics.setColor(0xffffff);
                drawString(text.substring(0, text.indexOf("\n")), (super.screenWidth / 2 - lineWidth / 2), super.screenHeight - titleFont.getHeight() * 2, super.graphics, super.graphics.getColor());
                lineWidth = titleFont.stringWidth(text.substring(1 + text.indexOf("\n")));
                drawString(text.substring(1 + text.indexOf("\n")), (super.screenWidth / 2 - lineWidth / 2), super.screenHeight - titleFont.getHeight(), super.graphics, super.graphics.getColor());
            }
        }
        timer++;
        if(timer == 36)
            return 5;
        else
            return 0;
    }

    /**
     * When the canvas is hidden during a level, the running stage is told to open its menu; in any
     * other state nothing happens.
     */
    public void hideNotify()
    {
        if(state == 4 && levelScreen != null)
            levelScreen.openMenu();
    }

    // Typing the key sequence in cheatCode on the main menu unlocks all levels.
    public void checkCheatCode()
    {
        // A lastPressed of 0 means no key, and the sequence is left as it is.
        if(super.lastPressed == 0)
            return;
        // From idle, only the first code entry starts a sequence, which moves cheatIndex to 1.
        if(cheatState == 255)
        {
            for(int i = 0; i < 1; i++)
                if(super.lastPressed == cheatCode[0])
                {
                    cheatState = i;
                    cheatIndex = 1;
                    break;
                }

        } else
        if(super.lastPressed == cheatCode[cheatIndex])
        {
            // Each matching key advances one entry. After the fifth, progress becomes 10, which
            // shows the level list and all four stages, and the tracker returns to idle.
            cheatIndex++;
            if(cheatIndex >= cheatCode.length)
            {
                progress = 10;
                cheatIndex = 0;
                cheatState = 255;
            }
        } else
        {
            // A wrong key resets to idle and is not retried as the start of a new sequence.
            cheatState = 255;
            cheatIndex = 0;
        }
    }
}
