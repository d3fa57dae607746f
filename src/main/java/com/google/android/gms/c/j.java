/*
 * Completes a task once, with either a result or an exception, and registers listeners with an
 * executor, using d.a when none is given. The completion flag c, the result and the exception are
 * written while holding the lock object a; afterwards this.b.a(this) is called outside the lock.
 * The a(...) setters first run the check in a(). The b(...) setters instead return false without
 * changes if already complete, so the first completion wins.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.x;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class j<TResult> extends b<TResult> {
    // Lock guarding the completion state
    private final Object a = new Object();
    // Registered completion listeners
    private final h<TResult> b = new h<>();
    // Whether the task has completed
    @GuardedBy("mLock")
    private boolean c;
    // Result of a successful completion
    @GuardedBy("mLock")
    private TResult d_3;
    // Exception of a failed completion
    @GuardedBy("mLock")
    private Exception e;

    @GuardedBy("mLock")
    private final void a() {
        x.a(!this.c, "Task is already complete");
    }

    /**
     * Holds the lock only to read c. If a listener is added after completion, this.b.a(this) is
     * called at once; otherwise that call is left to the completion setters.
     */
    private final void b() {
        synchronized(this.a) {
            if(!this.c) {
                return;
            }
        }

        this.b.a(this);
    }

    @Override
    public final b<TResult> a(a<TResult> listener) {
        return this.a(d.a, listener);
    }

    @Override
    public final b<TResult> a(Executor executor, a<TResult> listener) {
        this.b.a(new e(executor, listener));
        this.b();
        return this;
    }

    public final void a(Exception exception) {
        x.a(exception, "Exception must not be null");
        synchronized(this.a) {
            this.a();
            this.c = true;
            this.e = exception;
        }

        this.b.a(this);
    }

    public final void a(TResult result) {
        synchronized(this.a) {
            this.a();
            this.c = true;
            this.d_3 = result;
        }

        this.b.a(this);
    }

    /**
     * Skips the a() check, so a caller racing another completion learns from the return value
     * whether it won.
     */
    public final boolean b(Exception exception) {
        x.a(exception, "Exception must not be null");
        synchronized(this.a) {
            if(this.c) {
                return false;
            } else {
                this.c = true;
                this.e = exception;
            }
        }

        this.b.a(this);
        return true;
    }

    public final boolean b(TResult result) {
        synchronized(this.a) {
            if(this.c) {
                return false;
            } else {
                this.c = true;
                this.d_3 = result;
            }
        }

        this.b.a(this);
        return true;
    }
}
