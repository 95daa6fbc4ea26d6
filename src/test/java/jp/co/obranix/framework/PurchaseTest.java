/*
 * Tests in-app billing between the game, PlayStore and GameServer: preparing billing, buying,
 * exchanging each store purchase with the server and then consuming it. The engine hears
 * onIABFinished(code, money), where money is the server's total or -1 on failure. Each test
 * launches the game and keeps the uid from EngineSettings, under which GameServer holds the
 * player's money. buy waits for a new onIABFinished, so preparePurchase must come first.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.partytrack.sdk.Track;
import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;
import jp.co.obranix.host.GameServer;
import jp.co.obranix.host.Journal;
import jp.co.obranix.host.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the store answers unpaid unless a test says otherwise; the game server sells item1 (120 yen, 100 coins) and item2 (600 yen, 550 coins)
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private String uid;

	@Before
	public void launch() {
		Game.launch();
		// GameServer keys money and traces by this uid.
		uid = EngineSettings.get("getUIDNDK");
	}

	// the engine's onIABFinished(code, money) for this buy
	private static List<Object> buy(String sku) {
		// The count is taken before purchasing, so the wait ends on this buy's answer and not on
		// an earlier one.
		int n = Journal.count("onIABFinished");
		GameActivity.purchase(sku);
		Game.until(() -> Journal.count("onIABFinished") > n);
		return Arrays.asList(Journal.last("onIABFinished").args);
	}

	// billing is ready once a first buy is answered (the store, unpaid, cancels it)
	private static void prepared() {
		GameActivity.preparePurchase();
		// With the store unpaid, the first buy ends canceled with money -1.
		assertEquals(Arrays.asList(GameActivity.IABResultCodeCanceled, -1), buy("item2"));
	}

	@Test
	public void prepareExchangesAndConsumesWhatTheStoreHoldsThenIsReady() {
		// An item held in the store at prepare time is exchanged and consumed without any
		// onIABFinished, and the server credits 100.
		PlayStore.hold("item1");
		GameActivity.preparePurchase();
		Game.until(() -> PlayStore.owned().isEmpty());
		assertEquals(100, GameServer.money(uid));
		assertEquals(0, Journal.count("onIABFinished"));
		prepared();
	}

	@Test
	public void anUnpaidBuyEndsCanceled() {
		GameActivity.preparePurchase();
		assertEquals(Arrays.asList(GameActivity.IABResultCodeCanceled, -1), buy("item1"));
		assertEquals(Collections.emptyList(), PlayStore.owned());
		assertEquals(0, GameServer.money(uid));
	}

	@Test
	public void aPaidBuyIsExchangedAndConsumedAndTheEngineGetsTheServersMoney() {
		int payments = Collections.frequency(Track.sent(), "payment item1 120.0 JPY 1");
		GameActivity.preparePurchase();
		PlayStore.pay();
		// After pay, money is the server's running total: 100, then 100 + 550 = 650.
		assertEquals(Arrays.asList(GameActivity.IABResultCodeSuccess, 100), buy("item1"));
		assertEquals(Arrays.asList(GameActivity.IABResultCodeSuccess, 650), buy("item2"));
		assertEquals(Collections.emptyList(), PlayStore.owned());
		assertEquals(650, GameServer.money(uid));
		// Exactly one more tracked payment for item1 at 120 JPY.
		assertEquals(payments + 1, Collections.frequency(Track.sent(), "payment item1 120.0 JPY 1"));
		// The server traces bracket the exchange for this uid, and the after trace carries result
		// 0.
		Game.until(() -> GameServer.traces().contains("<After Exchange> result = 0 @ uid=" + uid));
		assertTrue(GameServer.traces().contains("<Before Exchange> @ uid=" + uid));
	}

	@Test
	public void anItemAlreadyOwnedIsExchangedAndTheEngineHearsItWasPurchasing() {
		prepared();
		// Buying an item already held reports Purchasing instead of Success. It still credits 100
		// and consumes the item.
		PlayStore.hold("item1");
		assertEquals(Arrays.asList(GameActivity.IABResultCodePurchasing, 100), buy("item1"));
		assertEquals(Collections.emptyList(), PlayStore.owned());
	}

	@Test
	public void aServerRefusalIsAServerErrorAndNoServerANetworkError() {
		GameActivity.preparePurchase();
		PlayStore.pay();
		// an item the server does not sell: result 3
		assertEquals(Arrays.asList(GameActivity.IABResultCodeServerError, -1), buy("item9"));
		// With the server stopped, the exchange gives a network error instead of a server error.
		GameServer.stop();
		assertEquals(Arrays.asList(GameActivity.IABResultCodeNetworkError, -1), buy("item1"));
		// neither is consumed: the store still holds them
		assertEquals(Arrays.asList("item9", "item1"), PlayStore.owned());
	}

	@Test
	public void billingUnsupportedIsAnError() {
		// Billing is marked unsupported before preparing, so the first buy ends with Error and -1.
		PlayStore.billingUnsupported();
		GameActivity.preparePurchase();
		assertEquals(Arrays.asList(GameActivity.IABResultCodeError, -1), buy("item1"));
	}

	@Test
	public void thePurchasesUpdatedBroadcastExchangesWhatTheStoreHolds() {
		prepared();
		PlayStore.hold("item2");
		// The broadcast makes the game exchange and consume what the store holds, crediting 550
		// for item2.
		Game.activity().sendBroadcast(new Intent(PlayStore.PURCHASES_UPDATED));
		Game.until(() -> PlayStore.owned().isEmpty());
		assertEquals(550, GameServer.money(uid));
	}

	@Test
	public void flushExchangesWhatTheStoreHolds() {
		prepared();
		PlayStore.hold("item1");
		// flushPurchaseProcess does the same exchange without a broadcast.
		GameActivity.flushPurchaseProcess();
		Game.until(() -> PlayStore.owned().isEmpty());
		assertEquals(100, GameServer.money(uid));
	}
}
