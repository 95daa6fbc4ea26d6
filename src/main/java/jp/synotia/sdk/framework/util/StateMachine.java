/*
 * Runs hierarchical states in which each State has a parent, by default the single static
 * finalState that roots every tree. sendEvent hands an event to the current state, and a user
 * event climbs the parents until a handleEvent returns true; ids -1 to -4 call onInit, onEnter,
 * onExit and onFinal instead. A state can change the current state only through transitTo or
 * transitToFinalState while a dispatch is running. start must come first: it sends INIT to
 * finalState, whose onInit transits to the initial state.
 */
package jp.synotia.sdk.framework.util;

/**
 * ステートマシン実装<br>
 * 一つのステートに対して、一つの親ステートを設定し、ステートの階層化が可能。<br>
 * ステートごとにイベントのハンドリングを行う。<br>
 * handleEventがfalseを返したイベントは、親ステートへ順にさかのぼって通達される。<br>
 * ステートの遷移はtransitToで行い、finalStateへの遷移はtransitToFinalStateで行う。<br>
 * 標準イベント<br>
 * ・[INIT=-1] 遷移先ステートへの遷移完了時に発生。<br>
 * ・[ENTER=-2] 共通の親から遷移先ステートまでにかけて発生。<br>
 * ・[EXIT=-3] 現在ステートから共通の親までにかけて発生。<br>
 * ・[TERM=-4] transitToFinalState実行時に親ステートで発生。<br>
 */
public class StateMachine {
    public static interface OnArrivedFinalStateListener {
        public void onArrivedFinalState(StateMachine machine);
    }

    public abstract static class State {
        private StateMachine machine = null;
        private State parentState = null;

        public State(State parentState) {
            this.parentState = parentState;
        }

        public State() {
            this(StateMachine.finalState);
        }

        public void onInit() {}
        public void onEnter() {}
        public void onExit() {}
        public void onFinal() {}

        public abstract boolean handleEvent(int eventId, Object object);

        /**
         * Sends EXIT from descendant upward and stops before this state, or at the root, whose
         * parent is null; the state where it stops gets no EXIT and is returned.
         */
        private State exitToAncestor(State descendant) {
            State state = descendant;
            while (state != this && state.parentState != null) {
                state.dispatch(machine, -3);
                state = state.parentState;
            }
            return state;
        }

        protected final void transitTo(State state) {
            // Calls made outside a dispatch, before this state was ever dispatched, or from inside
            // another transition's EXIT or ENTER callbacks are ignored.
            if (machine == null || machine.transitioning || !machine.handlingEvent) {
                return;
            }
            machine.transitioning = true;
            // this can be an ancestor of the current state when the event bubbled up, so the
            // states below it are exited first.
            State current = this.exitToAncestor(machine.currentState);
            if (state == this) {
                this.dispatch(machine, -3);
                this.dispatch(machine, -2);
            } else if (this.isAncestorOrSelf(state)) {
                while (current != state) {
                    current.dispatch(machine, -3);
                    current = current.getParentState();
                }
                state.dispatch(machine, -3);
                state.dispatch(machine, -2);
            } else {
                // Example with A1 and A2 as children of A: moving from A1 to A2 finds A, sends
                // EXIT to A1 and ENTER to A2, and A itself gets neither.
                State commonAncestor = this.findCommonAncestor(state);
                while (current != commonAncestor) {
                    current.dispatch(machine, -3);
                    current = current.getParentState();
                }
                this.enterPath(commonAncestor, state);
            }
            // transitioning is cleared before INIT so the target's onInit can call transitTo again
            // to go down into a child, as finalState.onInit does for the initial state.
            machine.transitioning = false;
            machine.currentState = state;
            state.dispatch(machine, -1);
        }

        protected final void transitToFinalState() {
            if (machine == null || machine.transitioning || !machine.handlingEvent) {
                return;
            }
            machine.transitioning = true;
            this.exitToAncestor(machine.currentState);
            this.dispatch(machine, -3);
            machine.transitioning = false;
            // The parent becomes current and receives TERM; when the parent is finalState, its
            // onFinal calls the listener.
            State parentState = this.getParentState();
            machine.currentState = parentState;
            parentState.dispatch(machine, -4);
        }

