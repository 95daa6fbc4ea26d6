// Stands in for the native engine (libgame): its journal, every call the Java side makes into the engine, in order.
package jp.co.obranix.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's journal. Each {@code native} method of GameActivity, Utils, GLView, AudioPlayer and VideoActivity
 * adds one {@link Call}. Its name is the method's name; AudioPlayer's and VideoActivity's onResumeNDK/onSuspendNDK,
 * whose names GameActivity shares, are named "AudioPlayer.onResumeNDK", "VideoActivity.onSuspendNDK", ….
 * A {@code byte[]} argument is kept as its UTF-8 text.
 */
public final class Journal {
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				sb.append(i == 0 ? "" : ", ");
				if (a instanceof String) {
					sb.append('"').append(a).append('"');
				} else if (a instanceof String[]) {
					sb.append(Arrays.toString((String[])a));
				} else if (a == null || a instanceof Number || a instanceof Boolean) {
					sb.append(a);
				} else {
					sb.append(a.getClass().getSimpleName());
				}
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls_ = new ArrayList<>();

	private Journal() {
	}

	static void record(String name, Object... args) {
		Object[] a = args.clone();
		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof byte[]) {
				a[i] = new String((byte[])a[i], StandardCharsets.UTF_8);
			}
		}
		synchronized (calls_) {
			calls_.add(new Call(name, a));
		}
	}

	public static List<Call> calls() {
		synchronized (calls_) {
			return new ArrayList<>(calls_);
		}
	}

	/** The last call of that name, or null. */
	public static Call last(String name) {
		synchronized (calls_) {
			for (int i = calls_.size() - 1; i >= 0; i--) {
				if (calls_.get(i).name.equals(name)) {
					return calls_.get(i);
				}
			}
		}
		return null;
	}

	public static int count(String name) {
		int n = 0;
		synchronized (calls_) {
			for (Call c : calls_) {
				if (c.name.equals(name)) {
					n++;
				}
			}
		}
		return n;
	}

	public static void clear() {
		synchronized (calls_) {
			calls_.clear();
		}
	}

	/** The journal as text, one call a line; a call repeated at once is one line with its count. */
	public static String print() {
		StringBuilder sb = new StringBuilder();
		String last = null;
		int n = 0;
		for (Call c : calls()) {
			String s = c.toString();
			if (s.equals(last)) {
				n++;
				continue;
			}
			if (last != null) {
				sb.append(last).append(n > 1 ? " x" + n : "").append('\n');
			}
			last = s;
			n = 1;
		}
		if (last != null) {
			sb.append(last).append(n > 1 ? " x" + n : "").append('\n');
		}
		return sb.toString();
	}
}
