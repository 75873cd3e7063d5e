/*
 * Runs the strategy half of the game inside a paint and handleKey loop: the state field picks
 * which list paint draws and which branch handleKey takes, and within this class it changes only
 * through enter and showMessage. Hub commands lead to recruiting, trading, the shop, saving or the
 * end of a turn. An attack the player starts, or one a computer force makes, goes through the
 * muster screen, where muster builds Battle objects and hands them to BattleScreen, which calls
 * setArmy with the winner. buildWorld builds forces, officers and troop kinds from parallel static
 * tables indexed by the same force number, and saveGame and loadGame store only indexes into that
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.norvoro.sms.SmsPaymentStore;

/**
 * The strategy screen. state runs 7 lord choice, 8 command hub, 9 load, 10 officers, 11 recruit,
 * 12 trade, 13 dispatch target, 14 dispatch officers, 15 shop, 16 message; MainScreen owns 0..6.
 */
public final class WarGameCanvas extends Screen {
    private final static int LORD = 7;
    private final static int HUB = 8;
    private final static int LOAD = 9;
    private final static int OFFICERS = 10;
    private final static int RECRUIT = 11;
    private final static int TRADE = 12;
    private final static int TARGET = 13;
    /**
     * MUSTER serves both an attack the player starts and a defence against a computer attack; the
     * defending field tells them apart.
     */
    private final static int MUSTER = 14;
    private final static int SHOP = 15;
    private final static int MESSAGE = 16;
    // A message that ends in MainScreen's menu state goes back to the title menu.
    private final static int TITLE = 5;

    /**
     * Saved records are padded to this many bytes; if a save's data comes to more, the copy in
     * saveGame throws and the failure message is shown.
     */
    private final static int RECORD_SIZE = 1024;
    // Recruit and trade amounts move by this much per key.
    private final static int STEP = 1000;
    // One gold buys two recruits, who join the reserve at this morale.
    private final static int TROOPS_PER_GOLD = 2;
    /**
     * Worked example: 3000 recruits cost 3000 / TROOPS_PER_GOLD = 1500 gold and are added with
     * addYield at morale 40.
     */
    private final static int RECRUIT_MORALE = 40;
    // Income per territory at the end of a turn.
    private final static int GOLD_INCOME = 300;
    /**
     * endTurn multiplies both incomes by the force's territory count: three territories give 900
     * gold and 1500 grain.
     */
    private final static int GRAIN_INCOME = 500;
    // At most this many officers go to one battle.
    private final static int ARMY_SIZE = 4;

    /**
     * forceNames, forceTable, officerNames and officerTable are parallel: row f of each describes
     * the same force, and buildWorld, saveGame and loadGame all walk them by that index.
     */
    private static final String[] forceNames = {"魏", "蜀", "吳", "袁"};
    // Per force: gold, grain, territories, exchange rate (grain per gold), reserve troops and
    // their morale.
    private static final int[][] forceTable = {
        {5000, 8000, 4, 2, 8000, 60}, {3000, 6000, 2, 3, 6000, 70},
        {4000, 9000, 3, 2, 7000, 60}, {6000, 7000, 3, 2, 9000, 50}
    };
    // The first officer of each force is its lord.
    private static final String[][] officerNames = {
        {"曹操", "夏侯惇", "張遼", "郭嘉", "許褚"}, {"劉備", "關羽", "張飛", "諸葛亮"},
        {"孫權", "周瑜", "甘寧", "陸遜"}, {"袁紹", "顏良", "文醜"}
    };
    // Per officer: command, force, intellect, politics, then the skills as status bits: skill n
    // is bit 9 - n, so 0x100 is skill 1 and 0x02 skill 8.
    private static final int[][][] officerTable = {
        {{88, 72, 91, 94, 0x118}, {85, 90, 58, 70, 0x180}, {93, 92, 78, 58, 0xa0}, {60, 15, 98, 85, 0x16}, {65, 96, 36, 20, 0x120}},
        {{75, 73, 74, 78, 0x108}, {95, 97, 75, 62, 0xa0}, {85, 98, 30, 22, 0x180}, {92, 38, 100, 95, 0x1e}},
        {{76, 67, 80, 89, 0x48}, {96, 71, 96, 86, 0x50}, {86, 94, 76, 18, 0xc0}, {95, 69, 95, 87, 0x14}},
        {{80, 69, 70, 44, 0x100}, {79, 93, 42, 32, 0x80}, {78, 94, 25, 25, 0xa0}}
    };
    // Troop kinds, as BattleScreen labels troop types 0..3; per kind: attack rate in percent and
    // cost factor.
    private static final String[] kindNames = {"步兵", "騎兵", "弓兵", "弩兵"};
    /**
     * buildWorld stores the first column in City.attackRate and the second in City.troops.
     */
    private static final int[][] kindTable = {{100, 1}, {120, 2}, {90, 1}, {110, 2}};
    // Goods, by the catalogue's item ids: the stat each grants, price and quantity.
    private static final String[] goodsNames = {"金錢", "糧草", "兵力"};
    private static final String[] goodsTexts = {"立即獲得金錢", "立即獲得糧草", "立即補充兵力"};
    /**
     * The first column is an Empire stat index that handleConfirm adds the quantity to; the price
     * column is only displayed.
     */
    private static final int[][] goodsTable = {{Empire.GOLD, 2, 5000}, {Empire.GRAIN, 2, 5000}, {Empire.YIELD, 4, 3000}};

