/*
 * Drives StateMachine through a small nested hierarchy and checks, through one shared log of
 * strings, the order in which states are entered, initialised, handle events and exit. The parent
 * state play has two children, loading and showing. Play's onInit moves to loading, loading
 * answers event 1 by going to showing, and play answers event 2 by going to the final state. The
 * final-state listener then appends a last "final" entry, and each test compares the whole log or
 * a slice of it.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {
	/**
	 * Written by every Logged callback and by the final-state listener; JUnit builds a new test
	 * instance per test, so each test starts with an empty log.
	 */
	private final List<String> log = new ArrayList<>();

	/** a state that logs its standard events, and goes to target on event */
	private class Logged extends StateMachine.State {
		final String name;
		/**
		 * The one event id this state handles (0 unless set); a null target sends the handled
		 * event to the final state.
		 */
		int event;
		Logged target, initial;

		Logged(String name, Logged parent) {
			super(parent);
			this.name = name;
		}

		Logged(String name) {
			this.name = name;
		}

		@Override
		public void onInit() {
			log.add("init " + name);
			// Only a state given an initial child descends further; the others just log their
			// init.
			if (initial != null) {
				transitTo(initial);
			}
		}

		@Override
		public void onEnter() {
			log.add("enter " + name);
		}

		@Override
		public void onExit() {
			log.add("exit " + name);
		}

		@Override
		public boolean handleEvent(int eventId, Object object) {
			// Returning false leaves the event to the parent, which is how showing's unhandled
			// event 2 reaches play.
			if (eventId != event) {
				return false;
			}
			log.add(name + " handles " + eventId + " " + object);
			if (target == null) {
				transitToFinalState();
			} else {
				transitTo(target);
			}
			return true;
		}
	}

	private final Logged play = new Logged("play");
	/**
	 * Passing play makes it the parent of loading and showing; play itself comes from the
	 * constructor without a parent.
	 */
	private final Logged loading = new Logged("loading", play);
	private final Logged showing = new Logged("showing", play);
	private final StateMachine machine = new StateMachine(play);

	public StateMachineTest() {
		play.initial = loading;
		loading.event = 1;
		loading.target = showing;
		play.event = 2; // showing leaves 2 to its parent, which goes to the final state
		// The listener logs "final true" only when it is handed this same machine.
		machine.setOnArrivedFinalStateListener(m -> log.add("final " + (m == machine)));
	}

	@Test
	public void eventsMoveBetweenNestedStatesUntilTheFinalState() {
		assertFalse(machine.isRunning());
		machine.start();
		assertTrue(machine.isRunning());
		machine.sendEvent(1, "ok");
		// No state's event is 3, so this adds nothing to the log.
		machine.sendEvent(3);
		machine.sendEvent(2);
		assertFalse(machine.isRunning());
		assertEquals(List.of("enter play", "init play", "enter loading", "init loading",
				"loading handles 1 ok", "exit loading", "enter showing", "init showing",
				"play handles 2 null", "exit showing", "exit play", "final true"), log);
	}

	@Test
	public void goingToItselfOrToAnAncestorExitsAndEntersAgain() {
		machine.start();
		loading.target = loading;
		machine.sendEvent(1);
		// Entries 0 to 3 are the start-up (enter play, init play, enter loading, init loading), so
		// entries 4 to 7 hold just the self-transition.
		assertEquals(List.of("loading handles 1 null", "exit loading", "enter loading", "init loading"), log.subList(4, 8));
		log.clear();
		loading.target = play;
		machine.sendEvent(1);
		// Going to the ancestor exits play as well and enters it again, and play's onInit then
		// leads back into loading.
		assertEquals(List.of("loading handles 1 null", "exit loading", "exit play", "enter play", "init play",
				"enter loading", "init loading"), log);
	}

	@Test
	public void finishStopsTheMachineAndNoEventIsHandledAfter() {
		machine.start();
		machine.finish();
		assertFalse(machine.isRunning());
		// finish reaches the same listener as a transition to the final state.
		assertEquals("final true", log.get(log.size() - 1));
		log.clear();
		machine.sendEvent(1);
		machine.sendEvent(2);
		// Events 1 and 2, handled while running, log nothing once the machine has stopped.
		assertEquals(List.of(), log);
	}
}
