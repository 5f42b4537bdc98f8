package app.lifecycle;

import androidx.lifecycle.g_2;
import androidx.lifecycle.t_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class DumpController {
    /**
     * The host must satisfy both bounds; the controller receives the host together with its B()
     * result.
     */
    public static <T extends g_2 & t_2> DumpController create(T host) {
        return new LifecycleDumpController(host, host.B());
    }

    @Deprecated
    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
