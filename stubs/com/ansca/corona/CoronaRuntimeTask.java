// Stand-in for the Corona runtime's CoronaRuntimeTask: work sent to run with the runtime on its thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
