/*
 * Four double-buffered queues (UI, sound, GL, web) pass events between threads, each guarded by
 * its own mutex. post appends to a queue's request list under its lock. receive swaps the request
 * and exec lists under the same lock and returns the exec list, so producers keep appending to a
 * fresh list while the consumer reads the old one without holding the lock. The caller must empty
 * the returned list before the next receive on the same queue, because that list becomes the
 * request list at the swap and any leftovers would be delivered again.
 */
package jp.co.obranix.framework;

import java.util.LinkedList;
import java.util.Queue;

public final class EventQueue {
	private EventQueue() {
	}

	private final static Object uiQMutex_ = new Object();
	private static LinkedList<UIEvent> uiReqQ_ = new LinkedList<UIEvent>();
	private static LinkedList<UIEvent> uiExeQ_ = new LinkedList<UIEvent>();

	private final static Object sndQMutex_ = new Object();
	private static LinkedList<UIEvent> sndReqQ_ = new LinkedList<UIEvent>();
	private static LinkedList<UIEvent> sndExeQ_ = new LinkedList<UIEvent>();

	private final static Object glQMutex_ = new Object();
	private static LinkedList<GLEvent> glReqQ_ = new LinkedList<GLEvent>();
	private static LinkedList<GLEvent> glExeQ_ = new LinkedList<GLEvent>();

	private final static Object webQMutex_ = new Object();
	private static LinkedList<WEBEvent> webReqQ_ = new LinkedList<WEBEvent>();
	private static LinkedList<WEBEvent> webExeQ_ = new LinkedList<WEBEvent>();

	/**
	 * Empties both halves of every queue, dropping pending and unread events.
	 */
	public static void clear() {
        uiReqQ_.clear();
        uiExeQ_.clear();
        sndReqQ_.clear();
        sndExeQ_.clear();
        glReqQ_.clear();
        glExeQ_.clear();
        webReqQ_.clear();
        webExeQ_.clear();
	}

	public static void postUIEvent(UIEvent e) {
		synchronized (uiQMutex_) {
			uiReqQ_.add(e);
		}
	}

	/**
	 * The returned list stays the same object until the next receiveUIEvent swaps it back to being
	 * the request list.
	 */
	public static Queue<UIEvent> receiveUIEvent() {
		synchronized (uiQMutex_) {
			LinkedList<UIEvent> tmp = uiReqQ_;
			uiReqQ_ = uiExeQ_;
			uiExeQ_ = tmp;
		}
		return uiExeQ_;
	}

	public static void postSNDEvent(UIEvent e) {
		synchronized (sndQMutex_) {
			sndReqQ_.add(e);
		}
	}

	/**
	 * The sound queue carries UIEvent objects, like the UI queue.
	 */
	public static Queue<UIEvent> receiveSNDEvent() {
		synchronized (sndQMutex_) {
			LinkedList<UIEvent> tmp = sndReqQ_;
			sndReqQ_ = sndExeQ_;
			sndExeQ_ = tmp;
		}
		return sndExeQ_;
	}

	public static void postGLEvent(GLEvent e) {
		synchronized (glQMutex_) {
			glReqQ_.add(e);
		}
	}

	public static Queue<GLEvent> receiveGLEvent() {
		synchronized (glQMutex_) {
			LinkedList<GLEvent> tmp = glReqQ_;
			glReqQ_ = glExeQ_;
			glExeQ_ = tmp;
		}
		return glExeQ_;
	}

	public static void postWEBEvent(WEBEvent e) {
		synchronized (webQMutex_) {
			webReqQ_.add(e);
		}
	}

	public static Queue<WEBEvent> receiveWEBEvent() {
		synchronized (webQMutex_) {
			LinkedList<WEBEvent> tmp = webReqQ_;
			webReqQ_ = webExeQ_;
			webExeQ_ = tmp;
		}
		return webExeQ_;
	}
}
