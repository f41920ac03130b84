/*
 * Runs the game's menu system: a set of numbered screens, each listing text ids from menuItems,
 * with key navigation, actions that start levels or change settings, and animated slides between
 * screens. updateScreen reads and clears the GameEngine key flags once per frame and acts for
 * currentScreen, while paintScreen draws it. A screen change only records its target through
 * changeScreen; the swap happens inside paintTransition once the old content has slid off, so
 * painting must keep running for a change to finish, and input is ignored until it does.
 * updateInit and paintOverlay run a start-up sequence that loads assets and picks the language and
 * sound setting. The class also holds a five-character passcode grid that packs its entry into
 * GameEngine.levelCode, a screen shake, black-border fades and scrolling background strips.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuScreen {

    /**
     * musicEnabled and vibrationEnabled are toggled on screen 5 and set by updateInit. exitConfirm
     * picks which of two layouts screen 6 shows; main item 27 sets it, and leaving screen 6 or
     * screen 52 clears it.
     */
    public static boolean musicEnabled = false;
    public static boolean vibrationEnabled = true;
    public static boolean exitConfirm = false;

    /**
     * itemSelected is raised when a stage starts from screen 14. quitRequested and quitConfirmed
     * are both raised when the confirmation on screen 54 is accepted.
     */
    public static boolean itemSelected = false;
    public static int menuMode = 0;
    public static boolean quitRequested = false;
    public static boolean quitConfirmed = false;

    /**
     * Created in the constructor and reset when main item 25 opens screen 6.
     */
    public ProductConfig menuPainter;
    /**
     * True while onStartChosen has opened the passcode screen. In that case confirming the code
     * goes on to the world list (screen 13) instead of starting a level, and backing out sets
     * levelCode back to 0.
     */
    private boolean startFlow = false;
    /**
     * List layout used by paintTransition: the first row is drawn at x 40 plus slideX and y 48,
     * and each following row is 32 pixels lower.
     */
    private final int listLeft = 40;
    private final int listTop = 48;
    private final int itemSpacing = 32;

    /**
     * titleOffset + 72 gives the entry speed of 60 pixels per frame that a slide takes when it
     * switches screens.
     */
    private final int titleOffset = -12;
    private final int smallGap = 4;
    private final int marginTop = 24;
    private final int marginSide = 16;
    private final int offscreenShift = -2;

    final int cellWidth = 8;

    /**
     * Screen numbers as held in currentScreen. Rows 0 to 16 of menuItems belong to the screens
     * with the same number. screenStart is screenExit + 2, so it is 8, and 7 has no constant. Most
     * of the code uses the bare numbers, so renumbering a screen means changing those literals
     * too.
     */
    public final int screenMain = 0;
    public final int screenLevels = screenMain + 1;
    public final int screenPasscodeEntry = screenLevels + 1;
    public final int screenSound = screenPasscodeEntry + 1;
    public final int screenHelp = screenSound + 1;
    public final int screenOptionsMenu = screenHelp + 1;
    public final int screenExit = screenOptionsMenu + 1;
    public final int screenStart = screenExit + 2;
    public final int screenPlay = screenStart + 1;
    public final int screenConfirm = screenPlay + 1;
    public final int screenSettings = screenConfirm + 1;
    public final int screenCredits = screenSettings + 1;
    public final int screenWorlds = screenCredits + 1;
    public final int screenFirstWorld = screenWorlds + 1;
    public final int screenSecondWorld = screenFirstWorld + 1;
    public final int screenThirdWorld = screenSecondWorld + 1;

    /**
     * Screens numbered at or above itemLimit (50) are text and confirm pages with no selectable
     * rows, so updateScreen skips its up/down handling for them. screenBuy starts that block at
     * the same value.
     */
    public static int itemLimit = 50;
    public final int screenBuy = 50;
    public final int screenBuyCat = screenBuy + 1;
    public final int screenExitConfirm = screenBuyCat + 1;
    public final int screenNewGameConfirm = screenExitConfirm + 1;
    public final int screenQuitConfirm = screenNewGameConfirm + 1;
    public final int screenLanguage = screenQuitConfirm + 1;

    /**
     * Starts at 10. The first updateScreen call on screen 10 asks for a forward slide to the main
     * screen, and paintScreen draws the logo moving with slideX until it arrives.
     */
    public int currentScreen = screenConfirm;

    public final int screenWeb = 58;
    public final int screenDebug = 59;

    /**
     * Index into menuItems[currentScreen] of the row under the cursor.
     */
    public int selectedIndex = 0;

    /**
     * Text id drawn as the title at the top centre of the screen, or -1 for no title.
     */
    int focusItem = -1;

    /**
     * Loop counter for the row drawing in paintTransition, kept as a field.
     */
    private int itemIndex = 0;

    /**
     * Each row is indexed by screen number and holds text ids. paintTransition draws them top to
     * bottom, and updateScreen compares the selected id to choose the action, so an entry's
     * meaning comes from those checks and not from its position. Empty rows belong to screens that
     * are drawn another way. At start-up updateInit may replace row 0.
     */
    public int[][] menuItems = {
        {22, 241, 24, 25, 26, 204, 27},
        {29, 28},
        {},
        {199, 200},
        {161, 162, 163},
        {36, 38},

        {},
        {},

        {47, 48, 49},
        {},
        {},
        {30, 24, 204, 27}, {30, 24, 204, 238}, {34, 33, 35},
        {47, 51, 48, 50, 53, 49},
        {47, 51, 48, 50, 53, 49},
        {47, 51, 48, 50, 53}

    };

    /**
     * Frames are 16 by 20 pixels. paintTransition uses frame 0 for the left end of the highlight
     * bar, frame 2 for the right end and frame 1 for the segments between.
     */
    public static Sprite buttonSprite;

    private Image speakerImage;
    private Image lastImage;
    private Image logoImage;
    /**
     * Set on every update while screen 9 is showing.
     */
    public boolean needsRebuild = false;
    public static Image lowerStripImage;
    public static Image upperStripImage;
    /**
     * Only slot 0 is loaded. It holds the tile used for the passcode box borders and the picture
     * that paintItemFrame draws for index 0.
     */
    private Image[] itemImages = new Image[4];

    /**
     * startTimeMillis is stamped when the second asset block in loadAssets finishes. assetsLoaded
     * gates both loadAssets and paintOverlay.
     */
    long startTimeMillis;
    boolean assetsLoaded = false;

    /**
     * Target screen, cursor row and title id that changeScreen stores until paintTransition
     * applies them halfway through a slide.
     */
    private int nextScreen;
    private int nextCursor;
    private int nextItem;
    /**
     * Where the options, text and confirm screens return to. changeScreen records them. Back
     * handlers treat a stored 0 specially and go to the main screen with a forward slide.
     */
    private int returnScreen;
    private int returnItem = -1;
    /**
     * GameEngine.gameState from before prepareStart. It is restored on resume, on back from
     * screens 11 and 12, and when quitting from screen 54.
     */
    private int savedMode;
    /**
     * Counts consecutive updates during which the music player appears stopped.
     */
    private int idleTicks;
    /**
     * Position chosen by paintItemFrame for the picture it is about to draw.
     */
    int anchorX;
    int anchorY;

    /**
     * The grid, panel and pin constants below do not enter any calculation in these methods,
     * except panelX, panelY, panelWidthB, panelHeightB and panelY2, which paintItemFrame uses as
     * anchors.
     */
    final int gridOriginX = 0;
    final int gridStep = gridOriginX + 1;
    final int gridSpanX = gridStep + 2;
    final int gridSpanY = gridSpanX + 1;
    final int gridSpanZ = gridSpanY + 1;
    final int gridPad = 16;
    final int panelWidth = 256;
    final int panelHeightA = 180;

    final int panelHeightB = 240;
    final int panelX = 160;
    final int panelY = 115;
    final int panelWidthB = 180;
    final int panelY2 = 125;
    final int panelY3 = 200;
    final int panelY4 = 115;
    /**
     * Holds one of kindNone to enterBack. A forward slide runs leaveForward, then switchForward,
     * then enterForward, and ends in kindNone. A backward slide runs the leaveBack, switchBack,
     * enterBack trio the same way. kindNone is also used elsewhere as a plain 0.
     */
    private int transitionState;
    private final int kindNone = 0;
    private final int leaveForward = kindNone + 1;
    private final int switchForward = leaveForward + 1;
    private final int enterForward = switchForward + 1;
    private final int leaveBack = enterForward + 1;

    private final int switchBack = leaveBack + 1;
    private final int enterBack = switchBack + 1;
    private final int itemRange = 10;
    /**
     * Horizontal offset of the sliding content. It is 0 at rest, passes beyond -240 or +240 as a
     * screen leaves, and starts at the opposite ±240 as the next screen enters.
     */
    private int slideX;

    private int transitionVel;
    private final int shakeMax = 30;
    /**
     * visibleCount is the number of segments in the highlight bar drawn now. visibleMax is the
     * number it grows toward. Both are reset to 0 when the cursor moves or the screen switches, so
     * the bar grows again.
     */
    private int visibleCount;
    private int visibleMax;
    /**
     * Extra vertical offset for the padlock. paintTransition sets it to 0 before each use.
     */
    int offsetY = 0;
    private int itemX, itemY, itemStepY;
    private int shiftX, shiftY;
    /**
     * Frames of shake left. addShake raises it, up to shakeMax, and paintBackground lowers it by
     * one per frame.
     */
    private int shakeTicks;
    private final int spacingA = 8;
    /**
     * Thickness in pixels of the black bands that paintFadeAndLogo paints in from each edge. At
     * 120, the left and right bands together cover the full 240-pixel width. fadeStep is added
     * each update and itself grows by 2.
     */
    private int fadeLevel;
    private int fadeStep;
    public boolean fadingIn;
    public boolean fadedOut;
    /**
     * Scroll offsets of the two background strips. scrollBackground moves them, and each stays
     * within the width of its image.
     */
    private int upperStripX = 0;
    private int lowerStripX = 0;
    private int bgPhase = 0;
    /**
     * While a screen slides in, its speed drops by 16 each frame as long as it is above 24.
     */
    private final int slowdownThreshold = 24;
    private final int slowdownStep = 16;
    public final int speakerIndex = 5;
    final int blockWidth = 8;
    final int blockHeight = 4;
    /**
     * Number of characters in text 201. It is refreshed each time the passcode panel is painted,
     * and updatePasscodeEntry keeps the cursor off grid cells at or beyond it. 27 applies until
     * the first paint.
     */
    int glyphCount = 27;

    private final int pinSpacing = 2;
    private final int pinCols = 7;
    private final int pinRows = 8;
    private final int pinGap = 2;
    private final int pinCount = 7;
    private final int pinLimit = pinCols;
    private final int pinStep = 2;
    private final int pinCellW = 12;
    private final int pinCellH = 14;
    private final int pinMaxValue = 10;
    private final int pinBase = 130;

    /**
     * The five entered characters, stored as grid cell numbers. 26 marks an empty slot, and
     * resetPasscode and the constructor fill all five with it. The array is static, so every
     * instance shares it.
     */
    public static byte[] passcodeSlots = {26, 26, 26, 26, 26};

    /**
     * Grid cell, 0 to 31, under the passcode cursor. Cell 31 is the backspace cell.
     */
    private byte cursorPos = 0;

    /**
     * How many of the five passcode slots are filled. It is always the index of the next slot to
     * write.
     */
    private int enteredCount = 0;

    /**
     * Steps of the start-up sequence that updateInit advances and paintOverlay draws.
     */
    private final int stepIdle = 0;
    private final int stepPickLanguage = stepIdle + 1;
    private final int stepSetLanguage = stepPickLanguage + 1;
    private final int stepAskSound = stepSetLanguage + 1;

    private int initStep = stepIdle;

    private int resetScreen = screenNewGameConfirm;

    /**
     * Language index, used both by the start-up picker and by screen 55. It wraps within 0 to
     * SlideMenu.itemCount - 1.
     */
    public static int selectedLanguage = 0;

    /**
     * Sets up the passcode state, the idle slide and the start-up step. Assets are not loaded
     * here; loadAssets does that.
     */
    public MenuScreen() {
        this.cursorPos = 0;

        this.enteredCount = 0;
        this.initStep = this.stepIdle;

        this.transitionState = this.kindNone;

        // A fresh array replaces the static one, so a code left there by an earlier instance is
        // cleared.
        passcodeSlots = new byte[5];
        for (int i = 0; i < passcodeSlots.length; ++i) {
            passcodeSlots[i] = 26;
        }

        menuPainter = new ProductConfig(NovusMidlet.instance);
    }

    /**
     * Two separate try blocks keep a failed strip or item image from stopping the logo, button and
     * other images from loading. Only a complete run of the second block sets assetsLoaded, so if
     * it fails the next call loads both blocks again.
     */
    public void loadAssets() {
        if (assetsLoaded) {
            return;
        }
        try {
            MenuScreen.lowerStripImage = Image.createImage("/menu2_lower_strip.png");
            MenuScreen.upperStripImage = Image.createImage("/menu2_upper_strip.png");
            this.itemImages[0] = Image.createImage("/menu2_item_1.png");

        } catch (Exception ex) {

        }

        try {

            this.logoImage = Image.createImage("/menulogo.png");

            MenuScreen.buttonSprite = new Sprite(Image.createImage("/BUTTONS.png"), 16, 20);

            this.speakerImage = Image.createImage("/speaker.png");
            this.lastImage = Image.createImage("/last.png");
            GameEngine.resources.backgroundImage = Image.createImage("/background.png");
            this.startTimeMillis = System.currentTimeMillis();
            assetsLoaded = true;
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the in-game menu: it starts the music, switches gameState to the menu state 1, and
     * shows one of the two pause lists with the cursor on the first row.
     */
    public void prepareStart() {
        GameEngine.playMusic();

        // The game state from before the menu opened is saved so the Resume and back actions on
        // screens 11 and 12 can restore it; the career's level (state 2) picks the pause list on
        // screen 11, an event (a single challenge runs in state 2 too) picks screen 12.
        savedMode = GameEngine.gameState;
        GameEngine.gameState = 1;
        if (savedMode == 2 && GameEngine.career) {
            currentScreen = 11;
        } else {
            currentScreen = 12;
        }

        selectedIndex = 0;
        // 31 is the title id drawn above the pause list.
        focusItem = 31;

    }

    /**
     * Requests a move to target with the given title id and cursor row. When forward is true the
     * content leaves to the left; otherwise it leaves to the right. For example, choosing item 24
     * on main calls changeScreen(5, 24, 0, true): returnScreen becomes 0, the slide starts, and
     * screen 5 only becomes current when paintTransition reaches switchForward.
     */
    public void changeScreen(int target, int item, int cursor, boolean forward) {

        // The screen being left is kept for the options and confirm/text screens so their back
        // action can return there, except when leaving the language screen, where the saved return
        // point stays as it was.
        if (((target == screenOptionsMenu)
                || (target == screenBuyCat) || (target == screenExitConfirm) || (target == screenNewGameConfirm) || (target == screenQuitConfirm))
                && (currentScreen != screenLanguage)) {
            returnScreen = currentScreen;
            returnItem = focusItem;
        }

        // Moves to or from screen 6 switch at once without a slide. The exitConfirm layout of
        // screen 6 never calls paintTransition, and that is the call that moves a slide forward.
        if (target == screenExit || currentScreen == screenExit) {
            currentScreen = target;
            selectedIndex = cursor;
            focusItem = item;
        } else {
            setTransition(forward);
            nextScreen = target;
            nextCursor = cursor;
            nextItem = item;
        }
    }

    /**
     * Update handling for start menu item selection.
     */
    public void onStartChosen() {
        // levelCode 0 means no code has been entered. Once updatePasscodeEntry packs a code, the
        // value is negative and never 0, so a second Start goes straight to the world list.
        if (GameEngine.levelCode == 0) {
            startFlow = true;
            resetPasscode();
            changeScreen(2, 22, 0, true);
        } else {
            startFlow = false;
            changeScreen(13, 241, 0, true);
        }
    }

    /**
     * Update handling for play menu item selection.
     */
    public void onPlaySelected() {
        // After the save is loaded, only a save that is both present and loaded offers the
        // continue/new-game list on screen 1. Any other case starts a fresh run.
        GameEngine.loadSaveData();
        if (GameSettings.hasSave && GameSettings.saveLoaded) {
            changeScreen(1,
                    22, 0, true);
        } else {
            // Clears progress the same way as confirming a new game on screen 53.
            CatSprite.debugMode = true;
            GameSettings.hasSave = false;
            GameEngine.resetProgress();
            // A code already entered lets the level start at once with mode 0, unless the player
            // must first choose on screen 3. With no code, the passcode screen opens instead.
            if (GameEngine.levelCode != 0 && !EffectManager.choiceRequired) {
                GameEngine.modeSelector.choose(0);
                GameEngine.settings.startLevel(GameEngine.spriteCanvas, 1);
                changeScreen(9, -1, 0, true);
            } else {
                resetPasscode();
                changeScreen(2,
                        22, 0, true);
            }
        }
    }

    /**
     * Handles one frame of input for currentScreen. Nothing is read while a slide runs, so keys
     * pressed during a slide stay set until it ends.
     */
    public void updateScreen() {
        if (transitionState != 0) {
            return;
        }

        // Generic up/down handling applies only to list screens. Screens 2, 6, 9 and 10 and every
        // screen from 50 up handle keys themselves or have no list.
        if (currentScreen < menuItems.length && currentScreen != 9 && currentScreen != 10 && currentScreen != 2 && (currentScreen < itemLimit) && currentScreen != screenExit) {
            if (GameEngine.upPressed) {
                GameEngine.upPressed = false;
                selectedIndex--;
                visibleCount = 0;
            } else if (GameEngine.downPressed) {
                GameEngine.downPressed = false;
                selectedIndex++;
                visibleCount = 0;
            }

            // Up from the first row wraps to the last row, and down from the last wraps to the
            // first. For example, on screen 13, which has 3 rows, up from row 0 gives row 2.
            if (selectedIndex < 0) {
                selectedIndex = selectedIndex = menuItems[currentScreen].length - 1;
            }

            if (selectedIndex >= menuItems[currentScreen].length) {
                selectedIndex = 0;
            }
        }

        if (musicEnabled) {
            // Restarts the music once the player has stopped for a while.
            if (GameEngine.musicPlayer != null && (GameEngine.musicPlayer.getMediaTime() == 0L || GameEngine.musicPlayer.getState() == 200)) {
                // idleTicks is reset only once the player runs again. So after 40 stopped updates,
                // every further update calls playMusic until playback resumes, and only while
                // gameState is 1 or 5.
                ++idleTicks;
                if (idleTicks > 40) {
                    if (GameEngine.gameState == 1 || GameEngine.gameState == 5) {
                        GameEngine.playMusic();
                    }
                }
            } else {
                idleTicks = 0;
            }

        }

        switch (currentScreen) {
            case 0:
                // Main screen: fire or confirm runs the action for the selected id. Each branch
                // clears firePressed first so the same press is not seen again next frame.
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    if (menuItems[currentScreen][selectedIndex] == 22) {
                        onPlaySelected();

                    } else if (menuItems[currentScreen][selectedIndex] == 241) {
                        onStartChosen();

                    } else if (menuItems[currentScreen][selectedIndex] == 23) {
                        changeScreen(8, 23, 0, true);

                    } else if (menuItems[currentScreen][selectedIndex] == 24) {
                        changeScreen(5, 24, 0, true);

                    } else if (menuItems[currentScreen][selectedIndex] == 26) {
                        // Before each text or confirm screen opens, the text bank is given the
                        // text id and area to show. Screens 50 to 54 then update and paint it.
                        GameEngine.textBank.setTarget(-1, 548, 0, 0, 236, 262, 120, 164);
                        changeScreen(50, 26, 0, true);

                    } else if (menuItems[currentScreen][selectedIndex] == 204) {
                        GameEngine.textBank.setTarget(-1, 203, 0, 0, 236, 262, 120, 164);
                        changeScreen(51, 204, 0, true);

                    } else if (menuItems[currentScreen][selectedIndex] == 25) {
                        changeScreen(6, 25, 0, true);
                        menuPainter.reset();

                    } else if (menuItems[currentScreen][selectedIndex] == 27) {
                        // Item 27 on main opens screen 6 in its exitConfirm layout. That layout's
                        // confirm then leads to screen 58.
                        GameEngine.textBank.setTarget(-1, 212, 128, 0, 236, 262, 120, 164);
                        exitConfirm = true;
                        System.out.println("退出");

                        changeScreen(6, 25, 0, true);
                    } else if (menuItems[currentScreen][selectedIndex] == 550) {
                        // Builds an UploadCanvas whose score is 100 per goldCount, 50 per
                        // silverCount and 10 per bronzeCount, plus 200 when bonusEarned is set.
                        // For example, 2, 1 and 3 with the bonus give 200 + 50 + 30 + 200 = 480.
                        // The counters are cleared afterwards so they are not counted twice.
                        System.out.println("Scoring.MEDAL_TARGET_GOLD_COUNT===" + EffectManager.goldCount);
                        if (EffectManager.bonusEarned) {
                            NovusMidlet.uploadCanvas = new UploadCanvas(
                                    NovusMidlet.instance, NovusMidlet.gameScreen, EffectManager.goldCount * 100 + EffectManager.silverCount * 50 + EffectManager.bronzeCount * 10 + 200, 1, 240, 320, -5, -6, -7, 0, false);
                        } else {
                            NovusMidlet.uploadCanvas = new UploadCanvas(
                                    NovusMidlet.instance, NovusMidlet.gameScreen, EffectManager.goldCount * 100 + EffectManager.silverCount * 50 + EffectManager.bronzeCount * 10, 1, 240, 320, -5, -6, -7, 0, false);
                        }
                        EffectManager.goldCount = 0;
                        EffectManager.silverCount = 0;
                        EffectManager.bronzeCount = 0;
                        EffectManager.bonusEarned = false;
                    }
                }
                // The exit key on main opens confirm screen 52. Because returnScreen is 0 there,
                // confirming it ends the game loop or shows page 58.
                if (GameEngine.exitPressed) {
                    GameEngine.exitPressed = false;
                    GameEngine.textBank.setTarget(-1, 212, 128, 0, 236, 262, 120, 164);
                    changeScreen(52, 27, 0, true);
                }
                break;

            case 1:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // continueMode is cleared on every choice and set again only for item 29,
                    // which starts level setting 0 from the save.
                    GameSettings.continueMode = false;
                    if (menuItems[currentScreen][selectedIndex] == 29) {
                        GameSettings.continueMode = true;

                        CatSprite.debugMode = false;
                        GameEngine.settings.startLevel(GameEngine.spriteCanvas, 0);
                        changeScreen(9,
                                -1, 0, true);
                    } else if (menuItems[currentScreen][selectedIndex] == 28) {
                        // Item 28 asks for confirmation on screen 53 before progress is wiped.
                        GameEngine.textBank.setTarget(-1, 246, 128, 0, 236, 262, 120, 164);
                        changeScreen(53, 28, 0, true);
                    }
                } else if (GameEngine.backPressed()) {
                    changeScreen(0, 245, 0, false);
                }
                break;

            case 2:

                // Passcode screen: the grid handles its own keys. Confirm only works once at least
                // one character is entered; the soft keys drawn in paintScreen reflect the same
                // rule.
                updatePasscodeEntry();
                if (enteredCount > 0 && GameEngine.confirmPressed()) {
                    if (startFlow) {
                        startFlow = false;
                        changeScreen(13, 241, 0, true);
                    } else {
                        // When the game requires a choice, the mode is picked on screen 3.
                        // Otherwise mode 0 is used and the level starts at once.
                        if (EffectManager.choiceRequired) {

                            changeScreen(
                                    3, 197, 0, true);

                        } else {
                            GameEngine.modeSelector.choose(0);
                            GameEngine.settings.startLevel(GameEngine.spriteCanvas, 1);
                            changeScreen(
                                    9, -1, 0, true);
                        }
                    }
                } else if (GameEngine.backPressed()) {
                    // Backing out of a Start-initiated entry clears levelCode, so any character
                    // typed during it does not count as an entered code.
                    if (startFlow) {
                        GameEngine.levelCode = 0;
                        startFlow = false;
                    }
                    changeScreen(0, 245, 0, false);
                }
                break;

            case 3:

                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // The selected row index is passed directly as the mode, so row order on
                    // screen 3 must match the modes that modeSelector expects.
                    GameEngine.modeSelector.choose(selectedIndex);
                    GameEngine.settings.startLevel(GameEngine.spriteCanvas, 1);
                    changeScreen(9,
                            -1, 0, true);
                } else if (GameEngine.backPressed()) {
                    changeScreen(2, -1, 0, false);
                }
                break;

            case 4:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.resumeGame = false;
                    GameEngine.firePressed = false;
                    // Rows 0, 1 and 2 start level settings 4, 8 and 12. Any other row starts
                    // nothing, but the move to screen 9 still happens.
                    if (selectedIndex == 0) {
                        GameEngine.settings.startLevel(GameEngine.spriteCanvas, 4);
                    } else if (selectedIndex == 1) {
                        GameEngine.settings.startLevel(GameEngine.spriteCanvas, 8);
                    } else if (selectedIndex == 2) {
                        GameEngine.settings.startLevel(GameEngine.spriteCanvas, 12);
                    }
                    changeScreen(9,
                            -1, 0, true);
                } else if (GameEngine.backPressed()) {
                    changeScreen(11, 31, 0, false);
                }

                break;

            case 5:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // Music takes effect at once: playMusic when turned on, stopMusic when turned
                    // off.
                    if (menuItems[currentScreen][selectedIndex] == 36) {
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            GameEngine.playMusic();

                        } else {
                            GameEngine.stopMusic();

                        }
                    } else if (menuItems[currentScreen][selectedIndex] == 38) {
                        // Turning vibration on gives a 250 ms buzz as feedback. Only this toggle
                        // writes the options, together with the current language.
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            GameEngine.vibrate(250);
                        }

                        GameEngine.saveOptions((byte) selectedLanguage);

                    } else if (menuItems[currentScreen][selectedIndex] == 39) {

                        changeScreen(55, 39, 0, true);
                    }

                } else if (GameEngine.backPressed()) {
                    // Back returns to the screen recorded by changeScreen. A stored 0 goes to main
                    // with a forward slide.
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                    } else {
                        changeScreen(this.returnScreen, this.returnItem, 0, false);
                    }
                }
                break;

            case 6:
                // Without exitConfirm, confirm opens the promotion and exits the MIDlet. With it,
                // confirm clears the flag and shows page 58.
                if (GameEngine.confirmPressed()) {
                    if (!exitConfirm) {
                        NovusMidlet.instance.openPromotion();
                        NovusMidlet.instance.exit();

                    } else {
                        exitConfirm = false;
                        changeScreen(58, 245, 0, false);

                    }
                } else if (GameEngine.backPressed()) {
                    exitConfirm = false;
                    changeScreen(0, 245, 0, false);
                }

                break;

            case 8:

                if (GameEngine.backPressed()) {

                    this.changeScreen(0, 245, 0, false);
                }
                break;

            case 9:
                // Screen 9 is where a started level hands over. Each frame it stops the music,
                // flags needsRebuild and resets transitionTimer to 120.
                GameEngine.stopMusic();
                needsRebuild = true;
                GameEngine.transitionTimer = 120;
                break;

            case 10:
                // Screen 10 only forwards to main; it is the starting screen, so the menu opens
                // with a slide in from the logo.
                changeScreen(0, 245, 0, true);
                break;

            case 11:
            case 12:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    if (menuItems[currentScreen][selectedIndex] == 30) {
                        // Resume restores the saved game state. Music keeps playing only when that
                        // state is 5.
                        if (this.savedMode != 5) {

                            GameEngine.stopMusic();
                        }
                        GameEngine.gameState = this.savedMode;
                    } else if (menuItems[currentScreen][selectedIndex] == 24) {

                        MenuScreen.this.changeScreen(MenuScreen.this.screenOptionsMenu, 24, 0,
                                true);
                    } else if (menuItems[currentScreen][selectedIndex] == 204) {
                        GameEngine.textBank.setTarget(-1, 203, 0, 0, 236, 262, 120, 164);
                        changeScreen(screenBuyCat, 204, 0, true);
                    } else if (menuItems[currentScreen][selectedIndex] == 27) {
                        GameEngine.textBank.setTarget(-1, 212, 128, 0, 236, 262, 120, 164);
                        MenuScreen.this.changeScreen(MenuScreen.this.screenExitConfirm, 27, 0, true);
                        // The stage reset and save happen as soon as the exit confirmation opens,
                        // before the player answers it, and only when stageCount is above 2.
                        if (GameSettings.stageCount > 2) {
                            GameEngine.resetStage();
                            GameEngine.saveGame();
                        }
                    } else if (menuItems[currentScreen][selectedIndex] == 32) {

                        MenuScreen.this.changeScreen(MenuScreen.this.screenHelp, 22, 0, true);
                    } else if (menuItems[currentScreen][selectedIndex] == 238) {
                        GameEngine.textBank.setTarget(-1, 212, 128, 0, 236, 262, 120, 164);
                        changeScreen(screenQuitConfirm, 238, 0, true);
                    }
                } else if (GameEngine.backPressed()) {

                    if (this.savedMode != 5) {
                        GameEngine.stopMusic();
                    }

                    // Back behaves like Resume.
                    GameEngine.gameState = this.savedMode;
                }
                break;

            case 13:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // practiceMode is cleared on any choice, including a locked world that leads
                    // nowhere.
                    EffectManager.practiceMode = false;
                    switch (menuItems[currentScreen][selectedIndex]) {
                        case 34:
                            // Entering a world uses a backward slide, while back from a world list
                            // uses a forward one.
                            changeScreen(screenFirstWorld, 241, 0, false);
                            break;
                        case 33:
                            // Worlds 2 and 3 open only when unlocked. Choosing a locked one does
                            // nothing; paintTransition shows a padlock beside it.
                            if (GameSettings.worldUnlocked[1]) {
                                changeScreen(screenSecondWorld, 241, 0, false);
                            }

                            break;
                        case 35:
                            if (GameSettings.worldUnlocked[2]) {
                                changeScreen(screenThirdWorld, 241, 0, false);
                            }
                            break;
                    }
                } else if (GameEngine.backPressed()) {
                    changeScreen(0, 245, 0, false);
                }

                break;

            case 14:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // Each id maps to a pair of startStage arguments for world 1. Only this world
                    // also raises itemSelected.
                    switch (menuItems[currentScreen][selectedIndex]) {
                        case 47:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(4, 4);
                            break;
                        case 48:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(4, 3);
                            break;
                        case 49:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(4, 7);
                            break;
                        case 50:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(4, 6);
                            break;
                        case 51:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(5, 8);
                            break;
                        case 53:
                            MenuScreen.itemSelected = true;
                            GameEngine.settings.startStage(4, 5);
                            break;
                    }

                } else if (GameEngine.backPressed()) {
                    changeScreen(13, 241, 0, true);
                }
                break;

            case 15:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    // Same ids as world 1, with the pairs for world 2. Id 49 has no case on world
                    // 3, whose row lacks it.
                    switch (menuItems[currentScreen][selectedIndex]) {
                        case 47:
                            GameEngine.settings.startStage(8, 4);
                            break;
                        case 48:
                            GameEngine.settings.startStage(8, 3);
                            break;
                        case 49:
                            GameEngine.settings.startStage(10, 7);
                            break;
                        case 50:
                            GameEngine.settings.startStage(10, 6);
                            break;
                        case 51:
                            GameEngine.settings.startStage(10, 8);
                            break;
                        case 53:
                            GameEngine.settings.startStage(9, 5);
                            break;
                    }

                } else if (GameEngine.backPressed()) {

                    changeScreen(13, 241, 0, true);
                }
                break;

            case 16:
                if (GameEngine.firePressed || GameEngine.confirmPressed()) {
                    GameEngine.firePressed = false;
                    switch (menuItems[currentScreen][selectedIndex]) {
                        case 47:
                            GameEngine.settings.startStage(12, 4);
                            break;
                        case 48:
                            GameEngine.settings.startStage(12, 3);
                            break;
                        case 50:
                            GameEngine.settings.startStage(12, 6);
                            break;
                        case 51:
                            GameEngine.settings.startStage(12, 8);
                            break;
                        case 53:
                            GameEngine.settings.startStage(12, 5);
                            break;

                    }
                } else if (GameEngine.backPressed()) {
                    changeScreen(13, 241, 0, true);
                }
                break;

            // Screens 50 and 51 scroll their text each frame. Back from 50 always goes to main,
            // while 51 goes back to where it was opened from.
            case 50:
                GameEngine.textBank.update();
                if (GameEngine.backPressed()) {
                    this.changeScreen(0, 245, 0, false);
                }

                break;

            case 51:
                GameEngine.textBank.update();
                if (GameEngine.backPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                    } else {
                        changeScreen(this.returnScreen, this.returnItem, 0, false);
                    }
                }

                break;

            case 52:
                GameEngine.textBank.update();
                // Exit confirmation. When it was opened from main, confirm either ends the game
                // loop or, when audioEnabled is false, shows page 58. From the pause lists it goes
                // back to main.
                if (GameEngine.confirmPressed()) {
                    exitConfirm = false;
                    System.out.println("22222");

                    if (returnScreen == 0) {
                        if (NovusMidlet.instance.audioEnabled) {
                            GameEngine.running = false;
                        } else {
                            System.out.println("33333333");
                            changeScreen(58, 245, 0, false);
                        }

                    } else {
                        this.changeScreen(0, 245, 0, false);
                    }
                } else if (GameEngine.backPressed()) {
                    exitConfirm = false;
                    System.out.println("4444444");

                    if (this.returnScreen == 0) {
                        changeScreen(
                                0, 245, 0, true);
                    } else {
                        this.changeScreen(this.returnScreen == 0 ? screenMain : this.returnScreen,
                                this.returnScreen == 0 ? 245 : this.returnItem,
                                0, false);
                    }
                }

                break;

            case 53:
                GameEngine.textBank.update();
                // Confirming a new game wipes progress and opens the passcode grid with an empty
                // code, the same as a first play without a save.
                if (GameEngine.confirmPressed()) {
                    CatSprite.debugMode = true;
                    GameSettings.hasSave = false;
                    GameEngine.resetProgress();
                    resetPasscode();
                    changeScreen(2,
                            22, 0, true);
                } else if (GameEngine.backPressed()) {

                    if (returnScreen == 0) {
                        changeScreen(
                                0, 245, 0, true);
                    } else {
                        this.changeScreen(this.returnScreen == 0 ? screenMain : this.returnScreen,
                                this.returnScreen == 0 ? 245 : this.returnItem,
                                0, false);
                    }
                }
                break;

            case 54:

                GameEngine.textBank.update();
                // Confirming the quit raises both quit flags, stops the music and leaves the menu
                // by restoring the saved game state.
                if (GameEngine.confirmPressed()) {
                    quitRequested = true;
                    MenuScreen.quitConfirmed = true;
                    GameEngine.stopMusic();
                    GameEngine.gameState = this.savedMode;

                } else if (GameEngine.backPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(
                                0, 245, 0, true);
                    } else {
                        this.changeScreen(this.returnScreen == 0 ? screenMain : this.returnScreen,
                                this.returnScreen == 0 ? 245 : this.returnItem,
                                0, false);
                    }
                }
                break;
            case 55:
                // Language list: up and down wrap over SlideMenu.itemCount entries. Confirm loads
                // that language into the text bank and returns.
                if (GameEngine.upPressed) {
                    GameEngine.upPressed = false;
                    --selectedLanguage;
                    if (selectedLanguage < 0) {
                        selectedLanguage = SlideMenu.itemCount - 1;
                    }
                } else if (GameEngine.downPressed) {
                    GameEngine.downPressed = false;
                    ++selectedLanguage;
                    if (selectedLanguage >= SlideMenu.itemCount) {
                        selectedLanguage = 0;
                    }
                } else if (GameEngine.confirmPressed() || GameEngine.firePressed) {
                    GameEngine.firePressed = false;
                    GameEngine.textBank.open((byte) selectedLanguage);
                    if (returnScreen == 0) {
                        changeScreen(
                                0, 245, 0, true);
                    } else {
                        this.changeScreen(this.returnScreen == 0 ? screenMain : this.returnScreen,
                                this.returnScreen == 0 ? 245 : this.returnItem,
                                0, false);
                    }

                } else if (GameEngine.backPressed()) {
                    changeScreen(this.screenOptionsMenu, 24,
                            0, true);
                }
                break;
            case 58:

                // Final page: either key ends the game loop, and confirm also opens the promotion
                // first.
                if (GameEngine.confirmPressed()) {
                    NovusMidlet.instance.openPromotion();
                    GameEngine.running = false;
                } else if (GameEngine.backPressed()) {
                    GameEngine.running = false;
                }

                break;
            case 59:

                if (GameEngine.backPressed()) {

                    this.changeScreen(0, 245, 0, false);
                }

                break;
        }

    }

    /**
     * Draws one picture of the menu scene, chosen by index, at a fixed anchor plus the shake
     * shift. During a slide, each picture moves by its own share of slideX. Index 2 has no anchor
     * and draws nothing.
     */
    private void paintItemFrame(Graphics g, int index) {
        switch (index) {
            case 0:
                this.anchorX = 16;

                this.anchorY = 256;
                break;

            case 1:

                this.anchorX = panelWidthB;
                this.anchorY = panelHeightB;
                break;

            case 3:
                this.anchorX = panelX;
                this.anchorY = panelY;
                break;

            case 4:

                this.anchorX = panelWidthB;

                this.anchorY = panelY2;
                break;

            case 5:

                this.anchorX = panelX + 40;

                this.anchorY = panelY;
                break;
        }

        if (index == 1) {
            // The hero is drawn only when its image exists and the game is not in state 0. Any
            // exception while painting is swallowed so that the menu keeps drawing.
            if (GameEngine.hero.image != null && GameEngine.gameState != 0) {
                try {

                    GameEngine.hero.stepFrame(25);
                    // -Math.abs(slideX >> 1) moves the hero left by half the slide, whichever
                    // direction the slide goes.
                    GameEngine.hero.paint(g, GameEngine.spriteCanvas, this.anchorX + this.shiftX + (-Math.abs(this.slideX >> 1)),
                            this.anchorY, GameEngine.hero.frame, true);
                } catch (Exception ex) {
                }
            }
        } else if (index >= 3 && index <= 5) {
            // Indexes 3, 4 and 5 draw frames 0, 1 and 2 of the stand-ball sprite 32 pixels below
            // their anchors. The slide shift is divided by 1, 2 and 4 respectively, so for slideX
            // -120 they move 120, 60 and 30 pixels left, which gives a depth effect.
            GameEngine.spriteCanvas.objectSprites[GameEngine.standBallId].setFrame(index - 3);

            GameEngine.spriteCanvas.objectSprites[GameEngine.standBallId].setPosition(this.anchorX + this.shiftX + (-Math.abs(this.slideX >> (index - 3))), this.anchorY + 32);

            GameEngine.spriteCanvas.objectSprites[GameEngine.standBallId].paint(g);
        } else if (index == 0) {

            if (this.itemImages[index] == null) {
                return;
            }
            g.drawImage(this.itemImages[index], this.anchorX + this.shiftX + this.slideX, this.anchorY,
                    20);

        }

    }

    /**
     * Clears to the background, then draws the current screen's contents and soft keys. Most
     * screens call paintTransition, which also advances any slide in progress.
     */
    public void paintScreen(Graphics g, SpriteCanvas sc) {
        this.paintBackground(g, false);
        switch (currentScreen) {
            case 0:
                this.paintItemFrame(g, 1);
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, -1, 3);
                break;

            case 1:
                this.paintItemFrame(g, 3);
                this.paintItemFrame(g, 4);
                this.paintItemFrame(g, 5);
                this.paintItemFrame(g, 0);
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            case 2:
                this.paintTransition(g, sc);
                this.paintPasscodeScreen(g);
                this.paintItemFrame(g, 0);

                if (enteredCount > 0) {
                    GameEngine.drawSoftKeys(g, 7, 3);
                } else {
                    GameEngine.drawSoftKeys(g, 7, -1);
                }

                break;

            case 3:
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            case 4:
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            case 5:
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 12);
                break;

            case 6:
                if (!exitConfirm) {
                    this.paintTransition(g, sc);

                    // This layout draws its own full-screen page on top of what paintTransition
                    // drew.
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(GameEngine.resources.backgroundImage, 0, 0, 0);
                    g.drawString("你确定访问游戏频道", 240 >> 1, 320 >> 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("并退出游戏吗？", 240 >> 1, (320 >> 1) + TextRender.style.font.getHeight(), Graphics.HCENTER | Graphics.TOP);

                    GameEngine.drawSoftKeys(g, 7, 3);
                } else {
                    System.out.println("exitboolean---" + exitConfirm);

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(255, 255, 255);
                    g.drawString("确定退出", (240 >> 1) - 50, (320 >> 1), Graphics.LEFT | Graphics.TOP);
                    GameEngine.drawSoftKeys(g, 5, 4);
                }
                break;

            case 8:
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            case 9:
                this.paintTransition(g, sc);
                this.paintLogo(g, this.slideX, 0);
                break;

            case 10:
                this.paintTransition(g, sc);
                this.paintLogo(g, this.slideX, 0);
                break;

            case 11:
            case 12:

                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            case 13:
            case 14:
            case 15:
            case 16:
                this.paintTransition(g, sc);
                GameEngine.drawSoftKeys(g, 7, 3);
                break;

            // Screen 50 draws a title in addition and then falls through to share screen 51's
            // drawing.
            case 50:
                g.setColor(0xff0000);
                GameEngine.textBank.paintTitle(g, 240 >> 1, 318);
            case 51:
                this.paintTransition(g, sc);
                // Title and scrolling text both move with slideX, so the page slides like the
                // lists do.
                GameEngine.drawText(g, this.focusItem, (240 >> 1) + this.slideX, 2, Graphics.HCENTER | Graphics.TOP, 0);
                GameEngine.textBank.scrollBy(this.slideX);
                GameEngine.textBank.paintSlide(g);
                GameEngine.drawSoftKeys(g, 7, -1);
                break;

            case 52:
            case 53:
            case 54:
                this.paintTransition(g, sc);
                if (this.focusItem != -1) {
                    GameEngine.drawText(g, this.focusItem, (240 >> 1) + this.slideX, 2,
                            Graphics.HCENTER | Graphics.TOP, 0);
                }
                GameEngine.textBank.scrollBy(this.slideX);
                GameEngine.textBank.paintSlide(g);
                GameEngine.drawSoftKeys(g, 5, 4);
                break;
            case 55:
                this.paintTransition(g, sc);
                if (this.focusItem != -1) {
                    GameEngine.drawText(g, this.focusItem,
                            (240 >> 1) + this.slideX, 2,
                            Graphics.HCENTER | Graphics.TOP, 0);
                }
                // The language list is drawn with the slide offset and the current selection
                // highlighted by the text bank.
                GameEngine.textBank.paintList(g, selectedLanguage, this.slideX);
                break;
            case 58:
                this.paintTransition(g, sc);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(GameEngine.resources.backgroundImage, 0, 0, 0);
                g.setColor(0xffffff);
                g.setFont(TextRender.style.font);
                g.drawString("更多精彩游戏", 120, 160, 0x11);
                g.drawString("尽在游戏频道", 120, 160 + TextRender.style.font.getHeight(), 0x11);
                g.drawString("wap.games.example", 120, 160 + 2 * TextRender.style.font.getHeight(), 0x11);

                GameEngine.drawSoftKeys(g, 27, 3);
                break;
            case 59:
                System.out.println("1233344455");

        }

    }

    /**
     * Starts the leaving half of a slide from rest, at speed 1, in the given direction.
     */
    private void setTransition(boolean toRight) {
        if (toRight) {
            this.transitionState = leaveForward;
        } else {
            this.transitionState = leaveBack;
        }
        this.slideX = 0;
        this.transitionVel = 1;
    }

    /**
     * Advances the screen slide and paints the menu items.
     */
    public void paintTransition(Graphics g, SpriteCanvas sc) {

        // Advances the slide by one frame and then draws the list. Calling this twice in one frame
        // would run the slide twice as fast.
        switch (this.transitionState) {
            case 0:
                this.slideX = 0;
                break;
            // Speed doubles each frame, so slideX goes -1, -3, -7, ..., -255. After 8 frames it
            // passes -240 and the next frame switches screens. The strips scroll faster as the
            // slide grows.
            case leaveForward:
                this.scrollBackground(-(8 + Math.abs(this.slideX >> 2)));
                this.slideX -= this.transitionVel;
                this.transitionVel = this.transitionVel << 1;

                if (this.slideX < -240) {
                    this.transitionState = this.switchForward;
                }
                break;
            // This case sets up the incoming slide, then falls through into enterForward so the first
            // incoming step runs in the same frame. The screen switch happens only here, while the
            // old content is off-screen.
            case switchForward:
                this.transitionState = this.enterForward;
                this.slideX = 240;
                // Entry from 240 at speed 60 with the slowdown gives 180, 136, 108, then steps of
                // 12 down to 0. It lands at 0 when a step would cross it.
                this.transitionVel = this.titleOffset + 72;
                this.currentScreen = this.nextScreen;

                if (this.currentScreen == 0) {
                    this.focusItem = -1;
                }

                this.selectedIndex = this.nextCursor;
                this.focusItem = this.nextItem;
                this.visibleMax = this.visibleCount = 0;
            case enterForward:
                this.scrollBackground(-(8 + Math.abs(this.slideX >> 2)));
                this.slideX -= this.transitionVel;
                if (this.transitionVel > this.slowdownThreshold) {
                    this.transitionVel -= this.slowdownStep;
                }
                // kindNone is 0 here: overshooting past 0 snaps to rest and ends the slide, which
                // lets updateScreen read input again.
                if (this.slideX < this.kindNone) {
                    this.slideX = this.kindNone;
                    this.transitionState = this.kindNone;
                }
                break;
            case leaveBack:
                // Mirror of leaveForward: the content moves right, and the strips scroll the
                // opposite way.
                this.scrollBackground(8 + Math.abs(this.slideX >> 2));
                this.slideX += this.transitionVel;
                this.transitionVel = this.transitionVel << 1;

                if (this.slideX > 240) {
                    this.transitionState = this.switchBack;
                }
                break;
            // This is the mirror of switchForward for a backward move, starting from -240 and moving
            // right; it also falls through so the first step runs at once.
            case switchBack:
                this.transitionState = this.enterBack;
                this.slideX = -240;
                this.transitionVel = this.titleOffset + 72;
                this.currentScreen = this.nextScreen;

                if (this.currentScreen == 0) {
                    this.focusItem = -1;
                }

                this.selectedIndex = this.nextCursor;
                this.focusItem = this.nextItem;
                this.visibleMax = this.visibleCount = 0;
            case enterBack:
                this.scrollBackground(8 + Math.abs(this.slideX >> 2));
                this.slideX += this.transitionVel;

                if (this.transitionVel > this.slowdownThreshold) {
                    this.transitionVel -= this.slowdownStep;
                }
                if (this.slideX > this.kindNone) {
                    this.slideX = this.kindNone;
                    this.transitionState = this.kindNone;
                }
                break;
        }

        // Rows start at x 40 plus the slide and y 48, 32 pixels apart. A four-row list sits at y
        // 48, 80, 112 and 144.
        this.itemX = this.listLeft + this.slideX;
        this.itemY = this.listTop;
        this.itemStepY = this.itemSpacing;

        if (this.currentScreen < menuItems.length) {
            try {

                // Target bar length is the selected text's width divided by 16, plus 2 segments,
                // with a minimum of 3. For example, a 70-pixel text gives 4 + 2 = 6 segments. On
                // an empty row the lookup throws, and the catch uses 3.
                this.visibleMax = (GameEngine.textBank.textWidth(
                        menuItems[this.currentScreen][this.selectedIndex]) >> 4)
                        + 2;
                if (this.visibleMax < 3) {
                    this.visibleMax = 3;
                }
            } catch (Exception ex) {
                this.visibleMax = 3;
            }

            // The bar grows by 2 segments per frame until it reaches visibleMax, and never past
            // 10.
            if (this.visibleCount < this.visibleMax) {
                this.visibleCount += 2;
                if (this.visibleCount > this.visibleMax) {
                    this.visibleCount = this.visibleMax;
                }
                if (this.visibleCount > 10) {
                    this.visibleCount = 10;
                }
            }

            g.setClip(0, 0, 240, 320);

            if (this.focusItem != -1) {
                GameEngine.drawText(g, this.focusItem, (240 >> 1) + this.slideX, 2,
                        Graphics.HCENTER | Graphics.TOP, 0);
            }

            for (this.itemIndex = 0; this.itemIndex < menuItems[this.currentScreen].length; this.itemIndex++) {
                if (this.selectedIndex == this.itemIndex) {
                    // The highlight starts 12 pixels left of the text and uses one sprite width
                    // per segment, with end caps on the first and last segments.
                    for (int j = 0; j < this.visibleCount; j++) {
                        if (j == 0) {
                            MenuScreen.buttonSprite.setFrame(0);
                        } else if (j == this.visibleCount - 1) {
                            MenuScreen.buttonSprite.setFrame(2);
                        } else {
                            MenuScreen.buttonSprite.setFrame(1);
                        }
                        MenuScreen.buttonSprite.setPosition(this.itemX - 12 + (j * MenuScreen.buttonSprite.getWidth()),
                                this.itemY);
                        MenuScreen.buttonSprite.paint(g);
                    }
                }

                // Text id 25 is drawn in style 1, and every other row in style 0.
                if (menuItems[this.currentScreen][this.itemIndex] == 25) {
                    TextRender.setStyle(GameEngine.textBank.styles[1]);
                    GameEngine.drawText(g, menuItems[this.currentScreen][this.itemIndex],
                            this.itemX, this.itemY, Graphics.LEFT | Graphics.TOP, 0);
                } else {
                    TextRender.setStyle(GameEngine.textBank.styles[0]);
                    GameEngine.drawText(g, menuItems[this.currentScreen][this.itemIndex],
                            this.itemX, this.itemY, Graphics.LEFT | Graphics.TOP, 0);
                }

                this.offsetY = kindNone;

                // Worlds 2 and 3 get a padlock at x 208 on their row while still locked, matching
                // the unlock checks in updateScreen.
                if (menuItems[this.currentScreen][this.itemIndex] == 33 && (!GameSettings.worldUnlocked[1])) {
                    sc.objectSprites[GameEngine.padlockId].setFrame(kindNone);
                    sc.objectSprites[GameEngine.padlockId].setPosition(208 + this.slideX,
                            this.itemY + 2 + this.offsetY);
                    sc.objectSprites[GameEngine.padlockId].paint(g);
                } else if (menuItems[this.currentScreen][this.itemIndex] == 35 && (!GameSettings.worldUnlocked[2])) {
                    sc.objectSprites[GameEngine.padlockId].setFrame(kindNone);
                    sc.objectSprites[GameEngine.padlockId].setPosition(208 + this.slideX,
                            this.itemY + 2 + this.offsetY);
                    sc.objectSprites[GameEngine.padlockId].paint(g);
                }

                // The music and vibration rows show a 24 by 16 box at x 212, filled 0x00ff00 when
                // the setting is on and 0xff0000 when it is off, with a black outline.
                if (menuItems[this.currentScreen][this.itemIndex] == 36) {
                    if (musicEnabled) {
                        g.setColor(0x00ff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(212 + this.slideX, this.itemY - 2, 24, 16);
                    g.setColor(0);
                    g.drawRect(212 + this.slideX, this.itemY - 2, 24, 16);

                } else if (menuItems[this.currentScreen][this.itemIndex] == 38) {
                    if (vibrationEnabled) {
                        g.setColor(0x00ff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(212 + this.slideX, this.itemY - 2, 24, 16);

                    g.setColor(0);
                    g.drawRect(212 + this.slideX, this.itemY - 2, 24, 16);

                } else if (menuItems[this.currentScreen][this.itemIndex] == 39) {
                }

                this.itemY += this.itemStepY;
            }
        }

    }

    /**
     * Adds to the shake and caps it at 30 frames, so repeated hits extend a shake without letting
     * it grow without limit.
     */
    public void addShake(int amount) {
        this.shakeTicks += amount;
        if (this.shakeTicks > shakeMax) {
            this.shakeTicks = shakeMax;
        }
    }

    /**
     * Resets the bands to zero thickness; updateFadeIn then thickens them until they cover the
     * screen.
     */
    public void startFadeIn() {
        this.fadeLevel = 0;
        this.fadeStep = 0;
        this.fadingIn = true;
        this.fadedOut = false;
    }

    /**
     * Starts from full cover at 120; updateFadeOut then thins the bands.
     */
    public void startFadeOut() {
        this.fadeLevel = 120;
        this.fadeStep = 0;
        this.fadingIn = false;
        this.fadedOut = false;
    }

    /**
     * After k calls the level is k(k-1): 0, 2, 6, 12, ..., 110, 132. The twelfth call passes 120,
     * clamps to it, clears fadingIn and returns true.
     */
    public boolean updateFadeIn() {
        this.fadeLevel += this.fadeStep;
        this.fadeStep += 2;
        if (this.fadeLevel >= 120) {
            this.fadingIn = false;
            this.fadeStep = 0;
            this.fadeLevel = 120;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirror of updateFadeIn from 120. The twelfth call takes the level to -12, sets fadedOut and
     * returns true; the level is not clamped.
     */
    public boolean updateFadeOut() {
        this.fadeLevel -= this.fadeStep;
        this.fadeStep += 2;
        if (this.fadeLevel <= 0) {
            this.fadedOut = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as paintFadeAndLogo with the logo drawn over the bands.
     */
    public void paintFade(Graphics g, boolean paintMenu) {
        this.paintFadeAndLogo(g, paintMenu, true);
    }

    /**
     * Optionally redraws the menu background, then paints the fade bands, then optionally the logo
     * on top.
     */
    public void paintFadeAndLogo(Graphics g, boolean paintMenu, boolean withLogo) {
        g.setClip(0, 0, 240, 320);

        if (paintMenu) {
            this.paintBackground(g, false);
        }
        g.setClip(0, 0, 240, 320);

        g.setColor(0);
        // Four bands of fadeLevel pixels from the top, bottom, left and right edges. At 120 the
        // side bands meet in the middle.
        g.fillRect(0, 0, 240, this.fadeLevel);
        g.fillRect(0, 320 - this.fadeLevel, 240, this.fadeLevel);
        g.fillRect(0, 0, this.fadeLevel, 320);
        g.fillRect(240 - this.fadeLevel, 0, this.fadeLevel, 320);
        if (withLogo) {
            this.paintLogo(g, 0, 0);
        }

    }

    /**
     * Fills the screen with the base colour and tiles both strips across it. The optional logo
     * goes on top.
     */
    public void paintBackground(Graphics g, boolean drawLogo) {

        g.setClip(0, 0, 240, 320);

        g.setColor(0xcac19b);

        g.fillRect(0, 0, 240, 320);

        // A shake picks a random offset of up to half of shakeTicks either side and decays by one
        // each frame; addShake caps the value at 30.
        if (this.shakeTicks > 0) {
            // The new shift also moves the strips, the logo and the scene pictures. It is set only
            // while shakeTicks is above 0.
            this.shiftX = GameEngine.random(this.shakeTicks) - (this.shakeTicks >> 1);
            this.shiftY = GameEngine.random(this.shakeTicks) - (this.shakeTicks >> 1);
            this.shakeTicks--;
        }

        if (MenuScreen.upperStripImage != null) {
            // Tiling starts one image width left of the offset, so the left edge stays covered
            // whatever the sign of the offset. It stops once x reaches the 240-pixel screen width.
            for (int x = this.upperStripX - MenuScreen.upperStripImage.getWidth(); x < 240; x += MenuScreen.upperStripImage.getWidth()) {
                g.drawImage(MenuScreen.upperStripImage, x + this.shiftX, 0 + this.shiftY, 20);
            }
        }
        if (MenuScreen.lowerStripImage != null) {
            for (int x = this.lowerStripX - MenuScreen.lowerStripImage.getWidth(); x < 240; x += MenuScreen.lowerStripImage.getWidth()) {
                g.drawImage(MenuScreen.lowerStripImage, x + this.shiftX,
                        320 - MenuScreen.lowerStripImage.getHeight() + this.shiftY, 20);

            }
        }

        if (drawLogo) {
            this.paintLogo(g, 0, 0);
        }
    }

    /**
     * Centres the logo on (120, 160) plus the shake shift and the given offset. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public void paintLogo(Graphics g, int offsetX, int offsetY) {
        if (this.logoImage != null) {
            g.drawImage(this.logoImage, (120 - (logoImage.getWidth() >> 1) + this.shiftX + offsetX),
                    (160 - (this.logoImage.getHeight() >> 1) + this.shiftY + offsetY), 20);
        }
    }

    /**
     * The lower strip moves at the given speed and the upper strip at a quarter of it, so they
     * scroll at different rates. For speed -40 they move -40 and -10. The remainder keeps each
     * offset within its image width.
     */
    private void scrollBackground(int speed) {
        if (MenuScreen.upperStripImage != null) {
            this.upperStripX += speed >> 2;
            this.upperStripX %= (MenuScreen.upperStripImage.getWidth());
            this.lowerStripX += speed;
            this.lowerStripX %= (MenuScreen.lowerStripImage.getWidth());
        }
    }

    /**
     * Draws an 8-by-4 character grid of 12 by 14 pixel cells, with its top-left corner at (panelX
     * - 48, panelY - 28), and below it the row of five entered characters. selectedPin is the
     * highlighted cell.
     */
    private void paintPasscodePanel(Graphics g, int panelX, int panelY, int selectedPin) {

        int boxX = panelX - 48;
        int boxY = panelY - 28;

        TextRender.setGraphics(g);
        // Text 201 supplies the grid's characters, one per cell in reading order. Its length
        // becomes glyphCount, which updatePasscodeEntry uses for the empty cells.
        TextBuffer textBuf = TextRender.loadText(201, null);
        this.glyphCount = textBuf.length();

        g.setColor(10027008);
        g.setClip(boxX - 2, boxY - 2, 103, 63);
        // The border is drawn by tiling itemImages[0] along each side, with a clip slightly larger
        // than the 99 by 59 box. The box interior is then filled with the upper strip.
        for (int i = 0; i < 103; i += this.itemImages[0].getWidth() - 8) {
            g.drawImage(this.itemImages[0], boxX - 4 + i, boxY - 40 + 3, 20);
            g.drawImage(this.itemImages[0], boxX - 4 + i, boxY + 56 + 5 - 43, 20);
        }
        for (int i = 0; i < 63; i += this.itemImages[0].getHeight() - 8) {
            g.drawImage(this.itemImages[0], boxX - 4 - 37, boxY - 8 + i, 20);
            g.drawImage(this.itemImages[0], boxX - 4 + 96 - 41, boxY - 8 + i, 20);
        }

        g.setClip(boxX, boxY, 99, 59);

        g.drawImage(MenuScreen.upperStripImage, boxX, boxY, 20);
        g.drawImage(MenuScreen.upperStripImage, boxX + MenuScreen.upperStripImage.getWidth(),
                boxY, 20);
        g.drawImage(MenuScreen.upperStripImage, boxX + (MenuScreen.upperStripImage.getWidth() << 1), boxY, 20);
        g.setClip(0, 0, 240, 320);

        // Backspace cell in the last grid position
        g.drawRect(boxX + 84, boxY + 42, 12, 14);
        g.setColor(204);
        g.fillRect(boxX + 84 + 1, boxY + 42 + 1, 11, 13);

        g.setColor(10569028);
        // The highlight for cell n is at column n % 8 and row n / 8. For example, cell 19 is
        // column 3, row 2, which is drawn at (boxX + 36, boxY + 28).
        g.fillRect(boxX + 12 * (selectedPin % 8), boxY + 14 * (selectedPin / 8), 13, 15);
        g.setColor(9839140);
        g.drawRect(boxX + 12 * (selectedPin % 8), boxY + 14 * (selectedPin / 8), 13, 15);

        g.setColor(0xffffff);
        // Three white lines draw a left-pointing arrow inside the backspace cell.
        g.drawLine(boxX + 84 + 2, boxY + 42 + 7, boxX + 84 + 7 + 2, boxY + 42 + 7);
        g.drawLine(boxX + 84 + 2, boxY + 42 + 7, boxX + 84 + 2 + 2, boxY + 42 + 7 - 3);
        g.drawLine(boxX + 84 + 2, boxY + 42 + 7, boxX + 84 + 2 + 2, boxY + 42 + 7 + 3);

        // Only cells below glyphCount get a character. Cell 26 is drawn as a small white bar
        // instead of a glyph.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                if (row * 8 + col < this.glyphCount) {
                    if (row * 8 + col == 26) {

                        g.setColor(0xffffff);
                        g.fillRect(boxX + col * 12 + 2, boxY + row * 14 + 14 - 5, 9, 3);
                        g.setColor(0x000000);
                        g.drawRect(boxX + col * 12 + 2, boxY + row * 14 + 14 - 5, 9, 3);
                    } else {
                        TextRender.drawSubstring(textBuf, row * 8 + col, 1,
                                boxX + col * 12 + 6, boxY + row * 14 - 1, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }
        // The entered-code row sits 70 pixels below the grid, in its own bordered strip.
        boxY += 70;
        g.setClip(panelX - 30 - 2, boxY + 1 - 2, 65, 19);
        for (int i = 0; i < 103; i += this.itemImages[0].getWidth() - 8) {
            g.drawImage(this.itemImages[0], panelX - 30 - 2 - 10 + i, boxY + 1 - 27,
                    20);
        }

        g.setClip(panelX - 30, boxY + 1, 61, 15);
        g.drawImage(MenuScreen.upperStripImage, panelX - 30, boxY + 1, 20);
        g.drawImage(MenuScreen.upperStripImage, panelX - 30 + MenuScreen.upperStripImage.getWidth(),
                boxY + 1, 20);
        g.drawImage(MenuScreen.upperStripImage, panelX - 30 + (MenuScreen.upperStripImage.getWidth() << 1),
                boxY + 1, 20);
        g.setClip(0, 0, 240, 320);

        g.setColor(0xffffff);

        // Each slot draws the character at its stored cell number, 12 pixels apart. Empty slots
        // hold 26.
        for (int i = 0; i < 5; i++) {
            TextRender.drawSubstring(textBuf, passcodeSlots[i], 1,
                    6 + panelX - 30 + i * 12, boxY, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Draws the passcode screen's title text and grid, centred at x 120 and moving with the slide.
     * The grid cursor follows cursorPos.
     */
    public void paintPasscodeScreen(Graphics g) {
        this.paintBackground(g, false);

        GameEngine.textBank.paintText(g, 60, 120 + slideX, 10, Graphics.HCENTER | Graphics.TOP);

        this.paintPasscodePanel(g, 120 + slideX, 130, cursorPos);
    }

    /**
     * Clears the typed code and returns the cursor to cell 0. levelCode is left unchanged.
     */
    public void resetPasscode() {
        enteredCount = kindNone;
        cursorPos = ((byte) kindNone);
        for (int i = kindNone; i < 5; i++) {
            passcodeSlots[i] = ((byte) 26);
        }
    }

    /**
     * Moves the grid cursor and edits the code for one frame, then consumes the direction keys so
     * that each press moves once.
     */
    public void updatePasscodeEntry() {

        if (GameEngine.rightPressed) {
            ++cursorPos;
        }
        if (GameEngine.leftPressed) {
            --cursorPos;
        }
        if (GameEngine.upPressed) {
            cursorPos -= 8;
        }
        if (GameEngine.downPressed) {
            cursorPos += 8;
        }

        // Wrapping is done before the gap check, so a wrapped move skips empty cells too; the grid
        // is 32 cells (4 rows of 8): up from row 0 goes to row 3, right from cell 31 to cell 0.
        if (cursorPos >= 32) {
            cursorPos = (byte) (cursorPos - 32);
        }
        if (cursorPos < kindNone) {
            cursorPos = (byte) (cursorPos + 32);
        }

        // Empty cells between glyphCount and 31 are skipped. With 27 glyphs, right from 26 or up
        // into a gap jumps to 31; left from 31 or down into a gap lands on 26. For example, up
        // from cell 3 gives -5, which wraps to 27 and then jumps to 31.
        if (cursorPos >= this.glyphCount && cursorPos < 31) {
            if (GameEngine.rightPressed | GameEngine.upPressed) {
                cursorPos = (byte) 31;
            } else {
                cursorPos = (byte) (this.glyphCount - 1);
            }
        }

        // Fire on cell 31 deletes the last character. On any other cell it appends that cell's
        // number, and further presses are ignored once all five slots are full.
        if (GameEngine.firePressed) {
            if (cursorPos == 31) {
                if (enteredCount > kindNone) {
                    --enteredCount;
                    passcodeSlots[enteredCount] = ((byte) 26);
                }
            } else if (enteredCount < 5) {
                passcodeSlots[enteredCount] = cursorPos;
                ++enteredCount;
            }
            // The code is repacked on every fire press. Each slot is 6 bits apart, and 0x40000000
            // is added before negating, so the result is always negative. For example, {1, 2, 3,
            // 4, 5} gives -(1073741824 + 16777216 + 524288 + 12288 + 256 + 5) = -1091055877.
            GameEngine.firePressed = false;
            // Packs the five code characters into the level code.
            GameEngine.levelCode = -(0x40000000 + (passcodeSlots[0] << 24)
                    + (passcodeSlots[1] << 18)
                    + (passcodeSlots[2] << 12)
                    + (passcodeSlots[3] << 6)
                    + passcodeSlots[4]);
        } else if (GameEngine.clearPressed) {
            // The clear key also deletes the last character, but it does not repack levelCode.
            GameEngine.clearPressed = false;
            if (enteredCount > kindNone) {
                --enteredCount;
                passcodeSlots[enteredCount] = ((byte) 26);
            }
        }

        GameEngine.rightPressed = false;
        GameEngine.leftPressed = false;
        GameEngine.upPressed = false;
        GameEngine.downPressed = false;
    }

    /**
     * Runs one frame of the start-up sequence and returns true once the language and sound are
     * settled. The stepIdle step loads the assets and then either finishes at once or moves to a
     * step that waits for a key.
     */
    public boolean updateInit() {
        int i = 0;

        switch (initStep) {
            case stepIdle:

                this.loadAssets();

                GameEngine.textBank.loadAssets();
                // A stored value below 0 means no language has been chosen yet. It is decoded as
                // -1 - value to get the picker's starting entry; for example, -3 starts on entry
                // 2.
                selectedLanguage = GameEngine.textBank.lookupValue(i);
                // When ProductConfig.disabled is set, row 0 of the main menu is replaced. The
                // replacement depends on audioEnabled, and the version for audioEnabled false adds
                // items 25 and 550.
                if (ProductConfig.disabled) {
                    if (NovusMidlet.instance.audioEnabled) {
                        menuItems[0] = new int[]{22, 241, 24, 26, 204, 27};
                    } else {
                        menuItems[0] = new int[]{22, 241, 25, 550, 24, 26, 204, 27};
                    }

                }

                if (selectedLanguage < i) {
                    selectedLanguage = -1 - selectedLanguage;
                    initStep = stepPickLanguage;
                } else if (NovusMidlet.instance.audioEnabled) {
                    GameEngine.textBank.open((byte) selectedLanguage);
                    initStep = stepAskSound;
                } else {
                    GameEngine.textBank.open((byte) selectedLanguage);
                    musicEnabled = SplashCanvas.musicSelected;
                    return true;
                }
                break;

            case stepPickLanguage:
                // Same wrapping language picker as screen 55. Confirming moves on to load the
                // choice in the next frame.
                if (GameEngine.upPressed) {
                    GameEngine.upPressed = false;
                    --selectedLanguage;
                    if (selectedLanguage < i) {
                        selectedLanguage = SlideMenu.itemCount - 1;
                    }
                } else if (GameEngine.downPressed) {
                    GameEngine.downPressed = false;
                    ++selectedLanguage;
                    if (selectedLanguage >= SlideMenu.itemCount) {
                        selectedLanguage = 0;
                    }
                } else if (GameEngine.confirmPressed() || GameEngine.firePressed) {
                    GameEngine.firePressed = false;
                    initStep = stepSetLanguage;
                }
                break;

            case stepSetLanguage:
                GameEngine.textBank.open((byte) selectedLanguage);
                initStep = stepAskSound;
                break;

            case stepAskSound:

                // Confirm turns music on and back turns it off. The exit key is excluded, so it
                // does not count as answering no.
                if (GameEngine.confirmPressed()) {
                    musicEnabled = true;
                    return true;
                } else if (!GameEngine.exitPressed && GameEngine.backPressed()) {
                    musicEnabled = false;
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Paints the loading overlay.
     */
    public void paintOverlay(Graphics g) {

        // Draws nothing until loadAssets has succeeded. After that it draws the background and the
        // current start-up step.
        if (!assetsLoaded) {
            return;
        }

        this.paintBackground(g, false);

        switch (initStep) {
            case stepIdle:
                break;

            case stepPickLanguage:
                GameEngine.textBank.paintList(g, selectedLanguage, 0);

                break;

            case stepSetLanguage:
                break;

            case stepAskSound:
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the speaker image is centred
                // on the screen while the sound question waits for an answer.
                g.drawImage(this.speakerImage, 120, 160, 3);

                GameEngine.drawSoftKeys(g, 5, 4);
                break;
        }

    }

}
