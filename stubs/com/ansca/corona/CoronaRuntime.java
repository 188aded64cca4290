// Stand-in for the Corona runtime's CoronaRuntime: an app's Lua state, whose require("plugin.x") makes a
// plugin.x.LuaLoader and calls it with the name, as the runtime loads a Java plugin.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();

    CoronaRuntime() {
        LuaValue searchers = luaState.getGlobals().get("package").get("searchers");
        searchers.set(searchers.length() + 1, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                try {
                    Object loader = Class.forName(name.tojstring() + ".LuaLoader").getDeclaredConstructor().newInstance();
                    return luaState.toFunction((JavaFunction) loader);
                } catch (ClassNotFoundException e) {
                    return valueOf("\n\tno plugin class '" + name + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public LuaState getLuaState() {
        return luaState;
    }

    void run(String source, String chunkName) {
        luaState.getGlobals().load(source, chunkName).call();
    }
}
