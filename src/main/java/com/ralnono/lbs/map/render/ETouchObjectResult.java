/*
 * Four outcomes of a touched object: notify, consume, both, or nothing.
 */
package com.ralnono.lbs.map.render;

public enum ETouchObjectResult {
    RESULT_NOTIFY, RESULT_CONSUME, RESULT_NOTIFY_CONSUME, RESULT_NOTHING
}
