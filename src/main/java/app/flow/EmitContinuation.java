package app.flow;

import continuations.SuspendContinuation;
import coroutines.Continuation;
import emitters.FlowEmitter;

public final class EmitContinuation extends SuspendContinuation {

    /**
     * The sign bit marks a resumed call, while OR-ing Integer.MIN_VALUE leaves the low bits
     * holding the resume point unchanged.
     */
    public int state;
    public Object result;
    public final FlowEmitter emitter;

    public EmitContinuation(FlowEmitter emitter, Continuation completion) {
        super(completion);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // mark the call as resumed before re-entering emit
        state |= Integer.MIN_VALUE;
        return emitter.emit(null, this);
    }
}
