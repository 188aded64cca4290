// Stand-in for JNLua's LuaState (JNLua is not served): a Lua stack over a luaj Lua state, with the members
// that the plugins and the Corona runtime stand-in call.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private final List<LuaValue> stack = new ArrayList<>();
    private final LuaTable registry = new LuaTable();
    private int base; // where the running Java function's arguments start on the stack
    private int nextRef = 1;

    public Globals getGlobals() {
        return globals;
    }

    // A Lua function that calls f with its arguments on the stack, and returns the results f left on top.
    public LuaFunction toFunction(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int n = f.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = callerBase;
                }
            }
        };
    }

    public LuaValue get(int index) {
        int i = index > 0 ? base + index - 1 : stack.size() + index;
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    public void push(LuaValue value) {
        stack.add(value);
    }

    public LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public String toString(int index) {
        return get(index).isstring() ? get(index).tojstring() : null;
    }

    public String checkString(int index) {
        if (!get(index).isstring()) {
            LuaValue.argerror(index, "string expected, got " + get(index).typename());
        }
        return get(index).tojstring();
    }

    public boolean isBoolean(int index) {
        return get(index).isboolean();
    }

    public boolean toBoolean(int index) {
        return get(index).toboolean();
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    // t[key] = v, where t is at index and v on top; pops v.
    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, pop());
    }

    // Makes the module's table of functions, registers it as loaded and leaves it on the stack.
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction f : functions) {
            module.set(f.getName(), toFunction(f));
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    // References in this state's registry: the value at index is held until unref.
    public int ref(int index) {
        registry.set(nextRef, get(index));
        return nextRef++;
    }

    public void unref(int ref) {
        registry.set(ref, LuaValue.NIL);
    }

    public LuaValue getRef(int ref) {
        return registry.get(ref);
    }
}
