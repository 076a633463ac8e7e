/*
 * Dialog button listener that opens the stored URL with an ACTION_VIEW intent from the given
 * MainActivity. Any failure, such as no app able to handle the link, is caught and logged, so the
 * click never throws.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.welrifen.teste.MainActivity;

public final class LinkOpener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public LinkOpener(MainActivity mainActivity, String url) {
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            Log.w("welrifen", "link: nao abriu " + url + ": " + e);
        }
    }
}