    /**
     * Row order is the command number runCommand switches on; the last row, and any number past 5,
     * ends the turn.
     */
    private static final String[] commandNames = {"出征", "武將", "徵兵", "交易", "商城", "存檔", "結束回合"};
    private static final String[] statLabels = {"金錢", "糧草", "兵力", "士氣", "城池"};
    /**
     * Parallel to statLabels: drawStatus shows label i with player.stats[statIndexes[i]], so the
     * fourth label reads Empire.UPKEEP, the value muster uses as the reserve's morale.
     */
    private static final int[] statIndexes = {Empire.GOLD, Empire.GRAIN, Empire.YIELD, Empire.UPKEEP, Empire.TERRITORIES};
    private static final String[] fieldLabels = {"統率", "武力", "智力", "政治", "身分", "兵力", "君主", "兵種", "勢力"};
    private static final String[] tradeLabels = {"買糧", "賣糧", "數量", "上限", "匯率"};
    /**
     * Looked up by index throughout: entry 8 follows a turn number, 17 follows a price, and 6, 7,
     * 9 and 11 follow a name.
     */
    private static final String[] messages = {
        "未選武將", "兵力不足", "金錢不足", "已存檔", "存檔失敗", "沒有存檔", "任命為太守", "來襲",
        "回合", "奪得一城", "天下統一", "勢力滅亡", "購買成功", "購買失敗", "徵兵", "出發", "選擇君主", "元"
    };
    private static final String confirmLabel = "確定";

    /**
     * Built by buildWorld; a force whose currentRegion is null counts as destroyed and is skipped
     * by liveEnemies and endTurn.
     */
    private Empire[] forces = null;
    // Officers by their place in the tables, for save and load.
    private Officer[][] officerList = null;
    /**
     * Troop kinds as City objects, shared by every officer that muster gives that kind.
     */
    private City[] kinds = null;
    /**
     * The force chosen on the lord screen; it is one of the entries in forces.
     */
    private Empire player = null;
    // The computer force in the current battle, attacked or attacking.
    private Empire enemyForce = null;
    /**
     * The two armies of the current battle; null when none is set up, and setArmy settles
     * whichever is still set.
     */
    private Battle allyArmy = null;
    private Battle enemyArmy = null;
    /**
     * Live computer forces, taken when the attack command runs, in the row order of the target
     * list.
     */
    private Empire[] targets = null;
    /**
     * Rows of the officer and muster screens; chosen and chosenKinds are parallel to it and
     * startMuster rebuilds all three together.
     */
    private Officer[] listed = null;
    private boolean[] chosen = null;
    /**
     * Each entry is an index into kinds, starting at 0.
     */
    private int[] chosenKinds = null;
    /**
     * True while the muster screen is answering an enemy attack rather than starting one.
     */
    private boolean defending = false;
    /**
     * Highlighted row of the current list; enter resets it to 0, and in TRADE it also tells buying
     * (0) from selling (1).
     */
    private int selection = 0;
    /**
     * Recruit or trade amount, moved in steps of STEP and reset to 0 by enter.
     */
    private int amount = 0;
    private String message = null;
    /**
     * State the message screen goes to once shown; TITLE returns to the title menu instead.
     */
    private int nextState = HUB;
    private int frameCounter = 0;
    /**
     * Created on the first shop visit and kept, so later visits reuse it and its record of saved
     * purchases.
     */
    private SmsPaymentStore payment = null;
    /**
     * Rebuilt each time the shop opens; indexed by catalogue item id.
     */
    private GoodsInfo[] goods = null;

    public WarGameCanvas(GameScreen app) {
        super(app);
    }

    /**
     * Clears what the last game left.
     */
    public final void prepare() {
        // kinds and officerList stay as they are; newGame and loadGame rebuild them through
        // buildWorld.
        forces = null;
        player = null;
        enemyForce = null;
        allyArmy = null;
        enemyArmy = null;
        defending = false;
        selection = 0;
    }

    public final void newGame() {
        // The world must exist before LORD is entered, because paint in that state reads every
        // force's leader.
        buildWorld();
        enter(LORD);
    }

    /**
     * 9 loads the saved game on the first paint.
     */
    public final void enterState(int s) {
        enter(s);
    }

    /**
     * Every state change through here starts the list at its top row and the amount at zero, so a
     * row index from one screen never carries into another.
     */
    private void enter(int s) {
        selection = 0;
        amount = 0;
        state = s;
    }

