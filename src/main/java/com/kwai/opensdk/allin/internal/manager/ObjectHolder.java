/*
 * A mutable box holding a single value of any type.
 */
package com.kwai.opensdk.allin.internal.manager;

public class ObjectHolder {

    public Object value;
}
