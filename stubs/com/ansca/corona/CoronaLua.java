// Stand-in for the Corona runtime's CoronaLua: references to Lua values, and events sent to Lua listeners.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    public static int newRef(LuaState L, int index) {
        return L.ref(index);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(ref);
    }

    // A listener is a function, or a table with a function named after the event.
    public static boolean isListener(LuaState L, int index, String eventName) {
        LuaValue value = L.get(index);
        return value.isfunction() || value.istable() && value.get(eventName).isfunction();
    }

    // Pushes a new event table {name = eventName}.
    public static void newEvent(LuaState L, String eventName) {
        LuaTable event = new LuaTable();
        event.set("name", eventName);
        L.push(event);
    }

    // Pops the event on top and calls the referenced listener with it; leaves nresults of its results.
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        LuaValue event = L.pop();
        LuaValue listener = L.getRef(ref);
        Varargs results = listener.istable() ? listener.invokemethod(event.get("name"), event) : listener.invoke(event);
        for (int i = 1; i <= nresults; i++) {
            L.push(results.arg(i));
        }
    }
}
