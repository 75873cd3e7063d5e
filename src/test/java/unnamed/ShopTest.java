/*
 * Exercises the shop that hub command 4 opens (state 15), where goods are bought by SMS. Before
 * each test a new game is started and the shop opened. After each test the emulator's SMS
 * connection is set back to refusing. With SMS refused, a purchase fails and changes no stat,
 * offer or stored record. With SMS accepted, the first good adds its quantity to its stat, is
 * hidden, and is recorded in the /goods.bin payment store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norvoro.sms.SmsPaymentStore;

/**
 * The shop: goods bought by SMS through SmsPaymentStore.
 */
public class ShopTest {
    @Before
    public void openShop() throws Exception {
        newGame();
        hubCommand(4);
        assertEquals(15, Screen.state);
    }

    @After
    public void refuseAgain() {
        // accept is static, so a test that sets it to true would otherwise carry over into later
        // tests.
        org.microemu.cldc.sms.Connection.accept = false;
    }

    private static int firstOffered() throws Exception {
        // Element 0 of the private shownGoods result is the id of the first good on offer.
        return ((int[]) call(GameScreen.strategyScreen, "shownGoods"))[0];
    }

    @Test
    public void purchaseWithoutSmsServiceIsRefused() throws Exception {
        int id = firstOffered();
        int[] stats = player().stats.clone();
        press(FIRE);
        // The first two characters of the message are skipped and the rest is compared.
        assertEquals("購買失敗", ((String) field(GameScreen.strategyScreen, "message")).substring(2));
        waitFor(() -> Screen.state == 15, 3000);
        assertArrayEquals(stats, player().stats);
        assertEquals(id, firstOffered());
        assertFalse(SmsPaymentStore.load("/goods.bin").hasSaved(id));
    }

    @Test
    public void paidPurchaseGrantsAndIsNotOfferedAgain() throws Exception {
        org.microemu.cldc.sms.Connection.accept = true;
        int id = firstOffered();
        // Goods ids 0, 1 and 2 map to gold, grain and troops, in that order.
        int[] granted = {Empire.GOLD, Empire.GRAIN, Empire.YIELD};
        int before = player().stats[granted[id]];
        press(FIRE);
        waitFor(() -> Screen.state == 15, 3000);
        GoodsInfo goods = ((GoodsInfo[]) field(GameScreen.strategyScreen, "goods"))[id];
        assertEquals(before + goods.quantity, player().stats[granted[id]]);
        assertFalse(goods.visible);
        assertTrue(SmsPaymentStore.load("/goods.bin").hasSaved(id));
        press(SOFT_RIGHT);
        hubCommand(4);
        // After reopening the shop, the bought good no longer comes first on offer.
        assertTrue(firstOffered() != id);
    }
}
