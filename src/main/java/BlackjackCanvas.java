/*
 * Runs a blackjack game on a MIDP GameCanvas, drawing every screen and turning keys and taps into
 * game changes. One Blackjack object holds a numbered state, and paint, updateFrame and
 * handleInput each branch on that number. updateFrame is called once per tick and advances the
 * timed states. handleInput reads the key bits, and touch or key events can also run it with
 * simulatedKey set so a tap counts as a fire press. Pointer handlers only record coordinates, and
 * the paint methods hit-test them against the shapes just drawn. The sound flag is kept in record
 * 1 of the "options" record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Many of the scroll, metric and message fields are static, so every instance shares them. The
 * constructor resets the screen size and pageLines each time it runs, so a new canvas starts from
 * those values.
 */
public final class BlackjackCanvas extends GameCanvas {

    // Collaborators and state
    private Display display;
    /**
     * Holds the current state number, chips, bet, cards, option and score. Every screen choice in
     * this class is made from game.getState().
     */
    private Blackjack game;
    /**
     * The positions in this menu mean specific things: handleInput acts on indices 0 to 6,
     * updateOptionsLabel rewrites the text of item 4 and setMessage rewrites item 2.
     */
    MenuModel menu;
    private Settings settings = new Settings();
    /**
     * Field initialisers run in declaration order, so settings already exists when this reads the
     * language. headerText further down also depends on strings being set first.
     */
    private TextResources strings = new TextResources("canvas", settings.get("language"));

    // assets
    private Image wapfrogImage = null;
    private Image arrowUpImage = null;
    private Image arrowDownImage = null;
    private Image arrowUp16Image = null;
    private Image arrowDown16Image = null;
    private Image spadesImage = null;
    private Image clubsImage = null;
    private Image diamondsImage = null;
    private Image heartsImage = null;
    private Image logoImage = null;
    private Image backgroundImage = null;
    /**
     * The constructor reuses this one field for every asset it loads, so after construction it
     * refers only to the last stream opened.
     */
    private InputStream resourceStream = null;

    // full or trial version
    private boolean fullVersion = true;

    // high score store
    private HighScore[] highScores = new HighScore[10];

    /**
     * Holds actionUp, actionDown or actionFire. handleInput reads it only in the betting branch
     * and only while simulatedKey is true, so the betting screen's tap code must set it before
     * calling handleInput.
     */
    private int pendingAction = 0;

    // touch actions on the betting screen
    private static int actionUp = 1;
    private static int actionDown = 2;
    private static int actionFire = 3;

    /**
     * Character index where the visible window of an over-long menu item starts. It is one value
     * shared by every long item, and paintMenu wraps it back to 0 once it passes the item's
     * length.
     */
    private static int scrollOffset = 0;
    private static int scrollTicks = 0; // delay scrolling of menu items

    // menu metrics
    private static int maxMenuWidth = 0;
    private static int reserved = 0;
    /**
     * Key bits from the previous poll, used so each press acts once rather than on every frame it
     * is held. The starting value of -1 is unlike an ordinary bitmask of pressed keys, so the
     * first poll counts as a change.
     */
    private static int lastKeyStates = -1;

    /**
     * Width and height are read once in the constructor, and all layout maths uses these cached
     * values rather than asking the canvas again.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * A value of 0 means the font has not been measured yet. The first paintMenu call measures it,
     * and wrapText uses it as its line length.
     */
    private static int charsPerLine = 0; // maximum number of characters on screen

    /**
     * Allocated with 50 slots in the constructor. wrapText fills it from index 0 and stops when it
     * is full.
     */
    private static String[] pageLines = null; // text page lines that were set

    // TextPage viewing parameters
    private static int lineCount = 0;       // number of lines in lines[]
    /**
     * The starting value of 4 is used only until the first paintMenu call recomputes it from the
     * screen height and the banner image.
     */
    private static int visibleRows = 4;     // number of rows on text page
    /**
     * Index of the first row shown. The text page and the high-score list share it, and both
     * scroll branches of handleInput change it.
     */
    private static int scrollPosition = 0;  // Current scroll position in rows

    /**
     * showHelp, showAbout and showMessage replace this title before they switch to the text page.
     */
    private String headerText = strings.getString(1);

    // sound toggle persisted
    private static int soundEnabled = 1; // 1 = on, 0 = off

    /**
     * Set only when setMessage gets a non-empty title and body. While it is true, menu item 2
     * opens screen 20 instead of screen 10.
     */
    private static boolean hasMessage = false;
    private static String messageTitle = "";
    private static String messageBody = "";

    // game credits for trial version
    private int credits = 100;

    /**
     * keyPressed stores a key code here. getKeyStates reads it once and resets it to -1, so one
     * number-key press feeds only the first poll after it.
     */
    private int pendingKey = -1; // keyCode for queued key event

    // sound resources
    private String menuSoundFile = "menu.wav";
    private String errorSoundFile = "error.wav";
    private String shuffleSoundFile = "shufflingcards.wav";
    /**
     * Uses the same file as the menu sound. It is played for each card dealt or drawn.
     */
    private String clickSoundFile = "menu.wav";
    private String winSoundFile = "yoohoo.wav";

    // touch tracking
    private int pointerX = 0;
    private int pointerY = 0;
    /**
     * Serves as the animation clock. In dealing state 110 it rises by 2 per frame and frameCounter
     * / 10 gives the deal step. In dealer state 12 it rises by 1 per frame and triggers a draw
     * when it passes 10.
     */
    private int frameCounter = 0;
    /**
     * True from press or drag until release. Paint code uses it only to move the highlight, never
     * to confirm a choice.
     */
    private boolean pointerDown = false;
    /**
     * Set by pointerReleased and cleared by whichever paint or update branch uses the tap.
     * Clearing it stops one tap from being handled again on the next frame.
     */
    private boolean pointerReleasedFlag = false;
    /**
     * True only while handleInput is called for a tap or from keyPressed. It makes the change
     * check pass and makes the fire branches act even when no key bit is set.
     */
    private boolean simulatedKey = false;
    /**
     * While this is true, paint draws only the splash screen; the constructor clears it once the
     * Blackjack object exists.
     */
    private boolean loading = true;

    // Command instances
    public Command backCommand;
    public Command helpCommand;
    public Command dealCommand;
    public Command yesCommand;
    public Command aboutCommand;
    public Command noCommand;
    public Command menuCommand;
    public Command continueCommand;
    public Command retryCommand;
    public Command creditsCommand;
    public Command exitCommand;
    public Command okCommand;
    public Command selectCommand;
    public Command cancelCommand;

    /**
     * The steps run in a required order: assets, then placeholder scores, then the game object,
     * then the menu, then loadOptions. loadOptions ends in updateOptionsLabel, which writes menu
     * item 4, so the menu must exist before it is called.
     */
    public BlackjackCanvas(Display display) {
        // Passing false keeps key events flowing to keyPressed. keyPressed needs them to queue
        // number keys and to act at once in some states.
        super(false);

        // Caps a wrapped text page at 50 lines; wrapText stops adding lines once this array is
        // full.
        pageLines = new String[50];

        // Taken once at construction. Layout does not follow later size changes because paint uses
        // these stored values.
        screenHeight = getHeight();
        screenWidth = getWidth();

        this.display = display;

        // load required assets
        try {
            // Each image is loaded in its own try block, so an IOException on one file leaves only
            // that image null and the remaining files still load.
            resourceStream = this.getClass().getResourceAsStream("/wapfrog.png");
            wapfrogImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/cursor.png");
            Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_up.png");
            arrowUpImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_down.png");
            arrowDownImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_up16.png");
            arrowUp16Image = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_down16.png");
            arrowDown16Image = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/spades.png");
            spadesImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/clubs.png");
            clubsImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/diamonds.png");
            diamondsImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/hearts.png");
            heartsImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/logo.png");
            logoImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/blackjackbg.png");
            backgroundImage = Image.createImage(resourceStream);
        } catch (IOException e) {
        }

        // initialize high scores
        for (int i = 0; i < highScores.length; i++) {
            // Every slot starts with placeholder name string 2 and score 0. An exception while
            // building one slot leaves that slot as it was, and the loop moves on to the next.
            try {
                highScores[i] = new HighScore();
                highScores[i].set(strings.getString(2), 0);
            } catch (Exception e) {
            }
        }

        // show loading screen while creating game objects
        loading = true;
        // repaint only queues a paint request. The splash is drawn if that paint runs while
        // loading is still true.
        repaint();
        game = new Blackjack();
        loading = false;

        // show main menu
        game.setState(1);

        // The limit is 0 outside play and 50 once a game starts; getLimit exposes it.
        game.setLimit(0);

        // Created before loadOptions, which relabels item 4 through updateOptionsLabel.
        menu = new MenuModel();

        loadOptions();
    }

    /**
     * Show this canvas on the provided Display and force a repaint so the UI is visible.
     */
    void activate()
    {
        // Puts this canvas on the display and asks for a repaint, so the current state's screen is
        // drawn straight away.
        display.setCurrent(this);
        repaint();
    }

