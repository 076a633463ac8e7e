/*
 * Click listener with two behaviours chosen by mode. Mode 0 builds and shows a dialog for one Note
 * in a LauncherActivity. The dialog holds a date line, the body text or a fallback, and a cleaned
 * title, plus two buttons: one hands off to LauncherClickListener mode 7 and one closes the
 * dialog. Any other mode treats owner as a one-slot Dialog array and extra as a Runnable.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welrifen.teste.LauncherActivity;

public final class NewsDialogClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Untyped so one class can serve both modes. The casts in onClick throw if the pair of objects
     * does not match the mode.
     */
    public final Object owner;
    public final Object extra;

    public NewsDialogClickListener(Object owner, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        if (mode != 0) {
            Dialog[] dialogs = (Dialog[]) owner;
            Runnable runnable = (Runnable) extra;
            // The dismiss comes first, so the runnable always runs with the dialog already closed.
            dialogs[0].dismiss();
            runnable.run();
            return;
        }
        LauncherActivity launcherActivity = (LauncherActivity) owner;
        Note note = (Note) extra;
        LinearLayout linearLayout = new LinearLayout(launcherActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView dateView = launcherActivity.createTextView(13.2f, false, 0xFFE3AD52);
        String dayMonth = ChannelInfo.extractDayMonth(note.date);
        String dateText = "";
        // The date line stays blank when extractDayMonth returns empty. Otherwise it shows
        // dayMonth, a slash and the first four characters of the raw date; a date shorter than
        // four characters leaves only the slash.
        if (!dayMonth.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(dayMonth);
            sb.append("/");
            sb.append(note.date.length() >= 4 ? note.date.substring(0, 4) : "");
            dateText = sb.toString();
        }
        dateView.setText(dateText);
        linearLayout.addView(dateView);
        TextView bodyView = launcherActivity.createTextView(14.4f, false, 0xFFF0EBE6);
        String body = note.content;
        // A null or empty body shows a translated prompt to open the full note on the site
        // instead.
        bodyView.setText(body != null && !body.isEmpty()
                ? note.content
                : Localizer.translate("Abra no site para ler a nota completa."));
        bodyView.setLineSpacing(DownloadUtils.dpToPx(launcherActivity, 3.0f), 1.0f);
        bodyView.setTextIsSelectable(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = launcherActivity.dp(8.0f);
        linearLayout.addView(bodyView, layoutParams);
        String title = note.title;
        // Drops a trailing " - dd/mm/yyyy" from the title
        String cleanTitle = title != null ? title.replaceAll("\\s*[—–-]\\s*\\d{2}/\\d{2}/\\d{4}\\s*$", "") : "";
        LinearLayout buttonLayout = launcherActivity.createDialogLayout();
        // One-slot array, so the Close button's listener, which is created before the dialog
        // exists, can reach the dialog once slot 0 is filled below.
        final Dialog[] dialogArr = new Dialog[1];
        launcherActivity.addWithMargin(buttonLayout, launcherActivity.createButton(Localizer.translate("Ler no site"), false, new LauncherClickListener(launcherActivity, 7)));
        launcherActivity.addWithMargin(buttonLayout, launcherActivity.createButton(Localizer.translate("Fechar"), true, new DialogDismisser(dialogArr, 1)));
        Dialog dialog = launcherActivity.createDialog(cleanTitle, linearLayout, buttonLayout, 600.0f);
        // The slot is filled before show(), so any click finds the dialog.
        dialogArr[0] = dialog;
        dialog.show();
    }
}
