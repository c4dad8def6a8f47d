/*
 * Checks that listener objects built by PxDynamicListenerMgr from a class or interface name send
 * each abstract method call to the engine set on PxNative and return the engine's answer as the
 * method's own return type. One engine lambda answers every call by function name. The test notes
 * how long the static call log is before it starts, then checks only the calls that follow:
 * listener name, function name, parameter count and encoded parameters.
 */
package com.pelronix.pxextjava;

import static org.junit.Assert.assertEquals;

import com.pelronix.PxNative;

import org.junit.After;
import org.junit.Test;

import java.util.List;

/** Listeners made by the proxy carry each call to the engine and give back its answer. */
public class DynamicListenerJobTest {

    public abstract static class ScoreListener {
        public abstract int onScore(String player, int points);

        public String label() {
            return "score";
        }
    }

    public interface NameListener {
        String onName(long id);

        char initial();
    }

    @After
    public void tearDown() {
        // The engine is static, so clearing it keeps this lambda away from later tests.
        PxNative.setEngine(null);
    }

    @Test
    public void listenerCallsGoThroughPxNativeAndReturnTheEnginesResult() {
        // For onScore the params are "L:ann=|@1|2@|=I:21": the text after the last "I:" is "21",
        // which gives 21 * 2 = 42. For onName the params are "J:7", and dropping the two-character
        // prefix gives "id-7".
        PxNative.setEngine(call -> call.functionName.equals("onScore")
                ? Integer.parseInt(call.params.substring(call.params.lastIndexOf("I:") + 2)) * 2
                : call.functionName.equals("initial") ? (Object) 0x00E9
                : "id-" + call.params.substring(2));
        // The log may already hold calls from earlier tests.
        int before = PxNative.calls().size();

        ScoreListener score = (ScoreListener) PxDynamicListenerMgr.NewDynamicListener(
                ScoreListener.class.getName(), "score_cb");
        assertEquals(42, score.onScore("ann", 21));
        assertEquals("score", score.label());

        NameListener name = (NameListener) PxDynamicListenerMgr.NewDynamicListener(
                NameListener.class.getName(), "name_cb");
        assertEquals("id-7", name.onName(7L));
        assertEquals('\u00E9', name.initial());

        List<PxNative.Call> calls = PxNative.calls().subList(before, PxNative.calls().size());
        // Only three calls are logged: onScore, onName and initial. The concrete label() runs its
        // own body and is never logged.
        assertEquals(3, calls.size());
        assertEquals("score_cb", calls.get(0).listenerName);
        assertEquals("onScore", calls.get(0).functionName);
        assertEquals(2, calls.get(0).paramCount);
        assertEquals("L:ann=|@1|2@|=I:21", calls.get(0).params);
        assertEquals("name_cb", calls.get(1).listenerName);
        assertEquals("J:7", calls.get(1).params);

        PxDynamicListenerMgr.RemoveDxDynamicObj(score);
        PxDynamicListenerMgr.RemoveDxDynamicObj(name);
    }
}