    /**
     * Paints the entire screen
     */
    @Override
    public final void paint(Graphics g)
    {

        // make sure origin is (0, 0)
        g.setClip(0, 0, screenWidth, screenHeight);

        // repaint the wapfrog loading screen
        if (loading)
        {
            // Static helper that receives this canvas to reach its images and strings. Returning
            // here means no game state is read while loading.
            paintSplash(g, this, screenWidth, screenHeight);
            return;
        }

        // States 6 and 7 share one painter, which adds the pause box for 7. State 8 is the text
        // page. Every other state number falls to the table layout below.
        switch (game.getState())
        {
            case 1:
                paintMenu(g);
                return;

            case 6:
                paintHighScores(g);
                return;

            case 7:
                paintHighScores(g);
                return;

            case 8:
                paintTextPage(g);
                return;

            default:
                // Vertical offset added to the centred layout. It moves the betting box down on
                // short screens, and the card section later reuses it as a negative shift for the
                // dealer's row.
                int incFirst = 0;
                int width = screenWidth - 2;
                int height = screenHeight;
                Font f = g.getFont();
                int h = f.getHeight();
                int j = 0;
                int computerCardsTotal = 0;
                int playerCardsTotal = 0;
                // Its only use is the starting dw of height / 16. The card section replaces that
                // with width / 13 or width / 15 before drawing any dealer card.
                int incScore = height / 8;
                Image suitImg = null;
                String handStr;
                int textWidth;

                // background
                g.setColor(0x185000);
                g.fillRect(0, 0, width + 2, height);
                g.setColor(0xffffff);

                // draw status labels on screen
                int margin = 0;
                String chipsLabel = strings.getString(21) + ":";
                // Takes the smaller of the usable width and the height below one text line, and x
                // centres a square of that size. On a 240x320 screen with h 16 the values are 237
                // and 304, so spaceForCards is 237 and x is 0. On 320x240 they are 317 and 224, so
                // x is (317 - 224) / 2 = 46.
                int spaceForCards = ((width - 1 - margin) > (height - h) ? (height - h) : (width - 1 - margin));
                int x = ((width - 1 - margin) - spaceForCards) / 2;

                // The table image is centred on the screen. Its height also sets where the
                // player's row and the results box go.
                g.drawImage(backgroundImage, 1 + width / 2 - backgroundImage.getWidth() / 2, 0 + height / 2 - backgroundImage.getHeight() / 2, 0);

                g.setColor(0xffffff);
                g.setFont(f);
                g.drawString(chipsLabel, x, 0, Graphics.TOP | Graphics.LEFT);
                g.drawString(strings.getString(22) + ":", x, 0 + h, Graphics.TOP | Graphics.LEFT);

                // draw bank
                String bank = "$" + String.valueOf(game.getChips());
                int bankwidth = f.stringWidth(bank);

                g.drawString(bank, screenWidth - bankwidth, 0 + h, Graphics.TOP | Graphics.LEFT);
                // Round counter against the round limit, right-aligned on the first status line.
                // The bank amount goes on the line below it.
                String gamestrings = String.valueOf(game.getCounter()) + "/" + String.valueOf(Blackjack.getRoundLimit());
                int gamestringswidth = f.stringWidth(gamestrings); // compute the width of the label widget

                g.drawString(gamestrings, screenWidth - gamestringswidth, 0, Graphics.TOP | Graphics.LEFT);

                // draw current bet
                if (game.getState() != 2)
                {
                    // The bet row is skipped during betting, because the chip in the middle of the
                    // box shows the bet there.
                    g.drawString(strings.getString(23) + ":", x, 0 + (h << 1), Graphics.TOP | Graphics.LEFT);
                    String betstring = "$" + String.valueOf(game.getBet());
                    int betstringwidth = f.stringWidth(betstring); // compute the width of the label widget

                    g.drawString(betstring, screenWidth - betstringwidth, 0 + (h << 1), Graphics.TOP | Graphics.LEFT);

                    // draw insurance bet
                    if (game.isInsured())
                    {
                        g.drawString(strings.getString(24) + ":", x, 0 + h * 3, Graphics.TOP | Graphics.LEFT);
                        // Insurance is half the bet by integer division, so a bet of 25 shows $12.
                        // handleInput charges the same halved amount when insurance is bought.
                        String ibetstring = "$" + String.valueOf(game.getBet() / 2);
                        int ibetstringwidth = f.stringWidth(ibetstring); // compute the width of the label widget

                        g.drawString(ibetstring, screenWidth - ibetstringwidth, 0 + h * 3, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // position cards on screen
                int dw = (incScore / 2);

                // Pushes the eight-row betting box down when the screen is shorter than 12 text
                // rows. With h 16 and height 160, 80 - 64 = 16 is below 32, so incFirst becomes 96
                // - 80 = 16. The box top then lands at 16 + 80 - 64 = 32, just under the two
                // status lines.
                if (0 + height / 2 - h * 4 < h * 2)
                {
                    incFirst = h * 6 - height / 2;
                }

                // show betting screen
                if (game.getState() == 2)
                {
                    // outer shadow
                    g.setColor(0xaeaeae);
                    // The shadow is the same rounded box offset 5 pixels right and down. The black
                    // box is drawn over it and the green title strip is drawn inside.
                    g.fillRoundRect(5, incFirst + height / 2 - h * 4 + 5, width - 5, (h << 3) - 5, 10, 10); // outer rectangle

                    // fill
                    g.setColor(0x000000);
                    g.fillRoundRect(0, incFirst + height / 2 - h * 4, width - 5, (h << 3) - 5, 10, 10); // outer rectangle
                    g.setColor(0x185000);
                    g.fillRoundRect(1, incFirst + height / 2 - h * 4 + 1, width - 2 - 5, h, 10, 10); // top strip
                    g.setColor(0xffffff);
                    String topstring = strings.getString(25);
                    int topstringwidth = f.stringWidth(topstring); // compute the width of the label widget

                    g.drawString(topstring, width / 2 - topstringwidth / 2, incFirst + height / 2 - h * 4 + 1, 0);

                    // up/down chevrons
                    g.drawImage(arrowUp16Image, width / 2 - arrowUp16Image.getWidth() / 2, incFirst + height / 2 - (h * 5) / 2 - arrowUp16Image.getHeight() / 2, 0);
                    // Both chevrons sit 2.5 rows from the centre. That puts them in the tap zones
                    // above and below the chip that the release test at the end of this block maps
                    // to up and down.
                    g.drawImage(arrowDown16Image, width / 2 - arrowDown16Image.getWidth() / 2, incFirst + height / 2 + (h * 5) / 2 - arrowDown16Image.getHeight() / 2, 0);

                    // draw the chip
                    g.setColor(0xff0000);
                    // The chip is a red disc 4h across. Eight thin black triangles run from its
                    // rim to the centre, then a white disc 3h across and a green disc 8h/3 across
                    // are drawn on top, leaving rings.
                    g.fillArc(1 + width / 2 - h * 2, incFirst + height / 2 - h * 2, h * 4, h * 4, 0, 360);
                    g.setColor(0x000000);
                    g.fillTriangle(1 + width / 2 - h * 2, incFirst + height / 2 - h / 2, 1 + width / 2 - h * 2, incFirst + height / 2 - h / 3, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 - h * 2, incFirst + height / 2 + h / 2, 1 + width / 2 - h * 2, incFirst + height / 2 + h / 3, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 + h * 2, incFirst + height / 2 - h / 2, 1 + width / 2 + h * 2, incFirst + height / 2 - h / 3, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 + h * 2, incFirst + height / 2 + h / 2, 1 + width / 2 + h * 2, incFirst + height / 2 + h / 3, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 - h / 2, incFirst + height / 2 - h * 2, 1 + width / 2 - h / 3, incFirst + height / 2 - h * 2, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 - h / 2, incFirst + height / 2 + h * 2, 1 + width / 2 - h / 3, incFirst + height / 2 + h * 2, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 + h / 2, incFirst + height / 2 - h * 2, 1 + width / 2 + h / 3, incFirst + height / 2 - h * 2, 1 + width / 2, incFirst + height / 2);
                    g.fillTriangle(1 + width / 2 + h / 2, incFirst + height / 2 + h * 2, 1 + width / 2 + h / 3, incFirst + height / 2 + h * 2, 1 + width / 2, incFirst + height / 2);
                    g.setColor(0xffffff);
                    g.fillArc(1 + width / 2 - (h * 3) / 2, incFirst + height / 2 - (h * 3) / 2, h * 3, h * 3, 0, 360);
                    g.setColor(0x185000);
                    g.fillArc(1 + width / 2 - (h << 2) / 3, incFirst + height / 2 - (h << 2) / 3, (h << 3) / 3, (h << 3) / 3, 0, 360);

                    // draw current bet value
                    g.setColor(0xffffff);
                    String mtext = "$" + String.valueOf(game.getBet());
                    int mtextwidth = f.stringWidth(mtext);

                    // The amount is centred on the chip, half a line above the middle, so it sits
                    // inside the inner disc.
                    g.drawString(mtext, 1 + width / 2 - (mtextwidth / 2), incFirst + height / 2 - (h / 2), Graphics.TOP | Graphics.LEFT);

                    // show info text
                    String infotext = strings.getString(26);
                    int infotextwidth = f.stringWidth(infotext);

                    g.drawString(infotext, 1 + width / 2 - (infotextwidth / 2), incFirst + height / 2 - (h / 2) + (h * 3), Graphics.TOP | Graphics.LEFT);

                    // check for touch release
                    if (pointerReleasedFlag)
                    {

                        // tapped the chip
                        if ((pointerY >= incFirst + height / 2 - (h * 2)) && (pointerY <= (incFirst + height / 2 - (h * 2)) + (h * 4)))
                        {
                            // The chip's vertical band runs from the middle minus 2h to the middle
                            // plus 2h. The three tests below split taps by y into disjoint ranges,
                            // so one release gives one action. handleInput runs inside paint here,
                            // so the state may change before later blocks of this frame test it.
                            pendingAction = actionFire;
                            pointerReleasedFlag = false;
                            simulatedKey = true;
                            handleInput();
                            simulatedKey = false;
                        }

                        // tapped above the chip
                        if (pointerY < incFirst + height / 2 - (h * 2))
                        {
                            // Any tap above the chip's band counts as up, whatever its x position,
                            // because only y is tested.
                            pendingAction = actionUp;
                            pointerReleasedFlag = false;
                            simulatedKey = true;
                            handleInput();
                            simulatedKey = false;
                        }

                        // tapped below the chip
                        if (pointerY > (incFirst + height / 2 - (h * 2)) + (h * 4))
                        {
                            // Any tap below the chip's band counts as down. This includes the info
                            // text and the lower chevron.
                            pendingAction = actionDown;
                            pointerReleasedFlag = false;
                            simulatedKey = true;
                            handleInput();
                            simulatedKey = false;
                        }
                    }
                }

                // draw player cards
                if ((game.getState() == 110) || (game.getState() == 11)
                        || (game.getState() == 12) || (game.getState() == 13)
                        || (game.getState() == 14) || (game.getState() == 215)
                        || (game.getState() == 216) || (game.getState() == 212))
                {
                    // Card labels use the small monospace font. Widths in this block are still
                    // measured with f, the font that was current when paint began.
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Index 0 of a hand is read as its card count, and the cards themselves are at
                    // indices 1 to count.
                    playerCardsTotal = game.getCard(1, 0);

                    int cardw;

                    // Cards are 3 card-widths wide but step by one, so they overlap, and the row
                    // spans (n + 2) * cardw centred on the screen. With width 238 and two cards,
                    // cardw is 18 and the row is 72. The row starts at 1 + 119 - 36 = 84, the
                    // cards sit at 84 and 102, and the second ends at 156.
                    if (playerCardsTotal < 7)
                    {
                        cardw = width / 13;
                    }
                    else
                    {
                        cardw = width / 15;
                    }
                    // Half the table image height below the screen middle. This puts the player's
                    // cards in the lower half.
                    int cardTop = backgroundImage.getHeight() / 2;
                    handStr = game.handLabel(1);
                    textWidth = (f.stringWidth(handStr));

                    // While dealing, the hand total is shown from step 2, when frameCounter
                    // reaches 20. By then both player cards are on screen.
                    if (((frameCounter / 10) >= 2) || (game.getState() != 110))
                    {
                        g.drawString(handStr, (1 + width / 2 - (playerCardsTotal + 2) * cardw / 2 + cardw * 0) - textWidth, cardTop + height / 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }

                    // During dealing, card j appears once frameCounter / 10 + 1 reaches j. Values
                    // 0 to 9 show one card and 10 to 19 show two. Since the counter rises by 2 per
                    // frame, each step lasts five frames. In other states every card is drawn.
                    for (j = 1; (j <= playerCardsTotal) && ((game.getState() != 110) || (((frameCounter / 10) + 1) >= j)); j++)
                    {

                        // card background
                        g.setColor(0x000000);
                        g.fillRoundRect(1 + width / 2 - (playerCardsTotal + 2) * cardw / 2 + (j - 1) * cardw, cardTop + height / 2, cardw * 3, cardw << 2, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(1 + width / 2 - (playerCardsTotal + 2) * cardw / 2 + (j - 1) * cardw + 1, cardTop + height / 2 + 1, (cardw * 3) - 2, (cardw << 2) - 2, 5, 5);

                        // card content
                        switch (game.getSuit(game.getCard(1, j)))
                        {
                            // Suits 0 and 1 are drawn black, 2 and 3 red. Any other value keeps
                            // the image and colour of the previous card.
                            case 0:
                                suitImg = spadesImage;
                                g.setColor(0x000000);
                                break;
                            case 1:
                                suitImg = clubsImage;
                                g.setColor(0x000000);
                                break;
                            case 2:
                                suitImg = heartsImage;
                                g.setColor(0xff0000);
                                break;
                            case 3:
                                suitImg = diamondsImage;
                                g.setColor(0xff0000);
                                break;
                            default:
                                break;
                        }

                        g.drawString(game.cardName(game.getCard(1, j)), (1 + width / 2 - (playerCardsTotal + 2) * cardw / 2 + (j - 1) * cardw + 1), cardTop + height / 2 + 1, 0);
                        // The suit image sits at the card's bottom-left corner. The name is drawn
                        // at the top-left.
                        g.drawImage(suitImg, (1 + width / 2 - (playerCardsTotal + 2) * cardw / 2 + (j - 1) * cardw + 1), cardTop + height / 2 + (cardw << 2) - suitImg.getHeight() - 1, 0);
                    }

                    // incFirst is reused here and becomes minus a quarter of the table image
                    // height, moving the dealer's row up. The option buttons, results and
                    // round-over banner below all use this new value.
                    incFirst = -backgroundImage.getHeight() / 4;

                    // The dealer row uses its own step, dw, from the dealer's card count, with the
                    // same 13 or 15 split as the player row.
                    computerCardsTotal = game.getCard(0, 0);

                    if (computerCardsTotal < 7)
                    {
                        dw = width / 13;
                    }
                    else
                    {
                        dw = width / 15;
                    }

                    handStr = game.handLabel(0);
                    textWidth = (f.stringWidth(handStr));
                    g.setColor(0xffffff);

                    // The dealer's total is shown only once the hidden card is revealed, in states
                    // 12, 215 and 216.
                    if ((game.getState() == 12) || (game.getState() == 215) || (game.getState() == 216))
                    {
                        g.drawString(handStr, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 - textWidth), incFirst + height / 2 - h, Graphics.TOP | Graphics.LEFT);
                    }

                    // Starting j at 1 lets the later j++ place the face-down card one step right
                    // of the open card.
                    j = 1;

                    // dealer's open card while the player is still playing
                    if (((game.getState() == 110) || (game.getState() == 11) || (game.getState() == 212))
                            && (((frameCounter / 10) >= 2) || (game.getState() != 110)))
                    {
                        // card background
                        g.setColor(0x000000);
                        g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + dw * 0, incFirst + height / 2 - (dw << 2), dw * 3, dw << 2, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + dw * 0 + 1, incFirst + height / 2 - (dw << 2) + 1, (dw * 3) - 2, (dw << 2) - 2, 5, 5);

                        // card content
                        switch (game.getSuit(game.getCard(0, 1)))
                        {
                            case 0:
                                suitImg = spadesImage;
                                g.setColor(0x000000);
                                break;
                            case 1:
                                suitImg = clubsImage;
                                g.setColor(0x000000);
                                break;
                            case 2:
                                suitImg = heartsImage;
                                g.setColor(0xff0000);
                                break;
                            case 3:
                                suitImg = diamondsImage;
                                g.setColor(0xff0000);
                                break;
                            default:
                                break;
                        }

                        g.drawString(game.cardName(game.getCard(0, 1)), (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + dw * 0 + 1),
                                incFirst + height / 2 - (dw << 2) + 1, 0);
                        g.drawImage(suitImg, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + dw * 0 + 1),
                                incFirst + height / 2 + (dw << 2) - (dw << 2) - suitImg.getHeight() - 1, 0);
                    }

                    // These states exclude 110, so the frame test in the loop is true and every
                    // dealer card is drawn face up.
                    if ((game.getState() == 12) || (game.getState() == 215) || (game.getState() == 216))
                    {

                        for (j = 1; (j <= computerCardsTotal) && ((game.getState() != 110) || (((frameCounter / 10) + 1) >= j)); j++)
                        {

                            // card background
                            g.setColor(0x000000);
                            g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw, incFirst + height / 2 - (dw << 2), dw * 3, dw << 2, 5, 5);
                            g.setColor(0xffffff);
                            g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + 1, incFirst + height / 2 - (dw << 2) + 1, (dw * 3) - 2, (dw << 2) - 2, 5, 5);

                            // card content
                            switch (game.getSuit(game.getCard(0, j)))
                            {
                                case 0:
                                    suitImg = spadesImage;
                                    g.setColor(0x000000);
                                    break;
                                case 1:
                                    suitImg = clubsImage;
                                    g.setColor(0x000000);
                                    break;
                                case 2:
                                    suitImg = heartsImage;
                                    g.setColor(0xff0000);
                                    break;
                                case 3:
                                    suitImg = diamondsImage;
                                    g.setColor(0xff0000);
                                    break;
                                default:
                                    break;
                            }

                            g.drawString(game.cardName(game.getCard(0, j)), (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + 1),
                                    incFirst + height / 2 - (dw << 2) + 1, 0);
                            g.drawImage(suitImg, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + 1),
                                    incFirst + height / 2 - (dw << 2) + (dw << 2) - suitImg.getHeight() - 1, 0);
                        }
                    }

                    // draw hidden card back
                    if (((game.getState() == 110) || (game.getState() == 11) || (game.getState() == 212))
                            && (((frameCounter / 10) >= 3) || (game.getState() != 110)))
                    {
                        // j is 2 here, so the back sits one dw right of the open card. Its inner
                        // black panel is inset 5 pixels, and the logo image is centred on it.
                        j++;

                        // card background
                        g.setColor(0x000000);
                        g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw, incFirst + height / 2 - (dw << 2), dw * 3, dw << 2, 5, 5);
                        g.setColor(0xffffff);
                        g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + 1, incFirst + height / 2 - (dw << 2) + 1, (dw * 3) - 2, (dw << 2) - 2, 5, 5);
                        g.setColor(0x000000);
                        g.fillRoundRect(1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + 5, incFirst + height / 2 - (dw << 2) + 5, (dw * 3) - 10, (dw << 2) - 10, 5, 5);
                        g.drawImage(logoImage, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw + (dw * 3) / 2) - logoImage.getWidth() / 2,
                                incFirst + height / 2 - (dw << 1) - logoImage.getHeight() / 2, 0);
                    }
                }

                // present insurance option
                if (game.getState() == 11)
                {

                    // show 1st option only if allowed
                    if (game.isOneCardAllowed())
                    {
                        // 1st option label
                        g.setColor(0xaeaeae);
                        // Button widths come from the dealer row: the left edge of the second card
                        // position minus 20. With width 238, two dealer cards and dw 18 that is 84
                        // + 18 - 20 = 82. The left buttons then span x 6 to 88, and the right
                        // button starts at 1 + 119 + 36 = 156, ending at 238.
                        g.fillRoundRect(11, incFirst + height / 2 + 5, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // outer

                        // 1st option check
                        if (game.getOption() == 1)
                        {
                            g.setColor(0x00ff00);
                            g.fillRoundRect(3, incFirst + height / 2 - 3, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 14), h + 6, 5, 5); // check
                        }

                        // 1st option
                        g.setColor(0x000000);
                        g.fillRoundRect(6, incFirst + height / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // inner
                        g.setColor(0xffffff);
                        handStr = strings.getString(27);
                        textWidth = (f.stringWidth(handStr));

                        g.drawString(handStr, 11 + ((1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20)) / 2 - (textWidth / 2), incFirst + height / 2, 0);

                        // was option 1 selected?
                        if ((pointerDown) && (pointerX >= 3) && (pointerX <= (7 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                                && (pointerY >= incFirst + height / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + h))
                        {
                            // A press over the button only moves the highlight. The release test
                            // below also runs handleInput as a fire press, and handleInput acts on
                            // whichever option is set.
                            game.setOption(1);
                        }

                        // was option 1 selected?
                        if ((pointerReleasedFlag) && (pointerX >= 3) && (pointerX <= (7 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                                && (pointerY >= incFirst + height / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + h))
                        {
                            // Release on option 1 confirms it. handleInput then adds one card and
                            // moves to the dealer's turn (12), or to results (215) if the hand is
                            // over 21.
                            game.setOption(1);
                            pointerReleasedFlag = false;
                            simulatedKey = true;
                            handleInput();
                            simulatedKey = false;
                        }
                    }

                    // 2nd option label
                    g.setColor(0xaeaeae);
                    // Option 3 is the lower-left button. On confirm, handleInput adds one card and
                    // stays in this state unless the hand reaches 21 (to 12) or goes over (to
                    // 215).
                    g.fillRoundRect(11, incFirst + height / 2 + 5 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // outer

                    // 2nd option check
                    if (game.getOption() == 3)
                    {
                        g.setColor(0x00ff00);
                        g.fillRoundRect(3, incFirst + height / 2 + (h * 3) / 2 - 3, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 14), h + 6, 5, 5); // check
                    }

                    // 2nd option
                    g.setColor(0x000000);
                    g.fillRoundRect(6, incFirst + height / 2 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // inner
                    g.setColor(0xffffff);
                    handStr = strings.getString(29);
                    textWidth = (f.stringWidth(handStr));

                    g.drawString(handStr, 11 + ((1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20)) / 2 - (textWidth / 2), incFirst + height / 2 + (h * 3) / 2, 0);

                    // was option 2 selected?
                    if ((pointerDown) && (pointerX >= 3) && (pointerX <= (7 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h))
                    {
                        game.setOption(3);
                    }

                    // was option 2 selected?
                    if ((pointerReleasedFlag) && (pointerX >= 3) && (pointerX <= (7 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h))
                    {
                        game.setOption(3);
                        pointerReleasedFlag = false;
                        simulatedKey = true;
                        handleInput();
                        simulatedKey = false;
                    }

                    // 3rd option
                    g.setColor(0xaeaeae);
                    // Option 4 is the lower-right button, placed two dealer steps right of the
                    // centre. On confirm, handleInput moves straight to the dealer's turn.
                    g.fillRoundRect(6 + width / 2 + (dw << 1), incFirst + height / 2 + 5 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5);

                    // 3rd option check
                    if (game.getOption() == 4)
                    {
                        g.setColor(0x00ff00);
                        g.fillRoundRect(-2 + width / 2 + (dw << 1), incFirst - 3 + height / 2 + (h * 3) / 2,
                                (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20) + 6, h + 6, 5, 5); // check
                    }

                    // 3rd option
                    g.setColor(0x000000);
                    g.fillRoundRect(1 + width / 2 + (dw << 1), incFirst + height / 2 + (h * 3) / 2,
                            (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5);
                    g.setColor(0xffffff);
                    handStr = strings.getString(30);
                    textWidth = (f.stringWidth(handStr));

                    g.drawString(handStr, (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20) / 2 - (textWidth / 2),
                            incFirst + height / 2 + (h * 3) / 2, 0);

                    // was option 3 selected?
                    if ((pointerDown) && (pointerX >= (-2 + width / 2 + (dw << 1)))
                            && (pointerX <= (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h))
                    {
                        game.setOption(4);
                    }

                    // was option 3 selected?
                    if ((pointerReleasedFlag) && (pointerX >= (-2 + width / 2 + (dw << 1)))
                            && (pointerX <= (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h))
                    {
                        game.setOption(4);
                        pointerReleasedFlag = false;
                        simulatedKey = true;
                        handleInput();
                        simulatedKey = false;
                    }
                }

                if (game.getState() == 212)
                {

                    // insurance message
                    g.setColor(0xaeaeae);
                    // A grey banner above the choices shows message 31, or message 32 when the
                    // player's hand label is "BJ".
                    g.fillRoundRect(6, incFirst + height / 2 - 5 - h, width - 10, h + 5, 10, 5); // outer
                    g.setColor(0xffffff);
                    handStr = strings.getString(31);
                    if (game.handLabel(1).equals("BJ"))
                    {
                        handStr = strings.getString(32);
                    }
                    textWidth = (f.stringWidth(handStr));

                    g.drawString(handStr, 1 + width / 2 - textWidth / 2, incFirst + height / 2 - h, 0);

                    // 1st option label
                    g.setColor(0xaeaeae);
                    // Option 1 (left) buys insurance and option 2 (right) declines. Their hit
                    // areas reach 5 pixels further right and 6 lower than the three-button layout
                    // of state 11.
                    g.fillRoundRect(11, incFirst + height / 2 + 5 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // outer

                    // 1st option check
                    if (game.getOption() == 1)
                    {
                        g.setColor(0x00ff00);
                        g.fillRoundRect(3, incFirst + height / 2 + (h * 3) / 2 - 3, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 14), h + 6, 5, 5); // check
                    }

                    // 1st option
                    g.setColor(0x000000);
                    g.fillRoundRect(6, incFirst + height / 2 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5); // inner
                    g.setColor(0xffffff);
                    handStr = strings.getString(33);
                    textWidth = (f.stringWidth(handStr));

                    g.drawString(handStr, 11 + ((1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20)) / 2 - (textWidth / 2), incFirst + height / 2 + (h * 3) / 2, 0);

                    // was 1st option selected?
                    if ((pointerDown) && (pointerX >= 3) && (pointerX <= (12 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h + 6))
                    {
                        game.setOption(1);
                    }

                    // was 1st option selected?
                    if ((pointerReleasedFlag) && (pointerX >= 3) && (pointerX <= (12 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h + 6))
                    {
                        game.setOption(1);
                        pointerReleasedFlag = false;
                        simulatedKey = true;
                        handleInput();
                        simulatedKey = false;
                    }

                    // 2nd option
                    g.setColor(0xaeaeae);
                    g.fillRoundRect(6 + width / 2 + (dw << 1), incFirst + height / 2 + 5 + (h * 3) / 2, (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5);

                    // 2nd option check
                    if (game.getOption() == 2)
                    {
                        g.setColor(0x00ff00);
                        g.fillRoundRect(-2 + width / 2 + (dw << 1), incFirst - 3 + height / 2 + (h * 3) / 2,
                                (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20) + 6, h + 6, 5, 5); // check
                    }

                    // 2nd option
                    g.setColor(0x000000);
                    g.fillRoundRect(1 + width / 2 + (dw << 1), incFirst + height / 2 + (h * 3) / 2,
                            (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20), h, 5, 5);
                    g.setColor(0xffffff);
                    handStr = strings.getString(34);
                    textWidth = (f.stringWidth(handStr));

                    g.drawString(handStr, (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20) / 2 - (textWidth / 2),
                            incFirst + height / 2 + (h * 3) / 2, 0);

                    // was 2nd option selected?
                    if ((pointerDown) && (pointerX >= (-2 + width / 2 + (dw << 1)))
                            && (pointerX <= (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h + 6))
                    {
                        game.setOption(2);
                    }

                    // was 2nd option selected?
                    if ((pointerReleasedFlag) && (pointerX >= (-2 + width / 2 + (dw << 1)))
                            && (pointerX <= (6 + width / 2 + (dw << 1)) + (1 + width / 2 - (computerCardsTotal + 2) * dw / 2 + (j - 1) * dw - 20))
                            && (pointerY >= incFirst + height / 2 + (h * 3) / 2 - 3) && (pointerY <= incFirst + height / 2 + 5 + (h * 3) / 2 + h + 6))
                    {
                        game.setOption(2);
                        pointerReleasedFlag = false;
                        simulatedKey = true;
                        handleInput();
                        simulatedKey = false;
                    }
                }

                // show results
                if ((game.getState() == 215) || (game.getState() == 216))
                {
                    // Each pass draws the text up to the next '|' and stops once the remaining
                    // text has no '|'. So "A|B|" draws A and B, and a string with no '|' is drawn
                    // once whole. k moves each line down one row.
                    String results = game.describeResult();
                    int k = 0;

                    do
                    {
                        String key;

                        if (results.indexOf("|") >= 0)
                        {
                            key = results.substring(0, results.indexOf("|"));
                            results = results.substring(results.indexOf("|") + 1);
                        }
                        else
                        {
                            key = results;
                        }

                        textWidth = f.stringWidth(key);

                        g.setColor(0xaeaeae);
                        // Each line sits on a grey box with a black box drawn over it 5 pixels
                        // left and up, giving a shadow.
                        g.fillRoundRect(1 + width / 2 - textWidth / 2, incFirst + height / 2 - (h * 3) / 2 + (k * h) + backgroundImage.getHeight() / 2, (textWidth + 10), h, 10, 10);
                        g.setColor(0x000000);
                        g.fillRoundRect(1 + width / 2 - textWidth / 2 - 5, incFirst + height / 2 - 5 - (h * 3) / 2 + (k * h) + backgroundImage.getHeight() / 2, (textWidth + 10), h, 10, 10);
                        g.setColor(0xffffff);
                        g.drawString(key, (1 + width / 2 - textWidth / 2), incFirst + height / 2 - (h * 3) / 2 + (k * h) + backgroundImage.getHeight() / 2 - 3, 0);

                        k++;
                    }
                    while (results.indexOf("|") >= 0);
                }

                // show press any key
                if (game.isRoundOver())
                {
                    // Strings 4 and 16 are centred one and three rows below the middle of the
                    // space left after incFirst. Each has a white box with 2 pixels of margin
                    // behind it.
                    g.setColor(0xffffff);
                    g.fillRect(((width - 1 - f.stringWidth(strings.getString(4))) / 2) - 2, ((height - incFirst - h) / 2 + h) - 1, (f.stringWidth(strings.getString(4)) + 4), h + 2);
                    g.fillRect(((width - 1 - f.stringWidth(strings.getString(16))) / 2) - 2, ((height - incFirst - h) / 2 + h * 3) - 1, (f.stringWidth(strings.getString(16)) + 4), h + 2);
                    g.setColor(0x000000);
                    g.drawString(strings.getString(4), ((width - 1 - f.stringWidth(strings.getString(4))) / 2),
                            (height - incFirst - h) / 2 + h, Graphics.TOP | Graphics.LEFT);
                    g.drawString(strings.getString(16), ((width - 1 - f.stringWidth(strings.getString(16))) / 2),
                            (height - incFirst - h) / 2 + h * 3, Graphics.TOP | Graphics.LEFT);

                }

                return;
        }
    }

    /**
     * Draws the banner, the optional trial line and one row per menu item. It also hit-tests taps
     * against each item's highlight bar as it goes.
     */
    private void paintMenu(Graphics g)
    {

        int width = screenWidth;
        int height = screenHeight;
        Font f = g.getFont();
        int h = f.getHeight();

        // Runs on the first paint only. It adds "O" characters until the string is wider than the
        // screen minus 10. With 10-pixel glyphs on a 240-wide screen, 24 characters are wider than
        // 230, so charsPerLine becomes 23.
        if (charsPerLine == 0)
        {
            String s = "";
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            f = g.getFont();

            for (int i = 1; i < 80; i++)
            {
                s += "O";
                if (f.stringWidth(s) > (screenWidth - 10))
                {
                    charsPerLine = i - 1;
                    break;
                }
            }

            // h here is the height of the font in use when paintMenu began, not the bold font just
            // set. With a 60-pixel banner, a 320 screen and h 16, this gives 260 / 18 - 1 = 13
            // rows.
            visibleRows = (screenHeight - wapfrogImage.getHeight()) / (h + 2) - 1;
        }

        int mtextwidth = 0;

        // background
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // top logo
        g.drawImage(wapfrogImage, 0 + width / 2 - wapfrogImage.getWidth() / 2, 0, 0);

        // In the trial version, a line under the banner shows strings 19 and 20 around the
        // remaining credits.
        if (!fullVersion)
        {

            // trial game credits message
            String mtext = strings.getString(19) + ", " + credits + " " + strings.getString(20);
            mtextwidth = f.stringWidth(mtext); // compute the width of the header

            g.setColor(0x000000);
            g.fillRect(0 + width / 2 - mtextwidth / 2, h + 0, mtextwidth, h);
            g.setColor(0xffffff);
            g.drawString(mtext, 0 + width / 2 - mtextwidth / 2, h + 0, Graphics.TOP | Graphics.LEFT);
        }

        // Items start right under the banner, one every h + 2 pixels. The touch tests use the same
        // row maths.
        int topMargin = 0 + wapfrogImage.getHeight();

        for (int i = 0; i < menu.getCount(); i++)
        {
            String s = menu.getItem(i);

            // An item longer than charsPerLine shows only a window starting at scrollOffset, cut
            // back to its last space. With charsPerLine 10 and "abc def ghijk lmno", offset 0
            // shows "abc def", offset 7 shows " ghijk", offset 13 shows " lmno", and offset 18
            // wraps to 0.
            if (s.length() > charsPerLine)
            {
                if (scrollOffset >= s.length())
                {
                    scrollOffset = 0;
                }

                try
                {
                    // If a full window does not fit before the end of the item, the tail from
                    // scrollOffset to the end is shown instead.
                    if (s.length() >= (scrollOffset + charsPerLine))
                    {
                        s = s.substring(scrollOffset, (scrollOffset + charsPerLine));
                        int lastSpace = s.lastIndexOf(' ');

                        if (lastSpace > 0)
                        {
                            s = s.substring(0, lastSpace);
                        }
                    }
                    else
                    {
                        s = s.substring(scrollOffset, s.length());
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception (ad text length; " + scrollOffset + ", " + (scrollOffset + charsPerLine - 1) + ", " + s.length() + "); " + e.toString());
                }

                // scrollTicks rises once per long item per paint. After 100 ticks the window moves
                // on by the length of the text just shown, so the next frame starts where this
                // one's text ended.
                if (++scrollTicks > 100)
                {
                    scrollTicks = 0;
                    scrollOffset += s.length();
                }
            }

            // item text
            int itemWidth = 0;
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

            g.setFont(font);
            itemWidth = g.getFont().stringWidth(s);

            // maxMenuWidth only grows. Every highlight bar and touch zone uses the widest item
            // measured so far, so the bars line up.
            maxMenuWidth = (maxMenuWidth < itemWidth ? itemWidth : maxMenuWidth);

            // selected item
            int itemHeight = h;
            int itemX = width / 2 - itemWidth / 2;

            if (menu.getSelected() == i)
            {
                g.setColor(0x7aaf24);
                // The bar is 10 pixels wider than the widest item and one text row high. Selected
                // text is white, and other items are light grey.
                g.fillRect((width / 2 - maxMenuWidth / 2) - 5, topMargin + i * (itemHeight + 2), maxMenuWidth + 10, itemHeight);
                g.setColor(0xffffff);
            }
            else
            {
                g.setColor(0xdddddd);
            }

            // can select menu item using touch
            if ((pointerDown) && (pointerX >= ((width / 2 - maxMenuWidth / 2) - 5)) && (pointerX <= ((width / 2 - maxMenuWidth / 2) - 5) + maxMenuWidth + 10)
                    && (pointerY >= topMargin + i * (itemHeight + 2)) && (pointerY <= (topMargin + i * (itemHeight + 2)) + itemHeight))
            {
                // A press or drag over a row only moves the selection, so the highlight follows
                // the finger.
                menu.select(i);
            }

            // can even click
            if ((pointerReleasedFlag) && (pointerX >= ((width / 2 - maxMenuWidth / 2) - 5)) && (pointerX <= ((width / 2 - maxMenuWidth / 2) - 5) + maxMenuWidth + 10)
                    && (pointerY >= topMargin + i * (itemHeight + 2)) && (pointerY <= (topMargin + i * (itemHeight + 2)) + itemHeight))
            {
                // Release over a row selects it and runs handleInput as a fire press. The menu
                // branch there then acts on the selected index.
                menu.select(i);
                simulatedKey = true;
                pointerReleasedFlag = false;
                handleInput();
                simulatedKey = false;
            }

            g.drawString(s, itemX, topMargin + i * (itemHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws (or re-draws) scores list
     */
    private void paintHighScores(Graphics g)
    {

        // Draws up to 10 scores in the same banner-and-panel frame as the text page. In state 7 it
        // adds the pause box on top.
        HighScore score;

        int width = screenWidth;
        int height = screenHeight;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int h = f.getHeight();

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // background
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // top logo
        g.drawImage(wapfrogImage, 0 + width / 2 - wapfrogImage.getWidth() / 2, 0, 0);

        int topMargin = 0 + wapfrogImage.getHeight();

        // list background
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0x7aaf24);
        // The green panel is visibleRows + 2 rows tall, which covers the title row and the score
        // rows.
        g.fillRect(0, topMargin, (screenWidth), (1 + (visibleRows + 2) * h));

        // arrows
        if (scrollPosition > 0)
        {
            // The up arrow shows whenever the list is scrolled past its first row.
            g.drawImage(arrowUpImage, screenWidth - arrowUpImage.getWidth() - 2, topMargin + h + 2, 0);
        }

        // Uses the same bound as the scroll-down key. With lineCount 10 and visibleRows 4, the
        // arrow shows while scrollPosition is 4 or less.
        if (scrollPosition <= (lineCount - visibleRows - 2))
        {
            g.drawImage(arrowDownImage, screenWidth - arrowDownImage.getWidth() - 2, topMargin + (h * (visibleRows + 2)) + 2 - arrowDownImage.getHeight(), 0);
        }

        // title
        g.setColor(0x000000);
        g.fillRect(1, topMargin + 1, (screenWidth - 2), (h + 2));
        g.setColor(0xffffff);
        g.drawString(strings.getString(5), 5, topMargin + 2, Graphics.TOP | Graphics.LEFT);

        // Rows stop at the last of the 10 entries, as the pause screen keeps the lineCount and
        // scrollPosition of the page it was paused on; showHighScores sets lineCount to 10.
        for (int j = scrollPosition; (j < scrollPosition + visibleRows + 1) && (j < lineCount) && (j < highScores.length); j++)
        {
            // Ranks are numbered from 1, shown as "1. " to "10. ".
            String position = "" + (j + 1) + ". ";

            score = highScores[j];
            String name = score.name;
            String points = " " + score.score;

            int pointswidth = 0;

            g.setColor(0xffffff);

            pointswidth = f.stringWidth(points);
            // Names start just after the width of "10. ", so they line up whatever the rank's
            // width.
            int x1 = f.stringWidth("10. ") + 5;
            // Scores are right-aligned, leaving room for the scroll arrow image at the right edge.
            int x2 = width - pointswidth - 5 - arrowUpImage.getWidth() - 2;

            g.drawString(position, 5, topMargin + 1 + (j - scrollPosition + 1) * h, Graphics.TOP | Graphics.LEFT);
            g.drawString(name, x1, topMargin + 1 + (j - scrollPosition + 1) * h, Graphics.TOP | Graphics.LEFT);
            g.drawString(points, x2, topMargin + 1 + (j - scrollPosition + 1) * h, Graphics.TOP | Graphics.LEFT);
        }

        // draw pause message
        if (game.getState() == 7)
        {
            // String 6 goes one row above the centre and string 7 at the centre, both starting at
            // the same x. The black box around them is sized from string 7's width.
            String mtext = strings.getString(7);
            int textwidth = f.stringWidth(mtext);
            int mtextheight = h;

            g.setColor(0x000000);
            g.fillRect((width / 2 - (textwidth / 2) - 5), ((height / 2) - h - 5), textwidth + 10,
                    ((mtextheight << 1) + 10));
            g.setColor(0xffffff);
            g.drawString(mtext, width / 2 - (textwidth / 2), height / 2, Graphics.TOP | Graphics.LEFT);
            mtext = strings.getString(6);
            g.drawString(mtext, width / 2 - (textwidth / 2), (height / 2) - h, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the same frame as the high scores but draws headerText and the wrapped pageLines.
     */
    private void paintTextPage(Graphics g)
    {
        int width = screenWidth;
        int height = screenHeight;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int h = f.getHeight();

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // background
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // top logo
        g.drawImage(wapfrogImage, 0 + width / 2 - wapfrogImage.getWidth() / 2, 0, 0);

        int topMargin = 0 + wapfrogImage.getHeight();

        // page background
        g.setColor(0x7aaf24);
        g.fillRect(0, topMargin, (screenWidth), (1 + (visibleRows + 2) * h));

        // arrows
        if (scrollPosition > 0)
        {
            g.drawImage(arrowUpImage, screenWidth - arrowUpImage.getWidth() - 2, topMargin + h + 2, 0);
        }

        if (scrollPosition <= (lineCount - visibleRows - 2))
        {
            g.drawImage(arrowDownImage, screenWidth - arrowDownImage.getWidth() - 2, topMargin + (h * (visibleRows + 2)) + 2 - arrowDownImage.getHeight(), 0);
        }

        // title
        g.setColor(0x000000);
        g.fillRect(1, topMargin + 1, (screenWidth - 2), (h + 2));
        g.setColor(0xffffff);
        g.drawString(headerText, 5, topMargin + 2, Graphics.TOP | Graphics.LEFT);

        // Shows up to visibleRows + 1 lines from scrollPosition, stopping at lineCount, which
        // wrapText set.
        for (int j = scrollPosition; (j < scrollPosition + visibleRows + 1) && (j < lineCount); j++)
        {
            g.drawString(pageLines[j], 5, topMargin + 1 + (j - scrollPosition + 1) * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called once per tick. It plays any sound name the game has queued, then advances the current
     * state. Most branches end with a repaint.
     */
    public final void updateFrame()
    {
        // The game's message is used as a sound file name and cleared after playing, so each
        // message sounds once.
        if (!game.getMessage().equals(""))
        {
            this.playSound(game.getMessage());
            game.clearMessage();
        }
        switch (game.getState())
        {
            case 1:
                game.applyAction();
                this.repaint();
                return;

            case 2:

                // can't bet if bank is so low
                if (game.getChips() <= 0)
                {
                    // A bank of zero or less ends the round before any bet is taken.
                    game.endRound();
                }

                // The bet is capped at the chips, so a bet of 50 with 30 chips becomes 30.
                if (game.getBet() > game.getChips())
                {
                    game.setBet(game.getChips());
                }

                game.applyAction();
                this.repaint();
                return;

            case 4:
                // In this state a pending tap is handled as a fire press. States 5, 13, 215 and
                // 216 below do the same.
                if (pointerReleasedFlag)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = true;
                    handleInput();
                    simulatedKey = false;
                }

                this.repaint();
                return;

            case 5:

                if (pointerReleasedFlag)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = true;
                    handleInput();
                    simulatedKey = false;
                }

                this.repaint();
                return;

            case 6:
                game.applyAction();
                this.repaint();
                return;

            case 7:
                this.repaint();
                return;

            case 8:
                this.repaint();
                return;

            case 11:
                this.repaint();
                return;

            case 12:

                // The dealer acts once every 11 frames: the counter rises to 11, passes 10 and is
                // reset.
                frameCounter++;

                if (frameCounter > 10)
                {
                    frameCounter = 0;

                    // dealer draws below 17
                    if (game.handValue(0) < 17)
                    {
                        // The dealer draws while the hand is under 17. At 17 or more, play moves
                        // to results (215).
                        playSound(clickSoundFile);
                        game.addCard(0);
                    }
                    else
                    {
                        game.setState(215);
                    }
                }

                this.repaint();

                return;

            case 13:
                if (pointerReleasedFlag)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = true;
                    handleInput();
                    simulatedKey = false;
                }

                game.applyAction();
                this.repaint();
                return;

            case 14:
                game.applyAction();
                this.repaint();
                return;

            case 15:
                game.applyAction();
                this.repaint();
                playSound(menuSoundFile);
                return;

            case 110:

                // Dealing runs for 21 frames: the counter rises by 2 per frame and passes 40 at
                // 42. Step frameCounter / 10 uncovers the player's two cards, then the dealer's
                // open card and then the face-down card.
                frameCounter += 2;

                // When dealing ends, any tap made during the animation is dropped so it does not
                // confirm the next screen.
                if (frameCounter > 40)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = false;
                    frameCounter = 0;
                    // "TJQK" holds the names of the ten-value cards. An open ten-value card and a
                    // dealer total of 21 end the round at once with the error sound. An ace that
                    // cannot be insured is not a member of this set, so it skips that check.
                    final String vals = "TJQK";
                    String openCard = game.cardName(game.getCard(0, 1));

                    // If the dealer's open card is an ace and half the bet can be paid from the
                    // chips, the insurance offer (212) opens with option 1 preselected. Otherwise
                    // the round goes on as for any other open card.
                    if (openCard.equals("A") && game.getChips() >= game.getBet() / 2)
                    {
                        game.setOption(1);
                        game.setState(212);
                    }
                    else
                    {
                        if (vals.indexOf(openCard) >= 0
                                && game.handValue(0) == 21)
                        {
                            game.setState(215);
                            playSound(errorSoundFile);
                            return;
                        }
                        else if (game.handValue(1) == 21)
                        {
                            // Without a dealer 21, a player total of 21 ends the round at once
                            // with the win sound.
                            game.setState(215);
                            playSound(winSoundFile);
                            return;
                        }
                        else
                        {
                            // Otherwise the choice screen opens with option 4, the lower-right
                            // button, highlighted.
                            game.setOption(4);
                            game.setState(11);
                        }
                    }
                }

                // Clicks play at counter values 2, 12, 22 and 32, one for each card dealt. After
                // the reset at 42 the counter is 0, and (0 - 2) % 10 is not 0, so no fifth click
                // plays.
                if (((frameCounter - 2) % 10) == 0)
                {
                    playSound(clickSoundFile);
                }

                this.repaint();

                return;

            case 212:
                this.repaint();
                return;

            case 215:

                // A tap on the results screen acts as fire. handleInput then pays out and starts
                // the next bet or ends the game.
                if (pointerReleasedFlag)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = true;
                    handleInput();
                    simulatedKey = false;
                }

                game.applyAction();
                this.repaint();

                return;

            case 216:

                if (pointerReleasedFlag)
                {
                    pointerReleasedFlag = false;
                    simulatedKey = true;
                    handleInput();
                    simulatedKey = false;
                }

                game.applyAction();
                this.repaint();

                break;

            default:
                break;
        }
    }

    /**
     * Tests each state in turn. Most branches return early when the key bits are the same as the
     * last poll and the call is not simulated. A branch that changes the state can let a later
     * branch in the same call act on the new state. Each getKeyStates call also uses up any queued
     * number key.
     */
    public final void handleInput()
    {
        int keyStates;
        String v;

        // betting
        if (game.getState() == 2)
        {

            keyStates = this.getKeyStates();

            // Holding a key acts once. Only a change in the bits passes unless the call comes from
            // a tap or keyPressed.
            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // Up, down and fire become game actions 3, 4 and 10 through setAction. updateFrame
            // calls applyAction in the betting state.
            if (((keyStates & GameCanvas.UP_PRESSED) != 0) || (simulatedKey && pendingAction == actionUp))
            {
                game.setAction(3);
            }

            if (((keyStates & GameCanvas.DOWN_PRESSED) != 0) || (simulatedKey && pendingAction == actionDown))
            {
                game.setAction(4);
            }

            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey && pendingAction == actionFire))
            {
                // frameCounter is reset so the dealing animation that follows starts from step 0.
                game.setAction(10);
                frameCounter = 0;
            }
        }

        if (game.getState() == 12)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // In the dealer's turn a key change only adds to frameCounter. keyPressed calls this
            // on every key, so pressing keys brings the next dealer draw closer.
            frameCounter++;
        }

        if (game.getState() == 13)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            frameCounter++;
            // Fire or a simulated press on screen 13 goes back to betting.
            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                game.setState(2);
            }
        }

        // round results
        if (game.getState() == 215)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            frameCounter++;
            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                // The round's payout is added to the chips first. An insured bet against a dealer
                // hand labelled "BJ" also gets the bet back: with a bet of 20, 10 was charged when
                // insurance was bought and 20 is added here.
                game.setChips(game.getChips() + game.getPayout());

                if (game.isInsured() && (game.handLabel(0).equals("BJ")))
                {
                    game.setChips(game.getChips() + game.getBet());
                }

                // The shuffle sound plays only when shuffleIfNeeded reports that it shuffled.
                if (game.shuffleIfNeeded())
                {
                    playSound(shuffleSoundFile);
                }

                game.setInsured(false);

                // Play continues to the next bet while the counter is at most 20 and chips remain.
                // Otherwise the chips are stored as the score, the counter is capped at 20, and
                // the game-over state is entered.
                if ((game.getCounter() <= Blackjack.getRoundLimit()) && (game.getChips() > 0))
                {
                    game.setState(2); // more cards
                }
                else
                {
                    game.setScore(game.getChips());
                    game.endRound(); // round over
                    if (game.getCounter() > Blackjack.getRoundLimit())
                    {
                        game.resetCounter(Blackjack.getRoundLimit());
                    }

                    game.setState(216); // game over
                }
            }
        }

        if (game.getState() == 216)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // On the game-over screen any key change, or a tap, goes straight back to betting.
            game.setState(2); // more cards
        }

        // player's choice
        if (game.getState() == 11)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // Left and right both swap the lower pair 3 and 4. Option 2 jumps to 1 only when
            // isOneCardAllowed is true.
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 2:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    case 3:
                        game.setOption(4);
                        break;
                    case 4:
                        game.setOption(3);
                        break;
                    default:
                        break;
                }
            }

            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 2:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    case 3:
                        game.setOption(4);
                        break;
                    case 4:
                        game.setOption(3);
                        break;
                    default:
                        break;
                }
            }

            // Up and down move between option 1 on the top row and the lower row. The top option
            // is reachable only when isOneCardAllowed is true, which is also when it is drawn.
            if ((keyStates & GameCanvas.UP_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(3);
                        break;
                    case 2:
                        game.setOption(4);
                        break;
                    case 3:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    case 4:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    default:
                        break;
                }
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(3);
                        break;
                    case 2:
                        game.setOption(4);
                        break;
                    case 3:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    case 4:
                        if (game.isOneCardAllowed())
                        {
                            game.setOption(1);
                        }
                        break;
                    default:
                        break;
                }
            }

            frameCounter++;

            // Confirming resets frameCounter, so when the next state is 12 the dealer's first draw
            // comes after a full 11 frames.
            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                frameCounter = 0;
                // Each confirmation adds base * (base + 1) to the score; for example, a base value
                // of 3 adds 12.
                game.setScore(game.getScore() + game.getBaseValue() * (game.getBaseValue() + 1));

                switch (game.getOption())
                {
                    // Option 1 adds exactly one card. The player then stands (state 12) unless the
                    // card takes the hand over 21 (state 215).
                    case 1:
                        playSound(clickSoundFile);
                        game.addCard(1);
                        if (game.handValue(1) <= 21)
                        {
                            game.setState(12);
                        }
                        if (game.handValue(1) > 21)
                        {
                            game.setState(215);
                        }
                        break;
                    // Option 3 adds a card and stays in this state for another choice. A total of
                    // exactly 21 passes to the dealer, and a total over 21 goes to results.
                    case 3:
                        playSound(clickSoundFile);
                        game.addCard(1);
                        if (game.handValue(1) == 21)
                        {
                            game.setState(12);
                        }
                        if (game.handValue(1) > 21)
                        {
                            game.setState(215);
                        }
                        break;
                    // Option 4 takes no card and hands play to the dealer.
                    case 4:
                        game.setState(12);
                        break;
                    default:
                        break;
                }
            }
        }

        // insurance offer
        if (game.getState() == 212)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // With two choices, every direction key toggles between option 1 and option 2.
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(2);
                        break;
                    case 2:
                        game.setOption(1);
                        break;
                    default:
                        break;
                }
            }

            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(2);
                        break;
                    case 2:
                        game.setOption(1);
                        break;
                    default:
                        break;
                }
            }

            if ((keyStates & GameCanvas.UP_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(2);
                        break;
                    case 2:
                        game.setOption(1);
                        break;
                    default:
                        break;
                }
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
            {
                switch (game.getOption())
                {
                    case 1:
                        game.setOption(2);
                        break;
                    case 2:
                        game.setOption(1);
                        break;
                    default:
                        break;
                }
            }

            frameCounter++;

            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                frameCounter = 0;
                game.setScore(game.getScore() + game.getBaseValue() * (game.getBaseValue() + 1));

                switch (game.getOption())
                {
                    // Buying insurance marks the hand and takes half the bet from the chips by
                    // integer division. The payback happens in the results branch.
                    case 1:
                        game.setInsured(true);
                        game.setChips(game.getChips() - game.getBet() / 2);
                        break;
                    default:
                        break;
                }

                // If either hand already totals 21 there is nothing to choose, so play goes
                // straight to results.
                if (game.handValue(0) != 21 && game.handValue(1) != 21)
                {
                    game.setOption(4);
                    game.setState(11);
                }
                else
                {
                    game.setState(215);
                }
            }
        }

        if (game.getState() == 13)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                this.setScreen(1);
            }
        }

        if (game.getState() == 5)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                // Fire or a tap on screen 5 moves to screen 13.
                this.setScreen(13);
            }
        }

        // main menu
        if (game.getState() == 1)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // Menu navigation
            if ((keyStates & GameCanvas.UP_PRESSED) != 0)
            {
                playSound(menuSoundFile);
                menu.moveUp();
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
            {
                playSound(menuSoundFile);
                menu.moveDown();
            }

            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                playSound(menuSoundFile);

                switch (menu.getSelected())
                {
                    // Item 0 starts a game unless the trial has run out, 1 and 2 open other
                    // screens, 3 opens high scores, 4 toggles sound, 5 shows help and 6 opens
                    // screen 3.
                    case 0:
                        this.hideMainMenuCommands();
                        game.setLimit(50);

                        // The trial counts as spent only when this is not the full version, the
                        // "shareware" setting is not "no", and credits are zero or less. The game
                        // limit is set to 50 before this check, even when screen 16 is shown
                        // instead.
                        boolean trialExpired = !this.isFullVersion() && !this.getSetting("shareware").equals("no") && credits <= 0;

                        if (!trialExpired)
                        {
                            this.startNewGame(); // start game
                            playSound(shuffleSoundFile);
                            break;
                        }
                        this.setScreen(16);
                        break;
                    case 1:
                        this.setScreen(9);
                        break;
                    case 2:
                        // When a message is set, item 2 opens screen 20; otherwise it opens screen
                        // 10.
                        if (hasMessage)
                        {
                            this.setScreen(20);
                            break;
                        }
                        this.setScreen(10);
                        break;
                    case 3:
                        this.showHighScores();
                        break;
                    case 4:
                        // Flips between 1 and 0 and saves the new value as text.
                        soundEnabled = 1 - soundEnabled;
                        v = "" + soundEnabled;

                        try
                        {
                            RecordStore recordStore = RecordStore.openRecordStore("options", true);
                            byte[] data = v.getBytes();

                            if (recordStore.getNumRecords() == 0)
                            {
                                recordStore.addRecord(data, 0, data.length);
                            }
                            else
                            {
                                // Record 1 is the first record added to an empty store, so
                                // rewriting it replaces the stored flag instead of adding a new
                                // record. A store error is ignored and only the in-memory flag
                                // changes.
                                recordStore.setRecord(1, data, 0, data.length);
                            }
                            recordStore.closeRecordStore();
                        }
                        catch (RecordStoreException e)
                        {
                        }

                        this.updateOptionsLabel();

                        break;
                    case 5:
                        this.showHelp();

                        break;
                    case 6:
                        this.setScreen(3);
                        game.setLimit(0);

                        break;
                    default:
                        break;
                }
            }
        }

        if (game.getState() == 4)
        {

            keyStates = this.getKeyStates();

            if (lastKeyStates == keyStates && !simulatedKey)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            // Leaving screen 4 returns to the menu and sets the game limit to 50.
            if (((keyStates & GameCanvas.FIRE_PRESSED) != 0) || (simulatedKey))
            {
                game.setState(1);
                game.setLimit(50);
            }
        }

        // scrollable pages
        if (game.getState() == 8 || game.getState() == 6)
        {

            keyStates = this.getKeyStates();

            // This check has no simulatedKey bypass, so taps do not scroll these pages; only key
            // changes do.
            if (lastKeyStates == keyStates)
            {
                lastKeyStates = keyStates;
                return;
            }

            lastKeyStates = keyStates;

            if ((keyStates & GameCanvas.UP_PRESSED) != 0)
            {
                scrollPosition -= (scrollPosition > 0 ? 1 : 0);
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0)
            {
                // Scrolling down stops at lineCount - visibleRows - 1. With 10 scores and
                // visibleRows 4 it stops at position 5, which shows rows 5 to 9, so the last row
                // is visible.
                scrollPosition += (scrollPosition <= (lineCount - visibleRows - 2)) ? 1 : 0;
            }
        }

        // The final poll records the current bits, so the next call's change check compares
        // against them even when no branch above matched.
        keyStates = this.getKeyStates();

        if (lastKeyStates == keyStates && !simulatedKey)
        {
            lastKeyStates = keyStates;
            return;
        }

        lastKeyStates = keyStates;
    }

    /**
     * Number keys 2, 4, 5, 6 and 8 queued by keyPressed replace the polled bits with one up, left,
     * fire, right or down bit. Other keys leave the polled bits as they are. The queue is cleared
     * here, so only the first poll after a press sees it.
     */
    public final int getKeyStates()
    {
        int inputState = super.getKeyStates();

        // map number keys to game actions
        switch (pendingKey)
        {
            case Canvas.KEY_NUM2:
                inputState = GameCanvas.UP_PRESSED;
                break;
            case Canvas.KEY_NUM4:
                inputState = GameCanvas.LEFT_PRESSED;
                break;
            case Canvas.KEY_NUM5:
                inputState = GameCanvas.FIRE_PRESSED;
                break;
            case Canvas.KEY_NUM6:
                inputState = GameCanvas.RIGHT_PRESSED;
                break;
            case Canvas.KEY_NUM8:
                inputState = GameCanvas.DOWN_PRESSED;
                break;
            default:
                break;
        }

        pendingKey = -1;

        return inputState;
    }

    /**
     * Queues the key for the next poll. In states 12, 13, 4 and 5 it also runs handleInput right
     * away as a simulated press, so any key acts on those screens.
     */
    protected final void keyPressed(int key)
    {
        pendingKey = key;
        String keyString;

        if (game.getState() == 2)
        {
            keyString = this.getKeyName(key).toUpperCase();
        }

        if (game.getState() == 12)
        {
            pointerReleasedFlag = false;
            simulatedKey = true;
            handleInput();
            simulatedKey = false;
        }

        if (game.getState() == 13)
        {
            pointerReleasedFlag = false;
            simulatedKey = true;
            handleInput();
            simulatedKey = false;
        }

        if (game.getState() == 4)
        {
            pointerReleasedFlag = false;
            simulatedKey = true;
            handleInput();
            simulatedKey = false;
        }

        if (game.getState() == 5)
        {
            pointerReleasedFlag = false;
            simulatedKey = true;
            handleInput();
            simulatedKey = false;
        }
    }

    public final int getLimit()
    {
        return game.getLimit();
    }

    public final boolean isRoundOver()
    {
        return game.isRoundOver();
    }

    /**
     * Exposes the game's score, which holds the final chips at game over.
     */
    public final int getFinalScore()
    {
        return game.getScore();
    }

    /**
     * The screen number and the game state are the same value; setScreen below writes it without
     * changing any commands.
     */
    public final int getScreen()
    {
        return game.getState();
    }

    public final void setScreen(int screen)
    {
        game.setState(screen);
    }

    /**
     * Returns to the menu state and adds the menu command. The trial version also gets the exit
     * command.
     */
    public final void showMainMenu()
    {
        this.setScreen(1);
        this.addCommand(menuCommand);
        if (!fullVersion)
        {
            this.addCommand(exitCommand);
        }
    }

    public final void hideMainMenuCommands()
    {
        this.removeCommand(menuCommand);
        if (!fullVersion)
        {
            this.removeCommand(exitCommand);
        }
    }

    /**
     * lineCount is set to the ten score slots and scrolling starts at the top. Five commands are
     * added, and hideHighScores removes the same five.
     */
    public final void showHighScores()
    {
        this.hideMainMenuCommands();
        this.setScreen(6);
        lineCount = highScores.length;
        scrollPosition = 0;
        this.addCommand(dealCommand);
        this.addCommand(helpCommand);
        this.addCommand(backCommand);
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
    }

    public final void hideHighScores()
    {
        // showMainMenu runs first, so the state is already 1 before the high-score commands are
        // removed.
        this.showMainMenu();

        this.removeCommand(dealCommand);
        this.removeCommand(helpCommand);
        this.removeCommand(backCommand);
        this.removeCommand(selectCommand);
        this.removeCommand(cancelCommand);
    }

    public final void showPauseMenu()
    {

        // The pause screen is state 7, which paintHighScores draws with the pause box; only the no
        // and yes commands are added.
        this.hideMainMenuCommands();
        this.setScreen(7);
        this.addCommand(noCommand);
        this.addCommand(yesCommand);
    }

    public final void hidePauseMenu()
    {
        this.removeCommand(noCommand);
        this.removeCommand(yesCommand);
    }

    /**
     * Copies names and scores into the existing HighScore objects one by one. The argument must
     * hold at least as many entries as highScores.
     */
    public final void copyHighScores(HighScore[] scores)
    {

        for (int i = 0; i < highScores.length; i++)
        {
            highScores[i].name = scores[i].name;
            highScores[i].score = scores[i].score;
        }
    }

    /**
     * Adds the in-game commands, then sets the limit to 50, resets the game and opens betting, in
     * that order.
     */
    public final void startNewGame()
    {

        // show command controls
        this.addCommand(continueCommand);
        this.addCommand(retryCommand);

        game.setLimit(50);
        game.reset();
        game.startBetting();
    }

    public final void stopNewGame()
    {

        // hide commands
        this.removeCommand(continueCommand);
        this.removeCommand(retryCommand);
    }

    /**
     * The help page uses title string 8 and text string 9, wrapped to charsPerLine.
     */
    public final void showHelp()
    {

        this.hideMainMenuCommands();
        headerText = strings.getString(8);
        wrapText(strings.getString(9));
        this.setScreen(8);
        this.addCommand(aboutCommand);
        if (!fullVersion)
        {
            this.addCommand(exitCommand);
        }
        this.addCommand(creditsCommand);
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
    }

    public final void hideHelp()
    {

        this.showMainMenu();

        this.removeCommand(aboutCommand);
        if (!fullVersion)
        {
            this.removeCommand(exitCommand);
        }
        this.removeCommand(creditsCommand);
        this.removeCommand(selectCommand);
        this.removeCommand(cancelCommand);
    }

    /**
     * hideHelp adds the main menu commands again through showMainMenu, so they must be removed
     * after it.
     */
    public final void showAbout()
    {

        this.hideHelp();
        this.hideMainMenuCommands();

        headerText = strings.getString(10);
        wrapText(strings.getString(11));
        this.setScreen(8);
        this.addCommand(okCommand);
        this.addCommand(selectCommand);
        this.addCommand(cancelCommand);
    }

    public final void hideAbout()
    {
        this.showMainMenu();
        this.removeCommand(okCommand);
        this.removeCommand(selectCommand);
        this.removeCommand(cancelCommand);
    }

    /**
     * Shows a wrapped message under title string 12 without changing any commands.
     */
    public final void showMessage(String s)
    {
        headerText = strings.getString(12);
        wrapText(s);
        this.setScreen(8);
    }

    /**
     * Walks the text and remembers the last space or newline as the break point. A line is cut
     * when more than charsPerLine characters have passed since it began, at a newline, or at the
     * last character. With charsPerLine 5, "ab cd efgh" gives "ab cd" and "efgh"; the space at the
     * break is dropped.
     */
    private static void wrapText(String s)
    {

        int i = 0;
        int wrappingHere = 0;
        int wrapped = 0;
        int breakCharacter = 0;

        for (i = 0; i < s.length(); i++)
        {
            if (s.substring(i, i + 1).equals(" "))
            {
                breakCharacter = i;
            }

            if (s.substring(i, i + 1).equals("\n"))
            {
                breakCharacter = i;
            }

            // Lines are cut on three triggers, tested on each character: too long, a newline, or
            // the end of the text.
            if (((i - wrappingHere) > charsPerLine)
                    || (s.substring(i, i + 1).equals("\n"))
                    || (i == s.length() - 1))
            {
                if (s.substring(i, i + 1).equals("\n"))
                {
                    i++;
                }

                // At the last character the break is moved past it, so the final line keeps its
                // last character.
                if (i == s.length() - 1)
                {
                    breakCharacter = i + 1;
                }

                // A line with no space to break at ends before character i, which starts the
                // next line, so a word longer than a line keeps all its characters.
                if ((breakCharacter == wrappingHere) && ((i - wrappingHere) > charsPerLine))
                {
                    breakCharacter = i - 1;
                    pageLines[wrapped] = s.substring(wrappingHere, i);
                }
                else
                {
                    pageLines[wrapped] = s.substring(wrappingHere, breakCharacter);
                }

                wrapped++;
                // The next line starts just after the break character. The loop's own increment
                // then moves i one further, and the substring taken from wrappingHere still
                // includes the character it skipped.
                i = breakCharacter + 1;
                breakCharacter++;
                wrappingHere = i;
            }

            // Stops at 50 lines. Any text after that is not shown.
            if (wrapped >= pageLines.length)
            {
                break;
            }
        }

        // The page length is set to the number of lines made, and the view returns to the top.
        lineCount = wrapped;
        scrollPosition = 0;
    }

    /**
     * When sound is on, each call starts a new thread that runs a SoundTask for the named file, so
     * drawing and input carry on while it plays.
     */
    private void playSound(String filename)
    {
        if (soundEnabled == 0)
        {
            return;
        }

        Runnable task = new SoundTask(this, filename);

        (new Thread(task)).start();
    }

    /**
     * Reads the sound flag from record 1. If the store cannot be opened or read, "1" is written
     * and, once written, the method calls itself to read it back. If it cannot be written either,
     * the menu shows the flag as it stands.
     */
    private void loadOptions()
    {
        try
        {
            // Opening with false fails when the store does not exist yet. That failure is a
            // RecordStoreException, so the catch path below creates the store with the default
            // flag.
            RecordStore store = RecordStore.openRecordStore("options", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            String value = new String(data);

            soundEnabled = Integer.parseInt(value);
            this.updateOptionsLabel();
        }
        catch (RecordStoreException re)
        {
            String v = "1";

            try
            {
                RecordStore recordStore = RecordStore.openRecordStore("options", true);
                byte[] data = v.getBytes();
                if (recordStore.getNumRecords() == 0)
                {
                    recordStore.addRecord(data, 0, data.length);
                }
                else
                {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                recordStore.closeRecordStore();

                // After "1" is written, a second call reads it back and relabels the menu through
                // the success path.
                this.loadOptions();
            }
            catch (RecordStoreException e)
            {
                this.updateOptionsLabel();
            }
        }
    }

    private void updateOptionsLabel()
    {
        // Item 4 shows string 13 while sound is on and string 14 while it is off.
        menu.setItem(4, (soundEnabled == 1 ? strings.getString(13) : strings.getString(14)));
    }

    // loading screen
    private static void paintSplash(Graphics g, BlackjackCanvas cv, int width, int height)
    {
        String message;
        int heightOffset;
        Font f;

        // Uses the current font for both messages and places them one and three rows below the
        // screen's middle.
        f = g.getFont();
        heightOffset = f.getHeight();

        // background
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // wapfrog logo
        g.drawImage(cv.wapfrogImage, 0 + width / 2 - cv.wapfrogImage.getWidth() / 2, 0, 0);

        message = cv.strings.getString(17) + "...";
        g.drawString(message, (width - f.stringWidth(message)) / 2, ((height - heightOffset) / 2) + heightOffset, Graphics.TOP | Graphics.LEFT);

        message = cv.strings.getString(18) + "...";
        // The second line is placed at the same x as the first, so both start at one left edge.
        g.drawString(message, (width - f.stringWidth(cv.strings.getString(17) + "...")) / 2, ((height - heightOffset) / 2) + heightOffset * 3, Graphics.TOP | Graphics.LEFT);
    }

    public final void endRound()
    {
        game.endRound();
    }

    /**
     * Only records the point. Paint and updateFrame compare it with the shapes they draw.
     */
    public final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    public final void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    /**
     * Marks a completed tap for the next paint or update to use. It also clears simulatedKey so no
     * simulated press carries over.
     */
    public final void pointerReleased(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
        pointerReleasedFlag = true;
        simulatedKey = false;
    }

    /**
     * Set from outside. It decides whether the exit command and the trial credits line appear and
     * whether the trial limit applies.
     */
    public final void setFullVersion(boolean fullversion)
    {
        this.fullVersion = fullversion;
    }

    public final boolean isFullVersion()
    {
        return fullVersion;
    }

    public final String getSetting(String name)
    {
        return settings.get(name);
    }

    /**
     * The remaining trial credits. The menu shows them, and a game cannot start while they are
     * zero or less in the trial version.
     */
    public final void setCredits(int number)
    {
        credits = number;
    }

    public final void setMessage(String title, String body)
    {
        hasMessage = true;
        messageTitle = title;
        messageBody = body;

        // A message counts only when both title and body are non-empty. Menu item 2 then shows the
        // title.
        if (!messageTitle.equals("") && !messageBody.equals(""))
        {
            menu.setItem(2, messageTitle);
            return;
        }

        // Otherwise hasMessage is cleared, but the title and body are still stored and item 2
        // keeps its current label.
        hasMessage = false;
    }

    /**
     * Static, so it returns the body from the last setMessage call made on any instance.
     */
    public static String getMessageBody()
    {
        return messageBody;
    }
}
