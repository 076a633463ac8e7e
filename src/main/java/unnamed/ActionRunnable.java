/*
 * Runnable whose mode chooses the action. Mode 0 opens the system screen that lets this package
 * install unknown apps. Any other mode treats the payload as a link, screens it, and asks the user
 * before opening it in a browser. The link path reads MainActivity.atual, so it does nothing
 * when no main activity is registered.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import net.welrifen.teste.LauncherActivity;
import net.welrifen.teste.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public ActionRunnable(Object payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Any Throwable from building or starting the intent is logged and swallowed.
                LauncherActivity launcher = (LauncherActivity) this.payload;
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + launcher.getPackageName()));
                    launcher.startActivity(intent);
                } catch (Throwable th) {
                    Log.w("welrifen-launcher", "configuracao de fontes: " + th);
                }
                break;
            }
            default: {
                // A payload that is not a String throws ClassCastException here.
                String link = (String) this.payload;
                MainActivity activity = MainActivity.atual;
                if (activity != null && link != null) {
                    String cleaned = link.trim();
                    // Only short https links without credentials or port, to a listed host, are offered
                    if (cleaned.isEmpty() || cleaned.length() > 300) {
                        cleaned = null;
                    } else {
                        try {
                            URL parsed = new URL(cleaned);
                            String protocol = parsed.getProtocol();
                            if (!"https".equals(protocol) || parsed.getUserInfo() != null || parsed.getPort() != -1) {
                                cleaned = null;
                            } else {
                                // Hosts are lowercased and compared by exact equality, so a
                                // subdomain of a listed host does not match.
                                String normalized = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
                                boolean allow = false;
                                for (String host : HostWhitelist.externalHosts) {
                                    if (host.equals(normalized)) {
                                        allow = true;
                                        break;
                                    }
                                }
                                if (!allow) {
                                    cleaned = null;
                                }
                            }
                        } catch (Exception e) {
                            cleaned = null;
                        }
                    }
                    // A refused link is only logged; nothing is shown to the user.
                    if (cleaned == null) {
                        Log.w("welrifen", "link recusado (fora da lista): " + link);
                    } else {
                        // The negative button has no listener, so it only closes the dialog;
                        // opening the link is left to LinkOpener, which gets the activity and the
                        // link.
                        new AlertDialog.Builder(activity).setTitle(Localizer.translate("Abrir no navegador?")).setMessage(Localizer.translate("O jogo vai para o segundo plano e a conexao pode cair.\n") + link).setNegativeButton(Localizer.translate("Ficar no jogo"), null).setPositiveButton(Localizer.translate("Abrir"), new LinkOpener(activity, cleaned)).show();
                    }
                }
            }
        }
    }
}