        private boolean isAncestorOrSelf(State stateToTest) {
            for (State state = this; state != null; state = state.getParentState()) {
                if (state == stateToTest) {
                    return true;
                }
            }
            return false;
        }

        private State findCommonAncestor(State state) {
            for (State ancestor = this; ancestor != null; ancestor = ancestor.getParentState()) {
                // Tests every ancestor of this against every ancestor of state and returns the
                // nearest shared one; trees rooted at finalState share at least that root.
                for (State otherAncestor = state; otherAncestor != null; otherAncestor = otherAncestor.getParentState()) {
                    if (ancestor == otherAncestor) {
                        return ancestor;
                    }
                }
            }
            return null;
        }

        private void enterPath(State ancestor, State stateToEnter) {
            // Recurses upward first, so ENTER runs parent before child, from just below ancestor
            // down to stateToEnter; ancestor itself is not entered.
            if (ancestor != stateToEnter) {
                this.enterPath(ancestor, stateToEnter.getParentState());
                stateToEnter.dispatch(machine, -2);
            }
        }

        public final StateMachine getStateMachine() {
            return machine;
        }

        final void dispatch(StateMachine machine, int eventId) {
            this.dispatch(machine, eventId, null);
        }

        final void dispatch(StateMachine machine, int eventId, Object object) {
            State state = this;
            // A state learns its machine on its first dispatch; finalState is shared, so its
            // machine is reset to whichever machine dispatches it.
            this.machine = machine;
            // The earlier flag is saved and restored, so nested dispatches during a transition
            // leave it as the outer dispatch had it.
            boolean handlingEvent = machine.handlingEvent;
            machine.handlingEvent = true;
            switch (eventId) {
            case -1: // INIT
                state.onInit();
                break;
            case -2: // ENTER
                state.onEnter();
                break;
            case -3: // EXIT
                state.onExit();
                break;
            case -4: // TERM
                state.onFinal();
                break;
            default:
                boolean handled;
                do {
                    handled = state.handleEvent(eventId, object);
                    // An event nobody handles is dropped after the root; finalState returns true,
                    // so a tree rooted there stops at it.
                    state = state.parentState;
                } while (!handled && state != null);
                break;
            }
            machine.handlingEvent = handlingEvent;
        }

        final State getParentState() {
            return parentState;
        }
    }

    private static final State finalState = new State(null) {
        @Override
        public void onInit() {
            transitTo(getStateMachine().initialState);
        }

        @Override
        public void onFinal() {
            if (getStateMachine().finalStateListener != null) {
                getStateMachine().finalStateListener.onArrivedFinalState(getStateMachine());
            }
        }

        @Override
        public boolean handleEvent(int eventId, Object object) {
            return true;
        }
    };

    private State currentState = finalState;
    private State initialState = null;
    private boolean transitioning = false;
    private boolean handlingEvent = false;
    private OnArrivedFinalStateListener finalStateListener = null;

    public StateMachine(State state) {
        this.initialState = state;
    }

    /**
     * [Init 標準イベント] ステートマシンの遷移を開始
     */
    public void start() {
        this.sendEvent(-1, null);
    }

    /**
     * ステートマシンの遷移を強制的に終了
     */
    public void finish() {
        // Jumps to finalState without sending EXIT to the states that were active.
        this.currentState = finalState;
        if (finalStateListener != null) {
            finalStateListener.onArrivedFinalState(this);
        }
    }

    /**
     * finalState到達時に呼ばれるリスナーを設定
     * @param listener リスナー
     */
    public void setOnArrivedFinalStateListener(OnArrivedFinalStateListener listener) {
        this.finalStateListener = listener;
    }

    /**
     * ステートマシンの遷移が動いているかを取得
     *
     * @return 開始後かつ未終了ならtrue
     */
    public boolean isRunning() {
        return currentState != finalState;
    }

    /**
     * StateMachineにイベントを送信(sendEvent(eventId, null))
     * @param eventId イベントID
     */
    public void sendEvent(int eventId) {
        this.sendEvent(eventId, null);
    }

    /**
     * StateMachineにイベントを送信
     * @param eventId イベントID
     * @param object イベントに帯同する補足データ
     */
    public void sendEvent(int eventId, Object object) {
        // Events sent from inside a handler or callback are dropped, not queued.
        if (!this.handlingEvent) {
            currentState.dispatch(this, eventId, object);
        }
    }
}