    private void buildWorld() {
        // One City per troop kind; its troops field holds the kind's cost factor from kindTable,
        // not a troop count.
        kinds = new City[kindNames.length];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = new City();
            kinds[i].name = kindNames[i];
            kinds[i].troopType = i;
            kinds[i].attackRate = kindTable[i][0];
            kinds[i].troops = kindTable[i][1];
        }
        forces = new Empire[forceNames.length];
        officerList = new Officer[forces.length][];
        for (int f = 0; f < forces.length; f++) {
            Empire e = new Empire();
            e.name = forceNames[f];
            e.stats[Empire.GOLD] = forceTable[f][0];
            e.stats[Empire.GRAIN] = forceTable[f][1];
            e.stats[Empire.TERRITORIES] = forceTable[f][2];
            e.rate = forceTable[f][3];
            // Starting reserve troops and their morale go in through addYield, the same call
            // recruit uses.
            e.addYield(forceTable[f][4], forceTable[f][5]);
            // Each force gets one region it owns, led by its lord; a null currentRegion is what
            // the rest of this class reads as destroyed.
            e.currentRegion = new FrameData();
            e.currentRegion.owner = e;
            officerList[f] = new Officer[officerNames[f].length];
            for (int i = 0; i < officerList[f].length; i++) {
                Officer o = new Officer();
                o.name = officerNames[f][i];
                // Only the four ability stats are copied; the table's fifth column becomes
                // statusBits instead.
                System.arraycopy(officerTable[f][i], 0, o.stats, 0, 4);
                // stats[4] is 0 for the lord and 2 for every other officer; the officer screen
                // refuses to appoint an officer whose stats[4] is 0.
                o.stats[4] = (i == 0) ? 0 : 2;
                o.statusBits = officerTable[f][i][4];
                if (i == 0) {
                    e.currentRegion.leader = o;
                }
                e.addOfficer(o);
                // officerList keeps table order even after an officer moves to another force, and
                // the save record's indexes refer to that order.
                officerList[f][i] = o;
            }
            forces[f] = e;
        }
    }

    public final void paint() {
        graphics.setColor(0x1e2846);
        graphics.fillRect(0, 0, 240, 320);
        // A destroyed force has no region: its status is not drawn.
        if ((player != null) && (player.currentRegion != null)) {
            drawStatus();
        }

        // Each case draws its own list; the two buttons below are drawn after the switch for every
        // state except MESSAGE, which returns early.
        switch (state) {
        case LORD:
            String[] lords = new String[forces.length];
            for (int i = 0; i < lords.length; i++) {
                lords[i] = forces[i].currentRegion.leader.name + " (" + forces[i].name + ")";
            }
            GameScreen.drawOutlinedText(messages[16], 120, 60, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
            drawList(lords, 90);
            break;

        case HUB:
            drawList(commandNames, 110);
            break;

        case LOAD:
            // Loading runs from paint only once, because it ends by entering HUB or showing a
            // message, so the next paint no longer sees LOAD.
            loadGame();
            break;

        case OFFICERS:
            drawOfficers();
            break;

        case RECRUIT:
            // The second row is the gold price: 3000 recruits show 1500.
            drawList(new String[] {messages[14] + " " + amount, statLabels[0] + " " + amount / TROOPS_PER_GOLD}, 110);
            break;

        case TRADE:
            drawList(new String[] {tradeLabels[0], tradeLabels[1]}, 110);
            graphics.setColor(0xffffff);
            graphics.drawString(tradeLabels[2] + " " + amount, 30, 170, Graphics.TOP | Graphics.LEFT);
            // The cap depends on the selected row, so it changes when the player switches between
            // buying and selling.
            graphics.drawString(tradeLabels[3] + " " + tradeCap(), 30, 190, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(tradeLabels[4] + " 1:" + player.rate, 30, 210, Graphics.TOP | Graphics.LEFT);
            break;

        case TARGET:
            String[] names = new String[targets.length];
            for (int i = 0; i < names.length; i++) {
                // Each row shows the force name, its lord and its territory count.
                names[i] = targets[i].name + " " + targets[i].currentRegion.leader.name + " " + targets[i].stats[Empire.TERRITORIES];
            }
            drawList(names, 110);
            break;

        case MUSTER:
            String[] rows = new String[listed.length + 1];
            for (int i = 0; i < listed.length; i++) {
                // A star marks a chosen officer; the kind name comes from that row's entry in
                // chosenKinds.
                rows[i] = (chosen[i] ? "* " : "  ") + listed[i].name + " " + kindNames[chosenKinds[i]];
            }
            // The extra last row is the set-off row that handleMusterKey dispatches from.
            rows[listed.length] = messages[15];
            drawList(rows, 110);
            break;

        case SHOP:
            // Rows are only goods still visible, so selection is a row number here and
            // shown[selection] turns it into a catalogue id.
            int[] shown = shownGoods();
            String[] items = new String[shown.length];
            for (int i = 0; i < shown.length; i++) {
                GoodsInfo g = goods[shown[i]];
                items[i] = g.name + " " + g.quantity + "  " + g.price + messages[17];
            }
            drawList(items, 110);
            if (shown.length > 0) {
                graphics.setColor(0xffffff);
                graphics.drawString(goods[shown[selection]].text, 120, 250, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case MESSAGE:
            GameScreen.drawStackedRects(20, 130, 200, 50, GameScreen.titleScreen.frameColors);
            GameScreen.drawShadowText(message, 120, 146, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            // Messages last 10 paints, as in BattleScreen.
            if (++frameCounter >= 10) {
                // TITLE is a MainScreen state number, so it is handled here by going back to the
                // title menu instead of being entered on this screen.
                if (nextState == TITLE) {
                    GameScreen.titleScreen.showMenu();
                    GameScreen.startLoad(GameScreen.titleScreen, true);
                } else {
                    enter(nextState);
                }
            }
            // Returning here leaves the message box without the two buttons.
            return;

        default:
            break;
        }

        // The title screen's frame and button colours.
        GameScreen.drawButton(GameScreen.titleScreen.buttonColors, 7, 296, 40, 20, confirmLabel, 0xffffff);
        GameScreen.drawButton(GameScreen.titleScreen.buttonColors, 193, 296, 40, 20, GameScreen.titleScreen.backLabel, 0xffffff);
    }

    private void drawStatus() {
        GameScreen.drawStackedRects(4, 4, 232, 92, GameScreen.titleScreen.frameColors);
        // Turns count from 0, so the first turn shows as 1.
        GameScreen.drawShadowText(player.name + " " + player.currentRegion.leader.name + "  " + (player.turns + 1) + messages[8], 14, 10, Graphics.TOP | Graphics.LEFT, 0xffd040);
        for (int i = 0; i < statLabels.length; i++) {
            // Two columns 112 px apart and rows 20 px apart: label 4 lands at x 14, y 72.
            GameScreen.drawShadowText(statLabels[i] + " " + player.stats[statIndexes[i]], 14 + (i % 2) * 112, 32 + (i / 2) * 20, Graphics.TOP | Graphics.LEFT, 0xffffff);
        }
    }

    /**
     * Rows 20 px apart from y; the selected row is red, others white.
     */
    private void drawList(String[] items, int y) {
        for (int i = 0; i < items.length; i++) {
            GameScreen.drawShadowText(items[i], 30, y + i * 20, Graphics.TOP | Graphics.LEFT, (i == selection) ? 0xff0000 : 0xffffff);
        }
    }

    private void drawOfficers() {
        String[] names = new String[listed.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = listed[i].name;
        }
        drawList(names, 110);
        for (int i = 0; i < fieldLabels.length; i++) {
            // Beside the name list, the highlighted officer's nine fields are shown, field i from
            // getFieldText(i).
            GameScreen.drawShadowText(fieldLabels[i] + " " + listed[selection].getFieldText(i), 120, 110 + i * 20, Graphics.TOP | Graphics.LEFT, 0xffffff);
        }
    }

    public final void handleKey() {
        if (GameScreen.keyFires(keyCode)) {
            // Codes 5 and 7 are cleared after handling so one press acts once, as in MainScreen.
            keyCode = GameScreen.mapKey(keyCode, true);

            switch (state) {
            case LORD:
                moveSelection(forces.length);
                // After mapKey, 1 and 2 move up and down, 3 and 4 left and right, 5 confirms and 7
                // goes back, as the handlers here use them.
                if (keyCode == 5) {
                    // The row index is the force index, since the rows were built from forces in
                    // order.
                    player = forces[selection];
                    enter(HUB);
                } else if (keyCode == 7) {
                    toTitle();
                }
                break;

            case HUB:
                moveSelection(commandNames.length);
                if (keyCode == 5) {
                    runCommand(selection);
                } else if (keyCode == 7) {
                    toTitle();
                }
                break;

            case OFFICERS:
                moveSelection(listed.length);
                // Confirm is ignored on an officer whose stats[4] is 0, which buildWorld gives
                // only to a lord.
                if ((keyCode == 5) && (listed[selection].stats[4] != 0)) {
                    player.setSelected(listed[selection]);
                    // The message returns to OFFICERS through enter, so the list starts again at
                    // row 0.
                    showMessage(listed[selection].name + messages[6], OFFICERS);
                } else if (keyCode == 7) {
                    enter(HUB);
                }
                break;

            case RECRUIT:
                // The only bound here is Integer.MAX_VALUE; the gold check happens in recruit on
                // confirm.
                changeAmount(Integer.MAX_VALUE);
                if (keyCode == 5) {
                    recruit();
                } else if (keyCode == 7) {
                    enter(HUB);
                }
                break;

            case TRADE:
                // Row 0 buys grain, row 1 sells it.
                moveSelection(2);
                // The amount is clipped to the cap of the row now selected before it moves: with
                // 3000 chosen for buying and a selling cap of 1000, switching rows leaves 1000.
                amount = Math.min(amount, tradeCap());
                changeAmount(tradeCap());
                if (keyCode == 5) {
                    trade();
                } else if (keyCode == 7) {
                    enter(HUB);
                }
                break;

            case TARGET:
                moveSelection(targets.length);
                if (keyCode == 5) {
                    // enemyArmy is cleared because dispatch builds the defender's army itself once
                    // the player's army is accepted.
                    enemyForce = targets[selection];
                    enemyArmy = null;
                    startMuster(false);
                } else if (keyCode == 7) {
                    enter(HUB);
                }
                break;

            case MUSTER:
                handleMusterKey();
                break;

            case SHOP:
                int[] shown = shownGoods();
                moveSelection(shown.length);
                if ((keyCode == 5) && (shown.length > 0)) {
                    // purchase gets the catalogue id, not the row number; the answer arrives later
                    // in handleConfirm.
                    payment.purchase(shown[selection], true);
                } else if (keyCode == 7) {
                    enter(HUB);
                }
                break;

            default:
                break;
            }

            if ((keyCode == 5) || (keyCode == 7)) {
                keyCode = 0;
            }
        }
    }

    /**
     * Up and down wrap over count rows.
     */
    private void moveSelection(int count) {
        // An empty list keeps the selection as it is and avoids a modulo by zero.
        if (count == 0) {
            return;
        }
        if (keyCode == 1) {
            // Adding count - 1 instead of subtracting 1 keeps the result non-negative: with 4
            // rows, up from 0 gives (0 + 3) % 4 = 3.
            selection = (selection + count - 1) % count;
        } else if (keyCode == 2) {
            selection = (selection + 1) % count;
        }
    }

    /**
     * Left and right move the amount by STEP, between 0 and max.
     */
    private void changeAmount(int max) {
        if (keyCode == 3) {
            // Example with max 2500: from 2000, right gives 2500 and left then gives 1500.
            amount = Math.max(0, amount - STEP);
        } else if (keyCode == 4) {
            amount = Math.min(max, amount + STEP);
        }
    }

    private void toTitle() {
        GameScreen.titleScreen.showMenu();
        GameScreen.startLoad(GameScreen.titleScreen, true);
    }

    private void showMessage(String text, int next) {
        message = text;
        nextState = next;
        frameCounter = 0;
        // State is set directly rather than through enter, so selection and amount survive while
        // the message shows; enter(nextState) resets them when it ends.
        state = MESSAGE;
    }

    private void runCommand(int command) {
        switch (command) {
        case 0:
            // The target list is taken once, when the command runs.
            targets = liveEnemies();
            enter(TARGET);
            break;

        case 1:
            listed = player.listOfficers(7, true);
            enter(OFFICERS);
            break;

        case 2:
            enter(RECRUIT);
            break;

        case 3:
            enter(TRADE);
            break;

        case 4:
            openShop();
            break;

        case 5:
            saveGame();
            break;

        default:
            endTurn();
            break;
        }
    }

    private void recruit() {
        // Worked example: amount 3000 costs 1500 gold; with only 1000 gold the message leads back
        // to RECRUIT with the amount reset to 0.
        int cost = amount / TROOPS_PER_GOLD;
        if (cost > player.stats[Empire.GOLD]) {
            showMessage(messages[2], RECRUIT);
            return;
        }
        player.adjustStat(Empire.GOLD, -cost);
        player.addYield(amount, RECRUIT_MORALE);
        showMessage(messages[14] + " " + amount, HUB);
    }

    private int tradeCap() {
        // Row 1 sells grain, so its cap is maxLoss; row 0 buys and uses maxGain.
        return (selection == 1) ? player.maxLoss() : player.maxGain();
    }

    /**
     * Buying takes gold at rate grain per gold, rounded up; selling gives gold rounded down.
     */
    private void trade() {
        if (selection == 1) {
            player.adjustStat(Empire.GRAIN, -amount);
            // Selling 1000 grain at rate 3 gives 1000 / 3 = 333 gold.
            player.adjustStat(Empire.GOLD, amount / player.rate);
        } else {
            player.adjustStat(Empire.GRAIN, amount);
            // Buying 1000 grain at rate 3 costs (1000 + 2) / 3 = 334 gold, the division rounded
            // up.
            player.adjustStat(Empire.GOLD, -((amount + player.rate - 1) / player.rate));
        }
        // Entries 0 and 1 of tradeLabels are the two row labels, so selection names the action
        // just done.
        showMessage(tradeLabels[selection] + " " + amount, HUB);
    }

    private Empire[] liveEnemies() {
        int count = 0;
        // Forces are gathered into a full-size array and copied out at the live count, so the
        // result has no null gaps.
        Empire[] live = new Empire[forces.length];
        for (int i = 0; i < forces.length; i++) {
            if ((forces[i] != player) && (forces[i].currentRegion != null)) {
                live[count++] = forces[i];
            }
        }
        Empire[] result = new Empire[count];
        System.arraycopy(live, 0, result, 0, count);
        return result;
    }

    /**
     * The player picks up to ARMY_SIZE of the active officers of ranks 0 to 2, each with a troop
     * kind, to attack or to defend.
     */
    private void startMuster(boolean defend) {
        defending = defend;
        allyArmy = null;
        // The lists are rebuilt on each muster, so marks and kinds from an earlier muster are
        // dropped.
        listed = player.listOfficers(7, false);
        chosen = new boolean[listed.length];
        chosenKinds = new int[listed.length];
        enter(MUSTER);
    }

    /**
     * Confirm on an officer marks it, left and right change its troop kind; confirm on the last
     * row sets off. Back gives up a defence, which loses the territory.
     */
    private void handleMusterKey() {
        // There is one more row than officers: the last is the set-off row.
        moveSelection(listed.length + 1);
        if (keyCode == 7) {
            if (defending) {
                // Giving up a defence hands the win to the attacking army, and setArmy reads the
                // winner from enemyArmy's first unit.
                setArmy(enemyArmy);
            } else {
                enter(HUB);
            }
        } else if (selection == listed.length) {
            if (keyCode == 5) {
                dispatch();
            }
        } else if (keyCode == 5) {
            // Unmarking always works, since !true is false; marking needs fewer than ARMY_SIZE
            // marks, so with 4 marked, confirm on a fifth officer leaves it unmarked.
            chosen[selection] = !chosen[selection] && (chosenCount() < ARMY_SIZE);
        } else if (keyCode == 3) {
            chosenKinds[selection] = (chosenKinds[selection] + kinds.length - 1) % kinds.length;
        } else if (keyCode == 4) {
            chosenKinds[selection] = (chosenKinds[selection] + 1) % kinds.length;
        }
    }

    private int chosenCount() {
        int count = 0;
        for (int i = 0; i < chosen.length; i++) {
            count += chosen[i] ? 1 : 0;
        }
        return count;
    }

    private void dispatch() {
        // Chosen officers and their kinds are packed into parallel arrays in list order.
        Officer[] team = new Officer[chosenCount()];
        int[] teamKinds = new int[team.length];
        int count = 0;
        for (int i = 0; i < chosen.length; i++) {
            if (chosen[i]) {
                teamKinds[count] = chosenKinds[i];
                team[count++] = listed[i];
            }
        }
        allyArmy = muster(player, team, teamKinds);
        // muster has already shown the refusal message, with MUSTER as the state to return to.
        if (allyArmy == null) {
            return;
        }
        if (defending) {
            // The defending side's running flag is set from whether its force holds more than one
            // territory.
            allyArmy.running = player.stats[Empire.TERRITORIES] > 1;
        } else {
            // The computer side gets its first listed officers and, with kindIndexes null, random
            // kinds from muster.
            enemyArmy = muster(enemyForce, computerTeam(enemyForce), null);
            if (enemyArmy == null) {
                // A defender that cannot field an army loses the territory without a battle.
                setArmy(allyArmy);
                return;
            }
            enemyArmy.running = enemyForce.stats[Empire.TERRITORIES] > 1;
        }
        // Both armies exist only from here on; BattleScreen later calls setArmy with the winner.
        GameScreen.battleScreen.startBattle(allyArmy, enemyArmy);
        GameScreen.startLoad(GameScreen.battleScreen, true);
    }

    private Officer[] computerTeam(Empire e) {
        // Officers are taken in listOfficers order, and only the first ARMY_SIZE go, with no
        // choice among them.
        Officer[] all = e.listOfficers(7, false);
        Officer[] team = new Officer[Math.min(ARMY_SIZE, all.length)];
        System.arraycopy(all, 0, team, 0, team.length);
        return team;
    }

    /**
     * Shares the reserve among the officers, at most Officer.getMaxStat() each, at the reserve's
     * morale, with a troop kind each (random for the computer), then pays the cost and takes half
     * of the gold and grain along. The player is refused, with a message, when no officer is
     * chosen, the reserve cannot give each one troops, or the gold cannot pay; the computer pays
     * what it has. Returns null when refused.
     */
    private Battle muster(Empire e, Officer[] team, int[] kindIndexes) {
        // The reserve must hold at least one troop per officer, or an officer's integer share
        // could be zero; a computer force is refused without a message.
        if ((team.length == 0) || (e.stats[Empire.YIELD] < team.length)) {
            if (e == player) {
                showMessage(messages[(team.length == 0) ? 0 : 1], MUSTER);
            }
            return null;
        }
        int morale = e.stats[Empire.UPKEEP];
        for (int i = 0; i < team.length; i++) {
            // Each officer gets the remaining reserve divided by the officers still to serve,
            // capped: 1000 troops for three officers gives 333, then 667 / 2 = 333, then 334.
            team[i].stats[5] = Math.min(Officer.getMaxStat(), e.stats[Empire.YIELD] / (team.length - i));
            e.adjustStat(Empire.YIELD, -team[i].stats[5]);
            team[i].upkeep = morale;
            team[i].city = kinds[(kindIndexes == null) ? GameScreen.randomInt(0, kinds.length) : kindIndexes[i]];
        }
        Battle army = new Battle();
        // totalCost is known only after initialize, so the gold check comes after the army is
        // built.
        army.initialize(team);
        if ((e == player) && (army.totalCost > e.stats[Empire.GOLD])) {
            for (int i = 0; i < team.length; i++) {
                // On refusal each officer is released and marked active again, so it can be chosen
                // in the next try.
                team[i].release();
                team[i].active = true;
            }
            showMessage(messages[2], MUSTER);
            return null;
        }
        // Example: 5000 gold and a cost of 600 leave 4400; then half of that, 2200, is deducted,
        // and goldChange is set from adjustStat's return.
        e.adjustStat(Empire.GOLD, -army.totalCost);
        army.goldChange = -e.adjustStat(Empire.GOLD, -e.stats[Empire.GOLD] / 2);
        army.foodChange = -e.adjustStat(Empire.GRAIN, -e.stats[Empire.GRAIN] / 2);
        return army;
    }

    /**
     * BattleScreen hands back the winning army. Both armies come home; the winner's force gains a
     * territory and the loser's loses one, and a force left with none is destroyed.
     */
    public final void setArmy(Battle winner) {
        // The winning force is read from the first unit of the winning army.
        Empire won = winner.units[0].empire;
        // The loser is whichever of the player and enemyForce did not win, so enemyForce must be
        // the other side of this battle.
        Empire lost = (won == player) ? enemyForce : player;
        if (allyArmy != null) {
            // Only armies still set are settled: a given-up defence has no allyArmy, and a
            // defender that could not muster has no enemyArmy.
            allyArmy.settle();
        }
        if (enemyArmy != null) {
            enemyArmy.settle();
        }
        allyArmy = null;
        enemyArmy = null;
        won.adjustStat(Empire.TERRITORIES, 1);
        lost.adjustStat(Empire.TERRITORIES, -1);
        // A force with no territory left loses every officer that listOfficers(31, true) returns.
        if (lost.stats[Empire.TERRITORIES] == 0) {
            Officer[] all = lost.listOfficers(31, true);
            for (int i = 0; i < all.length; i++) {
                lost.removeOfficer(all[i]);
            }
        }
        // Player defeat is tested before victory, so losing the last territory ends the game with
        // the defeat message even when no enemy remains.
        if (player.currentRegion == null) {
            showMessage(player.name + messages[11], TITLE);
        } else if (liveEnemies().length == 0) {
            showMessage(messages[10], TITLE);
        } else {
            showMessage(won.name + messages[9], HUB);
        }
    }

    /**
     * Every live force's officers are active again and it earns its income per territory; then
     * one force, picked at random, may attack the player: a roll past the forces picks none, so
     * about half the turns are quiet.
     */
    private void endTurn() {
        for (int f = 0; f < forces.length; f++) {
            Empire e = forces[f];
            // Destroyed forces get no turn count, no reactivated officers and no income.
            if (e.currentRegion == null) {
                continue;
            }
            e.turns++;
            // The list uses 31 and true, the same arguments setArmy uses to reach all of a force's
            // officers.
            Officer[] all = e.listOfficers(31, true);
            for (int i = 0; i < all.length; i++) {
                all[i].active = true;
            }
            e.adjustStat(Empire.GOLD, GOLD_INCOME * e.stats[Empire.TERRITORIES]);
            e.adjustStat(Empire.GRAIN, GRAIN_INCOME * e.stats[Empire.TERRITORIES]);
        }
        // randomInt's upper bound is exclusive, as muster's kinds[randomInt(0, kinds.length)]
        // shows: with four forces the roll is 0 to 7, where 0 to 3 pick that force and 4 to 7 pick
        // none. Picking the player or a destroyed force also means no attack.
        int roll = GameScreen.randomInt(0, forces.length * 2);
        Empire attacker = (roll < forces.length) ? forces[roll] : null;
        if ((attacker != null) && (attacker != player) && (attacker.currentRegion != null)) {
            // The attacker pays and takes its troops before the player is asked; if it cannot
            // muster, the turn stays quiet.
            Battle army = muster(attacker, computerTeam(attacker), null);
            if (army != null) {
                enemyForce = attacker;
                enemyArmy = army;
                // startMuster enters MUSTER, then showMessage replaces it with MESSAGE and keeps
                // MUSTER as the state to follow; in the other order the message would be lost.
                startMuster(true);
                showMessage(attacker.name + messages[7], MUSTER);
                return;
            }
        }
        // turns was just incremented, so the message names the new turn.
        showMessage((player.turns + 1) + messages[8], HUB);
    }

    /**
     * The record: the player's force + 1 (0 means no save), then per force its stats, rate,
     * turns, whether it is destroyed and its governor's place (-1 none), then per officer its
     * force (-1 none), stats, upkeep and active; zero-filled to RECORD_SIZE.
     */
    private void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(RECORD_SIZE);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // indexOf returns -1 for a missing player, which stores 0, the no-save marker.
            out.writeByte(indexOf(forces, player) + 1);
            for (int f = 0; f < forces.length; f++) {
                Empire e = forces[f];
                for (int k = 0; k < e.stats.length; k++) {
                    out.writeInt(e.stats[k]);
                }
                out.writeInt(e.rate);
                out.writeInt(e.turns);
                // Only a destroyed flag is stored for the region; loading rebuilds the region and
                // nulls it when the flag is set.
                out.writeBoolean(e.currentRegion == null);
                // The governor is stored as its index in the force's table row, or -1 when there
                // is none or it comes from another row.
                out.writeByte(indexOf(officerList[f], e.selectedOfficer));
            }
            for (int f = 0; f < forces.length; f++) {
                for (int i = 0; i < officerList[f].length; i++) {
                    Officer o = officerList[f][i];
                    // An officer's force is stored as a force index, -1 when it belongs to none.
                    out.writeByte(indexOf(forces, o.empire));
                    for (int k = 0; k < o.stats.length; k++) {
                        out.writeInt(o.stats[k]);
                    }
                    out.writeInt(o.upkeep);
                    out.writeBoolean(o.active);
                }
            }
            byte[] record = new byte[RECORD_SIZE];
            // If the data is longer than RECORD_SIZE the copy throws and the catch shows the
            // failure message; shorter data leaves zeros after it.
            System.arraycopy(bytes.toByteArray(), 0, record, 0, bytes.size());
            SaveStore.saveRecord(record);
            showMessage(messages[3], HUB);
        } catch (Exception e) {
            showMessage(messages[4], HUB);
        }
    }

    private void loadGame() {
        SaveStore.loadRecord(RECORD_SIZE);
        // A 0 first byte, or any read that throws, leads back to the title with messages[5].
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Empire.recordBuffer));
        try {
            int p = in.readByte();
            if (p == 0) {
                showMessage(messages[5], TITLE);
                return;
            }
            // The world is rebuilt from the tables first and the saved values are written over it,
            // so any field not in the record keeps its starting value.
            buildWorld();
            player = forces[p - 1];
            int[] governors = new int[forces.length];
            for (int f = 0; f < forces.length; f++) {
                Empire e = forces[f];
                for (int k = 0; k < e.stats.length; k++) {
                    e.stats[k] = in.readInt();
                }
                e.rate = in.readInt();
                e.turns = in.readInt();
                // A force saved as destroyed loses the region buildWorld gave it.
                if (in.readBoolean()) {
                    e.currentRegion = null;
                }
                // readByte sign-extends, so a stored -1 comes back as -1, not 255.
                governors[f] = in.readByte();
            }
            for (int f = 0; f < forces.length; f++) {
                for (int i = 0; i < officerList[f].length; i++) {
                    Officer o = officerList[f][i];
                    int force = in.readByte();
                    for (int k = 0; k < o.stats.length; k++) {
                        o.stats[k] = in.readInt();
                    }
                    o.upkeep = in.readInt();
                    o.active = in.readBoolean();
                    // buildWorld put each officer in its table force; one saved elsewhere is moved
                    // there, and one saved with -1 is only removed.
                    if (force != f) {
                        forces[f].removeOfficer(o);
                        if (force >= 0) {
                            forces[force].addOfficer(o);
                        }
                    }
                }
            }
            // Governors are set last, after every officer is back in its saved force.
            for (int f = 0; f < forces.length; f++) {
                forces[f].selectedOfficer = (governors[f] < 0) ? null : officerList[f][governors[f]];
            }
            enter(HUB);
        } catch (Exception e) {
            showMessage(messages[5], TITLE);
        }
    }

    private static int indexOf(Object[] items, Object item) {
        for (int i = 0; i < items.length; i++) {
            // Comparison is by identity, so the object itself must be in the array.
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The catalogue is loaded once; goods already bought are not offered again.
     */
    private void openShop() {
        try {
            // A failed catalogue load leaves the player at the hub with no message.
            if (payment == null) {
                payment = SmsPaymentStore.load("/goods.bin");
                // Purchase answers come back to this screen through handleConfirm.
                payment.setListener(this);
            }
        } catch (Exception e) {
            return;
        }
        goods = new GoodsInfo[goodsNames.length];
        for (int i = 0; i < goods.length; i++) {
            goods[i] = new GoodsInfo();
            goods[i].name = goodsNames[i];
            goods[i].text = goodsTexts[i];
            goods[i].price = goodsTable[i][1];
            goods[i].quantity = goodsTable[i][2];
            // Goods that SmsPaymentStore reports as saved are hidden.
            goods[i].visible = !payment.hasSaved(i);
        }
        enter(SHOP);
    }

    private int[] shownGoods() {
        int count = 0;
        int[] shown = new int[goods.length];
        for (int i = 0; i < goods.length; i++) {
            if (goods[i].visible) {
                shown[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(shown, 0, result, 0, count);
        return result;
    }

    /**
     * Sends a WMA text message; false on any failure.
     */
    public final boolean sendSms(String number, String text) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(text);
            connection.send(sms);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * SmsPaymentStore's answer to a purchase: success grants the goods.
     */
    public final void handleConfirm(int id, boolean success) {
        if (success) {
            // id is the catalogue id given to purchase; goodsTable's first column names the stat,
            // and the quantity comes from goods.
            player.adjustStat(goodsTable[id][0], goods[id].quantity);
            goods[id].visible = false;
        }
        // Returning through enter(SHOP) resets selection to 0, so it stays inside the now shorter
        // shown list.
        showMessage(goods[id].name + messages[success ? 12 : 13], SHOP);
    }

    public final void loadImages() {
    }

    public final void releaseImages() {
    }

    public final void reset() {
    }
}
