/*
 * Stand-in for the camera library's owner of a suspending call. g is the call that a resumed frame
 * re-enters; this stand-in has no suspension point left after a resume, so it completes with Unit.
 */
package h4;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public class z_2 {
    public Object g(Object arg, Continuation continuation) {
        return Unit.INSTANCE;
    }
}
