/*
 * Runs a turn-based duel between one officer from each of two armies, drawn and stepped once per
 * paint. startBattle must run before loadImages, since it sets the armies, the per-officer skill
 * lists and the opening officers that loadImages and paint read. handleKey moves the battleState
 * machine between menus, and paint draws both stat panels and sprites, then runs the handler for
 * the current state. An exchange in runBattlePhase plays the ally's action in animPhase 0 to 2 and
 * the enemy reply in 3 to 5, and computeDamage and rollCritical use animPhase to tell which side
 * acts. frameCounter is one timer shared by every state, the state rows hold animation progress
 * that startAnimation and advanceAnimation update, and showBattleResult ends the battle by handing
 * an army to the strategy screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class BattleScreen extends Screen {
    public Image backgroundImage = null;
    public Image leftTile = null;
    public Image rightTile = null;
    public Image digitFont = null;
    public Image arrowImage = null;
    public Image barFrame = null;
    public Image barFill = null;
    public Image smallDigitFont = null;
    public static Image[] unitSprites = null;
    /**
     * Labels by index: 5, 6 and 7 head the three text stats, 8 and 0 head the second and third
     * bars, and 1 to 4 head the first bar, the one buildStatStrings picks from the officer's troop
     * type.
     */
    public String[] statNames = {
        "\u8ecd\u7ce7", "\u5f13\u5175", "\u5f29\u5175", "\u9a0e\u5175", "\u6b65\u5175",
        "\u6b66\u529b", "\u667a\u529b", "\u58eb\u6c23", "\u91d1\u9322"
    };
    public Player bgmPlayer = null;
    /**
     * Nine sheets. 0..2 load b1..b3.dat for ally troop types, and 3..5 load the same files again
     * for enemy troop types, so each side has its own instance. 6 holds strategy effects, 7
     * projectiles and 8 the message box, loaded from b4..b6.dat.
     */
    static SpriteSheet[] animationSets = null;
    /**
     * One state row per animation set 0..5: allies use rows 0..2 and enemies rows 3..5, each
     * chosen by clampTroopType of the troop type; row layout is described at startAnimation.
     */
    public short[][] animStates = new short[6][6];
    /**
     * State row for set 7, the projectile drawn by ranged attacks of either side; only one
     * projectile flies at a time.
     */
    public short[] projectileState = new short[6];
    /**
     * State row for set 6, the effect played on the target when a strategy skill (5..8) succeeds.
     */
    public short[] strategyEffectState = new short[6];
    /**
     * Set once a melee strike animation finishes, so the damage numbers are drawn only from then
     * on; cleared when the attacker next closes in.
     */
    boolean showHitEffect = false;
    /**
     * Bar maxima per panel row (0 enemy, 1 ally) and per bar (troops, gold, food), recorded by
     * buildStatStrings on the first paint of a battle.
     */
    int[][] savedStats = new int[2][3];
    /**
     * Zero until buildStatStrings has filled savedStats; startBattle clears it for each battle.
     */
    int statsCached = 0;
    /**
     * Set by the up and down keys and consumed by the next drawList, which then decides whether
     * the visible window must move.
     */
    boolean scrollUp = false;
    boolean scrollDown = false;
    /**
     * Index of the first of the four rows a scrolling list shows.
     */
    int scrollOffset = 0;
    /**
     * Passed unchanged to gameScreen.drawStackedRects as the style of the list panel.
     */
    public final int[] panelStyle = {5917, 2836819, 4625309, 5919, 10031};
    /**
     * Number of filled entries in the array returned by the last buildSkillList call. Every call
     * rewrites it, including the enemy AI's call in pickSkill, so the skill menu can rely on it
     * only between opening the menu and choosing a skill.
     */
    int candidateCount = 0;
    /**
     * Per officer, the ascending skill ids 1..8 from buildSkillIds, or null for an officer owning
     * none; indexed like the army's units.
     */
    public static int[][] allySkills = null;
    public static int[][] enemySkills = null;
    public int allyIndex = 0;
    public int enemyIndex = 0;
    /**
     * Enemy officer chosen by pickTarget(1) to enter next; showEnemySwitch makes it current.
     */
    public int targetEnemy = 0;
    /**
     * Sprite x positions: the ally rests at 210 and enters from 280, and the enemy rests at 30 and
     * enters from -40.
     */
    public int allyX = 0;
    public int enemyX = 0;
    /**
     * Start x of each side's projectile, 180 for the ally and 60 for the enemy, restored after
     * each shot.
     */
    public int allyProjectileX = 0;
    public int enemyProjectileX = 0;
    /**
     * Results of computeDamage for the action in progress. They are applied in animPhase 2 or 5,
     * where troops are floored at zero.
     */
    public int damageToAlly = 0;
    public int damageToEnemy = 0;
    /**
     * True while a fired projectile is still travelling and must be drawn.
     */
    public boolean pendingAnim = false;
    /**
     * Step of the current exchange: 0..2 the ally acts, 3..5 the enemy replies, and 6 means an
     * officer has fallen. For computeDamage and rollCritical, 0 means the ally acts and any other
     * value means the enemy.
     */
    public int animPhase = 0;
    /**
     * Paint counter reused by every timed state and message; each state that starts a timed step
     * first resets it to 0.
     */
    public int frameCounter = 0;
    /**
     * Screen state: 0 slide-in, 1 main menu, 2 exchange, 3 skill menu, 4 ally pick, 5 enemy view,
     * 6 result, 7 enemy switch, 8 ally switch.
     */
    int battleState = 0;
    /**
     * Entry i is run by the menuIndex == i branch of handleMainMenuKey: 0 plain attack, 1 skill
     * menu, 2 ally pick, 3 enemy view, 4 retreat.
     */
    public static final String[] menuLabels = {"\u653b\u64ca", "\u6280\u80fd", "\u63db\u4eba", "\u67e5\u770b", "\u64a4\u9000"};
    /**
     * Indexed by skill id: 0 is the plain attack, 1..4 are troop attacks scaled by
     * damageMultipliers, and 5..8 are strategies whose effect depends on rollCritical.
     */
    public static final String[] skillNames = {"\u666e\u901a", "\u5f37\u653b", "\u885d\u92d2", "\u5c04\u64ca", "\u795e\u5175", "\u706b\u8a08", "\u64fe\u4e82", "\u71d2\u7ce7", "\u8ff7\u60d1"};
    /**
     * Enemy AI preference, scanned front to back by pickSkill: id 4 is tried first and the plain
     * attack 0 sixth.
     */
    public static final int[] skillOrder = {4, 2, 3, 1, 5, 0, 6, 7, 8};
    public int[] availableSkills = null;
    /**
     * Gold charged per skill id from the acting army's goldChange; strategies are charged even
     * when they fail.
     */
    public static final int[] skillCosts = {0, 100, 100, 100, 200, 200, 200, 200, 200};
    /**
     * In tenths, indexed by skill id minus 1: ids 1..3 deal 1.5 times the attacker's power and id
     * 4 deals 2.5 times, so power 400 with id 4 gives 400 * 25 / 10 = 1000.
     */
    public static final int[] damageMultipliers = {15, 15, 15, 25};
    int enemySkill = 0;
    int allySkill = 0;
    public int menuIndex = 0;
    public int subMenuIndex = 0;
    public int enemySubMenuIndex = 0;
    public int allyMenuIndex = 0;
    /**
     * Set by a successful skill 6 and taken from the target officer's upkeep field.
     */
    public int upkeepDamage = 0;
    /**
     * Set by a successful skill 7 and taken from the target army's foodChange.
     */
    public int foodDamage = 0;
    /**
     * Bonus turns granted by a successful skill 8; shared by both sides, with enemyExtraTurns
     * telling whose they are.
     */
    public int extraTurns = 0;
    /**
     * True when the pending extraTurns belong to the enemy; cleared once the enemy has used them.
     */
    public boolean enemyExtraTurns = false;
    /**
     * Outcome of the latest rollCritical. animPhase 1 and 4 read it again to play either the
     * strategy effect or the failure message.
     */
    boolean criticalHit = false;
    /**
     * 1 when the enemy officer's troops reached zero and 0 when the ally's did; animPhase 6 names
     * the fallen officer from it.
     */
    public int winnerSide = 0;
    /**
     * Map each row of the visible officer list to an index into the army's units; buildNameList
     * refills them on every call.
     */
    public static int[] allyPickIndex = null;
    public static int[] enemyPickIndex = null;
    Battle allyArmy = null;
    Battle enemyArmy = null;
    /**
     * True while battleMessages[2] is showing after the skill menu was chosen with no skill
     * usable.
     */
    boolean showingNoSkill = false;
    /**
     * False while battleMessages[1] is showing.
     */
    boolean noRetreatHidden = true;
    /**
     * True while battleMessages[0] is showing after choosing a skill the army cannot pay for.
     */
    boolean showingNoGold = false;
    /**
     * True when the ally side retreats or has no officer left; showBattleResult then passes
     * enemyArmy to the strategy screen.
     */
    boolean allyLost = false;
    /**
     * Set when the ally pick follows a fallen ally officer; cleared when the player opens the pick
     * from the menu.
     */
    boolean forcedPick = false;
    /**
     * True during the opening pick that startBattle starts when the ally has more than one
     * officer. Confirming in that pick slides the officer in instead of spending a turn.
     */
    boolean selecting = false;
    /**
     * Toggled by reset; paint draws nothing while it is set.
     */
    boolean paused = false;
    /**
     * Index 0 shows with showingNoGold, 1 when retreat is refused, and 2 with showingNoSkill. 3
     * follows a failed strategy and the losing owner's name, 4 a fallen officer's name, 5 and 6
     * appear in the result, and 7 follows an entering officer.
     */
    public static final String[] battleMessages = {"\u91d1\u9322\u4e0d\u8db3", "\u7121\u53ef\u64a4\u9000\u57ce\u6c60", "\u7121\u6280\u80fd", "\u5931\u6557", "\u88ab\u64ca\u6f70", "\u64a4\u9000", "\u52dd\u5229", "\u51fa\u5834"};

    GameScreen gameScreen = null;

    public BattleScreen(GameScreen gameScreen) {
        super(gameScreen);
        this.gameScreen = gameScreen;
        statsCached = 0;
        // The order fixes the getImage indices used by loadImages: 0 background, 1 and 2 panel
        // tiles, 3 digits, 4 arrow, 5..10 unit sprites, 11 and 12 bar frame and fill, 13 small
        // digits.
        imagePaths = new String[]{
            "/warBack.png", "/agaInfo.png", "/agaInfo2.png", "/num.png", "/jiantou.png",
            "/b1.png", "/b2.png", "/b3.png", "/b4.png", "/b5.png", "/b6.png",
            "/t.png", "/t1.png", "/num1.png"
        };
        // One MIDI track, fetched as player 0 in loadImages.
        mediaPaths = new String[][]{{"/battle.mid", "audio/midi"}};
    }

    /**
     * Needs startBattle to have run first, since the last two lines read the current officers of
     * both armies.
     */
    public final void loadImages() {
        backgroundImage = gameScreen.getImage(0);
        leftTile = gameScreen.getImage(1);
        rightTile = gameScreen.getImage(2);
        digitFont = gameScreen.getImage(3);
        this.arrowImage = gameScreen.getImage(4);
        unitSprites = new Image[6];
        for (int index = 0; index < unitSprites.length; index++) {
            unitSprites[index] = gameScreen.getImage(5 + index);
        }
        barFrame = gameScreen.getImage(11);
        barFill = gameScreen.getImage(12);
        smallDigitFont = gameScreen.getImage(13);
        // An exception from any sheet is printed and stops the loop, so the sheets after the
        // failing one stay null.
        try {
            animationSets = new SpriteSheet[9];
            for (int index = 0; index < animationSets.length; index++) {
                animationSets[index] = new SpriteSheet();
                if (index < 3) {
                    animationSets[index].load(new DataInputStream(getClass().getResourceAsStream("/b" + (index + 1) + ".dat")));
                } else {
                    animationSets[index].load(new DataInputStream(getClass().getResourceAsStream("/b" + (index - 2) + ".dat")));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bgmPlayer = gameScreen.getPlayer(0);
        gameScreen.playMusic(bgmPlayer, -1);
        // Both officers start with animation 1, the one played while they move, for the slide-in
        // of battleState 0.
        startAnimation(1, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
        startAnimation(1, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
    }

    /**
     * Drops image, sheet and player references; loadImages must run again before the next paint.
     */
    public final void releaseImages() {
        backgroundImage = null;
        leftTile = null;
        digitFont = null;
        arrowImage = null;
        unitSprites = null;
        animationSets = null;
        bgmPlayer = null;
        barFrame = null;
    }

    public final void reset() {
        paused = !paused;
    }

    public final void handleKey() {
        // mapKey turns the raw code into the codes handled below: 1 and 2 move the selection, 5
        // confirms and 7 goes back. States 0, 2 and 6..8 ignore keys.
        keyCode = gameScreen.mapKey(keyCode, true);
        if (battleState == 1) {
            handleMainMenuKey();
        } else if (battleState == 3) {
            handleSkillMenuKey();
        } else if (battleState != 2) {
            if (battleState == 4) {
                handleAllyPickKey();
            } else if (battleState == 5) {
                handleEnemyPickKey();
            }
        }
        // Cleared so that each press is handled once.
        keyCode = 0;
    }

    private void handleMainMenuKey() {
        switch (keyCode) {
            case 1:
                scrollUp = true;
                menuIndex = menuIndex == 0 ? 0 : menuIndex - 1;
                break;
            case 2:
                scrollDown = true;
                menuIndex = menuIndex == menuLabels.length - 1 ? menuLabels.length - 1 : menuIndex + 1;
                break;
            case 5:
                // While a message is showing, confirm does nothing.
                if (!showingNoSkill && noRetreatHidden) {
                    // The enemy's reply skill is chosen now. animPhase is set to 0 before
                    // computeDamage so that it computes the ally's action.
                    if (menuIndex == 0) {
                        allySkill = 0;
                        enemySkill = pickSkill();
                        animPhase = 0;
                        computeDamage();
                        battleState = 2;
                    } else if (menuIndex == 1) {
                        scrollOffset = 0;
                        subMenuIndex = 0;
                        // null means the officer owns no skill. An array of only zeros means no
                        // owned skill fits the troop type; for example, an officer owning only
                        // skill 1 under troop type 1 gets {0}.
                        this.availableSkills = buildSkillList(0);
                        if (this.availableSkills == null) {
                            if (!showingNoSkill) {
                                frameCounter = 0;
                                showingNoSkill = true;
                            }
                        } else {
                            for (int index = 0; index < this.availableSkills.length; index++) {
                                if (this.availableSkills[index] != 0) {
                                    battleState = 3;
                                    return;
                                }
                            }
                            if (!showingNoSkill) {
                                frameCounter = 0;
                                showingNoSkill = true;
                            }
                        }
                    } else if (menuIndex == 2) {
                        // Opened from the menu, the pick can be left with back.
                        forcedPick = false;
                        scrollOffset = 0;
                        allyMenuIndex = 0;
                        battleState = 4;
                    } else if (menuIndex == 3) {
                        scrollOffset = 0;
                        enemySubMenuIndex = 0;
                        battleState = 5;
                    } else if (menuIndex == 4) {
                        frameCounter = 0;
                        // A false running flag refuses retreat and shows battleMessages[1] for 10
                        // paints; otherwise the ally loses at once.
                        if (!allyArmy.running) {
                            noRetreatHidden = false;
                        } else {
                            allyLost = true;
                            battleState = 6;
                        }
                    }
                }
                break;
        }
    }

    private void handleSkillMenuKey() {
        switch (keyCode) {
            case 1:
                scrollUp = true;
                subMenuIndex = subMenuIndex == 0 ? 0 : subMenuIndex - 1;
                break;
            case 2:
                scrollDown = true;
                // Kept within the candidateCount entries that buildSkillList filled.
                subMenuIndex = subMenuIndex == candidateCount - 1 ? candidateCount - 1 : subMenuIndex + 1;
                break;
            case 5:
                // skillCosts is indexed by skill id, as computeDamage charges it.
                allySkill = this.availableSkills[subMenuIndex];
                if (allyArmy.goldChange >= skillCosts[allySkill]) {
                    enemySkill = pickSkill();
                    animPhase = 0;
                    computeDamage();
                    battleState = 2;
                } else {
                    // Each refused press restarts the 10-paint message.
                    frameCounter = 0;
                    if (!showingNoGold) {
                        showingNoGold = true;
                    }
                }
                break;
            case 7:
                resetToMenu();
                break;
        }
    }

    private void handleAllyPickKey() {
        switch (keyCode) {
            case 1:
                scrollUp = true;
                allyMenuIndex = allyMenuIndex == 0 ? 0 : allyMenuIndex - 1;
                break;
            case 2:
                scrollDown = true;
                // The bound is the count of ally officers with troops left, rebuilt on each press.
                allyMenuIndex = allyMenuIndex == buildNameList(allyArmy.units, 0).length - 1 ? buildNameList(allyArmy.units, 0).length - 1 : allyMenuIndex + 1;
                break;
            case 5:
                // Opening pick: the chosen officer slides in through battleState 0 without costing
                // a turn.
                if (selecting) {
                    allyIndex = allyPickIndex[allyMenuIndex];
                    selecting = false;
                    battleState = 0;
                } else if (allyIndex != allyPickIndex[allyMenuIndex]) {
                    frameCounter = 0;
                    battleState = 8;
                } else {
                    // Re-picking the current officer returns to the menu at no cost.
                    resetToMenu();
                }
                break;
            case 7:
                // Back is refused during the opening pick and the forced pick after an ally
                // officer falls (forcedPick).
                if (!forcedPick && !selecting) {
                    resetToMenu();
                }
                break;
        }
    }

    /**
     * Only browses: buildStatStrings shows the highlighted enemy, and there is no confirm.
     */
    private void handleEnemyPickKey() {
        switch (keyCode) {
            case 1:
                scrollUp = true;
                enemySubMenuIndex = enemySubMenuIndex == 0 ? 0 : enemySubMenuIndex - 1;
                break;
            case 2:
                scrollDown = true;
                enemySubMenuIndex = enemySubMenuIndex == buildNameList(enemyArmy.units, 1).length - 1 ? buildNameList(enemyArmy.units, 1).length - 1 : enemySubMenuIndex + 1;
                break;
            case 7:
                resetToMenu();
                break;
        }
    }

    /**
     * Called once per frame. Each call draws both panels and officers, runs the current state's
     * step, then advances both officers' animations by one tick.
     */
    public final void paint() {
        if (paused) {
            return;
        }
        graphics.drawImage(backgroundImage, 0, 90, Graphics.TOP | Graphics.LEFT);
        String[][] statStrings = buildStatStrings();
        // Side 0 is the enemy panel at the top and side 1 the ally panel at the bottom, matching
        // the rows of buildStatStrings. Side 1 offsets its text by 164 px right and 230 px down.
        for (int side = 0; side < 2; side++) {
            // For side 1 the transform is 2, Sprite.TRANS_MIRROR. Its tiles move to the bottom of
            // a 240 by 320 screen, and the two halves swap sides.
            graphics.drawRegion(leftTile, 0, 0, leftTile.getWidth(), leftTile.getHeight(), side * 2, side * (240 - leftTile.getWidth()), side * (320 - leftTile.getHeight()), Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(rightTile, 0, 0, rightTile.getWidth(), rightTile.getHeight(), side * 2, leftTile.getWidth() + side * -leftTile.getWidth(), side * (320 - leftTile.getHeight()), Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16752644);
            graphics.drawString(statStrings[side][0], 5 + side * 164, 3 + side * 230, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            // The number strings from buildStatStrings are parsed back to int for display.
            graphics.drawString(statNames[5] + "  " + Integer.parseInt(statStrings[side][1]), 7 + side * 164, 27 + side * 230, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statNames[6] + "  " + Integer.parseInt(statStrings[side][2]), 7 + side * 164, 47 + side * 230, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statNames[7] + "  " + Integer.parseInt(statStrings[side][3]), 7 + side * 164, 67 + side * 230, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(statNames[Integer.parseInt(statStrings[side][7])], 88 + side * -76, 10 + side * 231, Graphics.TOP | Graphics.LEFT);
            // Each bar measures the current value against the one savedStats recorded on the
            // battle's first paint.
            drawStatBar(88 + side * -76, 10 + side * 231, this.savedStats[side][0], Integer.parseInt(statStrings[side][4]));
            graphics.drawString(statNames[8], 88 + side * -76, 10 + side * 231 + 25, Graphics.TOP | Graphics.LEFT);
            drawStatBar(88 + side * -76, 10 + side * 231 + 25, this.savedStats[side][1], Integer.parseInt(statStrings[side][5]));
            graphics.drawString(statNames[0], 88 + side * -76, 10 + side * 231 + 25 + 25, Graphics.TOP | Graphics.LEFT);
            drawStatBar(88 + side * -76, 10 + side * 231 + 25 + 25, this.savedStats[side][2], Integer.parseInt(statStrings[side][6]));
        }
        // The second argument selects the sheet's image by troop type, as in drawMessageBox, and
        // the frame id comes from element 0 of the officer's state row.
        animationSets[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)].drawFrame(graphics, clampTroopType(enemyArmy.units[enemyIndex].city.troopType), enemyX, 160, true, false, this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][0]);
        animationSets[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)].drawFrame(graphics, clampTroopType(allyArmy.units[allyIndex].city.troopType), allyX, 160, false, false, this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][0]);
        if (battleState == 0) {
            slideIntoPosition();
        } else if (battleState == 1) {
            showMainMenu();
        } else if (battleState == 2) {
            runBattlePhase();
        } else if (battleState == 3) {
            showSkillMenu();
        } else if (battleState == 4) {
            drawList(buildNameList(allyArmy.units, 0), allyMenuIndex);
        } else if (battleState == 5) {
            drawList(buildNameList(enemyArmy.units, 1), enemySubMenuIndex);
        } else if (battleState == 6) {
            showBattleResult();
            // Returning here skips the animation ticks at the end, so both officers hold their
            // last frame while the result shows.
            return;
        } else if (battleState == 7) {
            showEnemySwitch();
        } else if (battleState == 8) {
            showAllySwitch();
        }
        // Rows are per side and troop type, not per officer, so an incoming officer of the same
        // type continues the row of the one it replaced.
        advanceAnimation(3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
        advanceAnimation(0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
    }

    // Frame, proportional fill clipped to value/max and the numeric value.
    private void drawStatBar(int x, int y, int max, int value) {
        int barX = x + 38;
        int barY = y + 2;
        graphics.drawImage(barFrame, barX, barY, Graphics.TOP | Graphics.LEFT);
        if (max != 0) {
            // Example: max 1000 and value 250 give 250 * 102 / 1000 = 25 px; a value equal to max
            // fills all 102 px.
            int barWidth = (max - value) == 0 ? 102 : value * 102 / max;
            graphics.setClip(barX, barY, barWidth, 14);
            graphics.drawImage(barFill, barX, barY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 240 by 320 clip for later drawing.
        graphics.setClip(0, 0, 240, 320);
        // The number is placed around 51 px in, half of the 102 px bar.
        drawNumber(value, barX + 51, barY + 2, false);
    }

    private void slideIntoPosition() {
        // Both sides close in 10 px per paint. From 280 and -40 they reach 210 and 30 together
        // after 7 paints, and the menu then opens with both officers idle.
        allyX -= 10;
        enemyX += 10;
        if (allyX <= 210) {
            allyX = 210;
            enemyX = 30;
            startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
            startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
            battleState = 1;
        }
    }

    private void showMainMenu() {
        // Each message stays for 10 paints, then the list returns; handleMainMenuKey blocks
        // confirm meanwhile.
        if (showingNoSkill) {
            if (frameCounter < 10) {
                drawMessageBox(0);
                graphics.drawString(battleMessages[2], 120, 148, Graphics.TOP | Graphics.HCENTER);
                frameCounter++;
            } else {
                showingNoSkill = false;
            }
        } else if (!noRetreatHidden) {
            if (frameCounter < 10) {
                drawMessageBox(1);
                graphics.drawString(battleMessages[1], 120, 148, Graphics.TOP | Graphics.HCENTER);
                frameCounter++;
            } else {
                noRetreatHidden = true;
            }
        } else {
            drawList(menuLabels, menuIndex);
        }
    }

    /**
     * Runs one step of the exchange per paint, chosen by animPhase. Steps poll the finished flag,
     * element 4 of a state row, to learn that an animation has played through once, and then move
     * on.
     */
    private void runBattlePhase() {
        if (animPhase == 0) {
            // Troop skills 0..4: types above 1 fire from where they stand, and types 0 and 1 walk
            // up to strike. Strategies 5..8 play animation 4 in place.
            if (allySkill < 5) {
                if (allyArmy.units[allyIndex].city.troopType > 1) {
                    startAnimation(2, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                    animPhase++;
                    frameCounter = 0;
                    pendingAnim = true;
                } else {
                    startAnimation(1, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                    allyX -= 10;
                    // Stops 40 px short of the enemy: from 210, against an enemy at 30, the ally
                    // reaches 70 after 14 paints.
                    if (allyX <= enemyX + 40) {
                        allyX = enemyX + 40;
                        frameCounter = 0;
                        showHitEffect = false;
                        animPhase++;
                    }
                }
            } else {
                startAnimation(4, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                    animPhase++;
                    frameCounter = 0;
                }
            }
        } else if (animPhase == 1) {
            if (allySkill < 5) {
                if (allyArmy.units[allyIndex].city.troopType > 1) {
                    if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                        startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                    }
                    // The shot leaves on the third paint of this phase, using animation 0 of set 7
                    // for the plain attack and 1 for a skill.
                    if (frameCounter > 1) {
                        if (allySkill == 0) {
                            startAnimation(0, 7, this.projectileState);
                        } else {
                            startAnimation(1, 7, this.projectileState);
                        }
                        if (pendingAnim) {
                            animationSets[7].drawFrame(graphics, 4, allyProjectileX, 155, false, false, this.projectileState[0]);
                            advanceAnimation(7, this.projectileState);
                        }
                        // Projectile moves 20 px per paint from allyProjectileX (180) until it is
                        // within 20 px of the enemy.
                        allyProjectileX -= 20;
                        if (allyProjectileX <= enemyX + 20) {
                            pendingAnim = false;
                            // On arrival the enemy plays its hit animation; when that finishes,
                            // the enemy returns to idle and the exchange moves on. The damage
                            // number shows on each paint in between.
                            startAnimation(3, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                            if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                                startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                                animPhase++;
                            }
                            drawNumber(damageToEnemy, enemyX, enemyArmy.units[enemyIndex].city.troopType != 1 ? 127 : 120, true);
                        }
                    }
                    frameCounter++;
                } else {
                    // First paint of the strike: animation 2 for the plain attack, 5 for a skill.
                    if (frameCounter == 0) {
                        if (allySkill == 0) {
                            startAnimation(2, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                        } else {
                            startAnimation(5, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                        }
                    }
                    if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                        showHitEffect = true;
                        startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                        startAnimation(3, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                        if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                            startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                            animPhase++;
                        }
                    }
                    // Skill 4 gets no counter-blow in computeDamage, so only the enemy's number
                    // shows. Other strikes also show the counter damage at the ally's x, at y 186.
                    if (showHitEffect) {
                        if (allySkill == 4) {
                            drawNumber(damageToEnemy, enemyX, enemyArmy.units[enemyIndex].city.troopType != 1 ? 127 : 120, true);
                        } else {
                            drawNumber(damageToEnemy, enemyX, enemyArmy.units[enemyIndex].city.troopType != 1 ? 127 : 120, true);
                            drawNumber(damageToAlly, allyX, 186, true);
                        }
                    }
                    frameCounter++;
                }
            } else {
                // The effect's height follows the enemy's troop type.
                int frameY = enemyArmy.units[enemyIndex].city.troopType != 1 ? 135 : 125;
                startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                if (criticalHit) {
                    // allySkill - 5 maps strategies 5..8 to animations 0..3 of set 6.
                    startAnimation(allySkill - 5, 6, this.strategyEffectState);
                    animationSets[6].drawFrame(graphics, 3, enemyX, frameY, false, false, this.strategyEffectState[0]);
                    advanceAnimation(6, this.strategyEffectState);
                    startAnimation(3, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                    if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                        startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                        animPhase++;
                    }
                    // Skill 8 grants turns instead of damage, so it shows no number; 5 shows troop
                    // loss, 6 upkeep loss and 7 food loss.
                    if (allySkill != 8) {
                        int damage;
                        if (allySkill == 5) {
                            damage = damageToEnemy;
                        } else if (allySkill == 6) {
                            damage = upkeepDamage;
                        } else {
                            damage = foodDamage;
                        }
                        drawNumber(damage, enemyX, enemyArmy.units[enemyIndex].city.troopType != 1 ? 127 : 120, true);
                    }
                } else {
                    // A failed strategy shows its name with battleMessages[3] for 10 paints.
                    if (frameCounter < 10) {
                        drawMessageBox(0);
                        graphics.drawString(skillNames[allySkill] + battleMessages[3], 120, 148, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        animPhase++;
                    }
                    frameCounter++;
                }
            }
        } else if (animPhase == 2) {
            // Ally resolution: the projectile or the ally sprite goes back to its start. The
            // damages of the ally action are then applied, each floored at 0; for example, 500
            // troops minus 620 damage leaves 0.
            startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
            if (allyArmy.units[allyIndex].city.troopType > 1) {
                allyProjectileX = 180;
            } else {
                allyX = 210;
            }
            allyArmy.units[allyIndex].stats[5] = (allyArmy.units[allyIndex].stats[5] - damageToAlly) <= 0 ? 0 : allyArmy.units[allyIndex].stats[5] - damageToAlly;
            enemyArmy.units[enemyIndex].stats[5] = (enemyArmy.units[enemyIndex].stats[5] - damageToEnemy) <= 0 ? 0 : enemyArmy.units[enemyIndex].stats[5] - damageToEnemy;
            enemyArmy.units[enemyIndex].upkeep = (enemyArmy.units[enemyIndex].upkeep - upkeepDamage) <= 0 ? 0 : enemyArmy.units[enemyIndex].upkeep - upkeepDamage;
            enemyArmy.foodChange = (enemyArmy.foodChange - foodDamage) <= 0 ? 0 : enemyArmy.foodChange - foodDamage;
            if (allyArmy.units[allyIndex].stats[5] > 0 && enemyArmy.units[enemyIndex].stats[5] > 0) {
                // When the enemy side's total troops drop below 20% of the ally's, the battle ends
                // with allyLost false.
                if (isEnemyWeakened()) {
                    allyLost = false;
                    frameCounter = 0;
                    battleState = 6;
                }
                // shouldRetreat being true lets the enemy bring in another officer chosen by
                // pickTarget(1). If that officer differs from the current one, showEnemySwitch
                // replaces the enemy's reply.
                if (shouldRetreat()) {
                    if (isEnemyWeakened()) {
                        allyLost = false;
                        frameCounter = 0;
                        battleState = 6;
                    } else {
                        targetEnemy = pickTarget(1);
                        if (enemyIndex != targetEnemy) {
                            frameCounter = 0;
                            battleState = 7;
                            return;
                        }
                    }
                }
                // Ally-owned extra turns (enemyExtraTurns false) send the ally back to the menu and
                // skip the enemy reply.
                if (extraTurns <= 0 || enemyExtraTurns) {
                    // animPhase is still 2 here, so computeDamage takes the enemy branch, using
                    // the enemySkill picked when the ally chose its action.
                    computeDamage();
                    animPhase++;
                } else {
                    // With extraTurns at 2 from skill 8, the ally acts twice more without a reply
                    // before the count reaches 0.
                    extraTurns--;
                    resetToMenu();
                }
            } else {
                // Someone fell. The enemy is tested first, so if both reached 0, winnerSide is 1.
                if (enemyArmy.units[enemyIndex].stats[5] <= 0) {
                    winnerSide = 1;
                } else if (allyArmy.units[allyIndex].stats[5] <= 0) {
                    winnerSide = 0;
                }
                frameCounter = 0;
                animPhase = 6;
            }
        } else if (animPhase == 3) {
            animationSets[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)].drawFrame(graphics, clampTroopType(enemyArmy.units[enemyIndex].city.troopType), enemyX, 160, true, false, this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][0]);
            // Enemy mirror of phase 0: moving right, the enemy stops 40 px short of the ally,
            // going from 30 to 170 in 14 paints against an ally at 210.
            if (enemySkill < 5) {
                if (enemyArmy.units[enemyIndex].city.troopType > 1) {
                    startAnimation(2, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                    animPhase++;
                    frameCounter = 0;
                    pendingAnim = true;
                } else {
                    startAnimation(1, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                    enemyX += 10;
                    if (enemyX >= allyX - 40) {
                        enemyX = allyX - 40;
                        frameCounter = 0;
                        showHitEffect = false;
                        animPhase++;
                    }
                }
            } else {
                startAnimation(4, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                    animPhase++;
                    frameCounter = 0;
                }
            }
        } else if (animPhase == 4) {
            animationSets[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)].drawFrame(graphics, clampTroopType(enemyArmy.units[enemyIndex].city.troopType), enemyX, 160, true, false, this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][0]);
            if (enemySkill < 5) {
                if (enemyArmy.units[enemyIndex].city.troopType > 1) {
                    if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                        startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                    }
                    // The enemy shot leaves on the third paint, as in phase 1.
                    if (frameCounter > 1) {
                        if (enemySkill == 0) {
                            startAnimation(0, 7, this.projectileState);
                        } else {
                            startAnimation(1, 7, this.projectileState);
                        }
                        if (pendingAnim) {
                            animationSets[7].drawFrame(graphics, 4, enemyProjectileX, 155, true, false, this.projectileState[0]);
                            advanceAnimation(7, this.projectileState);
                        }
                        // Enemy projectile moves 20 px per paint from enemyProjectileX (60) until
                        // within 20 px of the ally.
                        enemyProjectileX += 20;
                        if (enemyProjectileX >= allyX - 20) {
                            pendingAnim = false;
                            startAnimation(3, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                            if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                                startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                                animPhase++;
                            }
                            drawNumber(damageToAlly, allyX, allyArmy.units[allyIndex].city.troopType != 1 ? 127 : 120, true);
                        }
                    }
                    frameCounter++;
                } else {
                    if (frameCounter == 0) {
                        if (enemySkill == 0) {
                            startAnimation(2, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                        } else {
                            startAnimation(5, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                        }
                    }
                    if (this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)][4] == 1) {
                        showHitEffect = true;
                        startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                        startAnimation(3, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                        if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                            startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                            animPhase++;
                        }
                    }
                    // Mirror of phase 1: skill 4 shows only the ally's loss, and other strikes add
                    // the enemy's counter damage at y 186.
                    if (showHitEffect) {
                        if (enemySkill == 4) {
                            drawNumber(damageToAlly, allyX, allyArmy.units[allyIndex].city.troopType != 1 ? 127 : 120, true);
                        } else {
                            drawNumber(damageToAlly, allyX, allyArmy.units[allyIndex].city.troopType != 1 ? 127 : 120, true);
                            drawNumber(damageToEnemy, enemyX, 186, true);
                        }
                    }
                    frameCounter++;
                }
            } else {
                // The effect's height follows the ally's troop type, with values that differ from
                // phase 1's 135 and 125.
                int frameY = allyArmy.units[allyIndex].city.troopType != 1 ? 134 : 122;
                startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                if (criticalHit) {
                    startAnimation(enemySkill - 5, 6, this.strategyEffectState);
                    animationSets[6].drawFrame(graphics, 3, allyX, frameY, false, false, this.strategyEffectState[0]);
                    advanceAnimation(6, this.strategyEffectState);
                    startAnimation(3, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                    if (this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)][4] == 1) {
                        startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                        animPhase++;
                    }
                    if (enemySkill != 8) {
                        int damage;
                        if (enemySkill == 5) {
                            damage = damageToAlly;
                        } else if (enemySkill == 6) {
                            damage = upkeepDamage;
                        } else {
                            damage = foodDamage;
                        }
                        drawNumber(damage, allyX, allyArmy.units[allyIndex].city.troopType != 1 ? 127 : 120, true);
                    }
                } else {
                    if (frameCounter < 10) {
                        drawMessageBox(0);
                        graphics.drawString(skillNames[enemySkill] + battleMessages[3], 120, 148, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        animPhase++;
                    }
                    frameCounter++;
                }
            }
        } else if (animPhase == 5) {
            // Enemy resolution: starvation, then damages, then food use, then either more enemy
            // turns or a return to the menu.
            if (enemyArmy.units[enemyIndex].city.troopType > 1) {
                enemyProjectileX = 60;
            } else {
                startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                enemyX = 30;
            }
            // An army whose food is already 0 loses 200 troops from every officer, with fallen
            // officers staying at 0. This test comes before this action's food damage and the
            // upkeep below.
            if (allyArmy.foodChange == 0) {
                for (int idx = 0; idx < allyArmy.units.length; idx++) {
                    allyArmy.units[idx].stats[5] = allyArmy.units[idx].stats[5] - 200 <= 0 ? 0 : allyArmy.units[idx].stats[5] - 200;
                }
            }
            if (enemyArmy.foodChange == 0) {
                for (int idx = 0; idx < enemyArmy.units.length; idx++) {
                    enemyArmy.units[idx].stats[5] = enemyArmy.units[idx].stats[5] - 200 <= 0 ? 0 : enemyArmy.units[idx].stats[5] - 200;
                }
            }
            allyArmy.units[allyIndex].stats[5] = (allyArmy.units[allyIndex].stats[5] - damageToAlly) <= 0 ? 0 : allyArmy.units[allyIndex].stats[5] - damageToAlly;
            enemyArmy.units[enemyIndex].stats[5] = (enemyArmy.units[enemyIndex].stats[5] - damageToEnemy) <= 0 ? 0 : enemyArmy.units[enemyIndex].stats[5] - damageToEnemy;
            // Upkeep and food damage from the enemy's strategy fall on the ally officer and the
            // ally army.
            allyArmy.units[allyIndex].upkeep = (allyArmy.units[allyIndex].upkeep - upkeepDamage) <= 0 ? 0 : allyArmy.units[allyIndex].upkeep - upkeepDamage;
            allyArmy.foodChange = (allyArmy.foodChange - foodDamage) <= 0 ? 0 : allyArmy.foodChange - foodDamage;
            // Each army then uses 50 food per exchange, floored at 0: 120 becomes 70 and 40
            // becomes 0.
            allyArmy.foodChange = allyArmy.foodChange > 0 && allyArmy.foodChange - 50 > 0 ? allyArmy.foodChange - 50 : 0;
            enemyArmy.foodChange = enemyArmy.foodChange > 0 && enemyArmy.foodChange - 50 > 0 ? enemyArmy.foodChange - 50 : 0;
            if (allyArmy.units[allyIndex].stats[5] > 0 && enemyArmy.units[enemyIndex].stats[5] > 0) {
                // While extraTurns is positive, the enemy acts again, and re-picking while the
                // choice is 8 keeps extra turns from stacking. animPhase stays 5, so computeDamage
                // works out the enemy's next action before phase 3 plays it.
                if (extraTurns > 0) {
                    do {
                        enemySkill = pickSkill();
                    } while (enemySkill == 8);
                    computeDamage();
                    animPhase = 3;
                    extraTurns--;
                } else {
                    enemyExtraTurns = false;
                    resetToMenu();
                }
            } else {
                if (enemyArmy.units[enemyIndex].stats[5] <= 0) {
                    winnerSide = 1;
                } else if (allyArmy.units[allyIndex].stats[5] <= 0) {
                    winnerSide = 0;
                }
                frameCounter = 0;
                animPhase = 6;
            }
        } else if (animPhase == 6) {
            // The fallen officer's name shows for 10 paints with both sides idle.
            if (frameCounter < 10) {
                startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
                startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
                drawMessageBox(1);
                if (winnerSide == 0) {
                    graphics.drawString(allyArmy.units[allyIndex].name + battleMessages[4], 120, 148, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(enemyArmy.units[enemyIndex].name + battleMessages[4], 120, 148, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (!isSideDefeated()) {
                if (winnerSide != 0) {
                    targetEnemy = pickTarget(1);
                    frameCounter = 0;
                    battleState = 7;
                    return;
                } else {
                    // Ally officer fell: the ally must pick a replacement, and forcedPick blocks
                    // the back key.
                    forcedPick = true;
                    scrollOffset = 0;
                    allyMenuIndex = 0;
                    battleState = 4;
                }
            } else {
                // A wiped-out side ends the battle; isSideDefeated has already set allyLost.
                frameCounter = 0;
                battleState = 6;
                return;
            }
            frameCounter++;
        }
    }

    /**
     * Lists the names of the first candidateCount skill ids. While the no-gold message shows, it
     * replaces the list for 10 paints.
     */
    private void showSkillMenu() {
        String[] names = new String[candidateCount];
        for (int index = 0; index < candidateCount; index++) {
            names[index] = skillNames[this.availableSkills[index]];
        }
        if (showingNoGold) {
            if (frameCounter < 10) {
                drawMessageBox(0);
                graphics.setColor(16777215);
                graphics.drawString(battleMessages[0], 120, 148, Graphics.TOP | Graphics.HCENTER);
                frameCounter++;
            } else {
                showingNoGold = false;
            }
        } else {
            drawList(names, subMenuIndex);
        }
    }

    private void showBattleResult() {
        drawMessageBox(1);
        if (allyLost) {
            // Ally retreat or defeat: message for 10 paints, then the strategy screen receives
            // enemyArmy.
            if (frameCounter >= 10) {
                gameScreen.strategyScreen.setArmy(enemyArmy);
                gameScreen.startLoad(gameScreen.strategyScreen, true);
                return;
            }
            graphics.drawString(allyArmy.region.owner.name + battleMessages[3], 120, 148, Graphics.TOP | Graphics.HCENTER);
        } else if (frameCounter < 10) {
            graphics.drawString(enemyArmy.region.owner.name + battleMessages[5], 120, 148, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (frameCounter >= 20) {
                gameScreen.strategyScreen.setArmy(allyArmy);
                gameScreen.startLoad(gameScreen.strategyScreen, true);
                return;
            }
            graphics.drawString(allyArmy.region.owner.name + battleMessages[6], 120, 148, Graphics.TOP | Graphics.HCENTER);
        }
        frameCounter++;
    }

    /**
     * Paint 0 makes targetEnemy current at x -40. Paints 1..10 slide it 10 px each under the entry
     * message, reaching 30 on paint 7. Paint 11 returns to the menu, so the ally acts next.
     */
    private void showEnemySwitch() {
        if (frameCounter == 0) {
            enemyIndex = targetEnemy;
            enemyX = -40;
            startAnimation(1, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
        } else if (frameCounter < 11) {
            enemyX += 10;
            if (enemyX >= 30) {
                enemyX = 30;
                startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
            }
            drawMessageBox(1);
            graphics.drawString(enemyArmy.units[targetEnemy].name + battleMessages[7], 120, 148, Graphics.TOP | Graphics.HCENTER);
        } else {
            resetToMenu();
        }
        frameCounter++;
    }

    /**
     * Same timing as showEnemySwitch, with the ally moving from 280 to 210. The enemy then gets a
     * free action; animPhase is set to 3 before computeDamage so that the enemy branch is used.
     */
    private void showAllySwitch() {
        if (frameCounter == 0) {
            allyIndex = allyPickIndex[allyMenuIndex];
            allyX = 280;
            startAnimation(1, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
        } else if (frameCounter < 11) {
            allyX -= 10;
            if (allyX <= 210) {
                allyX = 210;
                startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
            }
            drawMessageBox(1);
            graphics.drawString(allyArmy.units[allyIndex].name + battleMessages[7], 120, 148, Graphics.TOP | Graphics.HCENTER);
        } else {
            allyMenuIndex = 0;
            enemySkill = pickSkill();
            animPhase = 3;
            computeDamage();
            battleState = 2;
        }
        frameCounter++;
    }

    /**
     * Returns to the main menu with both officers idle and the list scrolled to the top.
     */
    private void resetToMenu() {
        scrollOffset = 0;
        frameCounter = 0;
        menuIndex = 0;
        startAnimation(0, 3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType), this.animStates[3 + clampTroopType(enemyArmy.units[enemyIndex].city.troopType)]);
        startAnimation(0, 0 + clampTroopType(allyArmy.units[allyIndex].city.troopType), this.animStates[0 + clampTroopType(allyArmy.units[allyIndex].city.troopType)]);
        battleState = 1;
    }

    // Troop types above 2 share the sprite set of type 2.
    private static int clampTroopType(int value) {
        return value > 2 ? 2 : value;
    }

    private static void drawMessageBox(int variant) {
        // Message box is set 8 drawn on image 5; variant is the frame it draws.
        animationSets[8].drawFrame(graphics, 5, 120, 155, false, false, variant);
    }

    /**
     * Row 0 is the enemy and row 1 the ally. The columns hold name, stats[1], stats[2], upkeep,
     * troops (stats[5]), army gold, army food and the statNames index for the troop bar. In the
     * view and pick states, the highlighted officer replaces the current one.
     */
    private String[][] buildStatStrings() {
        String[][] statStrings = new String[2][8];
        int enemyRow;
        if (battleState == 5) {
            enemyRow = enemyPickIndex[enemySubMenuIndex];
        } else {
            enemyRow = enemyIndex;
        }
        statStrings[0][0] = enemyArmy.units[enemyRow].name;
        statStrings[0][1] = "" + enemyArmy.units[enemyRow].stats[1];
        statStrings[0][2] = "" + enemyArmy.units[enemyRow].stats[2];
        statStrings[0][3] = "" + enemyArmy.units[enemyRow].upkeep;
        statStrings[0][4] = "" + enemyArmy.units[enemyRow].stats[5];
        statStrings[0][5] = "" + enemyArmy.goldChange;
        statStrings[0][6] = "" + enemyArmy.foodChange;
        // Troop type 0 maps to label 4, type 1 to 3, type 2 to 1, and any other type to 2.
        statStrings[0][7] = "" + (enemyArmy.units[enemyRow].city.troopType == 0 ? 4 : enemyArmy.units[enemyRow].city.troopType == 1 ? 3 : enemyArmy.units[enemyRow].city.troopType == 2 ? 1 : 2);
        int allyRow;
        if (battleState == 4) {
            allyRow = allyPickIndex[allyMenuIndex];
        } else {
            allyRow = allyIndex;
        }
        statStrings[1][0] = allyArmy.units[allyRow].name;
        statStrings[1][1] = "" + allyArmy.units[allyRow].stats[1];
        statStrings[1][2] = "" + allyArmy.units[allyRow].stats[2];
        statStrings[1][3] = "" + allyArmy.units[allyRow].upkeep;
        statStrings[1][4] = "" + allyArmy.units[allyRow].stats[5];
        statStrings[1][5] = "" + allyArmy.goldChange;
        statStrings[1][6] = "" + allyArmy.foodChange;
        statStrings[1][7] = "" + (allyArmy.units[allyRow].city.troopType == 0 ? 4 : allyArmy.units[allyRow].city.troopType == 1 ? 3 : allyArmy.units[allyRow].city.troopType == 2 ? 1 : 2);
        // Only the first call of a battle records the bar maxima, so the bars keep those values
        // even when another officer comes in.
        if (statsCached == 0) {
            savedStats[0][0] = Integer.parseInt(statStrings[0][4]);
            savedStats[0][1] = Integer.parseInt(statStrings[0][5]);
            savedStats[0][2] = Integer.parseInt(statStrings[0][6]);
            savedStats[1][0] = Integer.parseInt(statStrings[1][4]);
            savedStats[1][1] = Integer.parseInt(statStrings[1][5]);
            savedStats[1][2] = Integer.parseInt(statStrings[1][6]);
            statsCached++;
        }
        return statStrings;
    }

    /**
     * digitFont holds 11 equal cells (digits 0..9, then one more glyph drawn in front of large
     * numbers), and smallDigitFont holds 10. Digits are drawn 7 px apart around x.
     */
    private void drawNumber(int value, int x, int y, boolean large) {
        String digits = String.valueOf(value);
        int left = x - digits.length() * digitFont.getWidth() / 11 / 2;
        if (!large) {
            // Example: 250 in a small font 70 px wide has 7 px cells and starts 3 * 70 / 10 / 2 =
            // 10 px left of x.
            int smallLeft = x - digits.length() * smallDigitFont.getWidth() / 10 / 2;
            for (int pos = 0; pos < digits.length(); pos++) {
                // Each digit character picks its cell: digit d is the region starting d cell
                // widths in.
                graphics.drawRegion(smallDigitFont, Integer.parseInt(String.valueOf(digits.charAt(pos))) * smallDigitFont.getWidth() / 10, 0, smallDigitFont.getWidth() / 10, smallDigitFont.getHeight(), Sprite.TRANS_NONE, smallLeft + (pos * 7), y, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // The large number starts 4 px further left, making room for the cell 10 glyph drawn
            // before the digits.
            left -= 4;
            graphics.drawRegion(digitFont, (digitFont.getWidth() / 11) * 10, 0, digitFont.getWidth() / 11, digitFont.getHeight(), Sprite.TRANS_NONE, left, y, Graphics.TOP | Graphics.HCENTER);
            for (int pos = 0; pos < digits.length(); pos++) {
                graphics.drawRegion(digitFont, Integer.parseInt(String.valueOf(digits.charAt(pos))) * digitFont.getWidth() / 11, 0, digitFont.getWidth() / 11, digitFont.getHeight(), Sprite.TRANS_NONE, left + 7 + (pos * 7), y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws up to four rows, 24 px apart, on a panel. Arrows appear when rows are hidden above or
     * below the window that starts at scrollOffset.
     */
    private void drawList(String[] items, int selected) {
        gameScreen.drawStackedRects(90, 100, 60, 120, panelStyle);
        if (scrollOffset > 0) {
            graphics.drawImage(this.arrowImage, 120, 107, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (scrollOffset < items.length - 4) {
            // Turned half round, the up arrow is the down arrow.
            graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), Sprite.TRANS_ROT180, 120, 213, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (items.length <= 4) {
            for (int row = 0; row < items.length; row++) {
                if (selected == row) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(items[row], 120, 114 + (row * 24), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // A pending up or down move shifts the window by one row only when the selection has
            // left it. For example, with 6 items and offset 0, moving the selection to 4 gives 4 >
            // 3, so the offset becomes 1 and rows 1..4 show.
            if (scrollUp) {
                if (selected < scrollOffset && scrollOffset > 0) {
                    scrollOffset--;
                }
                scrollUp = false;
            }
            if (scrollDown) {
                if (selected > scrollOffset + 3 && scrollOffset < items.length - 4) {
                    scrollOffset++;
                }
                scrollDown = false;
            }
            for (int row = 0; row < 4; row++) {
                if (selected == scrollOffset + row) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(items[scrollOffset + row], 120, 114 + (row * 24), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Works out the pending action's effects into the four damage fields, zeroed first. animPhase
     * 0 means the ally acts, and any other value means the enemy.
     */
    private void computeDamage() {
        damageToEnemy = 0;
        damageToAlly = 0;
        upkeepDamage = 0;
        foodDamage = 0;
        // Power is (4 * stats[1] + troops / 10 * (50 + stats[1] / 2) / 100 * (50 + upkeep / 2) /
        // 100) * 8 / 10, scaled by the city's attackRate percent, with integer division left to
        // right. For stats[1] 80, troops 3000, upkeep 60 and rate 100: 300 * 90 / 100 = 270, then
        // 270 * 80 / 100 = 216, then (320 + 216) * 8 / 10 = 428.
        int allyPower = (allyArmy.units[allyIndex].stats[1] * 4 + (allyArmy.units[allyIndex].stats[5] / 10) * (50 + allyArmy.units[allyIndex].stats[1] / 2) / 100 * (50 + allyArmy.units[allyIndex].upkeep / 2) / 100) * 8 / 10 * allyArmy.units[allyIndex].city.attackRate / 100;
        int enemyPower = (enemyArmy.units[enemyIndex].stats[1] * 4 + (enemyArmy.units[enemyIndex].stats[5] / 10) * (50 + enemyArmy.units[enemyIndex].stats[1] / 2) / 100 * (50 + enemyArmy.units[enemyIndex].upkeep / 2) / 100) * 8 / 10 * enemyArmy.units[enemyIndex].city.attackRate / 100;
        if (animPhase == 0) {
            if (allySkill < 5) {
                if (allySkill == 0) {
                    damageToEnemy = allyPower;
                    // A melee troop (type 0 or 1) takes a counter-blow equal to the enemy's power;
                    // a ranged one does not.
                    if (allyArmy.units[allyIndex].city.troopType < 2) {
                        damageToAlly = enemyPower;
                    }
                } else {
                    // Troop skills charge gold here, when the action is computed; skill 4 is also
                    // spared the counter-blow.
                    allyArmy.goldChange -= skillCosts[allySkill];
                    damageToEnemy = allyPower * damageMultipliers[allySkill - 1] / 10;
                    if (allyArmy.units[allyIndex].city.troopType < 2 && allySkill != 4) {
                        damageToAlly = enemyPower;
                    }
                }
            } else {
                // Strategies pay before rolling, and each succeeds only if rollCritical does. With
                // stats[2] at 70, skill 5 takes 30 * 70 / 2 = 1050 troops, skill 6 takes 14
                // upkeep, skill 7 takes 140 food, and skill 8 gives 2 extra turns.
                allyArmy.goldChange -= skillCosts[allySkill];
                if (allySkill == 5) {
                    if (rollCritical()) {
                        damageToEnemy = (30 * allyArmy.units[allyIndex].stats[2]) / 2;
                    }
                } else if (allySkill == 6) {
                    if (rollCritical()) {
                        upkeepDamage = 20 * allyArmy.units[allyIndex].stats[2] / 100;
                    }
                } else if (allySkill == 7) {
                    if (rollCritical()) {
                        foodDamage = allyArmy.units[allyIndex].stats[2] * 2;
                    }
                } else if (allySkill == 8 && rollCritical()) {
                    extraTurns = 2;
                }
            }
        } else if (enemySkill < 5) {
            if (enemySkill == 0) {
                damageToAlly = enemyPower;
                if (enemyArmy.units[enemyIndex].city.troopType < 2) {
                    damageToEnemy = allyPower;
                }
            } else {
                enemyArmy.goldChange -= skillCosts[enemySkill];
                damageToAlly = enemyPower * damageMultipliers[enemySkill - 1] / 10;
                if (enemyArmy.units[enemyIndex].city.troopType < 2 && enemySkill != 4) {
                    damageToEnemy = allyPower;
                }
            }
        } else {
            enemyArmy.goldChange -= skillCosts[enemySkill];
            if (enemySkill == 5) {
                if (rollCritical()) {
                    damageToAlly = (30 * enemyArmy.units[enemyIndex].stats[2]) / 2;
                }
            } else if (enemySkill == 6) {
                if (rollCritical()) {
                    upkeepDamage = 20 * enemyArmy.units[enemyIndex].stats[2] / 100;
                }
            } else if (enemySkill == 7) {
                if (rollCritical()) {
                    foodDamage = enemyArmy.units[enemyIndex].stats[2] * 2;
                }
            } else if (enemySkill == 8 && rollCritical()) {
                extraTurns = 2;
                enemyExtraTurns = true;
            }
        }
    }

    /**
     * The chance is the actor's stats[2] / 2 plus its lead over the other side's stats[2]. 70
     * against 60 gives 35 + 10 = 45, while 40 against 90 gives -30, which always fails. The result
     * is also kept in criticalHit.
     */
    private boolean rollCritical() {
        int chance;
        if (animPhase == 0) {
            chance = allyArmy.units[allyIndex].stats[2] / 2 + (allyArmy.units[allyIndex].stats[2] - enemyArmy.units[enemyIndex].stats[2]);
        } else {
            chance = enemyArmy.units[enemyIndex].stats[2] / 2 + (enemyArmy.units[enemyIndex].stats[2] - allyArmy.units[allyIndex].stats[2]);
        }
        if (chance <= 0) {
            criticalHit = false;
            return false;
        }
        if (gameScreen.randomInt(0, 100) <= chance) {
            criticalHit = true;
            return true;
        }
        criticalHit = false;
        return false;
    }

    /**
     * Only when enemyArmy.running is set, returns true if the enemy's total troops are under a
     * fifth of the ally's. For example, an ally total of 10000 sets the line at 10000 / 10 * 2 =
     * 2000, so an enemy total of 1900 counts.
     */
    private boolean isEnemyWeakened() {
        if (enemyArmy.running) {
            int allySum = 0;
            int enemySum = 0;
            for (int index = 0; index < allyArmy.units.length; index++) {
                allySum += allyArmy.units[index].stats[5];
            }
            for (int index = 0; index < enemyArmy.units.length; index++) {
                enemySum += enemyArmy.units[index].stats[5];
            }
            if (enemySum < allySum / 10 * 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Side 0 lists the current ally officer's skills; side 1 lists the current enemy officer's,
     * with plain attack 0 first. Ids come out ascending and each at most once: 1 needs troop type
     * 0, 2 needs type 1, 3 needs a type above 1, and 4..8 always fit. Unused slots stay 0. Returns
     * null when the officer owns no skill.
     */
    private int[] buildSkillList(int side) {
        int[] skills;
        candidateCount = 0;
        if (side == 0) {
            if (allySkills[allyIndex] != null) {
                skills = new int[allySkills[allyIndex].length];
                for (int skillId = 1; skillId < skillNames.length; skillId++) {
                    for (int slot = 0; slot < allySkills[allyIndex].length; slot++) {
                        if (allySkills[allyIndex][slot] == skillId) {
                            if (allySkills[allyIndex][slot] == 1) {
                                if (allyArmy.units[allyIndex].city.troopType == 0) {
                                    skills[candidateCount] = skillId;
                                    candidateCount++;
                                    break;
                                }
                            } else if (allySkills[allyIndex][slot] == 2) {
                                if (allyArmy.units[allyIndex].city.troopType == 1) {
                                    skills[candidateCount] = skillId;
                                    candidateCount++;
                                    break;
                                }
                            } else if (allySkills[allyIndex][slot] == 3) {
                                if (allyArmy.units[allyIndex].city.troopType > 1) {
                                    skills[candidateCount] = skillId;
                                    candidateCount++;
                                    break;
                                }
                            } else {
                                skills[candidateCount] = skillId;
                                candidateCount++;
                                break;
                            }
                        }
                    }
                }
            } else {
                skills = null;
            }
        } else if (enemySkills[enemyIndex] != null) {
            // One slot more than the owned ids, for the plain attack, which is always placed
            // first.
            skills = new int[enemySkills[enemyIndex].length + 1];
            skills[candidateCount] = 0;
            candidateCount++;
            for (int skillId = 1; skillId < skillNames.length; skillId++) {
                for (int slot = 0; slot < enemySkills[enemyIndex].length; slot++) {
                    if (enemySkills[enemyIndex][slot] == skillId) {
                        if (enemySkills[enemyIndex][slot] == 1) {
                            if (enemyArmy.units[enemyIndex].city.troopType == 0) {
                                skills[candidateCount] = skillId;
                                candidateCount++;
                                break;
                            }
                        } else if (enemySkills[enemyIndex][slot] == 2) {
                            if (enemyArmy.units[enemyIndex].city.troopType == 1) {
                                skills[candidateCount] = skillId;
                                candidateCount++;
                                break;
                            }
                        } else if (enemySkills[enemyIndex][slot] == 3) {
                            if (enemyArmy.units[enemyIndex].city.troopType > 1) {
                                skills[candidateCount] = skillId;
                                candidateCount++;
                                break;
                            }
                        } else {
                            skills[candidateCount] = skillId;
                            candidateCount++;
                            break;
                        }
                    }
                }
            }
        } else {
            skills = null;
        }
        return skills;
    }

    // Enemy AI: walks the preference order until a random roll accepts an owned skill.
    private int pickSkill() {
        int chosen = 0;
        int[] skills;
        // An enemy officer with no skills always uses the plain attack.
        if ((skills = buildSkillList(1)) == null) {
            return 0;
        }
        // Each owned id is accepted on a random roll of at most 60. An accepted skill the army
        // cannot afford becomes plain attack 0 instead of moving on to the next id. The outer loop
        // restarts the scan until some roll accepts, and id 0 is always a candidate. Example:
        // owning 4 with 150 gold, accepting 4 still returns 0.
        while (true) {
            for (int skillIndex = 0; skillIndex < skillOrder.length; skillIndex++) {
                for (int slot = 0; slot < candidateCount; slot++) {
                    if (skills[slot] == skillOrder[skillIndex] && gameScreen.randomInt(0, 100) <= 60) {
                        if (enemyArmy.goldChange >= skillCosts[skillOrder[skillIndex]]) {
                            chosen = skillOrder[skillIndex];
                        }
                        return chosen;
                    }
                }
            }
        }
    }

    /**
     * Picks an enemy officer by weighted roll, using 2 * stats[1] + stats[2] plus a skill bonus.
     * Mode 0 uses that weight for every officer. Mode 1 multiplies it by troops and leaves out
     * officers whose weight is 0, so fallen officers cannot be picked.
     */
    private int pickTarget(int mode) {
        int fallback = 0;
        int count = 0;
        int[] weights = new int[enemyArmy.units.length];
        if (mode == 0) {
            for (int unit = 0; unit < weights.length; unit++) {
                int bonus = 0;
                if (enemySkills[unit] != null) {
                    int s = 0;
                    // The bonus comes from the first owned id in 1..4: 40 if it is 4, 20 if it is
                    // 1..3. Ids are ascending, so an officer owning 2 and 4 gets 20.
                    while (s < enemySkills[unit].length) {
                        if (enemySkills[unit][s] == 4) {
                            bonus = 40;
                            break;
                        } else if (enemySkills[unit][s] <= 0 || enemySkills[unit][s] >= 4) {
                            s++;
                        } else {
                            bonus = 20;
                            break;
                        }
                    }
                }
                weights[unit] = 2 * enemyArmy.units[unit].stats[1] + enemyArmy.units[unit].stats[2] + bonus;
            }
            int total = 0;
            for (int unit = 0; unit < weights.length; unit++) {
                total += weights[unit];
            }
            int roll = gameScreen.randomInt(0, total);
            for (int unit = 0; unit < weights.length; unit++) {
                // Running totals as in mode 1: each unit's window runs from the total before it
                // to its own, and it falls back to unit 0 if none matches.
                if (unit == 0) {
                    if (roll <= weights[unit]) {
                        return 0;
                    }
                } else {
                    weights[unit] += weights[unit - 1];
                    if (roll > weights[unit - 1] && roll <= weights[unit]) {
                        return unit;
                    }
                }
            }
            return fallback;
        } else {
            int[][] weightTable = new int[enemyArmy.units.length][2];
            int total = 0;
            for (int unit = 0; unit < weights.length; unit++) {
                int bonus = 0;
                if (enemySkills[unit] != null) {
                    int s = 0;
                    while (s < enemySkills[unit].length) {
                        if (enemySkills[unit][s] == 4) {
                            bonus = 40;
                            break;
                        } else if (enemySkills[unit][s] <= 0 || enemySkills[unit][s] >= 4) {
                            s++;
                        } else {
                            bonus = 20;
                            break;
                        }
                    }
                }
                int weight;
                if ((weight = enemyArmy.units[unit].stats[5] * (2 * enemyArmy.units[unit].stats[1] + enemyArmy.units[unit].stats[2] + bonus)) != 0) {
                    weightTable[count][0] = unit;
                    weightTable[count][1] = weight;
                    count++;
                }
            }
            int sum = 0;
            for (int row = 0; row < count; row++) {
                sum += weightTable[row][1];
            }
            int roll = gameScreen.randomInt(0, sum);
            // The windows are half-open here: with weights 300 and 500, a roll below 300 picks the
            // first officer and a roll from 300 to 799 picks the second.
            for (int row = 0; row < count; row++) {
                if (row == 0) {
                    if (roll < weightTable[row][1]) {
                        return weightTable[row][0];
                    }
                } else {
                    weightTable[row][1] += weightTable[row - 1][1];
                    if (roll >= weightTable[row - 1][1] && roll < weightTable[row][1]) {
                        return weightTable[row][0];
                    }
                }
            }
            return fallback;
        }
    }

    /**
     * True when the enemy officer's troops are zero or at most a tenth of the ally officer's, e.g.
     * 300 against 3000. Otherwise it is true only when the random roll is at most 10.
     */
    private boolean shouldRetreat() {
        if (enemyArmy.units[enemyIndex].stats[5] > allyArmy.units[allyIndex].stats[5] / 10 && enemyArmy.units[enemyIndex].stats[5] > 0) {
            if (gameScreen.randomInt(0, 100) <= 10) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isSideDefeated() {
        int alliesDead = 0;
        int enemiesDead = 0;
        for (int index = 0; index < allyArmy.units.length; index++) {
            if (allyArmy.units[index].stats[5] == 0) {
                alliesDead++;
            }
        }
        for (int index = 0; index < enemyArmy.units.length; index++) {
            if (enemyArmy.units[index].stats[5] == 0) {
                enemiesDead++;
            }
        }
        // Ally side is checked first, so if both sides are wiped out, allyLost is true.
        if (alliesDead == allyArmy.units.length) {
            allyLost = true;
            return true;
        }
        if (enemiesDead == enemyArmy.units.length) {
            allyLost = false;
            return true;
        }
        return false;
    }

    /**
     * First counts, then fills, the officers with troops left. side chooses both the army tested
     * and the pick index map written, and the map records each row's units index.
     */
    private String[] buildNameList(Officer[] officers, int side) {
        int count = 0;
        for (int index = 0; index < officers.length; index++) {
            if (side == 0) {
                if (allyArmy.units[index].stats[5] > 0) {
                    count++;
                }
            } else if (enemyArmy.units[index].stats[5] > 0) {
                count++;
            }
        }
        String[] names = new String[count];
        int slot = 0;
        for (int index = 0; index < officers.length; index++) {
            if (side == 0) {
                if (allyArmy.units[index].stats[5] > 0) {
                    names[slot] = officers[index].name;
                    allyPickIndex[slot] = index;
                    slot++;
                }
            } else if (enemyArmy.units[index].stats[5] > 0) {
                names[slot] = officers[index].name;
                enemyPickIndex[slot] = index;
                slot++;
            }
        }
        return names;
    }

    /**
     * Must run before loadImages. It sets entry positions, builds every officer's skill list and
     * picks the opening enemy, which needs enemySkills built first. More than one ally officer
     * starts the battle with a pick; a single one starts the slide-in.
     */
    public final void startBattle(Battle allyArmy, Battle enemyArmy) {
        // Each battle's bars measure against its own first paint.
        statsCached = 0;
        scrollOffset = 0;
        menuIndex = 0;
        allyIndex = 0;
        allyX = 280;
        enemyX = -40;
        allyProjectileX = 180;
        enemyProjectileX = 60;
        selecting = true;
        this.allyArmy = allyArmy;
        this.enemyArmy = enemyArmy;
        if (allyArmy.units.length > 1) {
            battleState = 4;
        } else {
            battleState = 0;
        }
        allySkills = new int[allyArmy.units.length][];
        for (int index = 0; index < allySkills.length; index++) {
            allySkills[index] = buildSkillIds(allyArmy.units[index]);
        }
        enemySkills = new int[enemyArmy.units.length][];
        for (int index = 0; index < enemySkills.length; index++) {
            enemySkills[index] = buildSkillIds(enemyArmy.units[index]);
        }
        enemyIndex = pickTarget(0);
        allyPickIndex = new int[allyArmy.units.length];
        enemyPickIndex = new int[enemyArmy.units.length];
    }

    /**
     * Status bits 0..7 become skill ids 1..8 in ascending order. An officer with no bit set gets
     * null rather than an empty array, which buildSkillList and pickTarget test for.
     */
    private static int[] buildSkillIds(Officer officer) {
        int[] skillIds;
        Vector<Integer> skillVector = new Vector<>();
        for (int bit = 0; bit < 8; bit++) {
            if (officer.statusBit(bit) == 1) {
                skillVector.addElement(bit + 1);
            }
        }
        skillIds = new int[skillVector.size()];
        if (skillVector.size() > 0) {
            for (int index = 0; index < skillVector.size(); index++) {
                skillIds[index] = skillVector.elementAt(index);
            }
        } else {
            skillIds = null;
        }
        return skillIds;
    }

    // State layout: [0] frame id, [1] animation, [2] frame, [3] tick, [4] finished flag, [5] loop count.
    private static void startAnimation(int animId, int setIndex, short[] state) {
        // Requesting the animation already playing does nothing, so steps can call this on every
        // paint without restarting it. A new animation starts at frame 0 with the finished flag
        // cleared.
        if (state[1] == animId) {
            return;
        }
        state[5] = 0;
        state[4] = 0;
        state[1] = (short) animId;
        state[2] = 0;
        state[3] = 0;
        state[0] = (short) animationSets[setIndex].getFrameId(state[1], state[2]);
    }

    /**
     * One tick: a frame is held for its tick count, then the next frame starts. Past the last
     * frame it wraps to 0, sets the finished flag and counts a loop, so four frames of 3 ticks
     * each finish after 12 calls.
     */
    private static void advanceAnimation(int setIndex, short[] state) {
        state[3]++;
        // animationFrames[anim][frame * 2 + 1] is how many ticks the frame is held.
        if (state[3] < animationSets[setIndex].animationFrames[state[1]][(state[2] << 1) + 1]) {
            return;
        }
        state[2]++;
        if (state[2] > animationSets[setIndex].frameCounts[state[1]] - 1) {
            state[2] = 0;
            state[4] = 1;
            state[5]++;
        }
        state[0] = (short) animationSets[setIndex].getFrameId(state[1], state[2]);
        state[3] = 0;
    }
}
