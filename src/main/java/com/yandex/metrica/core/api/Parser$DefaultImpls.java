/*
 * Default method body for Parser, which wraps the receiver's parse in a Kotlin Result so any
 * throwable is captured, not propagated.
 */
package com.yandex.metrica.core.api;

import kotlin.Result;
import kotlin.ResultKt;

public final class Parser$DefaultImpls {

    // Returns the parsed value, or null if parsing throws.
    public static Object parseOrNull(Parser receiver, Object value) {
        Object parsed;
        try {
            parsed = Result.constructorImpl(receiver.parse(value));
        } catch (Throwable e) {
            parsed = Result.constructorImpl(ResultKt.createFailure(e));
        }
        // A parse that succeeds with null also gives null here, so callers cannot tell it apart
        // from a failure.
        Object value2 = Result.isFailureImpl(parsed) ? null : parsed;
        return value2;
    }
}
