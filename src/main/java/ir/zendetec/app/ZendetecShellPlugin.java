/*
 * Exposes the stored agency settings and download list to the agency web app as a Capacitor
 * plugin. Reads resolve a JSObject built from OrgStore and Downloads. setOrg validates the origin
 * with Origins.normalize before saving it. Both setOrg and resetOrg resolve the call before asking
 * MainActivity to restart the shell.
 */
package ir.zendetec.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bridge between the agency web app and the native shell (org, downloads). */
@CapacitorPlugin(name = "ZendetecShell")
public class ZendetecShellPlugin extends Plugin {

    @PluginMethod
    public void getOrg(PluginCall call) {
        JSObject o = new JSObject();
        o.put("origin", OrgStore.origin(getContext()));
        o.put("name", OrgStore.name(getContext()));
        // takeNext also removes the stored URL, so only the first getOrg after setOrg sees it and
        // later calls report null.
        o.put("next", OrgStore.takeNext(getContext()));
        o.put("version", "1.0.1");
        call.resolve(o);
    }

    @PluginMethod
    public void setOrg(PluginCall call) {
        String origin = Origins.normalize(call.getString("origin"));
        if (origin == null) {
            call.reject("نشانی سازمان درست نیست.");
            return;
        }
        String next = call.getString("next");
        OrgStore.save(getContext(), origin, call.getString("name", ""));
        // Only keep a follow-up URL that belongs to the chosen origin.
        if (next != null && Origins.sameOrigin(origin, next)) OrgStore.setNext(getContext(), next);
        call.resolve();
        ((MainActivity) getActivity()).restartShell();
    }

    @PluginMethod
    public void listDownloads(PluginCall call) {
        JSObject o = new JSObject();
        o.put("items", Downloads.list(getContext()));
        o.put("org", OrgStore.origin(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void deleteDownload(PluginCall call) {
        Downloads.delete(getContext(), call.getString("key"));
        call.resolve();
    }

    @PluginMethod
    public void resetOrg(PluginCall call) {
        MeetingAlarms.stop(getContext());
        // clear empties the whole preference file, so origin, name and any pending next URL go
        // together.
        OrgStore.clear(getContext());
        call.resolve();
        ((MainActivity) getActivity()).restartShell();
    }
}
