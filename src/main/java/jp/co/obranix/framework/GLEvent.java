/*
 * One request for the GL thread: a type code plus either a task or a surface format and size, and
 * a volatile flag the GL thread sets once the request is handled so that posting threads can wait
 * on it.
 */
package jp.co.obranix.framework;

final class GLEvent {
	static final int TypeDestroy = 0;
	static final int TypeSurfaceChanged = 1;
	static final int TypeSurfaceCreated = 2;
	static final int TypeSurfaceDestroyed = 3;
	static final int TypeSuspend = 4;
	static final int TypeResume = 5;
	static final int TypeUsers = 6;
	
	// params
	final	int				type;
			Runnable		r;
			int				format;
			int				width;
			int				height;	
			
	volatile boolean		isFinished;
			
			
	GLEvent(final int ty) {
		type = ty;
	}
}
