// Stand-in for JNLua's JavaFunction (JNLua is not served): a Java function that Lua calls.
package com.naef.jnlua;

public interface JavaFunction {
    // Its arguments are on the stack from index 1; returns how many results it left on the stack's top.
    int invoke(LuaState L);
}
